/*
 * Stand-in for the third-party services, as part of the stand-in server: Google Places autocomplete
 * and Google Directions answered from a small list of Finnish cities, and the city guide's service
 * tree and units.
 * None of these check the API header or credentials.
 */
package stubserver;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubPlaces {

	/** Name, latitude, longitude. */
	static final Object[][] CITIES = {
		{"Helsinki", 60.1699, 24.9384}, {"Espoo", 60.2055, 24.6559}, {"Vantaa", 60.2934, 25.0378},
		{"Tampere", 61.4978, 23.7610}, {"Turku", 60.4518, 22.2666}, {"Oulu", 65.0121, 25.4651},
		{"Jyv\u00e4skyl\u00e4", 62.2426, 25.7473}, {"Lahti", 60.9827, 25.6612}, {"Kuopio", 62.8924, 27.6770},
		{"Pori", 61.4851, 21.7974}, {"Joensuu", 62.6010, 29.7636}, {"Lappeenranta", 61.0587, 28.1887},
		{"H\u00e4meenlinna", 60.9929, 24.4590}, {"Vaasa", 63.0951, 21.6165}, {"Rovaniemi", 66.5039, 25.7294},
		{"Kotka", 60.4664, 26.9458}, {"Mikkeli", 61.6886, 27.2723}, {"Sein\u00e4joki", 62.7903, 22.8403},
	};

	/** Top-level service nodes: id, name, then child id and name pairs. */
	static final Object[][] SERVICE_TREE = {
		{1, "Liikunta", 11, "Uimahallit", 12, "Kuntosalit"},
		{2, "Kulttuuri", 21, "Kirjastot", 22, "Museot"},
		{3, "Terveys", 31, "Terveysasemat"},
	};

	/** Units: id, service id, name, description, latitude, longitude. */
	static final Object[][] UNITS = {
		{101, 11, "Yrj\u00f6nkadun uimahalli", "Helsingin vanhin uimahalli", 60.1681, 24.9386},
		{102, 11, "It\u00e4keskuksen uimahalli", "Suuri uimahalli It\u00e4-Helsingiss\u00e4", 60.2105, 25.0822},
		{103, 12, "Kallion kuntosali", "Kuntosali Urheiluhallien yhteydess\u00e4", 60.1857, 24.9517},
		{104, 21, "Keskustakirjasto Oodi", "Kirjasto Kansalaistorin laidalla", 60.1738, 24.9383},
		{105, 21, "Kallion kirjasto", "Kirjasto Kalliossa", 60.1839, 24.9500},
		{106, 22, "Kansallismuseo", "Suomen historian museo", 60.1747, 24.9314},
		{107, 22, "Ateneum", "Taidemuseo Rautatientorin laidalla", 60.1703, 24.9441},
		{108, 31, "Kalasataman terveysasema", "Terveysasema Kalasatamassa", 60.1876, 24.9777},
	};

	private StubPlaces() {
	}

	/** The listed city whose name equals the text before any comma, ignoring case, or null. */
	static Object[] city(String text) {
		String name = text == null ? "" : text.split(",")[0].trim();
		for (Object[] c : CITIES) {
			if (((String) c[0]).equalsIgnoreCase(name)) return c;
		}
		return null;
	}

	/** A place object as the app posts it, for seeding: name, city, description, latitude, longitude. */
	static JSONObject place(String cityName) throws JSONException {
		Object[] c = city(cityName);
		JSONObject p = new JSONObject();
		p.put("name", cityName);
		p.put("city", cityName);
		p.put("description", cityName + ", Finland");
		if (c != null) {
			p.put("latitude", c[1]);
			p.put("longitude", c[2]);
		}
		return p;
	}

	/** Places autocomplete: the cities whose names start with the input, ignoring case. */
	static JSONObject autocomplete(String input) throws JSONException {
		JSONObject r = new JSONObject();
		JSONArray predictions = new JSONArray();
		String in = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
		for (Object[] c : CITIES) {
			String name = (String) c[0];
			if (in.length() > 0 && name.toLowerCase(Locale.ROOT).startsWith(in)) {
				JSONArray terms = new JSONArray();
				terms.put(new JSONObject().put("offset", 0).put("value", name));
				terms.put(new JSONObject().put("offset", name.length() + 2).put("value", "Finland"));
				predictions.put(new JSONObject().put("description", name + ", Finland").put("terms", terms));
			}
		}
		r.put("status", in.length() == 0 ? "INVALID_REQUEST" : predictions.length() == 0 ? "ZERO_RESULTS" : "OK");
		r.put("predictions", predictions);
		return r;
	}

	/** Directions: one route of one leg, its distance the great-circle distance in metres. */
	static JSONObject directions(String origin, String destination) throws JSONException {
		Object[] a = city(origin), b = city(destination);
		JSONObject r = new JSONObject();
		JSONArray routes = new JSONArray();
		r.put("status", a == null || b == null ? "NOT_FOUND" : "OK");
		r.put("routes", routes);
		if (a == null || b == null) return r;
		double lat1 = (Double) a[1], lng1 = (Double) a[2], lat2 = (Double) b[1], lng2 = (Double) b[2];
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
		JSONObject leg = new JSONObject();
		leg.put("distance", new JSONObject().put("value", metres).put("text", Math.round(metres / 1000.0) + " km"));
		leg.put("start_address", a[0] + ", Finland");
		leg.put("end_address", b[0] + ", Finland");
		leg.put("start_location", new JSONObject().put("lat", lat1).put("lng", lng1));
		leg.put("end_location", new JSONObject().put("lat", lat2).put("lng", lng2));
		JSONObject route = new JSONObject();
		route.put("summary", a[0] + " - " + b[0]);
		route.put("legs", new JSONArray().put(leg));
		route.put("overview_polyline", new JSONObject().put("points", polyline(lat1, lng1, lat2, lng2)));
		routes.put(route);
		return r;
	}

	/** Google's encoded polyline of latitude, longitude pairs. */
	static String polyline(double... latLngs) {
		StringBuilder sb = new StringBuilder();
		long prevLat = 0, prevLng = 0;
		for (int i = 0; i + 1 < latLngs.length; i += 2) {
			long lat = Math.round(latLngs[i] * 1e5), lng = Math.round(latLngs[i + 1] * 1e5);
			encode(sb, lat - prevLat);
			encode(sb, lng - prevLng);
			prevLat = lat;
			prevLng = lng;
		}
		return sb.toString();
	}

	private static void encode(StringBuilder sb, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	/** The city guide's service tree: top-level nodes, each with children {id, name_fi}. */
	static JSONArray serviceTree() throws JSONException {
		JSONArray tree = new JSONArray();
		for (Object[] n : SERVICE_TREE) {
			JSONArray children = new JSONArray();
			for (int i = 2; i + 1 < n.length; i += 2) {
				children.put(new JSONObject().put("id", n[i]).put("name_fi", n[i + 1]));
			}
			tree.put(new JSONObject().put("id", n[0]).put("name_fi", n[1]).put("children", children));
		}
		return tree;
	}

	/** Units of a service id, or (keyword not null) units whose name or description holds it. */
	static JSONArray units(int serviceId, String keyword) throws JSONException {
		JSONArray r = new JSONArray();
		String k = keyword == null ? null : keyword.trim().toLowerCase(Locale.ROOT);
		for (Object[] u : UNITS) {
			String text = (u[2] + " " + u[3]).toLowerCase(Locale.ROOT);
			if (k == null ? (Integer) u[1] == serviceId : k.length() > 0 && text.contains(k)) {
				r.put(new JSONObject().put("id", u[0]).put("name_fi", u[2]).put("desc_fi", u[3])
						.put("latitude", u[4]).put("longitude", u[5]).put("services", new JSONArray().put(u[1])));
			}
		}
		return r;
	}
}
