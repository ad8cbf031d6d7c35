/*
 * Robolectric tests of the profile screens, against the stub server. They open a driver's profile
 * from a route screen's driver row, check that a failed profile fetch is sent once and keeps the
 * stored password, and save edited fields to the server. Picture tests write the PNG constant to a
 * file or through the camera's content Uri, deliver the result with receiveResult, then poll the
 * server's image map and the ImageView's bitmap width. One test drives ImageService directly,
 * checking scaled loads after a failure, under a given file name and with an exit animation.
 */
package fi.quatelor.android.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.activity.route.RouteActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.StaticUtils;
import fi.quatelor.android.util.UserData;
import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.image.ImageService;
import fi.selmerex.android.service.image.ImageServiceListener;

public class ProfileTest extends AppTestBase {

	/** A 1x1 PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

	@Test
	public void driverAvatarOpensTheDriversProfile() throws Exception {
		loginAs("alice", "secret", "Alice", "Smith");
		String bob = server.addUser("bob", "pw", "Bob", "Driver");
		// Noon today lies in the week the route screen asks the server for.
		Calendar noon = StaticUtils.getTodayStart();
		noon.add(Calendar.HOUR_OF_DAY, 12);
		// The same formatted string feeds both the server's ride and the route screen's time, so
		// both name one moment.
		String date = StaticUtils.formatServerTime(noon);
		server.addTransport(bob, "Helsinki", "Tampere", date, 3);

		Intent intent = new Intent().putExtra("intent_start_string", "Helsinki")
				.putExtra("intent_end_string", "Tampere").putExtra("intent_time", date);
		final RouteActivity route = launch(RouteActivity.class, intent);
		final ListView list = (ListView) route.findViewById(R.id.drivers_list);
		waitFor("the driver row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list carries header views; one row beyond them means the driver's ride
				// arrived.
				return list.getAdapter() != null && list.getAdapter().getCount() == list.getHeaderViewsCount() + 1;
			}
		});
		// The row at index getHeaderViewsCount is the first driver row.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.driver_row_image).performClick();

		final ProfileActivity profile = follow(route, ProfileActivity.class);
		waitFor("the profile", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Bob Driver".equals(String.valueOf(profile.getActionBar().getTitle()));
			}
		});
		assertEquals("Bob Driver", ((TextView) profile.findViewById(R.id.profile_header_username)).getText().toString());
	}

	@Test
	public void failedProfileFetchIsMadeOnceAndKeepsTheLogin() throws Exception {
		loginAs("alice", "secret", "Alice", "Smith");
		final List<Message> failures = new ArrayList<Message>();
		// Keeps only PROFILE_FETCH_FAILED messages and returns true only for them, since add
		// returns true.
		EventBus.getInstance().addCallback(msg -> msg.what == BaseEvent.PROFILE_FETCH_FAILED.ordinal() && failures.add(msg));
		// "nobody" is no user id on the server, so the profile fetch fails.
		ProfileActivity profile = launch(ProfileActivity.class, new Intent().putExtra("intent_user_id", "nobody"));
		waitFor("the failed fetch", () -> !failures.isEmpty());
		// settle runs whatever follows the failure, so a retried fetch would show up as a second
		// message.
		settle();
		assertEquals(1, failures.size());
		// A stopped refresh spinner and a stored password show the failure ended the refresh
		// without logging the user out.
		assertFalse(((SwipeRefreshLayout) profile.findViewById(R.id.profile_swiperefresh)).isRefreshing());
		assertEquals("secret", UserData.getInstance().getPassword());
	}

	@Test
	public void savedProfileChangesOnTheServer() throws Exception {
		loginAs("alice", "secret", "Alice", "Smith");
		MainActivity main = launch(MainActivity.class);
		main.getSupportActionBar().getCustomView().findViewById(R.id.edit_profile_actionbar_icon).performClick();
		final EditProfileActivity edit = follow(main, EditProfileActivity.class);
		EditText first = (EditText) edit.findViewById(R.id.edit_profile_first_name);
		assertEquals("Alice", first.getText().toString());

		first.setText("Alicia");
		((EditText) edit.findViewById(R.id.edit_profile_phone)).setText("0509876543");
		// The screen finishes after the save, so waiting for it orders the server checks after the
		// update.
		edit.findViewById(R.id.edit_profile_save).performClick();
		waitFor("the save", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals("Alicia", server.userByName("alice").optString("firstName"));
		assertEquals("0509876543", server.userByName("alice").optString("phoneNumber"));
	}

	/** Under native graphics, as the start runs, so that the picture is decoded for real. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPhotoIsUploadedAndShown() throws Exception {
		final String alice = loginAs("alice", "secret", "Alice", "Smith");
		EditProfileActivity edit = launch(EditProfileActivity.class);
		final ImageView image = (ImageView) edit.findViewById(R.id.edit_profile_image);
		// The negative popup button is the gallery choice; the positive one, used below, is the
		// camera.
		Intent pick = imagePopup(edit, R.id.edit_profile_image, DialogInterface.BUTTON_NEGATIVE);

		File png = new File(edit.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(png);
		out.write(Base64.decode(PNG, Base64.DEFAULT));
		out.close();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

		waitFor("the upload and the new photo", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The placeholder is 48 pixels wide, the picked photo one.
				return server.images.containsKey("users/" + alice + "/image")
						&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 1;
			}
		});
		// The stored upload must hold bytes, not an empty body.
		assertTrue(server.images.get("users/" + alice + "/image").length > 0);
	}

	/**
	 * Scaled avatars: a failed load leaves the address free, a given file name finds its scaled
	 * copy, and an exit animation alone still ends on the picture.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scaledAvatarLoadsAfterAFailureAndUnderItsGivenName() throws Exception {
		loginAs("alice", "secret", "Alice", "Smith");
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		Context app = RuntimeEnvironment.getApplication();
		String url = ApiService.getInstance().makeUrlPublic(app.getString(R.string.api_user_image, bob));
		ImageService images = ImageService.getInstance();
		final List<Bitmap> loads = new ArrayList<Bitmap>();
		ImageServiceListener listener = (address, bitmap, resource) -> loads.add(bitmap);
		// Bob has no image yet, so this first load reports a null bitmap to the listener.
		images.loadImage(url, 2, R.drawable.ic_riding, listener);
		waitFor("the failed load", () -> loads.size() == 1);
		assertNull(loads.get(0));
		synchronized (server) {
			server.images.put("users/" + bob + "/image", Base64.decode(PNG, Base64.DEFAULT));
		}
		// Loading the same address again must not be blocked by the earlier failure and now gives
		// the one-pixel picture.
		images.loadImage(url, 2, R.drawable.ic_riding, listener);
		waitFor("the second load", () -> loads.size() == 2);
		assertEquals(1, loads.get(1).getWidth());

		final ImageView named = new ImageView(app);
		// Given the file name "bob", the view must still end on the one-pixel picture.
		images.setImage(url, "bob", named, 2, R.drawable.ic_riding, null, null);
		waitFor("the named copy", () -> ((BitmapDrawable) named.getDrawable()).getBitmap().getWidth() == 1);

		final ImageView faded = new ImageView(app);
		final Animation exit = new AlphaAnimation(1, 0);
		exit.setDuration(100);
		// getImageFileName gives the name the service itself derives from the address; the extra
		// argument is the exit animation.
		images.setImage(url, images.getImageFileName(url), faded, 2, R.drawable.ic_riding, null, null, exit);
		// the looper runs the animation to its end
		waitFor("the picture after the exit animation",
				() -> ((BitmapDrawable) faded.getDrawable()).getBitmap().getWidth() == 1);
	}

	@Test
	public void cameraWritesThroughTheAppsProviderAndThePhotoIsUploaded() throws Exception {
		final String alice = loginAs("alice", "secret", "Alice", "Smith");
		EditProfileActivity edit = launch(EditProfileActivity.class);
		// The camera intent carries an EXTRA_OUTPUT content Uri under the app's fileprovider
		// authority, checked below.
		Intent camera = imagePopup(edit, R.id.edit_profile_image, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		assertEquals(edit.getPackageName() + ".fileprovider", output.getAuthority());

		// the camera app writes the photo through the Uri it was given
		OutputStream out = edit.getContentResolver().openOutputStream(output);
		out.write(Base64.decode(PNG, Base64.DEFAULT));
		out.close();
		// The camera result has no data; the screen must read the photo from the Uri it handed
		// out.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);

		// Only the upload is checked here, by its key users/<id>/image.
		waitFor("the upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.images.containsKey("users/" + alice + "/image");
			}
		});
	}
}
