/*
 * Binds transport rows from a cursor to driver list views, showing leaving time, driver name and
 * profile click, message and seat counts. It keeps the IDs of rides the user has asked for in
 * askingInProgress. A row's ask click adds its ID, shows a progress bar and sends the request
 * through ApiService, and setRequestReady removes the ID and redraws. bindView checks that set for
 * every row, so a recycled view shows the progress state of the transport it now holds, not the
 * one it held before.
 */
package fi.quatelor.android.activity.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selmerex.android.db.QvikCursor;
import fi.selmerex.android.db.QvikCursorAdapter;
import fi.quatelor.android.db.BaseTables.TransportTable;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.ProfileClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriversAdapter extends QvikCursorAdapter<TransportTable> {

    private final ApiService api = ApiService.getInstance();

    private final SimpleDateFormat dayFormat = new SimpleDateFormat("d.M");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Transport IDs whose ride request is pending; the set belongs to the adapter rather than the
     * cursor, so swapping cursors keeps pending states.
     */
    private final Set<String> askingInProgress = new HashSet<String>();

    public DriversAdapter(Context context, QvikCursor<TransportTable> c) {
        super(context, c);
    }

    @Override
    public void bindView(View view, Context ctx, QvikCursor<TransportTable> cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Date leavingTime = new Date(cursor.getLong(TransportTable.DATE));
        JSONObject creator = cursor.getJSONObject(TransportTable.CREATOR);
        // The ID is kept in the holder so the row's click listener requests the transport
        // currently bound, not one from an earlier binding.
        holder.transportID = cursor.getString(TransportTable.ID);

        holder.date.setText(ctx.getString(R.string.driver_leaves, dayFormat.format(leavingTime), timeFormat.format(leavingTime)));

        // Without a creator, the recycled row's name and profile click are cleared.
        if (creator != null) {
            holder.name.setText(creator.optString("firstName"));
            holder.image.setOnClickListener(new ProfileClickListener(creator.optString("_id")));
        } else {
            holder.name.setText(null);
            holder.image.setOnClickListener(null);
        }
        holder.info.setText(cursor.getString(TransportTable.MESSAGE));

        // seats taken by current passengers
        int takenSpots = 0;
        JSONArray passengers = cursor.getJSONArray(TransportTable.PASSENGERS);
        if (passengers != null) {
            takenSpots = passengers.length();
        }

        int availableSpots = cursor.getInt(TransportTable.AVAILABLE_SEATS);

        // Shows total seats and seats still free, e.g. 4 available seats with 1 passenger gives 4
        // and 3.
        holder.freeSpots.setText(ctx.getString(R.string.driver_spots, availableSpots, availableSpots - takenSpots));

        if (askingInProgress.contains(holder.transportID)) {
            holder.askProgressBar.setVisibility(View.VISIBLE);
            holder.askRide.setVisibility(View.GONE);

        } else {
            holder.askProgressBar.setVisibility(View.GONE);
            holder.askRide.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Called when a request's outcome arrives; removing an ID not in the set changes nothing, and
     * notifyDataSetChanged rebinds the rows so the ask button returns.
     */
    public void setRequestReady(String transportID) {
        askingInProgress.remove(transportID);
        notifyDataSetChanged();
    }
    @Override
    public View newView(Context ctx, QvikCursor<TransportTable> cursor, ViewGroup parent) {
        // New rows get a ViewHolder as their tag, which bindView casts back on every binding.
        View convertView = LayoutInflater.from(ctx).inflate(R.layout.driver_row, parent, false);

        convertView.setTag(new ViewHolder(convertView));

        return convertView;
    }

    private class ViewHolder {

        String transportID;

        ImageView image;
        TextView date;
        TextView name;
        TextView info;
        TextView freeSpots;
        TextView askRide;
        ProgressBar askProgressBar;

        public ViewHolder(View v) {
            image = (ImageView) v.findViewById(R.id.driver_row_image);
            date = (TextView) v.findViewById(R.id.driver_row_leaving_time);
            name = (TextView) v.findViewById(R.id.driver_row_driver_name);
            info = (TextView) v.findViewById(R.id.driver_row_info);
            freeSpots = (TextView) v.findViewById(R.id.driver_row_free_spots);
            askRide = (TextView) v.findViewById(R.id.driver_row_ask_ride);
            askRide.setOnClickListener(onAskRideClick);

            askProgressBar = (ProgressBar) v.findViewById(R.id.driver_row_ask_ride_progress_bar);
            // The progress bar starts hidden; bindView then sets both views on each binding.
            askProgressBar.setVisibility(View.GONE);
        }

        private View.OnClickListener onAskRideClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID is recorded before the request is sent, so a rebind while the request is
                // pending keeps the progress bar showing.
                askingInProgress.add(transportID);
                askProgressBar.setVisibility(View.VISIBLE);
                askRide.setVisibility(View.GONE);
                api.requestTransport(transportID);
            }
        };
    }
}
