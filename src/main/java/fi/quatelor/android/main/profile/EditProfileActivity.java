/*
 * Shows the logged in user's stored name, email, phone and profile image for editing. onSaveClick
 * copies the fields into userData and then asks the api to save. Success shows a toast and closes
 * the screen; failure shows a toast and keeps it open. A picked image is handed to userData, and
 * the later PROFILE_IMAGE_UPDATED event redraws the preview.
 */
package fi.quatelor.android.main.profile;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import fi.selmerex.android.service.image.ImageService;
import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.BaseEvent;

/**
 * Edits the logged in user's name, email, phone number and profile image.
 */
public class EditProfileActivity extends BaseActivity {

	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText phone;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_activity);
		setTitle(R.string.edit_profile_title);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		firstName = (EditText) findViewById(R.id.edit_profile_first_name);
		lastName = (EditText) findViewById(R.id.edit_profile_last_name);
		email = (EditText) findViewById(R.id.edit_profile_email);
		phone = (EditText) findViewById(R.id.edit_profile_phone);
		image = (ImageView) findViewById(R.id.edit_profile_image);

		firstName.setText(userData.getFirstName());
		lastName.setText(userData.getLastName());
		email.setText(userData.getEmail());
		phone.setText(userData.getPhoneNumber());
		showImage();
	}

	private void showImage() {
		// Cleared so a new image stored under the same path is loaded again.
		image.setTag(R.drawable.ic_profile_empty, null);
		// Shows the empty profile icon until the image loads, or when there is none.
		ImageService.getInstance().setImage(userData.getProfileImageUrl(), image, ImageService.DEFAULT_SCALE, R.drawable.ic_profile_empty, null, null);
	}

	/** Called when the user clicks the save button */
	public void onSaveClick(View view) {
		// saveProfile sends what is stored in the user data.
		userData.setFirstName(firstName.getText().toString());
		// Every field is written before saving, so all four edits are sent together.
		userData.setLastName(lastName.getText().toString());
		userData.setEmail(email.getText().toString());
		userData.setPhoneNumber(phone.getText().toString());
		api.saveProfile();
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) {
		case PROFILE_UPDATE_SUCCESS:
			// The application context lets the toast stay visible after finish closes the screen.
			Toast.makeText(getApplicationContext(), R.string.edit_profile_saved, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case PROFILE_UPDATE_FAILED:
			// userData already holds the edited values at this point, and the fields keep them for
			// another try.
			Toast.makeText(getApplicationContext(), R.string.edit_profile_save_failed, Toast.LENGTH_SHORT).show();
			break;
		case IMAGE_SELECTED:
			// Scales the image and uploads it; PROFILE_IMAGE_UPDATED follows the upload.
			userData.setUserProfileLocalImage((String) msg.obj);
			break;
		case PROFILE_IMAGE_UPDATED:
			// Redraws from the profile image URL once the upload has updated it.
			showImage();
			break;
		default:
			break;
		}
		super.handleEvent(event, msg);
	}
}
