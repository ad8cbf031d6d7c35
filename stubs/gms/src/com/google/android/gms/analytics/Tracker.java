/*
 * Stand-in for Play Services' analytics Tracker: keeps the screen name and drops every hit.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Drops the hit; the real tracker sends it.
	 */
	public void send(Map<String, String> hit) {
	}
}
