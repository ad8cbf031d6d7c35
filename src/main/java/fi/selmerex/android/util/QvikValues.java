/*
 * Shared constants: an email pattern, a charset name, and durations in milliseconds, with
 * MILLI_SECOND being 1000.
 */
package fi.selmerex.android.util;

public class QvikValues {

	public static final String EMAIL_REGEX = "^[\\w+-.]+@[\\w+-.]+\\.[A-Za-z]{2,}$";
	public static final long MILLI_SECOND = 1000;
	public static final String UTF_8 = "UTF-8";
	public static final long THREAD_SLEEP = 16;
	public static final long ANIMATION_DURATION = 400;

}
