/*
 * Shows a user's profile as a list whose header carries the user's name. onCreateView inflates the
 * layout and stores a ViewHolder as its tag. It then calls updateContent, which either requests
 * the profile through the refresh listener, using the "intent_user_id" argument, or fills the
 * header from profileJSON. A PROFILE_FETCH_SUCCESS event stores the fetched JSON and runs
 * updateContent again, so the fetch and the display are joined only through profileJSON.
 */
package fi.quatelor.android.main.profile;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.StaticUtils;

import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

	/**
	 * Stays null until a fetch succeeds; while it is null, every updateContent call starts a new
	 * fetch.
	 */
	private JSONObject profileJSON = null;
	
	/**
	 * Built once per view and kept as the root layout's tag, so later code reaches the widgets
	 * through layout.getTag().
	 */
	private class ViewHolder {
		
		private ListView list;
		private View header;
		private SwipeRefreshLayout swipeRefresh;
		
		private ImageView userImage;
		private TextView userName;
		private TextView driverCount;
		private TextView passengerCount;
		private TextView thumbsUpCount;
		
		private UserFeedbackAdapter adapter;
		
		public ViewHolder(View view) {
			list = (ListView) view.findViewById(R.id.profile_listview);
			swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.profile_swiperefresh);
			StaticUtils.setupSwipeLayout(swipeRefresh);
			swipeRefresh.setOnRefreshListener(onRefreshListener);
			// The pull gesture is disabled, so only code drives the spinner; it is shown from the
			// start because the first updateContent will fetch.
			swipeRefresh.setEnabled(false);
			swipeRefresh.setRefreshing(true);
			
			header = LayoutInflater.from(view.getContext()).inflate(
					R.layout.user_profile_header, list, false);
			
			userName = (TextView) header.findViewById(R.id.profile_header_username);
			userImage = (ImageView) header.findViewById(R.id.profile_header_user_image);
			driverCount = (TextView) header.findViewById(R.id.profile_header_driver_count);
			passengerCount = (TextView) header.findViewById(R.id.profile_header_passenger_count);
			thumbsUpCount = (TextView) header.findViewById(R.id.profile_header_thump_up_count);
			
			// The header is added here, before updateContent sets any adapter, because older
			// ListView versions reject addHeaderView after setAdapter.
			list.addHeaderView(header);
		}
	}
	
	private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			Bundle args = getArguments();
			// Without arguments there is no user ID, and without a view there is no spinner, so
			// nothing is fetched.
			if (args != null && layout != null) {
				ViewHolder holder = (ViewHolder) layout.getTag();
				holder.swipeRefresh.setRefreshing(true);
				String userID = args.getString("intent_user_id");
				api.fetchProfile(userID);
			}
		}
	};
    
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		layout = inflater.inflate(R.layout.profile_fragment, container, false);
		
		layout.setTag(new ViewHolder(layout));
		
		updateContent();
		
		return layout;
	}
	
	@Override
	protected void updateContent() {
		BaseActivity act = (BaseActivity) getActivity();
		if (layout != null && act != null) {
			ViewHolder holder = (ViewHolder) layout.getTag();
			// The spinner is cleared first; when profileJSON is null, onRefresh turns it back on
			// at once.
			holder.swipeRefresh.setRefreshing(false);
			
			if (profileJSON == null) {
				onRefreshListener.onRefresh();
			} else {
				// optString returns an empty string for a missing key, so a profile with only
				// "firstName" yields that name plus a trailing space instead of failing.
				String name = profileJSON.optString("firstName") + " "
						+ profileJSON.optString("lastName");
				
				act.getSupportActionBar().setTitle(name);
				holder.userName.setText(name);
				
				// The adapter is created once per view, so repeated updates keep the list's
				// existing adapter.
				if (holder.adapter == null) {
					holder.adapter = new UserFeedbackAdapter(act);
					holder.list.setAdapter(holder.adapter);
				}
			}
		}
	}
	
	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
        switch (event) {
        	case PROFILE_FETCH_SUCCESS:
        		profileJSON = (JSONObject) msg.obj;
        		updateContent();
        		break;
        	case PROFILE_FETCH_FAILED:
        		// Only the spinner stops; opening the profile again asks anew.
        		if (layout != null) {
        			((ViewHolder) layout.getTag()).swipeRefresh.setRefreshing(false);
        		}
        		break;
        	default:
        		break;
        }
		// Runs for every event, whether handled above or not, so the base fragment still receives
		// it.
		super.handleEvent(event, msg);
	}
}
