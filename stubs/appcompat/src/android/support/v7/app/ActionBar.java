/*
 * Stand-in for appcompat-v7's ActionBar: the members the app calls, handed on to the platform
 * android.app.ActionBar. With no platform bar (a theme without one) the calls do nothing.
 */
package android.support.v7.app;

import android.view.View;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public View getCustomView() {
		return bar == null ? null : bar.getCustomView();
	}

	public void setCustomView(View view) {
		if (bar != null) {
			bar.setCustomView(view);
		}
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		if (bar != null) {
			bar.setDisplayShowCustomEnabled(enabled);
		}
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(enabled);
		}
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(enabled);
		}
	}

	public void setTitle(CharSequence title) {
		if (bar != null) {
			bar.setTitle(title);
		}
	}
}
