/*
 * Hosts the four main pages in a ViewPager, kept in step with a PositionView indicator and with
 * tab buttons that jump to a page. onCreate wires the adapter, pager and indicator. Page callbacks
 * then drive the indicator, hide the keyboard and open the Google Maps app when the city guide
 * page is reached. Notifications are fetched again on every resume.
 */
package fi.quatelor.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selmerex.android.util.QvikUtils;
import fi.selmerex.android.view.PositionView;
import fi.quatelor.android.activity.AbstractNotificationActionbarActivity;
import fi.quatelor.android.activity.map.FourSquareMapActivity;
import fi.quatelor.android.activity.map.MapActivity;
import fi.quatelor.android.dev.R;

public class MainActivity extends AbstractNotificationActionbarActivity implements ViewPager.OnPageChangeListener {

	@SuppressWarnings("unused")
	private final String TAG = MainActivity.class.getSimpleName();
	
	private TextView profileText;
	private ImageView profileImage;
	private PositionView positionView;
	private MainFragmentAdapter adapter;
	private ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		profileText = (TextView) findViewById(R.id.main_profile_text);
		profileImage = (ImageView) findViewById(R.id.main_profile_image);
		positionView = (PositionView) findViewById(R.id.main_position_view); // Position view indicating current page
		
		// Set up the fragment adapter and view pager
		adapter = new MainFragmentAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.main_activity_viewpager); // ViewPager class implementing fragments
		// Keeps every page alive off screen, so swiping does not destroy fragments and lose their
		// state. The limit follows the adapter's page count, which is four.
		viewPager.setOffscreenPageLimit(adapter.getCount());
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		
		// Set up position view
		positionView.setIndicatorColor(R.color.yellow);
		positionView.setCount(adapter.getCount());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		api.fetchNotifications();
	}
	
	/**
	 * Handles click events that trigger fragment changes
	 * @param view
	 */
	public void onMainTabClick(View view) {
		// Indexes must match the order of MainFragmentAdapter's Positions enum; ids not listed
		// here are ignored.
		switch (view.getId()) {
			case R.id.main_tab_routes:
				viewPager.setCurrentItem(0);
				break;
			case R.id.main_tab_my_rides:
				viewPager.setCurrentItem(1);
				break;	
			case R.id.main_tab_groups:
				viewPager.setCurrentItem(2);
				break;
			case R.id.main_city_guide:
				viewPager.setCurrentItem(3);
				break;
		}
	}
        
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    	positionView.onPageScrolled(position, positionOffset);
    	// Runs on every scroll callback, so the keyboard closes as soon as a swipe begins.
    	QvikUtils.hideKeyboard(this, viewPager.getWindowToken()); 
    }

    @Override
    public void onPageSelected(int position) {
    	
    	// Open Google Maps when the city guide page is selected
		if(position == 3) {
			
			// getLaunchIntentForPackage returns null when that package is not installed, so the
			// check below leaves the user on the city guide page instead of failing.
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
			if(launchIntent != null) {
				startActivity(launchIntent);
			}
		}
    }
    
    public void onFourSquareTestClick(View view) {
    	final Intent intent = new Intent(this, FourSquareMapActivity.class);
		startActivity(intent);
    }
    
    public void onMapTestClick(View view) {
    	final Intent intent = new Intent(this, MapActivity.class);
		startActivity(intent);
    }
}
