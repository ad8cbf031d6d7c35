/*
 * Lists notifications read from a BaseDatabase cursor in a ListView. Swipe-to-refresh asks api to
 * fetch notifications from the server. The results come back as events through handleEvent: fetch,
 * update and seen events stop the spinner and reload the cursor. Responses to transport requests
 * show a toast near the top of the screen instead. The adapter is built on the first load, later
 * loads swap its cursor, and the cursor is released in onDestroy.
 */
package fi.quatelor.android.activity.notifications;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.Toast;

import fi.selmerex.android.db.QvikCursor;
import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.db.BaseTables;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.StaticUtils;

public class NotificationsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	private final BaseDatabase db = BaseDatabase.getInstance();
	
	private ListView list;
	
	private NotificationsAdapter adapter;
	
	private SwipeRefreshLayout swipeRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Zero resources turn off the enter animation for this screen.
		overridePendingTransition(0, 0);
		setContentView(R.layout.notifications_activity);
		
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.notifications_swiperefresh);
		swipeRefresh.setOnRefreshListener(this);
		StaticUtils.setupSwipeLayout(swipeRefresh);
		
		setTitle("");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		
		list = (ListView)findViewById(R.id.notifications_list);
		
		// Stored rows are shown first, and the network fetch that follows updates them later
		// through events.
		updateContent();
		
		onRefresh();
	}
	
	private void updateContent() {
		
		// The database query runs in the Runnable given to ws.postWork, and the adapter is only
		// touched inside runOnUiThread.
		ws.postWork(new Runnable() {

			@Override
			public void run() {
				final QvikCursor<BaseTables.NotificationTable> c = db.getNotificationsCursor(); 
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(adapter == null) {
							adapter = new NotificationsAdapter(NotificationsActivity.this, c);
							list.setAdapter(adapter);
						}
						else {
							// Swapping the cursor keeps the same adapter and list, so the list is
							// not rebuilt on each update.
							adapter.changeCursor(c);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
		
	}
	
	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		
		switch(event) {
		case RESPOND_TRANSPORT_REQUEST_FAILED:
			Toast t = Toast.makeText(getApplicationContext(), R.string.notifications_error_responding, Toast.LENGTH_SHORT);
			// The toast is pushed down from the top by the toast_top_margin dimension.
			t.setGravity(Gravity.TOP, 0, getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
			t.show();
			break;
		case RESPOND_TRANSPORT_REQUEST_SUCCESS:
			t = Toast.makeText(getApplicationContext(), R.string.notifications_success_responding, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP, 0, getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
			t.show();
			break;
		// A failed fetch also ends the spinner and reloads, so the list falls back to whatever is
		// stored.
		case NOTIFICATION_FETCH_FAILED:
		case NOTIFICATIONS_UPDATED:
		case NOTIFICATION_SEEN:
			swipeRefresh.setRefreshing(false);
			updateContent();
			break;
		default:
			break;
		}
		
		// The base class still gets every event after this switch, including the ones handled
		// here.
		super.handleEvent(event, msg);
	}

	@Override
	public void onRefresh() {
		api.fetchNotifications();
	}

	@Override
	protected void onDestroy() {
		// The list's cursor is closed with the screen.
		if(adapter != null) {
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}
}
