/*
 * Stand-in for Play Services' LocationClient (not served here). It connects at once (reported on
 * the main looper), gives the platform LocationManager's last known location, and hands the
 * platform's location updates on to the listeners. No permission is checked by the stand-in host.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	/**
	 * The failure listener is ignored, so this stub never reports a failed connection, unlike Play
	 * Services, which calls it when connecting fails.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Always false in this stub, unlike Play Services, which reports true between connect() and
	 * the connection callback.
	 */
	public boolean isConnecting() {
		return false;
	}

	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					callbacks.onConnected(new Bundle());
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		for (android.location.LocationListener l : listeners.values()) {
			manager.removeUpdates(l);
		}
		listeners.clear();
	}

	public Location getLastLocation() {
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener platform = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(listener, platform);
		for (String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, request.interval, 0, platform, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platform = listeners.remove(listener);
		if (platform != null) {
			manager.removeUpdates(platform);
		}
	}
}
