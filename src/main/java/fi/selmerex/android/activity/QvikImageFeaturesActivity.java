package fi.selmerex.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity that lets the user take a photo or pick one from the gallery. Each request ends in
 * exactly one of onImageSelected (with a local absolute file path), onImageSelectFailed or
 * onImageSelectCancelled.
 */
public abstract class QvikImageFeaturesActivity <T extends Enum<T>> extends QvikActivity<T> {
	private final String TAG = "QvikImageFeatures";

	/**
	 * These codes pick out this class's own results; subclasses must use other request codes.
	 */
	private static final int CAMERA_REQUEST = 7001;
	private static final int GALLERY_REQUEST = 7002;
	private static final String STATE_CAMERA_FILE = "qvik_camera_file";

	/**
	 * Where the camera writes the photo; kept over a recreation of the activity.
	 */
	private String cameraFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			cameraFile = savedInstanceState.getString(STATE_CAMERA_FILE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may run while this activity is destroyed, and onCreate restores the path.
		outState.putString(STATE_CAMERA_FILE, cameraFile);
	}

	public abstract void onImageSelected(String imageLocation);

	public abstract void onImageSelectFailed();

	public abstract void onImageSelectCancelled();

	public void onCameraClick(View v) {
		// The camera writes through the app's FileProvider (res/xml/file_paths.xml names this
		// directory), since a file Uri in an intent is refused from Android 7 on.
		File dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
		// The result is ignored: false only means the directory was already there or could not be
		// made.
		dir.mkdirs();
		// A new name for every photo, so an earlier photo is never overwritten.
		File file = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
		cameraFile = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
		// Lets the camera app write into the file behind the content Uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		start(intent, CAMERA_REQUEST);
	}

	public void onGalleryClick(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		start(intent, GALLERY_REQUEST);
	}

	/**
	 * Without an app to handle the request the selection fails at once.
	 */
	private void start(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch(ActivityNotFoundException e) {
			Log.w(TAG, "No app to pick an image", e);
			onImageSelectFailed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode != CAMERA_REQUEST && requestCode != GALLERY_REQUEST) {
			return;
		}
		// Cancelling is checked first, so it never turns into a failure even if the camera left an
		// empty file.
		if(resultCode == RESULT_CANCELED) {
			onImageSelectCancelled();
			return;
		}
		String path = null;
		if(resultCode == RESULT_OK) {
			// The camera returns no data when EXTRA_OUTPUT is given, so its file is read from the
			// saved path. A gallery Uri is copied so the caller always gets a plain file path.
			path = requestCode == CAMERA_REQUEST ? cameraPath() : copyToCache(data != null ? data.getData() : null);
		}
		if(path != null) {
			onImageSelected(path);
		} else {
			onImageSelectFailed();
		}
	}

	/**
	 * The camera's file, or null if the camera wrote nothing there.
	 */
	private String cameraPath() {
		if(cameraFile == null) {
			return null;
		}
		File file = new File(cameraFile);
		// A missing file has length 0 too, so an OK result without a photo counts as a failure.
		return file.length() > 0 ? file.getAbsolutePath() : null;
	}

	/**
	 * Copies the picked content or file Uri into the cache directory; null on failure.
	 */
	private String copyToCache(Uri uri) {
		if(uri == null) {
			return null;
		}
		File file = new File(getCacheDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			// The resolver can return null for a Uri it cannot open.
			if(in == null) {
				return null;
			}
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			return file.getAbsolutePath();
		} catch(IOException | SecurityException e) {
			Log.w(TAG, "Could not copy the selected image", e);
			return null;
		}
	}
}
