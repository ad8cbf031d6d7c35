package fi.quatelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start: Robolectric plays Android. BaseApplication has run; this starts the manifest's
 * launcher activity against the stand-in server on localhost (with -Dstart.user=NAME a user of that
 * name, password "secret", is made on the server and logged in first), follows the activities it
 * starts, prints the screen's title and texts and saves the screen as target/start.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	/** The manifest's MAIN/LAUNCHER activity, started as Android starts it. */
	public static Activity launchLauncher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Only MAIN/LAUNCHER activities of this package match.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Takes the first match; if the manifest has no launcher activity, get(0) throws.
		String name = found.get(0).activityInfo.name;
		main.setClassName(RuntimeEnvironment.getApplication(), name);
		// setup() runs create, start and resume and makes the activity visible, as a real launch
		// does.
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
	}

	@Test
	public void start() throws Exception {
		String user = System.getProperty("start.user");
		if (user != null && !user.isEmpty()) {
			loginAs(user, "secret", user, "Tester");
		}
		Activity screen = launchLauncher();
		Intent next;
		// Follows each activity the current one started, for example a launcher that forwards to
		// login or main. An intent without a component ends the chain.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		// Gives replies that are still coming time to fill the last screen before it is read.
		settle();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName());
		System.out.println("Title: " + screen.getTitle());
		printTexts(root);
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		// Before layout the decor view can be 0 wide or high, and createBitmap rejects zero sizes.
		// In that case 480x800 is used.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Hidden and gone views are skipped, along with everything below them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text wins when it is non-empty; an empty field prints its hint in brackets.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof TextView && ((TextView) view).getHint() != null) {
			System.out.println("  [" + ((TextView) view).getHint() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
