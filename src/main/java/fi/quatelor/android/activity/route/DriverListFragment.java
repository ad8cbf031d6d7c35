/*
 * Shows the drivers leaving on a selected day for the route whose start and end strings arrive in
 * the fragment arguments, with a week pager in the list header. onCreateView builds the layout and
 * stores a ViewHolder as its tag, which the other methods read back. updateContent queries the
 * local database on a worker thread and hands the cursor to DriversAdapter on the UI thread. The
 * first time it does so, and on each week page change, it also asks the server for that week's
 * transports. handleEvent reloads on day or transport events, and after a ride request it clears
 * that row's progress and shows a toast.
 */
package fi.quatelor.android.activity.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import fi.selmerex.android.db.QvikCursor;
import fi.quatelor.android.activity.askoffer.AskOrOfferActivity;
import fi.quatelor.android.activity.askoffer.WeekFragmentAdapter;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.db.BaseTables;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.StaticUtils;

import java.util.Calendar;

public class DriverListFragment extends BaseFragment {

    private final BaseDatabase db = BaseDatabase.getInstance();

    /**
     * Day whose drivers are listed; only the constructor and the DAY_SELECTED event set it, and
     * updateContent reads it for its query window.
     */
    private Calendar selectedDay;

    public DriverListFragment() {
        // Starts at the selected day; DAY_SELECTED moves it.
        selectedDay = data.getSelectedDay();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The layout must be assigned before updateContent runs, since that method does nothing
        // while layout is null.
        layout = inflater.inflate(R.layout.drivers_list_fragment, container, false);

        layout.setTag(new ViewHolder(layout));

        updateContent();

        return layout;

        

    }

    /**
     * Asks the server for this route's transports in the week shown by the pager, formatting that
     * week's first day for the server. Until the arguments, the layout and the week adapter all
     * exist, a call does nothing.
     */
    private void fetchTransports() {
        Bundle b = getArguments();
        if (b != null && layout != null) {
            ViewHolder holder = (ViewHolder) layout.getTag();
            if (holder.weekFragmentAdapter != null) {
                Calendar firstDayOfWeek = holder.weekFragmentAdapter.getWeekStartDay(holder.weekViewPager.getCurrentItem());
                api.fetchTransports(b.getString("intent_start_string"), b.getString("intent_end_string"), StaticUtils.formatServerTime(firstDayOfWeek));
            }
        }
    }

    @Override
    protected void updateContent() {
        final FragmentActivity act = getActivity();
        final Bundle b = getArguments();

        if (layout != null && act != null && b != null) {

            final ViewHolder holder = (ViewHolder) layout.getTag();

            // The week adapter is built once per holder and reused on later refreshes; the holder
            // is also the page listener, so each page change refetches from the server.
            if (holder.weekFragmentAdapter == null) {
                holder.weekFragmentAdapter = new WeekFragmentAdapter(act.getSupportFragmentManager(),
                        b.getString("intent_start_string"), b.getString("intent_end_string"));
                holder.weekFragmentAdapter.showDriverCount(true);
                holder.weekViewPager.setAdapter(holder.weekFragmentAdapter);
                holder.weekViewPager.setOnPageChangeListener(holder);
            }

            // The query window runs from the selected day to the same instant one day later.
            final Calendar start = selectedDay;
            final Calendar end = Calendar.getInstance();
            // end copies the milliseconds rather than the object: start is the same Calendar as
            // selectedDay, so adding a day to it would move the selection.
            end.setTimeInMillis(start.getTimeInMillis());
            end.add(Calendar.DATE, 1);

            // The database query runs off the UI thread, and the adapter is only touched back on
            // the UI thread through act.
            ws.postWork(new Runnable() {
                @Override
                public void run() {
                    // Fetch content
                    final QvikCursor<BaseTables.TransportTable> c = db.getTransportsForTime(b.getString("intent_start_string"),
                            b.getString("intent_end_string"), start, end, null);

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On the first result the list adapter is created and the server fetch
                            // starts, so fetching waits until a local cursor is shown; later
                            // results swap the cursor in place.
                            if (holder.adapter == null) {
                                holder.adapter = new DriversAdapter(act, c);
                                holder.list.setAdapter(holder.adapter);
                                fetchTransports();
                            } else {
                                // Replace old cursor
                                holder.adapter.changeCursor(c);
                                holder.adapter.notifyDataSetChanged();
                            }
                        }
                    });

                }
            });
        }
    }

    @Override
    protected void handleEvent(BaseEvent event, Message msg) {
        Toast t = null;
        Activity act = getActivity();
        switch (event) {
            // Day selection falls through to the reload, so a new day both updates selectedDay and
            // requeries.
            case DAY_SELECTED:
                selectedDay = data.getSelectedDay();
            case TRANSPORTS_UPDATED:
                updateContent();
                break;
            // A failure falls through to the success case so the row's progress indicator is
            // cleared as well; since t is already set by then, only the failure toast is shown.
            case ASK_TRANSPORT_FAILED:
                if (t == null && act != null) {
                    t = Toast.makeText(act.getApplicationContext(), R.string.ask_transport_failed, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP, 0, act.getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
                }
            case ASK_TRANSPORT_SUCCESS:
                // msg.obj must carry the transport ID as a String; a null or empty ID leaves the
                // rows unchanged.
                askTransportReady((String) msg.obj);
                if (t == null && act != null) {
                    t = Toast.makeText(act.getApplicationContext(), R.string.ask_transport_success, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP, 0, act.getResources().getDimensionPixelSize(R.dimen.toast_top_margin));
                }
                break;
        }
        if (t != null) {
            t.show();
        }
        // The base class still receives every event after this fragment has handled it.
        super.handleEvent(event, msg);
    }

    private void askTransportReady(String transportID) {
        if (layout != null && !TextUtils.isEmpty(transportID)) {
            ViewHolder holder = (ViewHolder) layout.getTag();
            holder.adapter.setRequestReady(transportID);
        }
    }

    private class ViewHolder implements ViewPager.OnPageChangeListener {
        private ListView list;
        private DriversAdapter adapter;
        private WeekFragmentAdapter weekFragmentAdapter;
        private ViewPager weekViewPager;
        private Button askButton;

        private View header;

        public ViewHolder(View v) {

            header = LayoutInflater.from(v.getContext()).inflate(R.layout.driver_list_header, list, false);

            askButton = (Button) header.findViewById(R.id.driver_list_header_offer_button);
            askButton.setOnClickListener(onAskRideClick);

            weekViewPager = (ViewPager) header.findViewById(R.id.driver_list_week_viewpager);

            list = (ListView) v.findViewById(R.id.drivers_list);
            // The header with the week pager and the ask button sits inside the list, so it
            // scrolls with the rows.
            list.addHeaderView(header);
        }


        /**
         * Opens the ask-a-ride screen for this route, passing the same start and end strings; with
         * no arguments the click does nothing.
         */
        private View.OnClickListener onAskRideClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = getArguments();

                if (b != null) {

                    Context ctx = v.getContext();

                    Intent intent = new Intent(ctx, AskOrOfferActivity.class);
                    intent.putExtra("intent_ask_ride", true);
                    intent.putExtra("intent_start_string", b.getString("intent_start_string"));
                    intent.putExtra("intent_end_string", b.getString("intent_end_string"));

                    // open new task
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    ctx.startActivity(intent);
                }
            }
        };

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing
        }

        @Override
        public void onPageSelected(int position) {
            fetchTransports();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }
    }
}
