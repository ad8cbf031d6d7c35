/*
 * Shows the login screen, or skips straight to the main screen when userData already reports a
 * logged-in user. Register, Facebook-login and profile success events also lead to loginSuccess.
 */
package fi.quatelor.android.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;
import fi.quatelor.android.util.BaseEvent;

public class LoginActivity extends BaseActivity {

    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(userData.isLoggedIn()) {
            loginSuccess();
        } else {
            setContentView(R.layout.login_activity);
            this.loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.login_activity_fragment);
        }
    }

    public void loginSuccess() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to login.
        finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment is null on the already-logged-in path; otherwise it consumes Back by
        // returning true.
        if(this.loginFragment == null || !this.loginFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void handleEvent(BaseEvent event, Message msg) {
        switch(event) {
            case REGISTER_SUCCESS:
            case FB_LOGIN_SUCCESS:
            case MY_PROFILE_SUCCESS:
                loginSuccess();
                break;
            default:
                break;
        }
        // Every event, handled or not, still reaches the base class.
        super.handleEvent(event, msg);
    }

}
