/*
 * Shows the ride requests for one route over a one-day window, below a header with a week pager
 * and an offer-ride button. onCreateView inflates the layout, stores a ViewHolder as its tag and
 * calls updateContent. updateContent builds the week pager adapter once, then queries the local
 * database on the ws worker and passes the cursor to the UI thread. The first result creates the
 * list adapter and starts a server fetch; later results swap in the new cursor. DAY_SELECTED and
 * TRANSPORT_REQUESTS_UPDATED rerun the query, and each selected week page starts a fetch for that
 * week.
 */
package fi.quatelor.android.activity.route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import fi.selmerex.android.db.QvikCursor;
import fi.quatelor.android.activity.askoffer.AskOrOfferActivity;
import fi.quatelor.android.activity.askoffer.WeekFragmentAdapter;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.db.BaseTables.TransportRequestTable;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.StaticUtils;

import java.util.Calendar;

public class PassengerListFragment extends BaseFragment {
	private final BaseDatabase db = BaseDatabase.getInstance();
	private Calendar selectedDay;
	
	public PassengerListFragment() {
		// Starts at the selected day; DAY_SELECTED moves the one-day window.
		selectedDay = data.getSelectedDay();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The holder is kept as the layout's tag so that updateContent and fetchTransportRequests
		// can reach the views; both do nothing while layout is still null.
		layout = inflater.inflate(R.layout.passenger_list_fragment, container, false);
		layout.setTag(new ViewHolder(layout));
		updateContent();
		return layout;
	}
	
	/**
	 * Asks the api for this route's requests from the first day of the week page now shown; it
	 * does nothing without arguments or before updateContent has created the pager adapter.
	 */
	private void fetchTransportRequests() {
		final Bundle args = getArguments();
		if (args != null && layout != null) {
			ViewHolder holder = (ViewHolder) layout.getTag();
			if (holder.weekFragmentAdapter != null) {
				Calendar day = holder.weekFragmentAdapter.getWeekStartDay(holder.weekViewPager.getCurrentItem());
				api.fetchTransportRequests(args.getString("intent_start_string"),
						args.getString("intent_end_string"),
						StaticUtils.formatServerTime(day));
			}
		}
	}
	
	@Override
	protected void updateContent() {
		final FragmentActivity activity = getActivity();
		final Bundle args = getArguments();
		if (layout != null && activity != null && args != null) {
			final ViewHolder holder = (ViewHolder) layout.getTag();
			// The pager adapter is created only once per holder, so later refreshes keep the
			// pager's current page.
			if (holder.weekFragmentAdapter == null) {
				holder.weekFragmentAdapter = new WeekFragmentAdapter(activity.getSupportFragmentManager(),
						args.getString("intent_start_string"),
						args.getString("intent_end_string"));
				holder.weekFragmentAdapter.showPassengerCount(true);
				holder.weekViewPager.setAdapter(holder.weekFragmentAdapter);
				holder.weekViewPager.setOnPageChangeListener(holder);
			}
			
			// one day window starting from the selected day
			final Calendar start = selectedDay;
			// A new Calendar is used because start is the same object as selectedDay, and adding a
			// day to it would shift the selection; for example, a selection of 14:00 on one day
			// gives a window ending at 14:00 the next day.
			final Calendar end = Calendar.getInstance();
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.DATE, 1);
			
			// The database query runs on the worker, and views are touched only inside
			// runOnUiThread.
			ws.postWork(new Runnable() {public void run() {
				final QvikCursor<TransportRequestTable> cursor = db.getTransportRequestsForTime(
						args.getString("intent_start_string"),
						args.getString("intent_end_string"),
						start, end);
				
				activity.runOnUiThread(new Runnable() {public void run() {
					// The first cursor creates the adapter and starts the first server fetch; each
					// later cursor replaces the current one through changeCursor.
					if (holder.adapter == null) {
						holder.adapter = new PassengersAdapter(activity, cursor);
						holder.list.setAdapter(holder.adapter);
						fetchTransportRequests();
					} else {
						holder.adapter.changeCursor(cursor);
						holder.adapter.notifyDataSetChanged();
					}
				}});
			}});
		}
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) {
		// There is no break, so a new day also falls through to the refresh below.
		case DAY_SELECTED:
			selectedDay = data.getSelectedDay();
		case TRANSPORT_REQUESTS_UPDATED:
			// in case of transport request updates force update all the time
			updateContent();
			break;
		default:
			break;
		}
		// The base class gets every event after the local handling.
		super.handleEvent(event, msg);
	}
	
	/**
	 * Holds the header and list views and also acts as the week pager's page listener.
	 */
	private class ViewHolder implements OnPageChangeListener {
		private ViewPager weekViewPager;
		private WeekFragmentAdapter weekFragmentAdapter;
		private View header;
		private Button offerRideButton;
		private PassengersAdapter adapter;
		private ListView list;
		
		public ViewHolder(View v) {
			// The header holds both the button and the pager, and is added as a list header so it
			// scrolls with the rows.
			header = LayoutInflater.from(v.getContext()).inflate(R.layout.passenger_list_header, list, false);
			offerRideButton = (Button) header.findViewById(R.id.passenger_list_header_button);
			offerRideButton.setOnClickListener(onOfferRideClick);

			weekViewPager = (ViewPager) header.findViewById(R.id.passenger_list_header_viewpager);
			
			list = (ListView) v.findViewById(R.id.passengers_list);
			list.addHeaderView(header);
		}
		
		/**
		 * Opens the offer form for this whole route rather than for a single request, passing the
		 * route strings from the arguments and ask set to false.
		 */
		private OnClickListener onOfferRideClick = new OnClickListener() {public void onClick(View v) {
			final Bundle args = getArguments();
			if (args != null) {
				final Context ctx = v.getContext();
				Intent intent = new Intent(ctx, AskOrOfferActivity.class);
				intent.putExtra("intent_ask_ride", false);
				intent.putExtra("intent_start_string", args.getString("intent_start_string"));
				intent.putExtra("intent_end_string", args.getString("intent_end_string"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		}};

		@Override
		public void onPageSelected(int position) {
			// Each newly selected week page starts a server fetch for that week's first day.
			fetchTransportRequests();
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {}
	}
}
