package fi.quatelor.android.activity.askoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;

public class AskOrOfferTest extends AppTestBase {

	private MainActivity main;
	private ListView routes;

	/** Logs in as Alice and searches Helsinki - Tampere in the route search. */
	private void searchRoute() {
		loginAs("alice", "secret", "Alice", "Smith");
		main = launch(MainActivity.class);
		routes = (ListView) main.findViewById(R.id.routes_listview);
		((EditText) main.findViewById(R.id.routes_search_start)).setText("Helsinki");
		EditText end = (EditText) main.findViewById(R.id.routes_search_end);
		end.setText("Tampere");
		end.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Waits for the route result whose person text is the given one; null means the Ask or Offer row. */
	private View routeRow(final String person) {
		final View[] row = new View[1];
		waitFor("route row " + person, () -> {
			ListAdapter adapter = ((HeaderViewListAdapter) routes.getAdapter()).getWrappedAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View v = adapter.getView(i, null, routes);
				TextView p = (TextView) v.findViewById(R.id.route_person);
				if (p != null && (person == null ? p.getVisibility() == View.GONE : person.equals(p.getText().toString()))) {
					row[0] = v;
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	private AskOrOfferActivity open(View row, int button) {
		row.findViewById(button).performClick();
		return follow(main, AskOrOfferActivity.class);
	}

	private void send(AskOrOfferActivity screen) {
		screen.findViewById(R.id.ask_or_offer_send).performClick();
		waitFor("the screen to close", screen::isFinishing);
	}

	private JSONObject only(Map<String, JSONObject> stored) {
		synchronized (server) {
			assertEquals(1, stored.size());
			return stored.values().iterator().next();
		}
	}

	@Test
	public void askingFromTheRouteSearchPostsTheRequest() {
		searchRoute();
		AskOrOfferActivity ask = open(routeRow(null), R.id.create_route_ask_ride);
		ask.findViewById(R.id.ask_or_offer_morning).performClick();
		((EditText) ask.findViewById(R.id.ask_or_offer_message)).setText("Two bags");
		send(ask);
		JSONObject request = only(server.transportRequests);
		assertEquals("Helsinki", request.optJSONObject("origin").optString("city"));
		assertEquals("Tampere", request.optJSONObject("destination").optString("city"));
		assertEquals("morning", request.optJSONArray("time").optString(0));
		assertEquals("Two bags", request.optString("message"));
		routeRow(main.getString(R.string.route_asks_you));
	}

	@Test
	public void offeringShowsTheRideInMyRidesAndTheRouteResults() {
		searchRoute();
		AskOrOfferActivity offer = open(routeRow(null), R.id.create_route_offer_ride);
		((NumberPicker) offer.findViewById(R.id.ask_or_offer_seats)).setValue(2);
		// lets the distance arrive
		settle();
		send(offer);
		JSONObject ride = only(server.transports);
		assertEquals(2, ride.optInt("availableSeats"));
		assertTrue(ride.optDouble("distance") > 100000);
		final ListView myRides = (ListView) main.findViewById(R.id.my_rides_listview);
		waitFor("the ride in My rides", () -> myRides.getAdapter() != null && myRides.getAdapter().getCount() == 1);
		routeRow(main.getString(R.string.route_offers_you));
	}

	@Test
	public void offeringOnARequestNotifiesItsCreator() {
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		String request = server.addTransportRequest(bob, "Helsinki", "Tampere", Instant.now().plus(1, ChronoUnit.DAYS).toString());
		searchRoute();
		send(open(routeRow("Bob Brown " + main.getString(R.string.route_asks)), R.id.create_route_offer_ride));
		assertEquals(request, only(server.transports).optString("_transportRequest"));
		List<JSONObject> inbox = server.notificationsOf(bob);
		assertEquals(1, inbox.size());
		assertEquals("transportOffered", inbox.get(0).optString("type"));
	}
}
