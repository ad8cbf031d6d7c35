/*
 * Collects a name, description, private flag and optional image for a new group and asks the api
 * to create it. The name starts from the intent's "intent_group_name". A picked image arrives as
 * IMAGE_SELECTED with a local path; it is previewed and remembered. When GROUP_CREATION_SUCCESS
 * brings the new group's id, the image is posted for that id and the screen closes. On failure a
 * toast is shown near the top and the form stays open for another try.
 */
package fi.quatelor.android.main.groups;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import fi.selmerex.android.service.image.ImageService;
import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.BaseEvent;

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
	/**
	 * Stays null unless an image was selected, and then no image is uploaded.
	 */
	private String imageLocation = null;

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

		nameEdit.setText(getIntent().getStringExtra("intent_group_name"));
	}

	public void onCreateGroupClick(View view) {
		api.createGroup(nameEdit.getText().toString(), descriptionEdit.getText().toString(), privateSwitch.isChecked());
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) {
		case IMAGE_SELECTED:
			imageLocation = (String)msg.obj;
			// A local path works as the image url: the picture is read from the file itself.
			ImageService.getInstance().setImage(imageLocation, groupImage, ImageService.DEFAULT_SCALE, fi.selmerex.android.R.drawable.ic_launcher);
			break;
		case GROUP_CREATION_SUCCESS:
			// msg.obj is the new group's id.
			if (imageLocation != null) {
				// The upload needs the id, so it can only start after creation succeeds.
				api.postGroupImage((String)msg.obj, new File(imageLocation));
			}
			finish();
			break;
		case GROUP_CREATION_FAILED:
			Toast t = Toast.makeText(getApplicationContext(), R.string.group_create_failed, Toast.LENGTH_SHORT);
			// The toast is placed at the top, offset by toast_top_margin.
			t.setGravity(Gravity.TOP, 0, getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
			t.show();
			break;
		default:
			break;
		}
		super.handleEvent(event, msg);
	}
}
