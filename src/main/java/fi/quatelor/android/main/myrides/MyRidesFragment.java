/*
 * Shows the user's rides in a list backed by a database cursor. Creating the view stores a holder
 * in the layout's tag, loads rides from the local database and asks the API for fresh ones.
 * updateContent queries on a worker, then binds the cursor on the UI thread, creating the adapter
 * once and swapping cursors afterwards. Fetch-success and transport-created events rerun that
 * query.
 */
package fi.quatelor.android.main.myrides;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.selmerex.android.db.QvikCursor;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.db.BaseTables;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;

public class MyRidesFragment extends BaseFragment {

    private final String TAG = "MyRidesFragment";
    private final BaseDatabase db = BaseDatabase.getInstance();

    private class ViewHolder {
        private ListView list;
        private MyRidesAdapter adapter;

        public ViewHolder(View v) {
            this.list = (ListView) v.findViewById(R.id.my_rides_listview);
        }
    }

    public MyRidesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.my_rides_fragment, container, false);
        // The tag carries the holder so updateContent and onDestroyView reach the list and adapter
        // without another view lookup.
        layout.setTag(new ViewHolder(layout));
        // Rides already stored show at once; the fetch's success event later reloads them.
        updateContent();
        fetchMyRides();
        return layout;
    }

    private void fetchMyRides() {
      api.fetchMyRides();
    }

    @Override
    protected void updateContent() {
      final Activity act = getActivity();
      // Skips work when the view is gone or the fragment is detached, since the holder or activity
      // would be missing.
      if (layout!=null && act!=null) {
        final ViewHolder holder = (ViewHolder) layout.getTag();
        // Query on the worker thread, then hand the cursor to the adapter on the UI thread
        ws.postWork(new Runnable() {public void run() {
          final QvikCursor<BaseTables.TransportTable> c = db.getMyRides();
          act.runOnUiThread(new Runnable() {public void run() {
            // Only the first load builds the adapter; later loads hand the new cursor to the same
            // adapter.
            if (holder.adapter == null) {
              holder.adapter = new MyRidesAdapter(act, c);
              holder.list.setAdapter(holder.adapter);
            } else {
              holder.adapter.changeCursor(c);
            }
          }});
        }});
      }
    }

    @Override
    public void onDestroyView() {
      // The list's cursor goes with its view; onCreateView queries anew.
      final ViewHolder holder = layout == null ? null : (ViewHolder) layout.getTag();
      if (holder != null && holder.adapter != null) {
        holder.adapter.changeCursor(null);
      }
      super.onDestroyView();
    }

    @Override
    protected void handleEvent(BaseEvent event, Message msg) {
      switch (event) {
        case MY_RIDES_FETCH_SUCCESS:
          updateContent();
          break;
        // A newly created transport makes the stored rides stale, so both the local list and the
        // remote copy are refreshed.
        case TRANSPORT_CREATED:
          updateContent();
          fetchMyRides();
          break;
        default:
          break;
    }
      // Every event, handled here or not, still reaches the base class.
      super.handleEvent(event, msg);
    }

}
