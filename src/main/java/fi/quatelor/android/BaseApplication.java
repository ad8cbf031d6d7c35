/*
 * Application subclass that prepares app-wide services when the process starts. It clears the
 * shared debug flag and starts analytics trackers. It then initialises the logged-in user, the
 * local database, location, the API service and the city guide service in that order, and finally
 * date formatters for the device locale. The image service is given a cache folder under the
 * private files directory and a synchronous HTTP client that sends an API header.
 */
package fi.quatelor.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import fi.selmerex.android.QvikApplication;
import fi.selmerex.android.service.image.ImageService;
import fi.selmerex.android.service.location.QvikLocationService;
import fi.selmerex.android.util.QvikSettings;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.service.web.CityGuideService;
import fi.quatelor.android.util.BaseValues;
import fi.quatelor.android.util.UserData;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BaseApplication extends QvikApplication {
	private static final String TAG = "BaseApplication";

	@Override
	public void onCreate() {
		// The parent setup runs before any of this class's own initialisation.
		super.onCreate();

		// The flag is set before both the analytics call and the key-hash check below read it.
		QvikSettings.DEBUG = false;
		initGoogleAnalytics(getString(R.string.google_analytics_id),
				R.xml.global_tracker, R.xml.ecommerce_tracker, false);

		// Log the signing key hashes in debug builds
		if(QvikSettings.DEBUG) {
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(),
						PackageManager.GET_SIGNATURES);
				for (Signature signature : info.signatures) {
					// Each signing certificate is hashed with "SHA" (SHA-1 in standard providers)
					// and logged Base64-encoded. A missing package or digest algorithm only skips
					// the logging.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					Log.d("KeyHash:",Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
			} catch (PackageManager.NameNotFoundException e) {
			} catch (NoSuchAlgorithmException e) {
			}
		}

		// Init the logged in user.
		UserData.init();

	    // Init the Android Database.
	    BaseDatabase.init(this);

		// Init the location service.
	    QvikLocationService.init(this);

	    // Init api service
	    ApiService.init(this);
	    // appStartup follows init, and user data and the database are already initialised at this
	    // point.
	    ApiService.getInstance().appStartup();

		// Init the city guide service
		CityGuideService.init(this);

		// Formatters take the locale from the configuration at startup, so a later locale change
		// is not applied here.
		BaseValues.initDateFormatters(getResources().getConfiguration().locale);
	}

	@Override
	public boolean isDefaultAnalyticsEnabled() {
		return true;
	}

	/**
	 * Init the image service.
	 */
	@Override
	protected void initImageService() {
		// mkdirs' result is ignored, so an already existing folder is fine.
		File directory = new File(getFilesDir(), "images/");
		directory.mkdirs();

		// Every image request made through this client carries the header added next.
		SyncHttpClient httpClient = new SyncHttpClient();
		addQuatelorApiHeader(httpClient);

		// Debug output and image caching are switched off right after init.
		ImageService.init(directory, 5, 5, httpClient);
		ImageService imageService = ImageService.getInstance();
		imageService.setDebug(false);
		imageService.useImageCache(false);
	}

	private void addQuatelorApiHeader(AsyncHttpClient httpClient) {
        // Both the header name and its value are read from string resources through the inherited
        // context.
        httpClient.addHeader(context.getString(R.string.quatelor_api_header),  context.getString(R.string.quatelor_api_pass));
	}
}
