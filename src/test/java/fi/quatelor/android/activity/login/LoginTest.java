/*
 * Exercises LoginActivity against the server: logging in, a wrong password, registering with and
 * without an email, and Facebook sign-in. It also checks how QuatelorError reads error replies.
 * Each test gets a fresh LoginActivity from openLogin. Success shows as the activity finishing and
 * starting MainActivity. Failure shows as the error view becoming visible while the activity
 * stays.
 */
package fi.quatelor.android.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;
import fi.quatelor.android.util.QuatelorError;
import fi.quatelor.android.util.QuatelorError.QuatelorErrorType;
import fi.quatelor.android.util.UserData;
import signin.FacebookSignIn;

public class LoginTest extends AppTestBase {

	private LoginActivity login;

	@Before
	public void openLogin() {
		// JUnit runs the superclass's @Before methods first, so the server is already running when
		// the screen starts.
		login = launch(LoginActivity.class);
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private void click(int id) {
		login.findViewById(id).performClick();
	}

	private void reachMain() {
		// A completed login shows as the activity finishing. follow then asserts that the started
		// intent names MainActivity and launches it.
		waitFor("login to finish", () -> login.isFinishing());
		follow(login, MainActivity.class);
	}

	private String shownError() {
		final TextView error = (TextView) login.findViewById(R.id.login_fragment_error);
		// Waits until the error view is visible, then returns the text it holds at that moment.
		waitFor("an error", () -> error.getVisibility() == View.VISIBLE);
		return error.getText().toString();
	}

	private void fillRegisterForm(String email) {
		// Opens the register form first, so the fields typed below belong to it. Only the email
		// differs between the tests.
		click(R.id.login_fragment_open_register_button);
		type(R.id.login_fragment_register_username, "bob");
		type(R.id.login_fragment_register_first_name, "Bob");
		type(R.id.login_fragment_register_last_name, "Brown");
		type(R.id.login_fragment_register_password, "pw");
		type(R.id.login_fragment_register_email, email);
		type(R.id.login_fragment_register_phone, "0501112222");
	}

	@Test
	public void loggingInReachesMainWithTheUserStored() {
		server.addUser("alice", "secret", "Alice", "Smith");
		type(R.id.login_fragment_username, "alice");
		type(R.id.login_fragment_password, "secret");
		click(R.id.login_fragment_login_button);
		reachMain();
		// The names are read from UserData after the profile for alice came back.
		assertEquals("alice", UserData.getInstance().getUserName());
		assertEquals("Alice", UserData.getInstance().getFirstName());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStays() {
		server.addUser("alice", "secret", "Alice", "Smith");
		type(R.id.login_fragment_username, "alice");
		type(R.id.login_fragment_password, "wrong");
		click(R.id.login_fragment_login_button);
		assertEquals(login.getString(R.string.login_failed), shownError());
		assertFalse(login.isFinishing());
		// A failed login must start no activity at all.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registeringReachesMain() {
		fillRegisterForm("bob@example.com");
		click(R.id.login_fragment_register_button);
		reachMain();
		// A non-null result shows that the server stored the new account.
		assertNotNull(server.userByName("bob"));
		assertEquals("bob", UserData.getInstance().getUserName());
	}

	@Test
	public void registeringWithoutEmailShowsTheServerMessageAndBackClosesTheForm() {
		fillRegisterForm("");
		click(R.id.login_fragment_register_button);
		// The shown text must be error_required_field_missing formatted with the field name email.
		assertEquals(login.getString(R.string.error_required_field_missing, "email"), shownError());
		// Back from the register form brings the login form back instead of closing the activity.
		login.onBackPressed();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_fragment_login_form).getVisibility());
		assertFalse(login.isFinishing());
	}

	@Test
	public void serverErrorsWithoutAValidatorErrorReadAsUnknown() throws Exception {
		// None of these replies carries a validator error. One gives a plain string for a field,
		// one a top-level error, and one a field object named CastError.
		for (String reply : new String[] {"{\"errors\":{\"email\":\"taken\"}}", "{\"error\":\"no such path\"}",
				"{\"errors\":{\"email\":{\"name\":\"CastError\"}}}"}) {
			QuatelorError error = new QuatelorError(new JSONObject(reply), login);
			// The reply is the assertion message, so a failure names the reply that caused it.
			assertEquals(reply, QuatelorErrorType.ERROR_TYPE_UNKNOWN, error.getErrorType());
			assertEquals(reply, login.getString(R.string.error_unknown), error.getErrorMessage());
		}
	}

	@Test
	public void facebookLoginReachesMain() {
		click(R.id.login_fragment_facebook_button);
		reachMain();
		// No fields are typed for this sign-in. The stored user name must equal
		// FacebookSignIn.ACCOUNT.
		assertEquals(FacebookSignIn.ACCOUNT, UserData.getInstance().getUserName());
	}
}
