package fi.selmerex.android.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MapUtils {

	/**
	 * Great-circle distance between the two points in metres.
	 */
	public static float distance(LatLng a, LatLng b) {
		// Location.distanceBetween writes the distance to results[0]; a one-element array leaves
		// out the bearings.
		float[] results = new float[1];
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
		return results[0];
	}
}
