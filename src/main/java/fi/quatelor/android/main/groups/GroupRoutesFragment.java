/*
 * Shows one group's transports for the coming year, read from the local database through a cursor
 * adapter. On creation it takes the group id from the hosting GroupActivity, asks the server to
 * fetch that group's transports and schedules a first local load. The spinner stays until the
 * local query finds rows or a fetch success or failure event reloads the list, which then shows
 * the empty label only if nothing was found. Transport request results appear as centred toasts.
 */
package fi.quatelor.android.main.groups;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fi.selmerex.android.db.QvikCursor;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.db.BaseTables;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;

import java.util.Calendar;

public class GroupRoutesFragment extends BaseFragment {
	
	private final BaseDatabase db = BaseDatabase.getInstance();
	
	private ListView listView = null;
	private GroupRoutesAdapter adapter;
	private ProgressBar loadingIndicator;
	private TextView emptyLabel;
	/**
	 * Group id read once in onCreateView; every later database query in updateContent filters on
	 * it.
	 */
	private String groupId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        layout = inflater.inflate(R.layout.group_routes_list, container, false);

        /* group specific fetch */

        GroupActivity act = (GroupActivity)getActivity();
        groupId = act.getGroupId();
        // The fetch outcome arrives in handleEvent, which reloads the list for both success and
        // failure.
        api.fetchGroupTransports(groupId);
        
        listView = (ListView)layout.findViewById(R.id.group_route_list);
        loadingIndicator = (ProgressBar)layout.findViewById(R.id.group_routes_load_spinner);
        emptyLabel = (TextView)layout.findViewById(R.id.group_no_routes);
        
        /* Update the content in a posted runnable instead of calling it directly.
         */
        new Handler().post(new Runnable() {
			@Override
			public void run() { 
				updateContent();
			}
        });

        return layout;
    }

    @Override
	protected void updateContent() {
    	
    	Log.d("DEBUG", "updateContent in groupRoutesFragment");
    	
    	Activity act = getActivity();    	
    	if(layout != null && act != null) {
    		
    		/* Get routes with specified group _id for the coming year
    		 */
    		
    		Calendar end = Calendar.getInstance();
    		// The query window runs from now to the same moment one calendar year later.
    		end.set(Calendar.YEAR, end.get(Calendar.YEAR)+1);
    		QvikCursor<BaseTables.TransportTable> c = db.getTransportsForTime(null, null, Calendar.getInstance(), end, groupId);
    		
    		// The adapter is built and bound to the list once; later calls swap in the new cursor
    		// instead.
    		if(adapter == null) {
                adapter = new GroupRoutesAdapter(getActivity(), c);
                listView.setAdapter(adapter);
    		} else {
    			adapter.changeCursor(c);
    			adapter.notifyDataSetChanged();
    		}
    		
    		// With no rows the spinner and empty label are left as they are, since the server
    		// fetch may still add transports; showServerFetchResults settles them.
    		if(c.getCount()>0) {
    			emptyLabel.setVisibility(View.GONE);
    			loadingIndicator.setVisibility(View.GONE);
    		}
    		
    	}
    }
    
	/**
	 * Runs when the server fetch ends either way: reloads from the database, then always hides the
	 * spinner and shows the empty label only when the adapter has no rows.
	 */
	private void showServerFetchResults() {
		updateContent();
        loadingIndicator.setVisibility(View.GONE);
        if(adapter.getCount()>0) {
			emptyLabel.setVisibility(View.GONE);
		} else {
			emptyLabel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) { 
		case ASK_TRANSPORT_FAILED:
			// The layout check skips the toast when the view has not been created.
			if(layout!=null) {
				Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.ask_transport_failed, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
				t.show();
			}
			break;
		case ASK_TRANSPORT_SUCCESS:
			if(layout!=null) {
				Toast t = Toast.makeText(getActivity(), R.string.ask_transport_success, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
				t.show();
			}
			break;
		case GROUP_TRANSPORTS_FETCH_SUCCESS:
		case GROUP_TRANSPORTS_FETCH_FAILED:
			showServerFetchResults();
			break;
		default: break;
		}
		// Every event, handled here or not, is also passed on to the base class.
		super.handleEvent(event, msg);
	}
    
}
