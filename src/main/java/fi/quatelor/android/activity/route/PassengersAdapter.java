/*
 * Binds rows of a TransportRequestTable cursor to passenger_row views. newView inflates a row and
 * attaches a holder, and bindView fills in the date and time, the creator's name and the message.
 * bindView also prepares an offer Intent and stores it in the button's tag, and the holder's click
 * listener launches it. Because rows are reused, every bind overwrites each field, including
 * clearing the name when there is no creator.
 */
package fi.quatelor.android.activity.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selmerex.android.db.QvikCursor;
import fi.selmerex.android.db.QvikCursorAdapter;
import fi.quatelor.android.activity.askoffer.AskOrOfferActivity;
import fi.quatelor.android.db.BaseTables.TransportRequestTable;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.ProfileClickListener;
import fi.quatelor.android.util.StaticUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassengersAdapter extends QvikCursorAdapter<TransportRequestTable> {
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dayFormat = new SimpleDateFormat("d.M.");

	public PassengersAdapter(Context context, QvikCursor<TransportRequestTable> c) {
		super(context, c);
	}

	@Override
	public void bindView(View view, Context ctx, QvikCursor<TransportRequestTable> cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		JSONArray timeArray = cursor.getJSONArray(TransportRequestTable.TIME);
		JSONObject creator = cursor.getJSONObject(TransportRequestTable.CREATOR);
		// The time-of-day text from the TIME array is appended directly after the date, with no
		// separator added here.
		String timeOfDay = StaticUtils.getTimeOfDay(ctx, timeArray);
		Date date = new Date(cursor.getLong(TransportRequestTable.DATE));
		holder.time.setText(dayFormat.format(date) + timeOfDay);
		// Without a creator the reused row's name and image listener are cleared.
		if (creator != null) {
			holder.name.setText(creator.optString("firstName"));
			// A profile click listener with the creator's "_id"; optString gives an empty string
			// when a key is missing.
			holder.image.setOnClickListener(new ProfileClickListener(creator.optString("_id")));
		} else {
			holder.name.setText(null);
			holder.image.setOnClickListener(null);
		}
		holder.info.setText(cursor.getString(TransportRequestTable.MESSAGE));
		// The offer button opens the offer form on this request, with the extras of RoutesAdapter's
		// request row.
		Intent intent = new Intent(ctx, AskOrOfferActivity.class);
		intent.putExtra("intent_start_string", cursor.getString(TransportRequestTable.ORIGIN_CITY));
		intent.putExtra("intent_end_string", cursor.getString(TransportRequestTable.DESTINATION_CITY));
		// DATE is passed as plain milliseconds in a string, the same form RouteActivity accepts
		// for "intent_time" when no "Z" is present.
		intent.putExtra("intent_time", String.valueOf(cursor.getLong(TransportRequestTable.DATE)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("intent_ask_ride", false);
		intent.putExtra("intent_transport_request_id", cursor.getString(TransportRequestTable.ID));
		// The prepared intent is kept in the tag, so the holder's single listener launches the
		// request that is bound to the row right now.
		holder.offerRide.setTag(intent);
	}

	@Override
	public View newView(Context ctx, QvikCursor<TransportRequestTable> cursor, ViewGroup parent) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.passenger_row, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        return v;
	}

	/**
	 * Created once per inflated row and reused through the view's tag.
	 */
	private class ViewHolder {
		ImageView image;
		TextView time;
		TextView offerRide;
		TextView info;
		TextView name;

		public ViewHolder(View v) {
			image = (ImageView) v.findViewById(R.id.passenger_row_image);
			time = (TextView) v.findViewById(R.id.passenger_row_leaving_time);
			name = (TextView) v.findViewById(R.id.passanger_row_name);
			info = (TextView) v.findViewById(R.id.passenger_row_info);
			offerRide = (TextView) v.findViewById(R.id.passenger_row_offer_ride);
			offerRide.setOnClickListener(onOfferRideClick);
		}
		
		private OnClickListener onOfferRideClick = new OnClickListener() {public void onClick(View v) {
			// Reads the intent that the latest bindView stored in the tag.
			v.getContext().startActivity((Intent) v.getTag());
		}};
	}
}
