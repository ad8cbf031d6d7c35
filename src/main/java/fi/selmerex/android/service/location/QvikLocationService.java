package fi.selmerex.android.service.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import fi.selmerex.android.service.QvikService;
import fi.selmerex.android.util.QvikValues;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Singleton wrapper around the Play Services LocationClient. Call init before getInstance, and
 * closeService clears the instance so init can run again.
 */
public class QvikLocationService extends QvikService 
	implements 	GooglePlayServicesClient.ConnectionCallbacks,
				GooglePlayServicesClient.OnConnectionFailedListener ,
				LocationListener{
		
	private static QvikLocationService instance;
	public static final int UNKNOWN_LOCATION = -1;
	private static final String TAG = "QvikLocationService";
	private static final long NOT_SEARCHING_LOCATION = 0;
	private final long SEARCH_INTERVAL = 5 * QvikValues.MILLI_SECOND;	
	private final int MAX_REVERSE_LOCATION_RESULTS = 1;
	private final int MAX_ACCEPTABLE_ACCURACY = 500; 
	private final int ACCURACY_INTERVAL = 50; 
	private final int START_ACCEPTABLE_ACCURACY = 50; 
	
	private long previousUnacceptableLocation = NOT_SEARCHING_LOCATION;
	
	private int acceptableAccuracy = START_ACCEPTABLE_ACCURACY;
	
	private LocationClient locationclient;
	private Context context;
	private QvikLocationListener locationListener;
	private boolean continuousLocationSearch = true;
	
	protected QvikLocationService(Context ctx) {
		super(TAG);
		context = ctx;
		// Creating the service already starts connecting the client, so a later search is more
		// likely to find it ready.
		isLocationClientOk();
	}
	
	public static void init(Context ctx){
		if(instance != null){
			Log.w(TAG, TAG + " already initialized!");
		}else{
			instance = new QvikLocationService(ctx);
		}
	}
	
	public static QvikLocationService getInstance(){
		if(instance == null){
			throw new IllegalStateException(TAG +" not yet initialized!");
		}
		return instance;
	}
	
	public void setLocationListener(QvikLocationListener listener){
		locationListener = listener;
	}
	
	/**
	 * Called when the client connects
	 */	
	@Override
	public void onConnected(Bundle bundle) {
		logMessage("LocationCliend connected");
	}

	/**
	 * Called when the client disconnects
	 * 
	 */	
	@Override
	public void onDisconnected() {
		logMessage("LocationCliend disconnected");
	}
	
	/**
	 * Called if the client was unable to connect to Location Services.
	 */	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		logMessage("LocationClient connection failed", LogLevel.w);		
	}

	/**
	 * Called when this client receives a location update.
	 * 
	 */	
	@Override
	public void onLocationChanged(Location location) {
		logMessage("onLocationChanged: " + location.toString());
		notifyNewLocation(location);
	}
	
	/**
	 * If location new location is reported set with location listeners.
	 * To search different accuracies on every 5 seconds
	 * different accuracy is used
	 * 
	 * @param location 
	 */
	private void notifyNewLocation(Location location){
		
		if(locationListener == null){
			logMessage("No location listener set", LogLevel.w);
		}
		
		if(location != null){
			if(location.getAccuracy() > acceptableAccuracy ){

				// The accepted accuracy is loosened by at most one step every 5 seconds, however
				// many poor fixes arrive in between.
				if(previousUnacceptableLocation + SEARCH_INTERVAL < System.currentTimeMillis()){

					previousUnacceptableLocation = System.currentTimeMillis();
					
					// Starts at 50 m and grows 50 m per step, so the limit of 500 m is reached
					// after nine steps, about 45 seconds of poor fixes.
					acceptableAccuracy += ACCURACY_INTERVAL;
					
				}
				
				// Once the loosened limit reaches the maximum, the listener is told the request
				// failed. In continuous mode updates keep coming, because the non-forced stop does
				// nothing then.
				if(acceptableAccuracy >= MAX_ACCEPTABLE_ACCURACY){
					if(locationListener != null){
						locationListener.onLocationRequestFailed();
					}
					stopLocationSearch(false);
				}
							
				logMessage("Location accuracy (" + location.getAccuracy() + ") "+
						"not acceptable");
			
				
			}else{
				logMessage("Location accepted" +
						" with accuracy (" + location.getAccuracy() + ")");
				// Stops only in single-search mode. The listener still gets each accepted fix in
				// continuous mode.
				stopLocationSearch(false);
				if(locationListener != null){
					locationListener.onLocation(location);
				}
			}
		}
	}
	
	/**
	 * Stops location search, also when set to continuous search 
	 */
	public void stopLocationSearch(){
		
		stopLocationSearch(true);
	}
	
	/**
	 * Stop location search
	 * 
	 * @param force
	 */
	private void stopLocationSearch(boolean force){
		// A non-forced stop is ignored during continuous search. Only a forced stop resets the
		// accuracy state and removes updates.
		if(!force && continuousLocationSearch){
			logMessage("Not stopping location search");
		}else{ 			
			logMessage("Stopping location search");
			// Resetting here means every new search starts again from the strict accuracy limit.
			acceptableAccuracy = START_ACCEPTABLE_ACCURACY;
			previousUnacceptableLocation = NOT_SEARCHING_LOCATION;
			if(isLocationClientOk()){
				locationclient.removeLocationUpdates(this);
			}
		}
	}
	
	/**
	 * Returns last known location or null if location client is not ready
	 */
	public Location getLastKnownLocation(){
		Location location = null;
		if(isLocationClientOk()){
			location = locationclient.getLastLocation();
		}
		return location;
	}
	
	/**
	 * Start single location search
	 * 
	 */
	public void startSingleLocationSearch(){
		
		// Set before the forced stop. The order is harmless because a forced stop ignores this
		// flag.
		continuousLocationSearch = false;
		
		stopLocationSearch(true);
		
		logMessage("Single location search started");
		
		// If the client is not yet connected, this call only starts connecting and no request is
		// made. The caller has to start the search again later.
		if(isLocationClientOk()){
			LocationRequest locationrequest = LocationRequest.create();
			locationrequest.setInterval(SEARCH_INTERVAL);
			locationclient.requestLocationUpdates(locationrequest, this);
		}
	}
	
	/**
	 * Start location search
	 * 
	 * @param interval how often location searched, in milliseconds
	 */
	public void startContinuousLocationSearch(long interval){
		stopLocationSearch(true);
		continuousLocationSearch = true;
		logMessage("Continuous location search started");
		if(isLocationClientOk()){
			LocationRequest locationrequest = LocationRequest.create();
			locationrequest.setInterval(interval);
			locationclient.requestLocationUpdates(locationrequest, this);
		}
	}
	
	/**
	 * If location client is already running do nothing.
	 * If not initialize and start
	 * 
	 * @return true if client is connected or connecting, otherwise false
	 */
	private boolean isLocationClientOk(){
		// The result is true only when the client already exists and is connected or connecting.
		// On false, creation or connection has been triggered as a side effect.
		boolean value = true;
		if(locationclient == null){
			logMessage("Location client not initialized", LogLevel.w);
			locationclient = new LocationClient(context,this,this);
			value = false;
		}
		if( locationclient != null && !locationclient.isConnected() && !locationclient.isConnecting()){
			logMessage("Location client not connected", LogLevel.w);
			locationclient.connect();
			value = false;
		}
		return value;	
	}
	
	/**
	 * Close service
	 */
	public void closeService(){
		stopLocationSearch(true);
		// The forced stop above may have started connecting, so a connecting client is
		// disconnected too.
		if(locationclient != null && (locationclient.isConnected() || locationclient.isConnecting())){
			locationclient.disconnect();
		}
		instance = null;
	}
	

	/**
	 * Get address from given location
	 * @param locale or null for default locale
	 * 
	 * @return address or null if can't be found and logs exception
	 */
	public Address getAddress(Location loc, Locale locale){
		Address address = null;
		// A null location gives a null address.
		if(loc != null){
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			List<Address> addressList  = null;
			if(locale == null){
				locale = Locale.getDefault();
			}
			Geocoder geo = new Geocoder(context, locale); 
			try {
				// Only the first result is requested and used. A geocoder I/O failure is logged
				// and gives null.
				addressList = geo.getFromLocation(latitude, longitude, MAX_REVERSE_LOCATION_RESULTS);
			} catch (IOException e) {
				logMessage("Could not get Address list from location.", e);
			}
			
			if(addressList != null && !addressList.isEmpty()){
				address = addressList.get(0);	
			}	
		}
		return address;
	}
	
	public interface QvikLocationListener{

		public void onLocation(Location loc);
		
		public void onLocationRequestFailed();
		
		
	}
}
