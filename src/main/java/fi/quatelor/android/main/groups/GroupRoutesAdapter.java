/*
 * Binds transport routes from a database cursor to list rows built from the route_create_action
 * layout. newView inflates a row and attaches a GroupRouteViewHolder, which bindView fills with
 * the cities, the formatted date and the creator text. The holder keeps the row's transport ID so
 * its ask-ride button can request that transport through the shared ApiService. Routes created by
 * the signed-in user hide the button container, and tapping the map text opens navigation to the
 * route destination.
 */
package fi.quatelor.android.main.groups;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selmerex.android.db.QvikCursor;
import fi.selmerex.android.db.QvikCursorAdapter;
import fi.quatelor.android.db.BaseTables.TransportTable;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.BaseValues;

import java.util.Calendar;

import org.json.JSONObject;

public class GroupRoutesAdapter extends QvikCursorAdapter<TransportTable>
{
	/**
	 * Shared singleton, used both to compare the creator with the current user and to send ride
	 * requests.
	 */
	protected final ApiService api = ApiService.getInstance();
	private Context context;

	public GroupRoutesAdapter( Context context, QvikCursor<TransportTable> cursor )
	{
		super( context, cursor );

		this.context = context;
	}

	@Override
	public void bindView( View view, Context context, QvikCursor<TransportTable> cursor )
	{
		final GroupRouteViewHolder holder = ( GroupRouteViewHolder ) view.getTag();

		// Stored on the holder because rows are recycled; the ask-ride listener reads this field
		// when clicked, so it targets the route most recently bound to this row.
		holder.transportId = cursor.getString( TransportTable.ID );

		String originCity = cursor.getString( TransportTable.ORIGIN_CITY );
		String destinationCity = cursor.getString( TransportTable.DESTINATION_CITY );

		holder.title.setText( originCity + " - " + destinationCity );

		holder.description.setVisibility( View.GONE );

		Calendar cal = Calendar.getInstance();
		// The DATE column holds epoch milliseconds, turned into a Date through a Calendar for the
		// shared formatter.
		cal.setTimeInMillis( cursor.getLong( TransportTable.DATE ) );
		holder.time.setText( BaseValues.DATE_AND_TIME_FORMAT.format( cal.getTime() ) );

		JSONObject creator = cursor.getJSONObject( TransportTable.CREATOR );
		// optString yields an empty string rather than null when "_id" is absent, so the equals
		// calls below do not fail on a missing ID.
		String creatorId = creator.optString( "_id" );

		if( creatorId.equals( api.getUserData().getUserID() ) )
		{
			holder.person.setText( context.getString( R.string.route_offers_you ) );
		}
		else
		{
			String firstName = creator.optString( "firstName" );
			String lastName = creator.optString( "lastName" );
			holder.person.setText( firstName + " " + lastName + " " + context.getString( R.string.route_offers ) );
		}

		// Own routes hide the ask-ride button, so users are not offered a ride request on their
		// own transport.
		if( creatorId.equals( api.getUserData().getUserID() ) )
		{
			holder.buttonContainer.setVisibility( View.GONE );
		}
		else
		{
			holder.buttonContainer.setVisibility( View.VISIBLE );
		}

		final JSONObject destination = cursor.getJSONObject( TransportTable.DESTINATION );
		// A fresh listener is set on every bind, replacing the one left by whichever route this
		// recycled row showed before; it captures the destination read at bind time.
		holder.mapText.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if( destination != null )
				{
					// optDouble gives NaN for a missing key, and that value goes into the
					// navigation URI as is.
					double latitude = destination.optDouble( "latitude" );
					double longitude = destination.optDouble( "longitude" );
					openNavigationTo( latitude, longitude );
				}
			}
		} );

	}

	private void openNavigationTo( double latitude, double longitude )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "google.navigation:q=" + latitude + "," + longitude ) );
		// The flag lets startActivity work even when the stored context is not an Activity.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( intent );
	}

	@Override
	public View newView( Context ctx, QvikCursor<TransportTable> cursor, ViewGroup parent )
	{
		LayoutInflater inflater = LayoutInflater.from( ctx );
		View v = inflater.inflate( R.layout.route_create_action, parent, false );

		v.setTag( new GroupRouteViewHolder( v ) );

		return v;
	}

	private class GroupRouteViewHolder
	{
		private TextView mapText;
		private TextView description;
		private TextView title;
		private TextView time;
		private TextView person;
		private Button askRide;
		private Button offerRide;
		private LinearLayout buttonContainer;
		private String transportId;

		public GroupRouteViewHolder( View v )
		{
			mapText = ( TextView ) v.findViewById( R.id.create_action_map_text );
			description = ( TextView ) v.findViewById( R.id.create_route_description );
			title = ( TextView ) v.findViewById( R.id.create_route_title );
			time = ( TextView ) v.findViewById( R.id.create_route_next_transport );
			askRide = ( Button ) v.findViewById( R.id.create_route_ask_ride );
			askRide.setOnClickListener( onAskRideClick );
			offerRide = ( Button ) v.findViewById( R.id.create_route_offer_ride );
			// Offer-ride is hidden in every row; only ask-ride is ever shown.
			offerRide.setVisibility( View.GONE );
			person = ( TextView ) v.findViewById( R.id.route_person );
			buttonContainer = ( LinearLayout ) v.findViewById( R.id.route_button_container );
		}

		/**
		 * Held by the inner holder instance, so each click reads that holder's current
		 * transportId.
		 */
		private View.OnClickListener onAskRideClick = new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				api.requestTransport( transportId );
			}
		};
	}
}
