package fi.quatelor.android.main.profile;

import android.content.Context;
import android.widget.ArrayAdapter;

import fi.quatelor.android.dev.R;

import org.json.JSONObject;

/**
 * Rows of the feedback a user has received. Nothing supplies feedback yet, so it starts empty.
 */
public class UserFeedbackAdapter extends ArrayAdapter<JSONObject> {

	public UserFeedbackAdapter(Context context) {
		// The row layout must itself be a TextView; a row shows the object's toString().
		super(context, R.layout.user_feedback_row);
	}
}
