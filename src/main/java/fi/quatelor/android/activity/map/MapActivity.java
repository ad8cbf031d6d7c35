/*
 * Shows a map centred on a fixed point at zoom 10 with one azure marker on that point. Once the
 * map has loaded, it takes a snapshot and shows it in the snap_shot image if the layout has one.
 * poly builds an HTTP GET for a directions query between two named cities. geo reverse-geocodes
 * the fixed point inside work posted to ws and adds a marker for each address it gets back.
 */
package fi.quatelor.android.activity.map;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;

public class MapActivity extends BaseActivity {

	private GoogleMap map;

	private LatLng helsinki = new LatLng(60.170014, 24.938466);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);

		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		map.setMyLocationEnabled(true);

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(helsinki, 10));
		map.addMarker(new MarkerOptions()
				.title("Helsinki")
				.icon(BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
				.snippet("The most populous city in Finland.")
				.position(helsinki));

		// Waiting for the load callback means the snapshot is taken after the tiles have been
		// drawn, not over a blank map.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				// Passing null works because the click handler never reads its view.
				onTakeShotClick(null);
			}
		});

		poly();
	}

	private void poly() {
		HttpGet request = new HttpGet(
				"http://maps.googleapis.com/maps/api/directions/json?origin=Helsinki&destination=Tampere&sensor=false");
	}

	private void geo() {
		// The geocoder lookup can block, so it runs inside the Runnable handed to ws.postWork
		// instead of inline.
		ws.postWork(new Runnable() {

			@Override
			public void run() {
				if (!Geocoder.isPresent()) {
					Toast.makeText(getApplicationContext(),
							"Geocoder not available", Toast.LENGTH_SHORT)
							.show();
				} else {
					Geocoder geocoder = new Geocoder(getApplicationContext(),
							Locale.getDefault());
					List<Address> list = null;
					try {
						// Asks for at most 20 addresses near the fixed point.
						list = geocoder.getFromLocation(helsinki.latitude,
								helsinki.longitude, 20);
					} catch (IOException e) {
						// After an IOException the list stays null, so no markers are added.
						Log.e("GEO", "error: ", e);
					}
					if (list != null) {
						final Random random = new Random();
						// The loop variable is final so the UI Runnable below can capture it;
						// markers are added through runOnUiThread, one per address.
						for (final Address address : list) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									LatLng point = new LatLng(
											address.getLatitude(), address
													.getLongitude());
									map.addMarker(new MarkerOptions()
											.title(address.getFeatureName())
											.icon(BitmapDescriptorFactory
													.defaultMarker(random
															.nextFloat()))
											.position(point));
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Being public with a View parameter lets the layout bind this as a click handler, and the
	 * load callback also calls it with null.
	 */
	public void onTakeShotClick(View view) {
		map.snapshot(new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap bm) {
				ImageView snapShot = (ImageView) findViewById(R.id.snap_shot);
				// The null check lets layouts that lack the snap_shot view still take the snapshot
				// without crashing.
				if (snapShot != null) {
					snapShot.setImageBitmap(bm);
				}
			}
		});
	}

}
