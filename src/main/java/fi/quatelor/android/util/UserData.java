/*
 * Keeps the user's profile as a process-wide singleton, stored as strings in QvikSettings under
 * BaseValues.UserInfo keys, plus an in-memory selected day. init must be called exactly once
 * before getInstance: a second init throws, and getInstance throws before init.
 * setUserProfileLocalImage does its work on a WorkService thread. A URL is downloaded and saved as
 * a scaled local copy, while a local path is saved scaled and uploaded through ApiService. Changes
 * are announced on the EventBus with BaseEvent ordinals.
 */
package fi.quatelor.android.util;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.image.ImageLoadListener;
import fi.selmerex.android.service.image.ImageService;
import fi.selmerex.android.service.work.WorkService;
import fi.selmerex.android.util.QvikSettings;
import fi.quatelor.android.service.web.ApiService;

import java.io.File;
import java.util.Calendar;

public class UserData {

	private static final String TAG = "UserData";

	private QvikSettings settings = QvikSettings.getInstance();
	private static UserData instance;
	private EventBus eb = EventBus.getInstance();
	private final WorkService ws = WorkService.getInstance();

	// For storing the users selected time.
	private Calendar selectedDay = null;

	private UserData() {
	}

	public static void init() {
		if (instance != null) {
			throw new IllegalStateException("UserData already initialized");
		}

		instance = new UserData();
	}

	public static UserData getInstance() {
		if (instance == null) {
			throw new IllegalStateException("UserData not yet initialized");
		}

		return instance;
	}

	/**
	 * A null or empty user name or password both count as logged out.
	 */
	public boolean isLoggedIn() {
		String userName = getUserName();
		String pw = getPassword();
		return (!TextUtils.isEmpty(userName)) && (!TextUtils.isEmpty(pw));
	}

	public String getPassword() {
		return settings.getPassword();
	}

	public void setPassword(String pw) {
		settings.setPassword(pw);
	}

	public void setUserName(String userName) {
		settings.storeString(BaseValues.UserInfo.USER_NAME, userName);
	}

	public String getUserName() {
		return settings.loadString(BaseValues.UserInfo.USER_NAME, null);
	}

	public void setEmail(String email) {
		settings.storeString(BaseValues.UserInfo.EMAIL, email);
	}

	public String getEmail() {
		return settings.loadString(BaseValues.UserInfo.EMAIL, null);
	}

	public void setUserID(String id) {
		settings.storeString(BaseValues.UserInfo.USER_ID, id);
	}

	public String getUserID() {
		return settings.loadString(BaseValues.UserInfo.USER_ID, null);
	}

	public void setBirthDate(String birthDate) {
		settings.storeString(BaseValues.UserInfo.BIRTHDATE, birthDate);
	}

	/**
	 * Kept as the raw server string and parsed on every read.
	 */
	public Calendar getBirthDate() {
		String birthDateString = settings.loadString(BaseValues.UserInfo.BIRTHDATE,
				null);
		return StaticUtils.parseServerTime(birthDateString);
	}

	public void setHomeTown(String homeTown) {
		settings.storeString(BaseValues.UserInfo.HOMETOWN, homeTown);
	}

	public String getHomeTown() {
		return settings.loadString(BaseValues.UserInfo.HOMETOWN, null);
	}

	public void setFirstName(String firstName) {
		settings.storeString(BaseValues.UserInfo.FIRST_NAME, firstName);
	}

	public String getFirstName() {
		return settings.loadString(BaseValues.UserInfo.FIRST_NAME, null);
	}

	public void setLastName(String lastName) {
		settings.storeString(BaseValues.UserInfo.LAST_NAME, lastName);
	}

	public String getLastName() {
		return settings.loadString(BaseValues.UserInfo.LAST_NAME, null);
	}

	public void setPhoneNumber(String number) {
		settings.storeString(BaseValues.UserInfo.PHONE, number);
	}

	public CharSequence getPhoneNumber() {
		return settings.loadString(BaseValues.UserInfo.PHONE, null);
	}

	public void setUserProfileLocalImage(final String imageLocation) {

		// A null or empty location is ignored and dispatches no event.
		if (!TextUtils.isEmpty(imageLocation)) {

			ws.postWork(new Runnable() {

				@Override
				public void run() {

					final ImageService imageService = ImageService.getInstance();

					// Check if the string belongs to local file or web file
					if (imageLocation.startsWith("http")) {

						imageService.loadImage(imageLocation, new ImageLoadListener() {

							@Override
							public void onSuccess(File file) {

								// Store the downloaded image as the local
								// profile image.
								setProfileImage(file);
								// The event fires only after a successful download. A failure
								// leaves the stored image unchanged.
								eb.dispatchEvent(BaseEvent.PROFILE_IMAGE_UPDATED
										.ordinal());
							}

							@Override
							public void onProgress(float progress) {

							}

							@Override
							public void onFail(int statusCode) {

							}

						});

					} else {

						// No event is dispatched in this branch. imageUploadDone dispatches
						// PROFILE_IMAGE_UPDATED.
						File imageFile = new File(imageLocation);
						setProfileImage(imageFile);

						File file = imageService.scaleImageDown(imageFile, null,
								BaseValues.ImageSize.IMAGE_NORMAL, true,
								Bitmap.CompressFormat.JPEG, 100);

						ApiService.getInstance().postUserImage(file);
					}
				}

			});

		}
	}

	/**
	 * Records the server URL, but getProfileImageUrl still returns the local copy while a
	 * LOCAL_IMAGE path is stored.
	 */
	public void imageUploadDone(String imageUrl) {
		settings.storeString(BaseValues.UserInfo.PROFILE_IMAGE, imageUrl);
		eb.dispatchEvent(BaseEvent.PROFILE_IMAGE_UPDATED.ordinal());
	}

	/**
	 * Scales to IMAGE_NORMAL as JPEG at quality 100 and stores the scaled file's absolute path. A
	 * null file leaves the stored path unchanged.
	 */
	private void setProfileImage(File imageFile) {

		if (imageFile != null) {
			ImageService imageService = ImageService.getInstance();

			File file = imageService.scaleImageDown(imageFile, null,
					BaseValues.ImageSize.IMAGE_NORMAL, true, Bitmap.CompressFormat.JPEG, 100);

			settings.storeString(BaseValues.UserInfo.LOCAL_IMAGE,
					file.getAbsolutePath());
		}

	}

	/**
	 * Prefers the local file path, falls back to the uploaded URL, and returns null when neither
	 * is stored.
	 */
	public String getProfileImageUrl() {
		String imageUrl = settings.loadString(BaseValues.UserInfo.LOCAL_IMAGE,
				null);

		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = settings.loadString(BaseValues.UserInfo.PROFILE_IMAGE,
					null);
		}

		return imageUrl;
	}

	public String getDescription() {
		return settings.loadString(BaseValues.UserInfo.DESCRIPTION, null);
	}

	public void setDescription(String description) {
		settings.storeString(BaseValues.UserInfo.DESCRIPTION, description);
	}

	public void setAddress(String address) {
		settings.storeString(BaseValues.UserInfo.ADDRESS, address);
	}

	public String getAddress() {
		return settings.loadString(BaseValues.UserInfo.ADDRESS, null);
	}
	
	public void setSelectedDay(Calendar selectedDay) {
		// Copies the time into a new Calendar, so later changes to the caller's object don't alter
		// the stored day. A null argument throws here.
		this.selectedDay = Calendar.getInstance();
		this.selectedDay.setTimeInMillis(selectedDay.getTimeInMillis());
		
		//Make things get updated if the selected day is changed and the selected day receivers are in the activity.
		Message msg = Message.obtain();
		msg.what = BaseEvent.DAY_SELECTED.ordinal(); 
		// The event carries the caller's original object, not the stored copy.
		msg.obj = selectedDay;
		eb.dispatchEvent(msg);
	}

	/**
	 * Return the selected day of user. If nothing is selected return the start
	 * of today.
	 */
	public Calendar getSelectedDay() {
		// Returns the stored instance itself, so a caller that mutates it changes the selected
		// day. The today-start fallback is computed anew on each call.
		return selectedDay == null ? StaticUtils.getTodayStart() : selectedDay;
	}
}
