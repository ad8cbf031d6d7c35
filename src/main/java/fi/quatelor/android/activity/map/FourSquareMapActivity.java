/*
 * Shows a map that starts over a fixed point at zoom 13 and tracks where the user pans. Each
 * camera move passes its new centre to requestVenuesNearby. A centre counts as new only when it
 * lies at least half of RADIUS from the last accepted one. When it does, the activity shows a
 * toast, stores the centre in previousVenueLocation and then calls drawCircle, which reads that
 * field. As a result, one circle of RADIUS metres always marks the latest accepted centre.
 */
package fi.quatelor.android.activity.map;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import fi.selmerex.android.util.MapUtils;
import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;

import java.util.HashSet;
import java.util.Set;

public class FourSquareMapActivity extends BaseActivity {

	private GoogleMap map;
	private final String TAG = "FourSquare";

	/**
	 * Serves as the circle radius in metres, as CircleOptions.radius takes it. Half of it, 500 by
	 * integer division, is the smallest move that counts as new.
	 */
	private final int RADIUS = 1000;
	
	private LatLng helsinki = new LatLng(60.170014, 24.938466);

	/**
	 * Never read or written.
	 */
	private Set<String> addedVenues = new HashSet<String>();

	/**
	 * Stays null until the first camera change, so that first change always passes the distance
	 * check.
	 */
	private LatLng previousVenueLocation = null;
	/**
	 * Holds the single circle on the map, created once and then only moved.
	 */
	private Circle previousCircle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foursquare_map_activity);

		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		map.setMyLocationEnabled(true);

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(helsinki, 13));
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cp) {
				requestVenuesNearby(cp.target);
			}
		});

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {

			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				return true;
			}
		});

		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {

			}

			@Override
			public void onMarkerDragEnd(Marker marker) {

			}

			@Override
			public void onMarkerDrag(Marker marker) {

			}
		});
	}

	private void requestVenuesNearby(final LatLng latLng) {

		// Skipping the check while no centre is stored is what lets the first camera change
		// through.
		if (previousVenueLocation != null) {
			float dist = MapUtils.distance(previousVenueLocation, latLng);
			Log.d(TAG, "[" + map.getCameraPosition().zoom + "] Distance: " + dist);
			// For example, a move measured at 300 is dropped and leaves the circle where it is,
			// while one measured at 700 is accepted.
			if (dist < RADIUS / 2) {
				Log.d(TAG, "Too small distance: " + dist);
				return;
			}
		}
		
		Toast.makeText(getApplicationContext(), "Getting new Venues", Toast.LENGTH_SHORT).show();
		
		// This must come before drawCircle, which centres the circle on this field rather than on
		// latLng.
		previousVenueLocation = latLng;
		
		drawCircle();

		Location loc = new Location("");
		loc.setLatitude(latLng.latitude);
		loc.setLongitude(latLng.longitude);

	}
	
	private void drawCircle() {
	if (previousVenueLocation != null) {
	// Only the first accepted centre builds a circle; later ones reuse it through setCenter, so
	// circles never pile up.
	if (previousCircle == null) {
	CircleOptions cops = new CircleOptions();
	cops.center(previousVenueLocation);
	cops.fillColor(getResources().getColor(R.color.blue_50));
	cops.radius(RADIUS);
	cops.strokeColor(getResources().getColor(R.color.blue));
	cops.strokeWidth(getResources().getDimensionPixelSize(fi.selmerex.android.R.dimen.margin_half));
	previousCircle = map.addCircle(cops);
	} else {
	previousCircle.setCenter(previousVenueLocation);
	}
	}
	}


	private void requestTipsNearby() {

		Location loc = new Location("");
		loc.setLatitude(helsinki.latitude);
		loc.setLongitude(helsinki.longitude);

	}
}
