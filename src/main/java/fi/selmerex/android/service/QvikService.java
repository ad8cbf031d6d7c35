package fi.selmerex.android.service;

import android.util.Log;

import fi.selmerex.android.util.QvikSettings;

/**
 * Skeleton class for services.
 * <p>
 * Has basic functionality of setting a tag, handling debug and logging
 * 
 * 
 */
public class QvikService {
	/**
	 * Similar to Log level options
	 * 
	 */
	public static enum LogLevel {
		d, e, w, i
	};

	private final String TAG;
	/**
	 * Each instance copies the global default. setDebug changes only this instance.
	 */
	protected boolean debug = QvikSettings.DEBUG;

	/**
	 * Constructor setting the TAG
	 */
	public QvikService() {
		TAG = "QvikService";
	}

	/**
	 * Constructor setting the TAG
	 * @param tag A different TAG to use instead of default.
	 */
	public QvikService(String tag) {
		TAG = tag;
	}

	/**
	 * Manually set debug flag in the service.
	 * @param value True if services behaves debug way, false otherwise
	 */
	public void setDebug(boolean value) {
		this.debug = value;
	}
	
	/**
	 * Makes a debug level log message
	 * @param message Message
	 */
	protected void logMessage(String message) {
		logMessage(message, LogLevel.d, null);
	}

	/**
	 * Makes a log message. Errors are logged even if debug is off.
	 * @param message Message
	 * @param level Level of the message to log
	 */
	protected void logMessage(String message, LogLevel level) {
		logMessage(message, level, null);
	}

	/**
	 * Makes a error level log message with an exception. Errors are logged even if debug is off.
	 * @param message Message
	 * @param e Exception to print out
	 */
	protected void logMessage(String message, Exception e) {
		logMessage(message, LogLevel.e, e);
	}
	
	/**
	 * Makes a log message with an exception. Errors are logged even if debug is off.
	 * @param message Message
	 * @param level Level of the message
	 * @param e Exception to print out
	 */
	protected void logMessage(String message, LogLevel level, Exception e) {
		// Errors always pass. Any other level is logged only while debug is on.
		if (level == LogLevel.e || debug) {
			switch (level) {
			case e:
				if (e != null)
					Log.e(TAG, message, e);
				else
					Log.e(TAG, message);
				break;
			case w:
				if (e != null)
					Log.w(TAG, message, e);
				else
					Log.w(TAG, message);
				break;
			// Info and debug messages never log the exception, even when one is given.
			case i:
				Log.i(TAG, message);
				break;
			// Covers LogLevel.d, the only value not handled above.
			default:
				Log.d(TAG, message);
				break;
			}
		}
	}

}
