package fi.selmerex.android.util;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class QvikUtils {

	/**
	 * Hides the soft keyboard of the window; does nothing when no keyboard is open.
	 */
	public static void hideKeyboard(Context ctx, IBinder windowToken) {
		// Flags 0 hide the keyboard however it was opened.
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static void hideKeyboard(View view) {
		// The view must be attached to a window for its token to be set.
		hideKeyboard(view.getContext(), view.getWindowToken());
	}
}
