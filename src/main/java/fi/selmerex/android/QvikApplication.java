package fi.selmerex.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import fi.selmerex.android.service.image.ImageService;
import fi.selmerex.android.service.work.WorkService;
import fi.selmerex.android.util.QvikSettings;

import java.io.File;
import java.util.HashMap;

/**
 * Base application that starts the work, settings and image services before any activity runs;
 * subclasses call initGoogleAnalytics before any tracker is requested.
 */
public abstract class QvikApplication extends Application {
	private final String TAG = "QvikApplication";
	
	private final int THREAD_COUNT = 5;
	private final int IMAGE_DOWNLOAD_THREADS = 3;
	private final int IMAGE_ASSIGN_THREADS = 3;

	/**
	 * Set in onCreate, so it is null until the application has been created.
	 */
	public static Application context;
	
	private String analyticsID = null;	
	private Integer analyticsGlobalID = null;
	private Integer analyticsEcommerceID = null;
    
    public enum TrackerName {
        APP_TRACKER,        //Use this tracker for all general tracks. Including Screen Analytics
        GLOBAL_TRACKER,     //Use this tracker for track data that cross different projects (Custom)
        ECOMMERCE_TRACKER,  //Use this tracker for track data from the shop
    }

    /**
     * Trackers are created lazily and cached here, one per TrackerName; access goes through the
     * synchronized getTracker.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the services start so anything they trigger can already reach the static
		// context.
		context = this;
		
		WorkService.init(THREAD_COUNT);
		QvikSettings.init(getApplicationContext());
		initImageService();
	}
	
    /**
     * setup google analytics
     *      QvikApplication is uses custom TrackerName enum to save references of Trackers.
     */
    protected void initGoogleAnalytics(String googleAnalyticsID, int globalID, int ecommerceID, boolean dryRun){
        analyticsID = googleAnalyticsID;
        analyticsGlobalID = globalID;
        analyticsEcommerceID = ecommerceID;
        // The app tracker built here is not kept; getTracker builds and caches every tracker, the
        // app one included, on first request.
        GoogleAnalytics.getInstance(this).newTracker(this.analyticsID);
        GoogleAnalytics.getInstance(this).setDryRun(dryRun);
    }

	protected void initImageService() {
		File imagesFolder = new File(getFilesDir(), "images/");
		// The result of mkdirs is ignored; it returns false both when the folder already exists
		// and when creation fails.
		imagesFolder.mkdirs();
		
		ImageService.init(imagesFolder, IMAGE_DOWNLOAD_THREADS, IMAGE_ASSIGN_THREADS);
		ImageService imageService = ImageService.getInstance();
		imageService.setDebug(false);
		// The image service starts with debug output and its image cache both turned off.
		imageService.useImageCache(false);
	}
    
    synchronized public Tracker getTracker(TrackerName trackerId) {
        // All three IDs are set together by initGoogleAnalytics, so any null means it was never
        // called.
        if(this.analyticsID == null || this.analyticsGlobalID == null || this.analyticsEcommerceID == null)
            throw new IllegalStateException("Google Analytics have not been setup properly");
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            switch (trackerId) {
                case APP_TRACKER:
                    t = analytics.newTracker(this.analyticsID);  //get current config tracker
                    break;
                case GLOBAL_TRACKER:
                    t = analytics.newTracker(this.analyticsGlobalID);  //TODO get ID from some config xml
                    break;
                case ECOMMERCE_TRACKER:
                    t = analytics.newTracker(this.analyticsEcommerceID);  //TODO get ID from some config xml
                    break;
            }
            // Each enum value gets a case, so a null tracker is cached only if the analytics call
            // itself returns null.
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
  
    /**
     * Subclasses override this to return true, which makes every resumed QvikActivity log a screen
     * view under its class name.
     */
    public boolean isDefaultAnalyticsEnabled(){
        return false;
    }
}
