/*
 * Checks where the launcher activity leads. With no stored user it shows the login form and starts
 * nothing else. After AppTestBase.loginAs it starts MainActivity straight away, and MainActivity
 * can be set up from that intent.
 */
package fi.quatelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import fi.quatelor.android.activity.login.LoginActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;

public class StartTest extends AppTestBase {

	@Test
	public void loggedOutStartShowsTheLoginForm() throws Exception {
		Activity screen = AppStart.launchLauncher();
		assertEquals(LoginActivity.class, screen.getClass());
		assertNotNull(screen.findViewById(R.id.login_activity_fragment));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void storedUserGoesStraightToMain() throws Exception {
		loginAs("alice", "secret", "Alice", "Smith");
		Activity screen = AppStart.launchLauncher();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Building MainActivity from the started intent checks that it sets up with the logged-in
		// state.
		launch(MainActivity.class, next);
	}
}
