/*
 * Pager adapter with one page per Positions constant: page 0 is the driver list and page 1 the
 * passenger list. Each page gets the origin and destination as arguments.
 */
package fi.quatelor.android.activity.route;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class RouteFragmentAdapter extends FragmentStatePagerAdapter {
	private enum Positions {
		DRIVERS, PASSANGERS
	};
	
	private String origin;
	private String destination;

	public RouteFragmentAdapter(FragmentManager fm,String origin, String  destination) {
		super(fm);
		this.origin = origin;
		this.destination = destination;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putString("intent_start_string", origin);
		args.putString("intent_end_string", destination);
		Fragment fragment;
		// The position indexes Positions.values(), so the order of the constants sets the page
		// order, and anything other than DRIVERS gets the passenger list.
		switch (Positions.values()[position]) {
		case DRIVERS:
			fragment = new DriverListFragment();
			break;
		default:
			fragment = new PassengerListFragment();
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		// The count follows the enum size, which is two.
		return Positions.values().length;
	}

}
