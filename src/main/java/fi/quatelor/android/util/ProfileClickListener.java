/*
 * Opens ProfileActivity for the user ID given at construction, passing it under
 * IntentKeys.USER_ID.
 */
package fi.quatelor.android.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import fi.quatelor.android.main.profile.ProfileActivity;

public class ProfileClickListener implements View.OnClickListener{
	
	private final String userID;
	
	public ProfileClickListener(String userID){
		
		super();
		this.userID = userID;
	}

	@Override
	public void onClick(View v) {
		
		Context ctx = v.getContext();
		
		Intent intent = new Intent(ctx, ProfileActivity.class);
		intent.putExtra(BaseValues.IntentKeys.USER_ID, userID);
		// The view's context may not be an Activity, and starting an activity from another kind of
		// context needs NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ctx.startActivity(intent);
				
	}

}
