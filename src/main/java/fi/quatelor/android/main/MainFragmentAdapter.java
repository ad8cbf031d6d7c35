/*
 * Supplies the main pager's pages, mapping each index to a fragment through the Positions enum.
 * The enum's declaration order is the page order, and its size is the page count.
 */
package fi.quatelor.android.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fi.quatelor.android.main.cityguide.CityGuideFragment;
import fi.quatelor.android.main.groups.GroupsListFragment;
import fi.quatelor.android.main.myrides.MyRidesFragment;
import fi.quatelor.android.main.profile.MyProfileFragment;
import fi.quatelor.android.main.routes.RoutesFragment;

public class MainFragmentAdapter extends FragmentStatePagerAdapter {

	public MainFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	// Order of the pages in the view pager
	private enum Positions {
		ROUTES,
		MY_RIDES,
		GROUPS,
		CITY_GUIDE
	}
	
	@Override
	public Fragment getItem(int index) {
		Fragment frag;
		
		// Builds a new fragment on each call. An index outside 0..3 throws
		// ArrayIndexOutOfBoundsException here, before the switch.
		switch(Positions.values()[index]) {
			case ROUTES:
				frag = new RoutesFragment();
				break;
			case MY_RIDES:
				frag = new MyRidesFragment();
				break;
			case GROUPS:
				frag = new GroupsListFragment();
				break;
			case CITY_GUIDE:
				frag = new CityGuideFragment();
				break;
			default:
				frag = new MyProfileFragment();
				break;
		}
		
		return frag;
	}

	@Override
	public int getCount() {
		return Positions.values().length;
	}
	
}
