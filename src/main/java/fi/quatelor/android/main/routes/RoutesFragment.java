/*
 * Shows a list of routes under a search header and drives a RoutesAdapter from the events passed
 * to handleEvent. onCreateView inflates the layout, stores a ViewHolder as its tag and calls
 * updateContent, which builds the adapter once both the layout and the activity exist. Each event
 * case reads the holder back from the tag and then starts a search, shows results or city query
 * results, clears the adapter's searchOngoing flag, hides the progress bar or shows a toast.
 */
package fi.quatelor.android.main.routes;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.StaticUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RoutesFragment extends BaseFragment {

	private ProgressBar progressBar;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.routes_fragment, container, false);
		// Keeping the holder as the root view's tag lets updateContent and handleEvent reach the
		// list, header and adapter later without repeating view lookups.
		layout.setTag(new ViewHolder(layout));
        progressBar = (ProgressBar) layout.findViewById(R.id.route_progress_bar);
        // The adapter is attached as soon as the views exist; updateContent does nothing while
        // layout or the activity is null.
        updateContent();
		return layout;
	}
   
	@Override
	protected 
	void updateContent() {
        Log.d("DEBUG", "updateContent");
		Activity act = getActivity();
        if (layout != null && act != null) {
    	   ViewHolder holder = (ViewHolder) layout.getTag();   	   
    	   // Because of this null check the adapter is built only once per holder, so later calls
    	   // keep the same adapter and click listener.
    	   if (holder.adapter == null) {    		   	   			
    		   holder.adapter =
    	       new RoutesAdapter(act, holder.searchHeader, holder.swipeLayout, data);
    		   holder.list.setAdapter(holder.adapter);
    		   // The same adapter object serves as both the list's adapter and its item click
    		   // listener.
    		   holder.list.setOnItemClickListener(holder.adapter);
    	   }
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void handleEvent(BaseEvent event, Message msg) {		
		switch (event) {
		case TRANSPORT_CREATED:
		case TRANSPORT_REQUEST_CREATED:
			// Each case checks layout first, so events that arrive before onCreateView has run
			// change nothing.
			if (layout != null) {
				ViewHolder holder = (ViewHolder) layout.getTag();
				holder.adapter.searchRoutes();
			}			
			break;
		case ASK_TRANSPORT_FAILED: 
			if (layout != null) {
				Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.ask_transport_failed, Toast.LENGTH_SHORT);
			    // Centred on both axes, then shifted down by the toast_top_margin dimension in
			    // pixels.
			    t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 
			    		0, getActivity().getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
			    t.show();
			}
			break;
		case ASK_TRANSPORT_SUCCESS: 			
        	if (layout != null) {
        		Toast t = Toast.makeText(getActivity(), R.string.ask_transport_success, Toast.LENGTH_SHORT);
        		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 
    		    		0, getActivity().getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
        		t.show();
        	}        	        	
           	break;
		
		case ROUTE_FETCH_FAILED:	
			if (layout != null) {
				ViewHolder holder = (ViewHolder) layout.getTag();
				// Clearing the flag on failure as well as on success lets the adapter start
				// another search.
				holder.adapter.searchOngoing = false;
			}
			break;
		case ROUTE_FETCH_SUCCESS:			
			if (layout != null) {
				ViewHolder holder = (ViewHolder) layout.getTag();
				@SuppressWarnings("unchecked")
				HashMap<String, String> originAndDest = (HashMap<String, String>) msg.obj;
				holder.adapter.showRouteResults(originAndDest.get("origin"), originAndDest.get("destination"));
				holder.adapter.searchOngoing = false;
			}
			break;
		case ROUTES_FETCH_SUCCESS:
		case ROUTES_FETCH_FAILED:
			if (layout != null) {
				ViewHolder holder = (ViewHolder) layout.getTag();
				// Null origin and destination are passed for both outcomes, and the progress bar
				// is hidden either way.
				holder.adapter.showRouteResults(null, null);
				progressBar.setVisibility(View.GONE);
				holder.adapter.searchOngoing = false;
			}
			break;
		case ROUTE_FETCH_OMITTED:
			if (layout != null) {
				progressBar.setVisibility(View.GONE);
			}
			break;
		case CITY_QUERY_ERROR:
			if (layout != null) {
				ViewHolder holder = (ViewHolder) layout.getTag();
				holder.adapter.handleCityQueryError();
			}
			break;
		case CITY_QUERY_SUCCESS:
			if (layout != null) {
				ViewHolder holder = (ViewHolder) layout.getTag();
				holder.adapter.handleCityQuerySuccess((JSONObject) msg.obj);
			}
			break;
		default:
			break;
		}
		// The base class receives every event after this switch, including those in the default
		// case.
		super.handleEvent(event, msg);
	}
	
	
	private class ViewHolder implements AbsListView.OnScrollListener {
		
		private RoutesAdapter adapter;
		private ListView list;
		private View searchHeader;
		private SwipeRefreshLayout swipeLayout;
		
		public ViewHolder(View v) {	
			list = (ListView) v.findViewById(R.id.routes_listview);
			// Inflating with the list as parent but without attaching gives the header list layout
			// params, and addHeaderView then makes it scroll with the rows.
			searchHeader = LayoutInflater.from(v.getContext()).inflate(R.layout.routes_search_layout, list, false);
			list.addHeaderView(searchHeader);
			swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.routes_swipe_refresh_layout);
			StaticUtils.setupSwipeLayout(swipeLayout);
			// disable swipe layout
			swipeLayout.setEnabled(false);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {		
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	}
	
	
}
