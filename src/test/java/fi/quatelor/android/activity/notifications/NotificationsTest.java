/*
 * Fills the logged-in user's inbox on the server with notifications of each type, opens
 * NotificationsActivity, and checks each row's title and details. It also checks what the accept,
 * deny and OK buttons change on the server. users() logs in as alice and adds bob and carol.
 * note() writes notifications directly into server.notifications, and ask() makes the seat
 * requests that transportRequest notes point to. Rows are built straight from the list's adapter,
 * and titles() tells a row's kind by which of the TITLES ids it contains.
 */
package fi.quatelor.android.activity.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.dev.R;

public class NotificationsTest extends AppTestBase {

	/**
	 * Every ride and notification shares this date, so dates cannot decide the row order checked
	 * below.
	 */
	private static final String DATE = "2026-12-12T10:00:00.000Z";

	/**
	 * The title view ids of the four row layouts; titles() reads whichever of them a row has.
	 */
	private static final int[] TITLES = {R.id.notification_asks_or_offers_title, R.id.notification_group_title,
			R.id.notification_info_title, R.id.notification_feedback_title};

	private String me, bob, carol;
	private ListView list;
	/**
	 * Counter behind the notification ids, increasing across the notes of a test.
	 */
	private int lastNote;

	@Test
	public void listShowsEachKindOfRow() throws Exception {
		users();
		String mine = server.addTransport(me, "Helsinki", "Tampere", DATE, 3);
		String carols = server.addTransport(carol, "Espoo", "Turku", DATE, 3);
		String group = server.addGroup(me, "Runners", true);
		note(me, "transportRequest", bob, mine, ask(bob, mine), null);
		note(me, "groupMembershipRequested", bob, null, null, group);
		note(me, "requestAccepted", carol, carols, null, null);
		note(me, "transportOffered", carol, carols, null, null);
		note(me, "requestDenied", carol, carols, null, null);
		note(me, "feedback", null, null, null, null);
		note(me, "groupMembershipAccepted", carol, null, null, group);
		note(me, "groupMembershipDenied", carol, null, null, group);
		// Waits for all eight notes to be listed before reading any row.
		open(8);

		// Rows are expected newest first. The last note added is row 0, and the transportRequest
		// added first is row 7. Senders are shown as first name plus last initial.
		assertEquals(Arrays.asList("Your request to join Runners was declined", "You are now a member of Runners",
				"How was your ride with Alex K?", "Carol W declined your ride request", "Carol W offered you a ride",
				"Carol W accepted your ride request", "Bob J asks to join", "Bob J asks for a ride"), titles());
		// Row 3 is carol's requestDenied note, which shows the route copied from her ride.
		assertEquals("Espoo - Turku", text(row(3), R.id.notification_info_location));
		assertEquals("Runners", text(row(6), R.id.notification_group_name));
		// Row 7, bob's ask, shows the route of alice's own ride.
		assertEquals("Helsinki - Tampere", text(row(7), R.id.notification_asks_or_offers_location));
	}

	@Test
	public void acceptedAskerBecomesAPassengerAndDeniedOneIsToldNo() throws Exception {
		users();
		String ride = server.addTransport(me, "Helsinki", "Tampere", DATE, 3);
		note(me, "transportRequest", bob, ride, ask(bob, ride), null);
		note(me, "transportRequest", carol, ride, ask(carol, ride), null);
		open(2);

		row("Bob J asks for a ride").findViewById(R.id.notification_asks_or_offers_accept_button).performClick();
		row("Carol W asks for a ride").findViewById(R.id.notification_asks_or_offers_deny_button).performClick();
		// Both clicks go out before waiting. The wait passes only once rows 0 and 1 both show the
		// ask shadow.
		waitForRead(R.id.notification_shadow_ask, 0, 1);
		synchronized (server) {
			// Only bob became a passenger, since carol was denied.
			assertEquals("[\"" + bob + "\"]", server.transports.get(ride).optJSONArray("passengers").toString());
		}
		assertEquals("requestAccepted", last(bob).optString("type"));
		assertEquals("requestDenied", last(carol).optString("type"));
		// Both of alice's notes were marked noticed on the server.
		assertTrue(server.notificationsOf(me).get(0).optBoolean("noticed"));
		assertTrue(server.notificationsOf(me).get(1).optBoolean("noticed"));
	}

	@Test
	public void okOnAnInfoRowMarksItRead() throws Exception {
		users();
		String ride = server.addTransport(carol, "Espoo", "Turku", DATE, 3);
		note(me, "requestAccepted", carol, ride, null, null);
		open(1);

		View ok = row(0).findViewById(R.id.notification_ok_button);
		// An unread info row starts with its OK button enabled.
		assertTrue(ok.isEnabled());
		ok.performClick();
		waitForRead(R.id.notification_shadow_info, 0);
		// A freshly built row 0 reflects the read state and has its OK button disabled.
		assertFalse(row(0).findViewById(R.id.notification_ok_button).isEnabled());
		assertTrue(server.notificationsOf(me).get(0).optBoolean("noticed"));
	}

	@Test
	public void acceptAndDenyGroupMembershipRequests() throws Exception {
		users();
		String group = server.addGroup(me, "Runners", true);
		synchronized (server) {
			// Bob and carol are made pending members, so the notes below refer to real requests.
			server.groups.get(group).optJSONArray("_pendingMembers").put(bob).put(carol);
		}
		note(me, "groupMembershipRequested", bob, null, null, group);
		note(me, "groupMembershipRequested", carol, null, null, group);
		open(2);

		row("Bob J asks to join").findViewById(R.id.notification_group_accept_button).performClick();
		row("Carol W asks to join").findViewById(R.id.notification_group_deny_button).performClick();
		waitForRead(R.id.notification_shadow_group, 0, 1);
		synchronized (server) {
			// The owner stays first and bob is added after. The pending list empties as both
			// requests are handled.
			assertEquals("[\"" + me + "\",\"" + bob + "\"]", server.groups.get(group).optJSONArray("_members").toString());
			assertEquals("[]", server.groups.get(group).optJSONArray("_pendingMembers").toString());
		}
		assertEquals("groupMembershipAccepted", last(bob).optString("type"));
		assertEquals("groupMembershipDenied", last(carol).optString("type"));
	}

	@Test
	public void senderWithoutALastNameIsShownByFirstName() throws Exception {
		users();
		// An empty last name is the case this test covers.
		String eve = server.addUser("eve", "secret", "Eve", "");
		String mine = server.addTransport(me, "Helsinki", "Tampere", DATE, 3);
		String eves = server.addTransport(eve, "Espoo", "Turku", DATE, 3);
		String group = server.addGroup(me, "Runners", true);
		note(me, "transportRequest", eve, mine, ask(eve, mine), null);
		note(me, "groupMembershipRequested", eve, null, null, group);
		note(me, "requestAccepted", eve, eves, null, null);
		open(3);

		assertEquals(Arrays.asList("Eve accepted your ride request", "Eve  asks to join", "Eve asks for a ride"),
				titles());
	}

	// ---- helpers ----

	private void users() {
		// loginAs returns the id of alice on the server, which serves as her inbox key.
		me = loginAs("alice", "secret", "Alice", "Smith");
		bob = server.addUser("bob", "secret", "Bob", "Jones");
		carol = server.addUser("carol", "secret", "Carol", "White");
	}

	/** Opens the screen and waits for its rows. */
	private void open(final int rows) {
		list = (ListView) launch(NotificationsActivity.class).findViewById(R.id.notifications_list);
		// Waits until the adapter exists and holds exactly the expected number of rows.
		waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
	}

	/** A request of the asker for a seat on the ride, as the server makes it. */
	private String ask(String askerId, String rideId) throws Exception {
		// Holds the server's monitor while reading and changing its maps, as the other helpers do.
		synchronized (server) {
			JSONObject ride = server.transports.get(rideId);
			String id = server.addTransportRequest(askerId, ride.optJSONObject("origin").optString("city"),
					ride.optJSONObject("destination").optString("city"), ride.optString("date"));
			// The request copies the ride's cities and date, then is linked to the ride and marked
			// pending.
			server.transportRequests.get(id).put("_transport", rideId).put("status", "pending");
			return id;
		}
	}

	/** Puts an unread notification into the user's inbox on the server; a ride gives its route. */
	private void note(String userId, String type, String fromId, String rideId, String requestId, String groupId)
			throws Exception {
		synchronized (server) {
			// Ids run note1, note2 and so on. org.json's put drops a key whose value is null, so
			// unused links are simply absent.
			JSONObject n = new JSONObject().put("_id", "note" + ++lastNote).put("type", type).put("noticed", false)
					.put("date", DATE).put("_fromUser", fromId).put("_transport", rideId)
					.put("_transportRequest", requestId).put("_group", groupId);
			JSONObject ride = rideId == null ? null : server.transports.get(rideId);
			// A note tied to a ride gets that ride's origin and destination, so the row can show
			// the route.
			if (ride != null) {
				n.put("origin", ride.opt("origin")).put("destination", ride.opt("destination"));
			}
			List<JSONObject> inbox = server.notifications.get(userId);
			if (inbox == null) {
				// Creates the user's inbox on first use, then keeps it in the map.
				server.notifications.put(userId, inbox = new ArrayList<JSONObject>());
			}
			inbox.add(n);
		}
	}

	private JSONObject last(String userId) {
		List<JSONObject> inbox = server.notificationsOf(userId);
		// The newest entry, since note() and the server append to the end.
		return inbox.get(inbox.size() - 1);
	}

	/** Waits until the rows at these positions are greyed as read. */
	private void waitForRead(final int shadowId, final int... positions) {
		waitFor("rows read", () -> {
			for (int position : positions) {
				// A row lacking the shadow view throws inside the condition, and waitFor turns
				// that into an AssertionError.
				if (row(position).findViewById(shadowId).getVisibility() != View.VISIBLE) return false;
			}
			return true;
		});
	}

	private View row(int position) {
		// Builds a fresh view with nothing to recycle, so the view reflects the adapter's current
		// data.
		return list.getAdapter().getView(position, null, list);
	}

	private View row(String title) {
		// indexOf picks the first row with that title, and the assertion rejects a missing one.
		int position = titles().indexOf(title);
		assertTrue("no row " + title, position >= 0);
		return row(position);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(i);
			for (int id : TITLES) {
				// Each title id found in the row adds one entry, in the order of TITLES.
				if (row.findViewById(id) != null) titles.add(text(row, id));
			}
		}
		return titles;
	}

	private static String text(View row, int id) {
		// Throws if the view is missing, so callers only pass ids that the row has.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
