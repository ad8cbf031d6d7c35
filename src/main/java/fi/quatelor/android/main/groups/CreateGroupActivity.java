package fi.quatelor.android.main.groups;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import fi.selmerex.android.service.image.ImageService;
import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.BaseValues;

import java.io.File;

/**
 * Creates a group named after the search text; a picked image is uploaded once the server has
 * given the new group its id.
 */
public class CreateGroupActivity extends BaseActivity {

	private EditText nameEdit;
	private EditText descriptionEdit;
	private CompoundButton privateSwitch;
	private ImageView groupImage;
	private Button createButton;
	private String imageLocation = null;
	private boolean selectingImage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_group_activity);
		setTitle(R.string.group_create_title);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		nameEdit = (EditText)findViewById(R.id.create_group_name);
		descriptionEdit = (EditText)findViewById(R.id.create_group_description);
		privateSwitch = (CompoundButton)findViewById(R.id.create_group_private);
		groupImage = (ImageView)findViewById(R.id.create_group_image);
		createButton = (Button)findViewById(R.id.create_group_button);

		nameEdit.setText(getIntent().getStringExtra("intent_group_name"));
	}

	@Override
	public void onImageSelectPopupClick(View view) {
		// IMAGE_SELECTED reaches every live activity, so only an image this screen asked for is
		// taken.
		selectingImage = true;
		super.onImageSelectPopupClick(view);
	}

	public void onCreateGroupClick(View view) {
		// Disabled until the server answers, so a second tap does not create the group twice.
		createButton.setEnabled(false);
		api.createGroup(nameEdit.getText().toString(), descriptionEdit.getText().toString(), privateSwitch.isChecked());
	}

	private void uploadImage(final String groupId) {
		final File original = new File(imageLocation);
		ws.postWork(new Runnable() {
			@Override
			public void run() {
				// Scaled as the profile image is before upload.
				File file = ImageService.getInstance().scaleImageDown(original, null,
						BaseValues.ImageSize.IMAGE_NORMAL, true, Bitmap.CompressFormat.JPEG, 100);
				api.postGroupImage(groupId, file);
			}
		});
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) {
		case IMAGE_SELECTED:
			if (selectingImage) {
				selectingImage = false;
				imageLocation = (String)msg.obj;
				// A local path works as the image url: the picture is read from the file itself.
				ImageService.getInstance().setImage(imageLocation, groupImage, 1, fi.selmerex.android.R.drawable.ic_launcher);
			}
			break;
		case GROUP_CREATION_SUCCESS:
			// msg.obj is the new group's id.
			if (imageLocation != null) {
				uploadImage((String)msg.obj);
			}
			finish();
			break;
		case GROUP_CREATION_FAILED:
			createButton.setEnabled(true);
			Toast t = Toast.makeText(getApplicationContext(), R.string.group_create_failed, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP, 0, getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
			t.show();
			break;
		default:
			break;
		}
		super.handleEvent(event, msg);
	}
}
