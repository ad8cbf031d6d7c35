/*
 * Feeds a pager with one WeekDaySelectFragment per week, where position 0 is the current week and
 * higher positions are later weeks. Each page receives its week's start time, the origin and
 * destination strings, and both count flags in its arguments. The flags are read only when getItem
 * builds a page, so calling the show methods afterwards affects only pages created later.
 */
package fi.quatelor.android.activity.askoffer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fi.quatelor.android.util.StaticUtils;

import java.util.Calendar;

public class WeekFragmentAdapter extends FragmentStatePagerAdapter {
	
	private String origin, destination;
	private boolean showDriverCount = false, showPassengerCount = false;
	
	public WeekFragmentAdapter(FragmentManager fm, String origin, String destination) {
		super(fm);
		this.origin = origin;
		this.destination = destination;
	}
	
	public void showDriverCount(boolean show) {
		this.showDriverCount = show;
	}
	
	public void showPassengerCount(boolean show) {
		this.showPassengerCount = show;
	}

	@Override
	public Fragment getItem(int position) {
		Calendar c = getWeekStartDay(position);
		Fragment f = new WeekDaySelectFragment();
		Bundle b = new Bundle();
		b.putLong("intent_time", c.getTimeInMillis());
		b.putString("intent_start_string", origin);
		b.putString("intent_end_string", destination);
		b.putBoolean(WeekDaySelectFragment.INTENT_SHOW_DRIVER_COUNT, this.showDriverCount);
		b.putBoolean(WeekDaySelectFragment.INTENT_SHOW_PASSENGER_COUNT, this.showPassengerCount);
		f.setArguments(b);
		return f;
	}
	
	/**
	 * Moves the start of today forward by whole weeks, then sets the locale's first day of the
	 * week within that week; for example, Wednesday with position 1 becomes the first day of next
	 * week.
	 */
	public Calendar getWeekStartDay(int position) {
		Calendar c = StaticUtils.getTodayStart();
		c.add(Calendar.WEEK_OF_YEAR, position);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		return c;
	}

	/**
	 * A maximal count lets the pager scroll forward practically without end; there are no pages
	 * before the current week.
	 */
	@Override
	public int getCount() {
		// basically infinite
		return Integer.MAX_VALUE;
	}

}
