/*
 * Robolectric tests of the routes tab in MainActivity, the drivers and passengers screens of
 * RouteActivity and the ask-or-offer screen, plus direct tests of BaseDatabase storage and the
 * location service. Each UI test seeds the server with users, rides and ride requests, logs in and
 * launches an activity. It then polls with find until the expected row appears, since list
 * contents arrive after asynchronous fetches. The helpers row, text and tap go through the
 * HeaderViewListAdapter to the wrapped adapter, so the positions they take and return count from
 * below the list headers. Times come from at and nextWeek, and expected texts are formatted with
 * the app's own BaseValues formats.
 */
package fi.quatelor.android.main.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.activity.askoffer.AskOrOfferActivity;
import fi.quatelor.android.activity.route.RouteActivity;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.BaseValues;
import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.location.QvikLocationService;

public class RoutesTest extends AppTestBase {

	private MainActivity main;
	/**
	 * Set only by openRoutes; assertSeatAsked compares it with the notification's _fromUser.
	 */
	private String alice;

	/** A server time the given number of days from today, at the given hour, local time. */
	private static String at(int days, int hour) {
		// Example: at(1, 10) called today at 15:37 gives tomorrow at 10:00:00.000 in the default
		// time zone. Instant.toString prints that in UTC, so in a zone two hours ahead of UTC the
		// string ends in T08:00:00Z.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.toInstant().toString();
	}

	/**
	 * Sets both main and alice, which search, assertSeatAsked and the tests read afterwards.
	 */
	private ListView openRoutes() {
		alice = loginAs("alice", "secret", "Alice", "Smith");
		main = launch(MainActivity.class);
		return (ListView) main.findViewById(R.id.routes_listview);
	}

	private ListView search(String from, String to) {
		ListView list = openRoutes();
		((EditText) main.findViewById(R.id.routes_search_start)).setText(from);
		EditText end = (EditText) main.findViewById(R.id.routes_search_end);
		end.setText(to);
		// The search key is pressed on the end field only after both fields hold their text.
		end.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return list;
	}

	/** Waits for the row of the list whose view textId shows the text; returns its position below the headers. */
	private int find(final ListView list, final int textId, final String text) {
		// A one-element array, because the lambda may only capture effectively final locals; it
		// stays -1 unless a row matched.
		final int[] found = {-1};
		waitFor("a row " + text, () -> {
			// The wrapped adapter is looked up on every poll and may still be null before the list
			// is filled, which counts as no match.
			ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// Each poll builds fresh row views through getView, so the texts reflect the
				// adapter's current data.
				if (text.equals(text(row(list, i), textId))) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new view that is not attached to the list;
		// clicks on its buttons run the listeners the adapter set on that view.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		TextView v = (TextView) row.findViewById(id);
		// Null when the row has no such view, for example a row of another kind, so find skips it
		// instead of throwing.
		return v == null ? null : v.getText().toString();
	}

	private static void tap(ListView list, int position) {
		// The list position adds the header count back: with one header, wrapped row 2 is clicked
		// as list position 3 with id 2.
		list.performItemClick(row(list, position), position + list.getHeaderViewsCount(), position);
	}

	/** Waits for the toast "Ride request sent" and the driver's notification of it on the server. */
	private void assertSeatAsked(final String driver, String transportId, String asker) {
		// The toast is awaited first, and the server's inbox is read only after it.
		waitFor("the toast", () -> main.getString(R.string.ask_transport_success).equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> inbox = server.notificationsOf(driver);
		// Exactly one notification is expected, so the driver must receive none earlier in the
		// test.
		assertEquals(1, inbox.size());
		assertEquals("transportRequest", inbox.get(0).optString("type"));
		assertEquals(transportId, inbox.get(0).optString("_transport"));
		assertEquals(asker, inbox.get(0).optString("_fromUser"));
	}

	@Test
	public void openingTheTabSuggestsRidesOnEarlierSearches() {
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		server.addTransport(bob, "Helsinki", "Tampere", at(1, 10), 3);
		loginAs("alice", "secret", "Alice", "Smith");
		// The route is stored locally before launch, so the suggested ride comes from this earlier
		// search and not from typing.
		BaseDatabase.getInstance().storeRoute("Helsinki", "Tampere", null, BaseValues.QueryWeight.NORMAL, null);
		main = launch(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.routes_listview);
		View ride = row(list, find(list, R.id.route_person, "Bob Brown offers a ride"));
		assertEquals("Helsinki - Tampere", text(ride, R.id.create_route_title));
		// The progress bar being gone shows that loading finished once the row appeared.
		assertEquals(View.GONE, main.findViewById(R.id.route_progress_bar).getVisibility());
	}

	@Test
	public void typingThreeLettersShowsPlacesAndPickingOneFillsTheField() {
		ListView list = openRoutes();
		EditText start = (EditText) main.findViewById(R.id.routes_search_start);
		start.requestFocus();
		start.setText("Tam");
		// the pause after typing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The row shows the full place name, but picking it keeps only the city, and focus moves
		// on to the end field.
		tap(list, find(list, R.id.result_row_text, "Tampere, Finland"));
		assertEquals("Tampere", start.getText().toString());
		assertTrue(main.findViewById(R.id.routes_search_end).hasFocus());
	}

	@Test
	public void searchingARouteListsItsRidesAndRideRequests() {
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		String carol = server.addUser("carol", "pw", "Carol", "White");
		server.addTransport(bob, "Helsinki", "Tampere", at(1, 10), 3);
		server.addTransportRequest(carol, "Helsinki", "Tampere", at(2, 8));
		ListView list = search("Helsinki", "Tampere");
		View ride = row(list, find(list, R.id.route_person, "Bob Brown offers a ride"));
		// Formatting the same instant with the app's format keeps the check independent of the
		// time zone the test runs in.
		assertEquals(BaseValues.DATE_AND_TIME_FORMAT.format(Date.from(Instant.parse(at(1, 10)))), text(ride, R.id.create_route_next_transport));
		View request = row(list, find(list, R.id.route_person, "Carol White asks for a ride"));
		// A ride request row shows the offer button and hides the ask button, the reverse of a
		// ride row.
		assertEquals(View.VISIBLE, request.findViewById(R.id.create_route_offer_ride).getVisibility());
		assertEquals(View.GONE, request.findViewById(R.id.create_route_ask_ride).getVisibility());
		// and the Ask or Offer row of the route
		assertEquals(3, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void askOnARideRowAsksForASeat() {
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		String ride = server.addTransport(bob, "Helsinki", "Tampere", at(1, 10), 3);
		ListView list = search("Helsinki", "Tampere");
		row(list, find(list, R.id.route_person, "Bob Brown offers a ride")).findViewById(R.id.create_route_ask_ride)
				.performClick();
		assertSeatAsked(bob, ride, alice);
	}

	@Test
	public void tappingARideRowOpensItsDriversAndAskThere() {
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		String ride = server.addTransport(bob, "Helsinki", "Tampere", at(1, 10), 3);
		ListView list = search("Helsinki", "Tampere");
		tap(list, find(list, R.id.route_person, "Bob Brown offers a ride"));
		RouteActivity route = follow(main, RouteActivity.class);
		assertEquals("Helsinki - Tampere", route.getTitle().toString());
		ListView drivers = (ListView) route.findViewById(R.id.drivers_list);
		View driver = row(drivers, find(drivers, R.id.driver_row_driver_name, "Bob"));
		// All three seats given to addTransport are still free, as no seat was asked for yet.
		assertEquals("3 of 3 seats free", text(driver, R.id.driver_row_free_spots));
		driver.findViewById(R.id.driver_row_ask_ride).performClick();
		assertSeatAsked(bob, ride, alice);
	}

	@Test
	public void tappingARideRequestRowOpensItsPassengers() {
		String carol = server.addUser("carol", "pw", "Carol", "White");
		server.addTransportRequest(carol, "Helsinki", "Tampere", at(2, 8));
		ListView list = search("Helsinki", "Tampere");
		tap(list, find(list, R.id.route_person, "Carol White asks for a ride"));
		RouteActivity route = follow(main, RouteActivity.class);
		ListView passengers = (ListView) route.findViewById(R.id.passengers_list);
		// find waiting for the passenger row is the assertion here.
		find(passengers, R.id.passanger_row_name, "Carol");
	}

	/** The given day (0 the first) of next week, the week strip's second page, at the given hour. */
	private static Calendar nextWeek(int day, int hour) {
		// Order matters: the week is added first, then the day is set to the locale's first day of
		// week, then days are added. With weeks starting on Monday, nextWeek(2, 12) is next week's
		// Wednesday at 12:00; seconds and milliseconds stay those of now.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.WEEK_OF_YEAR, 1);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.add(Calendar.DATE, day);
		return c;
	}

	/** Opens the route's drivers on the day, as a route row does, and swipes the week strip on to next week. */
	private RouteActivity openDriversNextWeek(Calendar day) {
		loginAs("alice", "secret", "Alice", "Smith");
		// The time extra is the day's epoch milliseconds as a string.
		RouteActivity route = launch(RouteActivity.class, new Intent().putExtra("intent_start_string", "Helsinki")
				.putExtra("intent_end_string", "Tampere").putExtra("intent_time", String.valueOf(day.getTimeInMillis())));
		((ViewPager) route.findViewById(R.id.driver_list_week_viewpager)).setCurrentItem(1);
		return route;
	}

	@Test
	public void pickingAnotherDayInTheWeekStripListsThatDaysRides() {
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		String dave = server.addUser("dave", "pw", "Dave", "Green");
		// the second and third day of next week
		Calendar first = nextWeek(1, 10);
		final Calendar second = nextWeek(2, 12);
		server.addTransport(bob, "Helsinki", "Tampere", first.toInstant().toString(), 3);
		server.addTransport(dave, "Helsinki", "Tampere", second.toInstant().toString(), 3);
		RouteActivity route = openDriversNextWeek(first);
		final ListView drivers = (ListView) route.findViewById(R.id.drivers_list);
		final ViewPager week = (ViewPager) route.findViewById(R.id.driver_list_week_viewpager);
		// Waits for the first day's ride before the day cell is looked for.
		find(drivers, R.id.driver_row_driver_name, "Bob");
		// lets the week's fetches finish, so that only the day pick can change the list
		settle();
		// Cells are matched by their date text in the app's DATE_FORMAT.
		final String date = BaseValues.DATE_FORMAT.format(second.getTime());
		final View[] cell = new View[1];
		waitFor("the day " + date, () -> {
			// Every page the pager has built is searched, as more than one week page may exist;
			// the last match wins.
			for (int i = 0; i < week.getChildCount(); i++) {
				ViewGroup days = (ViewGroup) week.getChildAt(i).findViewById(R.id.week_days_fragment_week_layout);
				for (int j = 0; days != null && j < days.getChildCount(); j++) {
					if (date.equals(text(days.getChildAt(j), R.id.week_day_row_date))) cell[0] = days.getChildAt(j);
				}
			}
			return cell[0] != null;
		});
		cell[0].performClick();
		find(drivers, R.id.driver_row_driver_name, "Dave");
		// One row only: the first day's ride is gone and only the second day's remains.
		assertEquals(1, ((HeaderViewListAdapter) drivers.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void askingFromTheDriversHeaderKeepsTheirDay() {
		String bob = server.addUser("bob", "pw", "Bob", "Brown");
		Calendar day = nextWeek(1, 10);
		server.addTransport(bob, "Helsinki", "Tampere", day.toInstant().toString(), 3);
		RouteActivity route = openDriversNextWeek(day);
		ListView drivers = (ListView) route.findViewById(R.id.drivers_list);
		find(drivers, R.id.driver_row_driver_name, "Bob");
		settle();
		route.findViewById(R.id.driver_list_header_offer_button).performClick();
		AskOrOfferActivity ask = follow(route, AskOrOfferActivity.class);
		// The ask-or-offer screen shows the day the drivers screen was opened with, in
		// DATE_OF_YEAR_FORMAT.
		assertEquals(BaseValues.DATE_OF_YEAR_FORMAT.format(day.getTime()),
				((TextView) ask.findViewById(R.id.ask_or_offer_date)).getText().toString());
		// After coming back, the list must still hold only that day's one ride.
		ask.onBackPressed();
		settle();
		assertEquals("Bob", text(row(drivers, 0), R.id.driver_row_driver_name));
		assertEquals(1, ((HeaderViewListAdapter) drivers.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void placesAnsweredAfterTheNextLetterAreClearedAndATapOnTheSearchFieldsIsNoRow() throws Exception {
		ListView list = openRoutes();
		EditText start = (EditText) main.findViewById(R.id.routes_search_start);
		start.requestFocus();
		start.setText("Tam");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		find(list, R.id.result_row_text, "Tampere, Finland");
		// the search fields are the list's header
		list.performItemClick(start, 0, 0);
		// The header click does not act as a place pick, so the text stays as typed.
		assertEquals("Tam", start.getText().toString());

		// Records the row count at each change, so the last entry is the count the list was last
		// told.
		final ListAdapter places = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		final List<Integer> told = new ArrayList<Integer>();
		places.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told.add(places.getCount());
			}
		});
		final List<Message> answers = new ArrayList<Message>();
		// Collects each CITY_QUERY_SUCCESS message so the test can wait until both answers have
		// arrived.
		EventBus.getInstance().addCallback(msg -> msg.what == BaseEvent.CITY_QUERY_SUCCESS.ordinal() && answers.add(msg));
		// "x" is typed while the answer for "Tam" is on its way; "Tamx" matches no place
		start.setText("Tam");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Real time, not looper time, so the first query's answer can be under way off the main
		// thread before the next letter.
		Thread.sleep(1000);
		start.setText("Tamx");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// settle lets the handling of both answers finish before the rows are counted.
		waitFor("both answers", () -> answers.size() == 2);
		settle();
		// The late answer for the first query must not leave its places in the list after the
		// answer for the longer text emptied it.
		assertEquals(0, places.getCount());
		assertEquals(Integer.valueOf(0), told.get(told.size() - 1));
	}

	@Test
	public void ridesAndRequestsMissingPartsAreStoredAndAFailedStoreEndsItsTransaction() throws Exception {
		BaseDatabase db = BaseDatabase.getInstance();
		// Entries with only an id, plus a date and a null creator for the ride, must still be
		// stored.
		db.storeTransports(new JSONArray().put(new JSONObject().put("_id", "ride").put("date", at(1, 10))
				.put("_creator", JSONObject.NULL)), false);
		db.storeTransportRequests(new JSONArray().put(new JSONObject().put("_id", "request")));
		Cursor ride = db.getTransportCursor("ride");
		Cursor request = db.getTransportRequestCursor("request");
		assertEquals(2, ride.getCount() + request.getCount());
		ride.close();
		request.close();

		// Pass 0 stores a bare number as a ride, pass 1 as a ride request.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0) db.storeTransports(new JSONArray().put(7), false);
				else db.storeTransportRequests(new JSONArray().put(7));
				// fail throws AssertionError, which the catch below does not take, so a store that
				// accepts the number fails the test.
				fail("a number is no ride");
			} catch (NullPointerException expected) {
				// After the NullPointerException the writable database must not be left in a
				// transaction.
				assertFalse(db.getWritableDatabase().inTransaction());
			}
		}
	}

	@Test
	public void locationSearchHandsAnAccurateFixToItsListener() {
		final List<Location> fixes = new ArrayList<Location>();
		QvikLocationService service = QvikLocationService.getInstance();
		service.setLocationListener(new QvikLocationService.QvikLocationListener() {
			public void onLocation(Location loc) {
				fixes.add(loc);
			}

			public void onLocationRequestFailed() {
			}
		});
		// The search starts before the fix is simulated, so its listener is already registered
		// when the fix arrives.
		service.startSingleLocationSearch();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.17);
		fix.setLongitude(24.94);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric's shadow LocationManager hands the fix to the listeners registered with it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor("the fix", () -> !fixes.isEmpty());
		assertEquals(60.17, fixes.get(0).getLatitude(), 1e-9);
	}
}
