/*
 * Base activity whose subclasses name their events with the enum T. On its first resume it
 * registers itself as a Handler.Callback with the EventBus. Each incoming Message's what code is
 * turned into T by interpretEvent and then passed to handleEvent. The activityOnTop flag, true
 * between onResume and onPause, decides whether deferred runnables run at once and whether dialogs
 * may open. The fragment helpers swap container contents and record openFragment. The analytics
 * helpers send screen views and events through the application's APP_TRACKER.
 */
package fi.selmerex.android.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fi.selmerex.android.QvikApplication;
import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.work.WorkService;
import fi.selmerex.android.util.QvikSettings;

public abstract class QvikActivity <T extends Enum<T>> extends ActionBarActivity implements Handler.Callback {
	private final String TAG = "QvikActivity";
	
	/**
	 * These singletons are read when the activity object is built. Application.onCreate runs
	 * before any activity exists, so the setup in QvikApplication.onCreate comes first.
	 */
	protected final QvikSettings settings = QvikSettings.getInstance();
	protected final WorkService ws = WorkService.getInstance();
	protected final EventBus eb = EventBus.getInstance();
	
	/**
	 * Keeps the Handler returned by addCallback so it is registered only once across many resumes
	 * and can be handed back to removeCallback in onDestroy.
	 */
	private Handler eventHandler;
	private AlertDialog dialog = null;
	
	protected boolean activityOnTop = false;
	protected Fragment openFragment = null; 

	/**
	 * Holds at most one pending runnable; a second setRunOnResume call while paused replaces the
	 * first.
	 */
	private Runnable runOnResume = null;
	
	
	public QvikActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		activityOnTop = true;
		// Registration happens on the first resume and is undone only in onDestroy, not in
		// onPause, so events still reach handleEvent while the activity is paused.
		if(eventHandler == null) {
			eventHandler = eb.addCallback(this);
		}
		
		if(runOnResume != null) {
			runOnUiThread(runOnResume);
			// Cleared after posting so the runnable runs only on the next resume, not on every
			// later one.
			runOnResume = null;
		}

        Application app = getApplication();
        if(app instanceof QvikApplication){
            if(((QvikApplication) app).isDefaultAnalyticsEnabled())
                analyticView();
        }

	}
	
	protected void setRunOnResume(Runnable r) {
		if(activityOnTop) {
			runOnUiThread(r);
		} else {
			runOnResume = r;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityOnTop = false;
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing a dialog that is still showing before the activity is destroyed keeps its
		// window from being leaked.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if(eventHandler != null) {
			eb.removeCallback(eventHandler);
			eventHandler = null;
		}
		
		super.onDestroy();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	
	protected void addFragment(int resID, Fragment frag) {
		addFragment(resID, frag, null, null);
	}
	
	protected void addFragment(int resID, Fragment frag, Integer enterAnimation, Integer exitAnimation) {
		try {
			// Uses replace, so whatever fragment occupies resID is removed first. commit throws
			// IllegalStateException once state has been saved; the change is then only logged, and
			// openFragment keeps its old value.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (enterAnimation != null || exitAnimation != null) {
				// a missing animation is passed as 0 (no animation)
				ft.setCustomAnimations(enterAnimation != null ? enterAnimation : 0, exitAnimation != null ? exitAnimation : 0);
			}
			ft.replace(resID, frag);
			ft.commit();
			openFragment = frag;
		} catch(IllegalStateException e) {
			Log.w(TAG, "Could not perform fragment change", e);
		}
	}
	
	protected void removeFragment(Fragment frag) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(frag);
			ft.commit();
			// Cleared whether or not frag was the fragment recorded in openFragment.
			openFragment = null;
		} catch(IllegalStateException e) {
			Log.w(TAG, "Could not perform fragment change", e);
		}
	}

	
	
	protected void changeFragment(int resID, Fragment frag) {
		changeFragment(resID, frag, null, null);
	}
	
	protected void changeFragment(int resID, Fragment frag, Integer enterAnimation, Integer exitAnimation) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (enterAnimation != null || exitAnimation != null) {
				// a missing animation is passed as 0 (no animation)
				ft.setCustomAnimations(enterAnimation != null ? enterAnimation : 0, exitAnimation != null ? exitAnimation : 0);
			}
			ft.replace(resID, frag);
			ft.commit();
			openFragment = frag;
		} catch(IllegalStateException e) {
			Log.w(TAG, "Could not perform fragment change", e);
		}
	}
	
	
	
	protected void makeInputDialog(final Integer title, final Integer text, final Integer positiveText, final DialogInterface.OnClickListener positive, final Integer negativeText, final DialogInterface.OnClickListener negative) {
		// The first check drops the request at once while paused. The second check, on the UI
		// thread, covers a pause between posting and running. A request is also dropped while an
		// earlier dialog is showing. Null ids leave out that title, message or button.
		if(activityOnTop) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(activityOnTop && (dialog == null || !dialog.isShowing())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(QvikActivity.this);
						if(title != null) builder.setTitle(title);
						if(text != null) builder.setMessage(text);
						if(positiveText != null) builder.setPositiveButton(positiveText, positive);
						if(negativeText != null) builder.setNegativeButton(negativeText, negative);
						dialog = builder.show();
					}
				}
				
			});
		}
	}

	
	@Override
	public boolean handleMessage(final Message msg) {
		// The subclass maps the raw what code to T. Under the Handler.Callback contract, returning
		// false lets the Handler's own handleMessage run as well.
		T event = interpretEvent(msg.what);
		if(QvikSettings.DEBUG) {
			Log.v(getClass().getName(), "[" + event + "]: \narg1: " + msg.arg1 + "\narg2: " + msg.arg2 + "\nobj: " + msg.obj);
		}
		handleEvent(event, msg);
		return false;
	}
	
	abstract protected void handleEvent(final T event, final Message msg);

	abstract protected T interpretEvent(final int eventId);	

    /***************************
     *      Analytics Code
     ***************************/

    /**
     * Register view to google analytic by activity class name
     */
    public void analyticView(){
        analyticView(getClass().getSimpleName());
    }

    /**
     * Register view to google analytic
     * This method should be run only in MainThread because analyticView event must be
     * register in order.
     * @param screenName
     */
    public void analyticView(String screenName) {
        // getTracker throws IllegalStateException if initGoogleAnalytics has not run. A null
        // screenName throws only after the tracker has been fetched.
        Tracker t = ((QvikApplication) getApplication()).getTracker(QvikApplication.TrackerName.APP_TRACKER);
        if(t != null){
            if(screenName != null){
                t.setScreenName(screenName);
                t.send(new HitBuilders.AppViewBuilder().build());
                if (QvikSettings.DEBUG)
                    Log.d(TAG, "["+screenName+"]Analytics View sent");
            }
            else
                throw new IllegalStateException("ScreenName can not be empty for analytic View");
        }
    }

    /**
     * Register action events
     * This method should be run only in MainThread because analyticView event must be
     * register in order.
     * @param categoryID - some string ID defined in res/strings for example "button"
     * @param actionID - some String ID defined in res/strings for example "click"
     * @param labelID - some label for example "red button"
     * @param value - some long value for the action
     */
    public void analyticEvent(String categoryID, String actionID, String labelID, Long value){
        // Category and action are required and throw IllegalStateException when null. Label and
        // value are optional and are set only when non-null.
        Tracker t = ((QvikApplication) getApplication()).getTracker(QvikApplication.TrackerName.APP_TRACKER);
        if(t != null){
            if(categoryID != null){
                if(actionID != null){
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory(categoryID).setAction(actionID);
                    if(labelID != null){
                        builder.setLabel(labelID);
                    }
                    if(value != null){
                        builder.setValue(value);
                    }
                    t.send(builder.build());
                    if (QvikSettings.DEBUG)
                        Log.d(TAG, "["+categoryID+"]analytics event sent: " + actionID);
                }
                else
                    throw new IllegalStateException("Action ID is required to log analytic events");
            }
            else
                throw new IllegalStateException("Category ID is required to log analytic events");
        }
    }
}
