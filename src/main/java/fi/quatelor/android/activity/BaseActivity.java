/*
 * Provides a common activity base that gives subclasses the shared user data and API singletons,
 * back navigation from the home button, and an image picking flow. The image picking popup offers
 * a camera button and a gallery button. A chosen image is posted as a message whose what field
 * holds a BaseEvent ordinal and whose obj holds the image location. interpretEvent turns such
 * ordinals back into BaseEvent values, and handleEvent finishes the activity on LOGOUT.
 */
package fi.quatelor.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import fi.selmerex.android.activity.QvikImageFeaturesActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.profile.EditProfileActivity;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.UserData;

public class BaseActivity extends QvikImageFeaturesActivity<BaseEvent> {

	protected final UserData userData = UserData.getInstance();
	protected final ApiService api = ApiService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected BaseEvent interpretEvent(int ordinal) {
		// Reverses the ordinal encoding used for message what values, so IMAGE_SELECTED.ordinal()
		// maps back to IMAGE_SELECTED; an ordinal outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		return BaseEvent.values()[ordinal];
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;

		switch (item.getItemId()) {
		// The action bar home item acts like the back key and is reported as handled, while other
		// items go to the superclass.
		case android.R.id.home:
			onBackPressed();
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}

		return success;
	}
	
	/** Called when the user clicks the Edit profile button */
	public void onEditProfileClick(View view) {
		Intent intent = new Intent(this, EditProfileActivity.class);
		startActivity(intent);
	}
	
	public void onImageSelectPopupClick(final View view) {
		Integer title = R.string.image_select_add_image;
		// A null text passes no message body to the dialog.
		Integer text = null;
		Integer positiveText = R.string.image_select_camera;
		Integer negativeText = R.string.image_select_gallery;
		
		// Both listeners capture the clicked view, so the camera or gallery handler gets the same
		// view that opened the popup.
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCameraClick(view);
			}
		};

		DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onGalleryClick(view);
			}
		};
		
		makeInputDialog(title, text, positiveText, positive, negativeText, negative);
	}
	
	@Override
	public void onImageSelected(String imageLocation) {
		Message msg = Message.obtain();
		// Encoding the event as its ordinal lets interpretEvent decode it.
		msg.what = BaseEvent.IMAGE_SELECTED.ordinal();
		msg.obj = imageLocation;
		this.eb.dispatchEvent(msg);
	}

	@Override
	public void onImageSelectFailed() {
	}

	@Override
	public void onImageSelectCancelled() {
	}
	
	@Override
	protected void handleEvent(BaseEvent event, Message msg) {

		switch(event) {
		// Logout finishes this activity, and every other event is ignored here.
		case LOGOUT:
			finish();
			break;
			
		default:
			break;
		}
	}
}
