package fi.quatelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;

import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.service.web.CityGuideService;
import fi.quatelor.android.util.UserData;
import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.image.ImageService;
import fi.selmerex.android.service.location.QvikLocationService;
import fi.selmerex.android.service.work.WorkService;
import fi.selmerex.android.util.QvikSettings;
import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stand-in server on localhost for each test, and the app's
 * singletons cleared after it, so that the next test's BaseApplication starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Upper bound for waitFor, in milliseconds.
	 */
	private static final long TIMEOUT_MS = 15000;

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
	}

	@After
	public void stopServerAndResetApp() throws Exception {
		if (server != null) {
			server.stop();
		}
		// Nulls each class's singleton so the next test's BaseApplication builds fresh ones
		// instead of reusing this test's state.
		for (Class<?> c : new Class<?>[] { UserData.class, BaseDatabase.class, ApiService.class,
				CityGuideService.class, ImageService.class, QvikLocationService.class,
				WorkService.class, QvikSettings.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Only statics of exactly the class's own type are reset; others, such as the
				// boolean QvikSettings.DEBUG, keep their values.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// EventBus is not reset above, so its instance outlives the test; the handlers registered
		// during this test are removed instead, while holding the list's own lock.
		Field handlers = EventBus.class.getDeclaredField("handlers");
		handlers.setAccessible(true);
		synchronized (handlers.get(EventBus.getInstance())) {
			((List<?>) handlers.get(EventBus.getInstance())).clear();
		}
	}

	/** Runs the main looper until the condition holds, as replies and events reach it. */
	protected void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			while (true) {
				// Runs everything already posted to the main looper, so callbacks from background
				// work arrive before the check.
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				// fail() throws AssertionError, which is an Error, so it passes the catch below
				// without being wrapped.
				if (System.currentTimeMillis() > end) {
					fail("Timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Exceptions from the condition or from sleep become a test failure.
			throw new AssertionError(e);
		}
	}

	/** Lets replies that are already on their way arrive, for a short while. */
	protected void settle() {
		// A fixed 500 ms wait, not a condition; used where nothing visible marks the end.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends settling early instead of failing the test.
				return;
			}
		}
	}

	/** Makes a user on the server and logs the app in as that user through ApiService, as the login form does. */
	protected String loginAs(final String username, String password, String firstName, String lastName) {
		String id = server.addUser(username, password, firstName, lastName);
		// Uses the app's own profile call, so UserData is filled in just as after a form login.
		ApiService.getInstance().fetchMyProfile(username, password);
		waitFor("login of " + username, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return UserData.getInstance().isLoggedIn() && username.equals(UserData.getInstance().getUserName());
			}
		});
		return id;
	}

	protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	/** Taps the screen's image, then the image popup's button (positive the camera, negative the gallery); returns the request it started. */
	protected Intent imagePopup(Activity screen, int imageId, int button) {
		screen.findViewById(imageId).performClick();
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Starts the activity that the given one asked for, checking its class. */
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity was started from " + from.getClass().getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return launch(expected, next);
	}
}
