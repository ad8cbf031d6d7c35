package fi.quatelor.android.main.profile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;

/**
 * Shows the profile of the user in the intent's "intent_user_id".
 */
public class ProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The fragment reads the user id from its arguments.
		ProfileFragment fragment = new ProfileFragment();
		fragment.setArguments(getIntent().getExtras());
		// All intent extras are passed on; the user id must sit under the key ProfileFragment
		// reads.
		changeFragment(R.id.profile_activity_fragment_layout, fragment);
	}
}
