package fi.quatelor.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import fi.quatelor.android.dev.R;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for server times, days and small UI chores. Server times are ISO 8601 in UTC with
 * milliseconds, e.g. "2026-12-12T10:00:00.000Z", which is also safe in a URL. Formatters are made
 * per call because SimpleDateFormat is not thread safe.
 */
public class StaticUtils {

	private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat serverFormat() {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat f = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
		// The quoted 'Z' is a plain letter and is not read as a zone, so UTC is set here for
		// parsing and formatting alike.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects a date like "2026-02-30" instead of rolling it over.
		f.setLenient(false);
		return f;
	}

	/**
	 * Returns a local Calendar, or null for null, empty or unparsable input.
	 */
	public static Calendar parseServerTime(String s) {
		// An empty string fails to parse, so it also returns null.
		if(s == null) {
			return null;
		}
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(serverFormat().parse(s));
			return c;
		} catch(ParseException e) {
			return null;
		}
	}

	public static String formatServerTime(Calendar c) {
		// c must not be null.
		return formatServerTime(c.getTime());
	}

	public static String formatServerTime(Date d) {
		return serverFormat().format(d);
	}

	/**
	 * A new Calendar each call, set to 00:00:00.000 of today in local time.
	 */
	public static Calendar getTodayStart() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Compares the calendar dates only; false if either is null.
	 */
	public static boolean isSameDay(Calendar a, Calendar b) {
		if(a == null || b == null) {
			return false;
		}
		// Each calendar is read in its own time zone, so calendars in different zones can disagree
		// on the day.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Posts r to the main thread; usable from any thread.
	 */
	public static void runOnUI(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Turns BaseValues.TimeOfDay values into text like " morning, evening", with a leading space
	 * so it can follow a date directly. Unknown values are skipped; null gives "".
	 */
	public static String getTimeOfDay(Context ctx, JSONArray time) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; time != null && i < time.length(); i++) {
			int res;
			String value = time.optString(i);
			if(BaseValues.TimeOfDay.ALL_DAY.equals(value)) {
				res = R.string.time_of_day_all_day;
			} else if(BaseValues.TimeOfDay.MORNING.equals(value)) {
				res = R.string.time_of_day_morning;
			} else if(BaseValues.TimeOfDay.DAY_TIME.equals(value)) {
				res = R.string.time_of_day_daytime;
			} else if(BaseValues.TimeOfDay.EVENING.equals(value)) {
				res = R.string.time_of_day_evening;
			} else {
				continue;
			}
			// The first name gets a leading space, later ones a comma. For example [MORNING,
			// EVENING] gives " morning, evening" with English strings.
			sb.append(sb.length() == 0 ? " " : ", ").append(ctx.getString(res));
		}
		return sb.toString();
	}

	/**
	 * Server time as local text in BaseValues.DATE_AND_TIME_FORMAT; "" if it cannot be parsed.
	 */
	public static String getDateWithStringFormat(String serverDate) {
		Calendar c = parseServerTime(serverDate);
		if(c == null) {
			return "";
		}
		return BaseValues.DATE_AND_TIME_FORMAT.format(c.getTime());
	}

	public static String bold(String s) {
		// s is not escaped, so any markup in it stays live.
		return "<b>" + s + "</b>";
	}

	/**
	 * Sets the colour scheme only; listener, enabled and refreshing are left to the caller.
	 */
	public static void setupSwipeLayout(SwipeRefreshLayout l) {
		l.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
	}
}
