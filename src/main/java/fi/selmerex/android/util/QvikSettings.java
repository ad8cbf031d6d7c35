package fi.selmerex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key/value settings kept in SharedPreferences, so values outlast the process. It must
 * be set up with init() before getInstance() is used. SharedPreferences is thread safe, so the
 * methods can be called from any thread.
 */
public class QvikSettings {

	private static final String PREFS_NAME = "qvik_settings";
	private static final String PASSWORD_KEY = "qvik_password";

	/**
	 * Global default debug flag; services copy it when they are created.
	 */
	public static boolean DEBUG = false;

	private static QvikSettings instance;

	/**
	 * volatile because init() can replace the store while other threads read it without holding
	 * the lock.
	 */
	private volatile SharedPreferences prefs;

	private QvikSettings() {
	}

	/**
	 * A second call keeps the same instance but switches it to the new context's preferences, so
	 * objects already holding the instance see the new store.
	 */
	public static synchronized void init(Context ctx) {
		if(instance == null) {
			instance = new QvikSettings();
		}
		// This runs on every call, not only the first, so a later init() points the shared
		// instance at the new context's store.
		instance.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized QvikSettings getInstance() {
		if(instance == null) {
			throw new IllegalStateException("QvikSettings not yet initialized");
		}
		return instance;
	}

	/**
	 * A null value removes the key.
	 */
	public void storeString(String key, String value) {
		// apply() writes to disk in the background, but loadString sees the new value at once.
		prefs.edit().putString(key, value).apply();
	}

	public String loadString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public String getPassword() {
		return loadString(PASSWORD_KEY, null);
	}

	/**
	 * Kept as plain text because it is sent as HTTP basic auth; null clears it.
	 */
	public void setPassword(String pw) {
		storeString(PASSWORD_KEY, pw);
	}
}
