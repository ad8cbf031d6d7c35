/*
 * City guide tests on the main screen, run against the stub server. openMain logs in and sets
 * main, which every other helper reads, so it must run first; waitForCategories and waitForPlaces
 * poll until the category spinner has an adapter or the place list reaches a count. search, row
 * and click drive and read the views. The tests cover choosing a category, text search, the error
 * toast when the server answers in plain text or not at all, the placeholder category entry, and
 * the two map screens opened by labelled buttons.
 */
package fi.quatelor.android.main.cityguide;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.activity.map.FourSquareMapActivity;
import fi.quatelor.android.activity.map.MapActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;
import fi.quatelor.android.service.web.CityGuideService;
import stubserver.StubServer;

public class CityGuideTest extends AppTestBase {

	private MainActivity main;

	private void openMain() {
		loginAs("alice", "secret", "Alice", "Smith");
		main = launch(MainActivity.class);
	}

	private Spinner waitForCategories() {
		// A spinner without an adapter means the categories have not arrived yet.
		final Spinner spinner = (Spinner) main.findViewById(R.id.city_guide_category_spinner);
		waitFor("categories", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return spinner.getAdapter() != null;
			}
		});
		return spinner;
	}

	private void waitForPlaces(final int count) {
		final ListView list = (ListView) main.findViewById(R.id.city_guide_listview);
		waitFor(count + " places", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	/** Name and description of a place row, as the list shows them. */
	private String row(int position) {
		ListView list = (ListView) main.findViewById(R.id.city_guide_listview);
		// A null convert view makes the adapter build a fresh row, so the texts reflect its
		// current data.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.city_guide_row_name)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.city_guide_row_description)).getText();
	}

	private void search(String text) {
		EditText edit = (EditText) main.findViewById(R.id.city_guide_search_edit);
		edit.setText(text);
		// Sending IME_ACTION_SEARCH to the field acts as pressing the keyboard's search key after
		// typing.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private void click(Activity act, int label) {
		ArrayList<View> views = new ArrayList<View>();
		// Collects every view under the window whose text equals the label string; the first match
		// is clicked, so the label must appear on screen.
		act.getWindow().getDecorView().findViewsWithText(views, act.getString(label), View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	private GoogleMap map(Activity act) {
		return ((MapFragment) act.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void choosingACategoryListsItsPlaces() {
		openMain();
		Spinner spinner = waitForCategories();
		// the placeholder, then the children of the tree sorted by name
		assertEquals(6, spinner.getAdapter().getCount());
		// Index 0 is the select_one placeholder and the five categories follow, sorted by name,
		// which puts Museot at index 3.
		assertEquals(main.getString(R.string.select_one), spinner.getAdapter().getItem(0));
		assertEquals("Museot", spinner.getAdapter().getItem(3));

		// Picking Museot fetches its places; the two museums come back in the order shown.
		spinner.setSelection(3);
		waitForPlaces(2);
		assertEquals("Kansallismuseo / Suomen historian museo", row(0));
		assertEquals("Ateneum / Taidemuseo Rautatientorin laidalla", row(1));
	}

	@Test
	public void searchListsTheMatchingPlaces() {
		openMain();
		search("Kallion kirjasto");
		waitForPlaces(1);
		assertEquals("Kallion kirjasto / Kirjasto Kalliossa", row(0));
	}

	@Test
	public void failedSearchShowsAnError() throws Exception {
		openMain();
		waitForCategories();
		// The stub server is stopped and cleared so that a bare HttpServer can bind the same
		// loopback port and the app's requests reach it instead.
		server.stop();
		server = null;
		// first a server that answers in plain text, then none at all
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.PORT), 0);
		plain.createContext("/", exchange -> {
			byte[] body = "Service Unavailable".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			// A 503 status with a text/plain body gives the app a failed answer whose body is not
			// JSON.
			exchange.sendResponseHeaders(503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		plain.start();
		try {
			searchShowsTheError();
		} finally {
			plain.stop(0);
		}
		// Second failure mode, no server at all, must show the same error toast.
		searchShowsTheError();
	}

	private void searchShowsTheError() {
		// Clearing earlier toasts keeps the first round's toast from satisfying the second round's
		// wait.
		ShadowToast.reset();
		search("museo");
		waitFor("error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getString(R.string.cityguide_error).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void placeholderGoesOnlyIntoTheListItIsAskedFor() {
		openMain();
		waitForCategories();
		CityGuideService cityGuide = CityGuideService.getInstance();
		// The first result is discarded; a second call still giving six entries while
		// serviceCategories keeps five shows the placeholder goes into a new list each call, not
		// into the shared one.
		cityGuide.serviceCategoriesWithEmptySelection();
		assertEquals(6, cityGuide.serviceCategoriesWithEmptySelection().size());
		assertEquals(5, cityGuide.serviceCategories.size());
	}

	@Test
	public void mapShowsHelsinki() {
		openMain();
		click(main, R.string.label_map_test);
		MapActivity screen = follow(main, MapActivity.class);
		Marker marker = map(screen).getMarkers().get(0);
		assertEquals("Helsinki", marker.getTitle());
		// Latitude is compared within 1e-6 degrees.
		assertEquals(60.170014, marker.getPosition().latitude, 1e-6);
	}

	@Test
	public void venueMapCirclesHelsinki() {
		openMain();
		click(main, R.string.label_venues_test);
		final FourSquareMapActivity screen = follow(main, FourSquareMapActivity.class);
		waitFor("circle", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map(screen).getCircles().size() == 1;
			}
		});
		Circle circle = map(screen).getCircles().get(0);
		assertEquals(60.170014, circle.getCenter().latitude, 1e-6);
		// The circle's radius must be exactly 1000, since the delta is 0.
		assertEquals(1000, circle.getRadius(), 0);
	}
}
