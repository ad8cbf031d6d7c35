/*
 * Drives the ask-or-offer flow from MainActivity's route search. alice searches Helsinki to
 * Tampere, taps a row's ask or offer button, fills AskOrOfferActivity and sends it. The test then
 * reads what the server stored and what the route list shows. Rows are built straight from the
 * list's wrapped adapter, and find() polls them through waitFor until the wanted text or hidden
 * view appears. Server maps are only read while holding the server's monitor, as every other
 * reader here does.
 */
package fi.quatelor.android.activity.askoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.UserData;

public class AskOrOfferTest extends AppTestBase {

	private MainActivity main;
	private ListView routes;
	/**
	 * Set by offerOnBobsRequest to the ids the server returned, for the checks that follow.
	 */
	private String bob, request;

	/** Logs in as Alice and searches Helsinki - Tampere, picking the destination from the suggestions. */
	private void searchRoute() {
		loginAs("alice", "secret", "Alice", "Smith");
		main = launch(MainActivity.class);
		routes = (ListView) main.findViewById(R.id.routes_listview);
		((EditText) main.findViewById(R.id.routes_search_start)).setText("Helsinki");
		EditText end = (EditText) main.findViewById(R.id.routes_search_end);
		end.setText("Tampere");
		// the pause after typing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The suggestion row only appears after the idle above. find() waits for it and gives its
		// position among the adapter's rows, with headers excluded.
		int place = find(R.id.result_row_text, "Tampere, Finland");
		end.requestFocus();
		// performItemClick takes the list position, which counts header views, plus the adapter
		// position as the id. The end field gets focus first, as it would while a user types in
		// it.
		routes.performItemClick(row(place), place + routes.getHeaderViewsCount(), place);
	}

	private View row(int position) {
		// Builds a fresh row from the adapter inside the header wrapper with no view to recycle,
		// so the view reflects the current data and positions exclude headers.
		return ((HeaderViewListAdapter) routes.getAdapter()).getWrappedAdapter().getView(position, null, routes);
	}

	/** Waits for the route list row whose view textId shows the text; null means a hidden view (the Ask or Offer row). */
	private int find(final int textId, final String text) {
		// A one-element array lets the lambda record the position. The -1 is never returned,
		// because a failed wait throws an AssertionError.
		final int[] found = {-1};
		waitFor("a row " + text, () -> {
			// getCount includes the header views, so they are subtracted to loop over adapter
			// positions only.
			for (int i = 0; i < routes.getCount() - routes.getHeaderViewsCount(); i++) {
				TextView v = (TextView) row(i).findViewById(textId);
				// With text null, the first row whose view exists and is GONE matches. Otherwise
				// the text must be equal exactly. Rows lacking the view are skipped.
				if (v != null && (text == null ? v.getVisibility() == View.GONE : text.equals(v.getText().toString()))) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private AskOrOfferActivity open(View row, int button) {
		row.findViewById(button).performClick();
		// follow() asserts that the intent MainActivity started names AskOrOfferActivity and
		// launches it.
		return follow(main, AskOrOfferActivity.class);
	}

	private void send(AskOrOfferActivity screen) {
		screen.findViewById(R.id.ask_or_offer_send).performClick();
		// Sending counts as done once the activity is finishing. waitFor idles the main looper
		// until then and fails after its timeout.
		waitFor("the screen to close", screen::isFinishing);
	}

	private JSONObject only(Map<String, JSONObject> stored) {
		// Asserting exactly one entry both checks that nothing else was stored and makes the
		// single value the one returned.
		synchronized (server) {
			assertEquals(1, stored.size());
			return stored.values().iterator().next();
		}
	}

	@Test
	public void askingFromTheRouteSearchPostsTheRequest() {
		searchRoute();
		// The Ask or Offer row is the one whose route_person view is hidden, so find is given
		// null.
		AskOrOfferActivity ask = open(row(find(R.id.route_person, null)), R.id.create_route_ask_ride);
		ask.findViewById(R.id.ask_or_offer_morning).performClick();
		((EditText) ask.findViewById(R.id.ask_or_offer_message)).setText("Two bags");
		send(ask);
		JSONObject posted = only(server.transportRequests);
		assertEquals("Helsinki", posted.optJSONObject("origin").optString("city"));
		assertEquals("Tampere", posted.optJSONObject("destination").optString("city"));
		assertEquals("morning", posted.optJSONArray("time").optString(0));
		assertEquals("Two bags", posted.optString("message"));
		// After sending, some row must show the route_asks_you text; otherwise the wait times out.
		find(R.id.route_person, main.getString(R.string.route_asks_you));
	}

	@Test
	public void offeringShowsTheRideInMyRidesAndTheRouteResults() {
		searchRoute();
		// The user's own group; its id is compared with the ride's _group below.
		String mine = server.addGroup(UserData.getInstance().getUserID(), "Helsinki riders", false);
		server.addGroup(server.addUser("bob", "pw", "Bob", "Brown"), "Tampere riders", false);
		// a search on the Groups tab leaves its results, mine and others', in api.groups
		settle();
		main.findViewById(R.id.main_tab_groups).performClick();
		((EditText) main.findViewById(R.id.search_edit)).setText("riders");
		// Waits until ApiService holds exactly the two groups matched by the search.
		waitFor("the group search", () -> ApiService.getInstance().groups != null && ApiService.getInstance().groups.length() == 2);
		AskOrOfferActivity offer = open(row(find(R.id.route_person, null)), R.id.create_route_offer_ride);
		((NumberPicker) offer.findViewById(R.id.ask_or_offer_seats)).setValue(2);
		Spinner group = (Spinner) offer.findViewById(R.id.ask_or_offer_group);
		// Only the no-group entry and the user's own group are listed, not the other user's group.
		// Index 1 selects the user's own group.
		assertEquals("no group and my group", 2, group.getCount());
		group.setSelection(1);
		// lets the distance arrive
		settle();
		send(offer);
		JSONObject ride = only(server.transports);
		assertEquals(2, ride.optInt("availableSeats"));
		// The distance filled in before sending must be over 100000.
		assertTrue(ride.optDouble("distance") > 100000);
		assertEquals(mine, ride.optString("_group"));
		final ListView myRides = (ListView) main.findViewById(R.id.my_rides_listview);
		// The new ride must become the single entry of the My rides list.
		waitFor("the ride in My rides", () -> myRides.getAdapter() != null && myRides.getAdapter().getCount() == 1);
		find(R.id.route_person, main.getString(R.string.route_offers_you));
	}

	private AskOrOfferActivity offerOnBobsRequest() {
		bob = server.addUser("bob", "pw", "Bob", "Brown");
		request = server.addTransportRequest(bob, "Helsinki", "Tampere", Instant.now().plus(1, ChronoUnit.DAYS).toString());
		searchRoute();
		// Bob's request exists before the search, so the results include a row whose route_person
		// text is his name followed by route_asks.
		return open(row(find(R.id.route_person, "Bob Brown " + main.getString(R.string.route_asks))), R.id.create_route_offer_ride);
	}

	@Test
	public void offeringOnARequestNotifiesItsCreator() {
		send(offerOnBobsRequest());
		// The offer carries the id of the request it was made on.
		assertEquals(request, only(server.transports).optString("_transportRequest"));
		List<JSONObject> inbox = server.notificationsOf(bob);
		assertEquals(1, inbox.size());
		assertEquals("transportOffered", inbox.get(0).optString("type"));
	}

	@Test
	public void offeringOnAWithdrawnRequestShowsTheErrorAndStays() {
		final AskOrOfferActivity offer = offerOnBobsRequest();
		synchronized (server) {
			// The request is removed after the screen opened, so it is gone from the server when
			// Send is clicked.
			server.transportRequests.clear();
		}
		offer.findViewById(R.id.ask_or_offer_send).performClick();
		waitFor("the error", () -> offer.getString(R.string.ask_or_offer_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open and its send button is enabled, so the user can send again.
		assertFalse(offer.isFinishing());
		assertTrue(offer.findViewById(R.id.ask_or_offer_send).isEnabled());
	}
}
