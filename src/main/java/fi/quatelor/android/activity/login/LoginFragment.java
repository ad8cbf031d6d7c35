/*
 * Shows either a login form or a register form, switched by registerFormOpen, and sends the typed
 * values to the api. Each send action first calls startRequest, which shows progress and hides any
 * old error. The answer arrives as an event; handleEvent acts only on the failure events, and
 * showError then replaces the progress bar with a message. updateContent redraws which form is
 * visible and resets both the error and progress views. It runs when the view is created, when the
 * register form opens and when back closes it. The views are kept in a ViewHolder stored as the
 * layout's tag.
 */
package fi.quatelor.android.activity.login;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.QuatelorError;

import signin.FacebookSignIn;

/**
 * Log in with username and password or Facebook, or register. The success events are handled by
 * LoginActivity; this fragment only shows the failures.
 */
public class LoginFragment extends BaseFragment {

	/**
	 * Read by updateContent; set by the open-register button and cleared by onBackPressed.
	 */
	private boolean registerFormOpen = false;

	/**
	 * The listener fields it attaches are instance field initializers, so they are already set
	 * when onCreateView builds the holder.
	 */
	private class ViewHolder {
		private View loginForm;
		private EditText username;
		private EditText password;

		private View registerForm;
		private EditText registerUsername;
		private EditText registerFirstName;
		private EditText registerLastName;
		private EditText registerPassword;
		private EditText registerEmail;
		private EditText registerPhone;

		private TextView error;
		private ProgressBar progress;

		public ViewHolder(View v) {
			loginForm = v.findViewById(R.id.login_fragment_login_form);
			username = (EditText) v.findViewById(R.id.login_fragment_username);
			password = (EditText) v.findViewById(R.id.login_fragment_password);

			registerForm = v.findViewById(R.id.login_fragment_register_form);
			registerUsername = (EditText) v.findViewById(R.id.login_fragment_register_username);
			registerFirstName = (EditText) v.findViewById(R.id.login_fragment_register_first_name);
			registerLastName = (EditText) v.findViewById(R.id.login_fragment_register_last_name);
			registerPassword = (EditText) v.findViewById(R.id.login_fragment_register_password);
			registerEmail = (EditText) v.findViewById(R.id.login_fragment_register_email);
			registerPhone = (EditText) v.findViewById(R.id.login_fragment_register_phone);

			error = (TextView) v.findViewById(R.id.login_fragment_error);
			progress = (ProgressBar) v.findViewById(R.id.login_fragment_progress);

			v.findViewById(R.id.login_fragment_login_button).setOnClickListener(onLoginClick);
			v.findViewById(R.id.login_fragment_facebook_button).setOnClickListener(onFacebookClick);
			v.findViewById(R.id.login_fragment_open_register_button).setOnClickListener(onOpenRegisterClick);
			v.findViewById(R.id.login_fragment_register_button).setOnClickListener(onRegisterClick);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.login_fragment, container, false);
		// Every other method reaches the views through this tag.
		layout.setTag(new ViewHolder(layout));
		updateContent();
		return layout;
	}

	/**
	 * Shows either the login form or the register form.
	 */
	@Override
	protected void updateContent() {
		// layout is null until onCreateView runs, and then nothing is redrawn.
		if (layout != null) {
			ViewHolder holder = (ViewHolder) layout.getTag();
			holder.loginForm.setVisibility(registerFormOpen ? View.GONE : View.VISIBLE);
			holder.registerForm.setVisibility(registerFormOpen ? View.VISIBLE : View.GONE);
			// Switching forms also clears a shown error and the progress bar.
			holder.error.setVisibility(View.GONE);
			holder.progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the register form if it is open.
	 * 
	 * @return true if the back press was consumed
	 */
	public boolean onBackPressed() {
		if (registerFormOpen) {
			registerFormOpen = false;
			updateContent();
			return true;
		}
		return false;
	}

	/**
	 * Called only from the click listeners, which exist only on an inflated layout.
	 */
	private void startRequest() {
		ViewHolder holder = (ViewHolder) layout.getTag();
		holder.error.setVisibility(View.GONE);
		holder.progress.setVisibility(View.VISIBLE);
	}

	private void showError(String message) {
		// A failure event can arrive when the fragment has no view; it is then dropped.
		if (layout != null) {
			ViewHolder holder = (ViewHolder) layout.getTag();
			holder.progress.setVisibility(View.GONE);
			holder.error.setText(message);
			holder.error.setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener onLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) layout.getTag();
			startRequest();
			// Logging in is done by fetching the user's own profile with these credentials; a
			// failure comes back as MY_PROFILE_FAILED.
			api.fetchMyProfile(holder.username.getText().toString(), holder.password.getText().toString());
		}
	};

	private View.OnClickListener onFacebookClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startRequest();
			// The sign-in token goes to the api; a failure comes back as FB_LOGIN_FAILED.
			api.loginFacebook(FacebookSignIn.getAccessToken());
		}
	};

	private View.OnClickListener onOpenRegisterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			registerFormOpen = true;
			updateContent();
		}
	};

	private View.OnClickListener onRegisterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) layout.getTag();
			startRequest();
			// All six fields are sent exactly as typed, empty ones included.
			api.register(holder.registerUsername.getText().toString(),
					holder.registerFirstName.getText().toString(),
					holder.registerLastName.getText().toString(),
					holder.registerPassword.getText().toString(),
					holder.registerEmail.getText().toString(),
					holder.registerPhone.getText().toString());
		}
	};

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) {
		case MY_PROFILE_FAILED:
			showError(getString(R.string.login_failed));
			break;
		case FB_LOGIN_FAILED:
			showError(getString(R.string.login_facebook_failed));
			break;
		case REGISTER_FAILED:
			// A register failure carries a QuatelorError in msg.obj, so its own message is shown.
			// The two login failures use fixed strings.
			showError(((QuatelorError) msg.obj).getErrorMessage());
			break;
		default:
			break;
		}

		super.handleEvent(event, msg);
	}
}
