/*
 * When constructed, opens the profile view on the current user by putting data.getUserID() in its
 * arguments under USER_ID.
 */
package fi.quatelor.android.main.profile;

import android.os.Bundle;

import fi.quatelor.android.util.BaseValues;

/**
 * The logged in user's own profile.
 */
public class MyProfileFragment extends ProfileFragment {

	public MyProfileFragment() {
		super();
		Bundle args = new Bundle();
		args.putString(BaseValues.IntentKeys.USER_ID, data.getUserID());
		setArguments(args);
	}
}
