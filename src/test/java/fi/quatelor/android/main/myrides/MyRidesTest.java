/*
 * Robolectric tests of the My rides tab. offeredAndTakenRides seeds the stub server with four
 * users and their phone numbers, a ride Alice offers with Bob aboard and Carol's ride carrying
 * Alice and Dave. openMyRides then launches MainActivity, switches to the tab and waits for the
 * row count, leaving main and list for row and assertStarted. The tests check row texts and
 * passenger strips, the dial and SMS intents from driver and passenger buttons, and that an own
 * ride stays in the local store after a later route fetch and with the server gone.
 */
package fi.quatelor.android.main.myrides;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;
import fi.quatelor.android.util.BaseEvent;
import fi.selmerex.android.events.EventBus;

public class MyRidesTest extends AppTestBase {

	/**
	 * Each user has a distinct number, so each intent check shows whose button was pressed.
	 */
	private static final String ALICE_PHONE = "0500000000";
	private static final String BOB_PHONE = "0501111111";
	private static final String CAROL_PHONE = "0502222222";
	private static final String DAVE_PHONE = "0503333333";

	/**
	 * Set by openMyRides; row reads list and assertStarted reads main's started intents.
	 */
	private MainActivity main;
	private ListView list;

	@Test
	public void ridesOfferedAndTakenWithTheirPassengers() throws Exception {
		offeredAndTakenRides();

		View offered = row(0);
		assertEquals("Offering a ride to Tampere", text(offered, R.id.my_ride_row_title));
		assertEquals("Helsinki - Tampere", text(offered, R.id.my_ride_row_route_name));
		assertEquals("Bob", passengerNames(offered));
		// As the ride's driver, Alice gets no driver panel in her offered row.
		assertEquals(View.GONE, offered.findViewById(R.id.my_ride_row_driver_layout).getVisibility());

		View taken = row(1);
		assertEquals("Riding to Turku", text(taken, R.id.my_ride_row_title));
		assertEquals("Espoo - Turku", text(taken, R.id.my_ride_row_route_name));
		assertEquals("Carol White", text(taken, R.id.my_ride_row_driver_name));
		assertEquals(CAROL_PHONE, text(taken, R.id.my_ride_row_driver_phone_number));
		// The strip lists passengers' first names in the server's order: Alice, then Dave.
		assertEquals("Alice Dave", passengerNames(taken));
	}

	@Test
	public void callAndSmsStartTheirIntents() throws Exception {
		offeredAndTakenRides();

		View taken = row(1);
		taken.findViewById(R.id.my_ride_row_driver_call_action).performClick();
		// Each click queues one started intent and assertStarted takes the oldest, so every click
		// must be checked before the next.
		assertStarted(Intent.ACTION_DIAL, "tel:" + CAROL_PHONE);
		taken.findViewById(R.id.my_ride_row_driver_sms_action).performClick();
		assertStarted(Intent.ACTION_SENDTO, "smsto:" + CAROL_PHONE);

		// A passenger's avatar opens the contact line with the passenger's own buttons.
		View offered = row(0);
		((ViewGroup) offered.findViewById(R.id.my_ride_row_passangers_layout)).getChildAt(0).performClick();
		// Clicking an avatar shows the traveler panel for that passenger, with full name and own
		// call and SMS buttons.
		assertEquals(View.VISIBLE, offered.findViewById(R.id.my_ride_traveler_info).getVisibility());
		assertEquals("Bob Jones", text(offered, R.id.my_ride_row_traveler_full_name));
		offered.findViewById(R.id.my_ride_row_traveler_call_action).performClick();
		assertStarted(Intent.ACTION_DIAL, "tel:" + BOB_PHONE);
		offered.findViewById(R.id.my_ride_row_traveler_sms_action).performClick();
		assertStarted(Intent.ACTION_SENDTO, "smsto:" + BOB_PHONE);

		// With two passengers, the first one's panel calls and texts the first one.
		((ViewGroup) taken.findViewById(R.id.my_ride_row_passangers_layout)).getChildAt(0).performClick();
		assertEquals("Alice Smith", text(taken, R.id.my_ride_row_traveler_full_name));
		taken.findViewById(R.id.my_ride_row_traveler_call_action).performClick();
		assertStarted(Intent.ACTION_DIAL, "tel:" + ALICE_PHONE);
		taken.findViewById(R.id.my_ride_row_traveler_sms_action).performClick();
		assertStarted(Intent.ACTION_SENDTO, "smsto:" + ALICE_PHONE);
	}

	@Test
	public void laterRouteFetchKeepsTheOwnRideInMyRides() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		server.addTransport(me, "Helsinki", "Tampere", "2026-12-15T10:00:00.000Z", 3);
		final Set<BaseEvent> seen = new HashSet<BaseEvent>();
		// Records each event by mapping msg.what back through BaseEvent's ordinal; returning false
		// leaves the message to the other callbacks.
		EventBus.getInstance().addCallback(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				seen.add(BaseEvent.values()[msg.what]);
				return false;
			}
		});
		// My rides stores the ride as the user's own, then its route is fetched and returns the same ride.
		openMyRides(1);
		// The ride must still be in My rides after the route fetch has returned it.
		waitFor("the route fetch", () -> seen.contains(BaseEvent.ROUTES_FETCH_SUCCESS));

		// Opened anew with the server out of reach, My rides shows what the database holds.
		server.stop();
		server = null;
		seen.clear();
		// With no server the row can only come from the database; the failed fetch event then
		// confirms the network was tried.
		openMyRides(1);
		assertEquals("Offering a ride to Tampere", text(row(0), R.id.my_ride_row_title));
		waitFor("the failed fetch", () -> seen.contains(BaseEvent.MY_RIDES_FETCH_FAILED));
		// The other fetches fail as quickly; let them end before the next test starts its server.
		settle();
	}

	// ---- helpers ----

	/** Alice offers a ride that Bob takes, and takes Carol's ride with Dave; My rides shows both, the later first. */
	private void offeredAndTakenRides() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		String bob = server.addUser("bob", "secret", "Bob", "Jones");
		String carol = server.addUser("carol", "secret", "Carol", "White");
		String dave = server.addUser("dave", "secret", "Dave", "Brown");
		synchronized (server) {
			server.users.get(bob).put("phoneNumber", BOB_PHONE);
			server.users.get(carol).put("phoneNumber", CAROL_PHONE);
			server.users.get(me).put("phoneNumber", ALICE_PHONE);
			server.users.get(dave).put("phoneNumber", DAVE_PHONE);
			// The offered ride departs later than the taken one, so it sorts to row 0.
			String offered = server.addTransport(me, "Helsinki", "Tampere", "2026-12-15T10:00:00.000Z", 3);
			server.transports.get(offered).optJSONArray("passengers").put(bob);
			String taken = server.addTransport(carol, "Espoo", "Turku", "2026-12-12T10:00:00.000Z", 3);
			server.transports.get(taken).optJSONArray("passengers").put(me).put(dave);
		}
		openMyRides(2);
	}

	private void openMyRides(final int rows) {
		main = launch(MainActivity.class);
		main.findViewById(R.id.main_tab_my_rides).performClick();
		list = (ListView) main.findViewById(R.id.my_rides_listview);
		// The adapter is null until data first arrives, hence the null check.
		waitFor(rows + " rides", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private void assertStarted(String action, String data) {
		// getNextStartedActivity returns and removes the oldest started intent.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(action, started.getAction());
		assertEquals(data, started.getDataString());
	}

	private static String passengerNames(View row) {
		ViewGroup strip = (ViewGroup) row.findViewById(R.id.my_ride_row_passangers_layout);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Names are joined with single spaces and no leading space, e.g. "Alice Dave".
			names.append(i > 0 ? " " : "").append(text(strip.getChildAt(i), R.id.traveler_name));
		}
		return names.toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
