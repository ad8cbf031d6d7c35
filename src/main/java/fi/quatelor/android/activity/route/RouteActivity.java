/*
 * Opens the screen for a route, titled with the origin and destination taken from the intent. It
 * stores the selected day through userData, from "intent_time" or one hour from now.
 * "intent_show_passengers" then chooses the passenger or the driver list fragment, which gets the
 * route strings as arguments.
 */
package fi.quatelor.android.activity.route;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.StaticUtils;

import java.util.Calendar;

public class RouteActivity extends BaseActivity {
	protected boolean showPassengers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_activity);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		String origin = null;
		String destination = null;
		Intent intent = this.getIntent();
		if (intent != null) {
			origin = intent.getStringExtra("intent_start_string");
			destination = intent.getStringExtra("intent_end_string");
			showPassengers = intent.getBooleanExtra("intent_show_passengers", false);
			String selectedDayString = intent.getStringExtra("intent_time");
			Calendar cal;
			if (selectedDayString != null) {
				// A string containing "Z" is parsed as server time; any other string, such as
				// "1700000000000", is read as milliseconds.
				if (selectedDayString.contains("Z")) {
					// server time format
					cal = StaticUtils.parseServerTime(selectedDayString);
				} else {
					// plain milliseconds
					cal = Calendar.getInstance();
					cal.setTimeInMillis(Long.valueOf(selectedDayString));
				}
			} else {
				cal = Calendar.getInstance();
				// With no time given, the selection is the current time plus one hour; the
				// calendar carries the change over into the next half of the day or the next day
				// when needed.
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) + 1);
			}
			// The selected day is set only when an intent exists; otherwise the earlier selection
			// stays.
			userData.setSelectedDay(cal);
		}
		setTitle(origin + " - " + destination);
		
		Bundle args = new Bundle();
		args.putString("intent_start_string", origin);
		args.putString("intent_end_string", destination);
		
		Fragment fragment;
		// The flag defaults to false, so the driver list is shown unless passengers are asked for.
		if(showPassengers) {
			fragment = new PassengerListFragment();
		} else {
			fragment = new DriverListFragment();
		}
		fragment.setArguments(args);
		changeFragment(R.id.route_activity_fragment_layout, fragment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                onBackPressed();
                return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
