/*
 * A cursor-backed list adapter that draws each ride row in one of two styles, depending on whether
 * the signed-in user created that ride. getItemViewType compares the stored user ID with the
 * creator's "_id" in the row's JSON. bindView repeats that check for the cursor's current position
 * and hands the row to bindOfferingRide or bindTakingRide. newView inflates the single row layout
 * and stores a ViewHolder as its tag, and bindView reads that tag back, so each view must come
 * from newView before it is bound. Both binders reset visibility and passenger avatars on every
 * bind because rows are recycled, and they wire tap handlers that start dialer, SMS or navigation
 * activities through the stored context.
 */
package fi.quatelor.android.main.myrides;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selmerex.android.db.QvikCursor;
import fi.selmerex.android.db.QvikCursorAdapter;
import fi.selmerex.android.service.image.ImageService;
import fi.quatelor.android.db.BaseTables.TransportTable;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.BaseValues;
import fi.quatelor.android.util.UserData;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRidesAdapter extends QvikCursorAdapter<TransportTable> {

    /**
     * Each constant's ordinal is the view type number returned by getItemViewType: OFFERING_RIDE
     * is 0 and TAKING_RIDE is 1. getViewTypeCount returns the number of constants, so any added
     * constant also raises the type count.
     */
    public enum MyRideTypes {
        OFFERING_RIDE,
        TAKING_RIDE
    }

    /**
     * Context from the constructor, used to start activities, reach the telephony service and
     * format the image URL resource.
     */
    private Context context;
    /**
     * The singleton is fetched once, when the adapter is built, and is read for the current user's
     * ID on every view-type check.
     */
    private UserData data = UserData.getInstance();

    private class ViewHolder {
        /**
         * Reused by bindOfferingRide so that binding an offered ride does not allocate a new Date
         * each time; bindTakingRide creates its own Date instead.
         */
        private Date date = new Date();

        TextView title;
        View driverLayout;
        View driverDivider;
        ImageView driverImage;
        TextView driverMessage;
        TextView driverName;

        TextView route;
        TextView routeDescription;

        View myMessageLayout;
        TextView myMessage;

        LinearLayout passengers;
        HorizontalScrollView passengerScrollView;

        LinearLayout travelerInfoContainer;
        TextView fullName;
        TextView phoneNumber;
        TextView callAction;
        TextView smsAction;
        TextView navigateText;

        TextView driverCallAction;
        TextView driverSmsAction;
        TextView driverNumber;

        /**
         * Looks up every child view once per inflated row, so binding does no further searches.
         * Each id must exist in my_ride_row, otherwise findViewById returns null and the later
         * setText or setVisibility call on it fails.
         */
        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.my_ride_row_title);
            driverLayout = v.findViewById(R.id.my_ride_row_driver_layout);
            driverDivider =  v.findViewById(R.id.my_ride_row_driver_divider);
            driverImage = (ImageView) v.findViewById(R.id.my_ride_row_driver_image);
            driverMessage = (TextView) v.findViewById(R.id.my_ride_row_driver_text);
            driverName = (TextView) v.findViewById(R.id.my_ride_row_driver_name);
            route = (TextView) v.findViewById(R.id.my_ride_row_route_name);
            routeDescription = (TextView) v.findViewById(R.id.my_ride_row_route_description);
            myMessageLayout = v.findViewById(R.id.my_ride_row_my_message_layout);
            myMessage = (TextView) v.findViewById(R.id.my_ride_row_my_message);
            passengers = (LinearLayout) v.findViewById(R.id.my_ride_row_passangers_layout);
            passengerScrollView = (HorizontalScrollView) v.findViewById(R.id.my_ride_row_passangers_scrollview);
            travelerInfoContainer = (LinearLayout) v.findViewById(R.id.my_ride_traveler_info);
            fullName = (TextView) v.findViewById(R.id.my_ride_row_traveler_full_name);
            phoneNumber = (TextView) v.findViewById(R.id.my_ride_row_traveler_phone_number);
            callAction = (TextView) v.findViewById(R.id.my_ride_row_traveler_call_action);
            smsAction = (TextView) v.findViewById(R.id.my_ride_row_traveler_sms_action);
            navigateText = (TextView) v.findViewById(R.id.my_ride_row_route_text);
            driverCallAction = (TextView) v.findViewById(R.id.my_ride_row_driver_call_action);
            driverSmsAction = (TextView) v.findViewById(R.id.my_ride_row_driver_sms_action);
            driverNumber = (TextView) v.findViewById(R.id.my_ride_row_driver_phone_number);
        }
    }

    public MyRidesAdapter(Context ctx, QvikCursor<TransportTable> cursor) {
        super(ctx, cursor);
        context = ctx;
    }

    @Override
    public int getViewTypeCount(){
        // Always 2 here, matching the two ordinals getItemViewType can return.
        return MyRideTypes.values().length;
    }

    @Override
    public int getItemViewType(int position){
        // Moves the shared cursor to the position as a side effect. Example: the user ID is "u1"
        // and the creator JSON is {"_id":"u1"}, giving OFFERING_RIDE, ordinal 0. If the creator
        // has another "_id" or none at all (optString then yields ""), the result is TAKING_RIDE,
        // ordinal 1. getUserID must not return null, because equals is called on it.
        MyRideTypes type;
        QvikCursor<TransportTable> c = getGenericCursor();
        c.moveToPosition(position);

        JSONObject creator = c.getJSONObject(TransportTable.CREATOR);
        String userID = data.getUserID();
        if(userID.equals(creator.optString("_id"))){
            type = MyRideTypes.OFFERING_RIDE;
        } else {
            type = MyRideTypes.TAKING_RIDE;
        }
        return type.ordinal();
    }

    /**
     * Binds a ride created by someone else: shows the driver block with name, message, photo and
     * phone actions, and hides the user's own message block.
     */
    private void bindTakingRide(int position, final ViewHolder holder, QvikCursor<TransportTable> c) {
        String destinationCity = c.getString(TransportTable.DESTINATION_CITY);
        String originCity = c.getString(TransportTable.ORIGIN_CITY);
        JSONObject creator = c.getJSONObject(TransportTable.CREATOR);
        holder.driverName.setText(creator.optString("firstName")+" "+creator.optString("lastName"));
        // The DATE column holds epoch milliseconds.
        Date date = new Date(c.getLong(TransportTable.DATE));

        holder.title.setBackgroundResource(R.drawable.my_ride_top_turquoise);
        holder.title.setText(mContext.getString(R.string.taking_a_ride, destinationCity));

        holder.driverLayout.setVisibility(View.VISIBLE);
        holder.driverDivider.setVisibility(View.VISIBLE);

        holder.driverMessage.setText(c.getString(TransportTable.MESSAGE));

        holder.myMessageLayout.setVisibility(View.GONE);

        holder.route.setText(originCity+" - "+destinationCity);

        holder.routeDescription.setText(BaseValues.DATE_AND_TIME_FORMAT.format(date));

        final String driverPhoneNumber = creator.optString("phoneNumber");

        // Both branches set all three phone views, because a recycled row may still show a number
        // left from an earlier ride. optString gives "" for a missing "phoneNumber", so a driver
        // with no number gets no call or SMS buttons.
        if(!driverPhoneNumber.equals("")){
            holder.driverCallAction.setVisibility(View.VISIBLE);
            holder.driverSmsAction.setVisibility(View.VISIBLE);
            holder.driverNumber.setVisibility(View.VISIBLE);
            holder.driverNumber.setText(driverPhoneNumber);
            // The listeners capture the final driverPhoneNumber, so each tap dials the number
            // bound at that time, not whatever the row shows later.
            holder.driverCallAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callTo(driverPhoneNumber);
                }
            });
            holder.driverSmsAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    smsTo(driverPhoneNumber);
                }
            });
        } else {
            holder.driverCallAction.setVisibility(View.GONE);
            holder.driverSmsAction.setVisibility(View.GONE);
            holder.driverNumber.setVisibility(View.GONE);
        }

        // Clears avatars from the previous bind before new ones are added; without this, recycled
        // rows would pile up passengers.
        holder.passengers.removeAllViews();
        JSONArray passengers = c.getJSONArray(TransportTable.PASSENGERS);

        // Hidden by default and shown again only by the check below.
        holder.passengerScrollView.setVisibility(View.GONE);
        // Here the strip is shown only when the array has at least two entries and at least one of
        // them is a JSON object; createPassengers skips non-object entries and reports how many it
        // added.
        if(passengers != null && passengers.length() > 1){
            int count = createPassengers(passengers, holder.passengers, holder.travelerInfoContainer, holder.fullName, holder.phoneNumber, holder.callAction, holder.smsAction);
            if(count > 0) {
                holder.passengerScrollView.setVisibility(View.VISIBLE);
            }
        }

        // Collapsed on each bind so that a contact panel opened in an earlier row does not stay
        // open after recycling.
        holder.travelerInfoContainer.setVisibility(View.GONE);

        // Captured as final for the tap handler; the null check runs at tap time, so a ride
        // without a destination makes the link do nothing.
        final JSONObject destination = c.getJSONObject(TransportTable.DESTINATION);

        holder.navigateText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(destination != null) {
                    double latitude = destination.optDouble("latitude");
                    double longitude = destination.optDouble("longitude");
                    openNavigationTo(latitude, longitude);
                }
            }
        });

        String creatorId = creator.optString("_id");

        // The profile photo URL is built from the creator's "_id" through a string resource and
        // then passed to ApiService; ic_profile_empty is passed with it to the image loader.
        String url = ApiService.getInstance().makeUrlPublic(context.getString(R.string.api_user_image, creatorId));
        ImageService.getInstance().setImage(url, holder.driverImage, ImageService.DEFAULT_SCALE, R.drawable.ic_profile_empty, null, null);

    }

    /**
     * Binds a ride the user created: no driver block, the user's own message only when it is
     * non-null and non-empty, and a passenger strip whenever the array has at least one entry.
     * Example: with one passenger this method shows the strip, while bindTakingRide hides it.
     */
    private void bindOfferingRide(int position, final ViewHolder holder, QvikCursor<TransportTable> c) {
        String destinationCity = c.getString(TransportTable.DESTINATION_CITY);
        String originCity = c.getString(TransportTable.ORIGIN_CITY);
        // Overwrites the holder's reused Date instead of allocating a new one.
        holder.date.setTime(c.getLong(TransportTable.DATE));

        holder.title.setBackgroundResource(R.drawable.my_ride_top_blue);
        holder.title.setText(mContext.getString(R.string.offering_ride, destinationCity));
        holder.driverLayout.setVisibility(View.GONE);
        holder.driverDivider.setVisibility(View.GONE);

        String message = c.getString(TransportTable.MESSAGE);

        if(message != null && !message.equals("")){
            holder.myMessageLayout.setVisibility(View.VISIBLE);
            holder.myMessage.setText(message);
        } else {
            holder.myMessageLayout.setVisibility(View.GONE);
        }

        holder.route.setText(originCity+" - "+destinationCity);
        holder.routeDescription.setText(BaseValues.DATE_AND_TIME_FORMAT.format(holder.date));
        holder.passengers.removeAllViews();

        JSONArray passengers = c.getJSONArray(TransportTable.PASSENGERS);

        holder.travelerInfoContainer.setVisibility(View.GONE);

        // Visibility depends only on the array length, not on the count createPassengers returns.
        // An array whose entries are all non-objects therefore shows an empty strip.
        if(passengers != null && passengers.length() > 0) {
            holder.passengerScrollView.setVisibility(View.VISIBLE);
            createPassengers(passengers, holder.passengers, holder.travelerInfoContainer, holder.fullName, holder.phoneNumber, holder.callAction, holder.smsAction);
        } else {
            holder.passengerScrollView.setVisibility(View.GONE);
        }

        final JSONObject destination = c.getJSONObject(TransportTable.DESTINATION);

        holder.navigateText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(destination != null) {
                    double latitude = destination.optDouble("latitude");
                    double longitude = destination.optDouble("longitude");
                    openNavigationTo(latitude, longitude);
                }
            }
        });
    }

    private void openNavigationTo(double latitude, double longitude){
        // Example: latitude 60.17 and longitude 24.94 give the URI
        // "google.navigation:q=60.17,24.94".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        // The flag is needed when the context is not an Activity, because Android refuses to start
        // an activity from such a context without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Inflates one avatar per JSON-object entry and returns how many were added; null or
     * non-object entries are skipped. All avatars share one contact panel and its call and SMS
     * buttons, so those two buttons use the number that the panel shows.
     */
    private int createPassengers(JSONArray passengers, LinearLayout passengerLayout, final LinearLayout contactInfoContainer, final TextView fullName, final TextView phoneNumber, final TextView call, final TextView sms) {
        int count = 0;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for(int i=0; i<passengers.length(); i++){
            // optJSONObject returns null for entries that are not JSON objects, and the check
            // below skips them without counting them.
            final JSONObject passenger = passengers.optJSONObject(i);
            if(passenger == null){
                continue;
            }
            // Inflated against the layout for its layout params but not attached, then added
            // explicitly.
            View v = inflater.inflate(R.layout.traveler_layout, passengerLayout, false);

            TextView name = (TextView) v.findViewById(R.id.traveler_name);
            name.setText(passenger.optString("firstName"));
            passengerLayout.addView(v);

            ImageView travelerImage = (ImageView) v.findViewById(R.id.traveler_image);
            String creatorId = passenger.optString("_id");

            String url = ApiService.getInstance().makeUrlPublic(context.getString(R.string.api_user_image, creatorId));
            ImageService.getInstance().setImage(url, travelerImage, ImageService.DEFAULT_SCALE, R.drawable.ic_riding, null, null);

            // A tap on any avatar toggles the shared panel. If the panel is open, tapping another
            // passenger closes it instead of switching, and a second tap then shows that
            // passenger.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(contactInfoContainer.getVisibility() == View.VISIBLE){
                        contactInfoContainer.setVisibility(View.GONE);
                    } else {
                        contactInfoContainer.setVisibility(View.VISIBLE);
                        fullName.setText(passenger.optString("firstName") + " " + passenger.optString("lastName"));
                        phoneNumber.setText(passenger.optString("phoneNumber"));
                    }
                }
            });
            // Each pass replaces the previous listeners on the shared buttons, so only the last
            // pair stays. Reading the number at tap time makes that harmless, and it also means
            // the buttons do nothing until a passenger's panel has filled the number.
            call.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String number = phoneNumber.getText().toString();
                    callTo(number);
                }
            });
            sms.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String number = phoneNumber.getText().toString();
                    smsTo(number);

                }
            });

            // Counted only after the avatar has been added, so the result equals the number of
            // avatars inserted.
            count++;
        }
        return count;
    }

    /**
     * Opens the messaging app addressed to the number, through ACTION_SENDTO with an "smsto:" URI.
     * It does nothing when there is no telephony service, when the SIM is not ready, or when the
     * number is null or empty.
     */
    private void smsTo(String number){
        TelephonyManager telManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telManager != null) {
            if(telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                if(number == null || number.equals("")) {
                    return;
                }
                Uri uri = Uri.parse("smsto:"+number);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(uri);
                context.startActivity(intent);
            }
        }
    }

    private void callTo(String number){
        // The empty check comes first here, so no system service is looked up for a missing
        // number.
        if(number == null || number.equals("")) {
           return;
        }
        TelephonyManager telManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telManager != null) {
            if(telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                Uri uri = Uri.parse("tel:"+number);

                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // has to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(uri);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void bindView(View view, Context ctx, QvikCursor<TransportTable> c) {

        // The holder is the tag set in newView. Its position is taken from the cursor, and
        // getItemViewType moves the cursor back to that same index before the binder reads
        // columns.
        ViewHolder holder = (ViewHolder) view.getTag();
        int position = c.getPosition();
        switch(MyRideTypes.values()[getItemViewType(position)]){
            case OFFERING_RIDE:
                bindOfferingRide(position, holder, c);
                break;
            case TAKING_RIDE:
            // Any ordinal other than OFFERING_RIDE falls through to the taking-ride layout.
            default:
                bindTakingRide(position, holder, c);
                break;
        }
    }

    @Override
    public View newView(Context ctx, QvikCursor<TransportTable> cursor, ViewGroup parent) {

        // Passing the parent with attachToRoot false gives the row proper layout params and leaves
        // attaching to the list.
        View v = LayoutInflater.from(ctx).inflate(R.layout.my_ride_row, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        return v;
    }
}
