package fi.selmerex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import fi.selmerex.android.activity.QvikActivity;
import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.work.WorkService;

/**
 * Fragment implementation with basic EventBus hooks.
 * 
 *
 * @param <T> Generic type extending the Enum with event definitions 
 * corresponding each message.what parameter value. This is used by 
 * interpretEvent() and handleEvent() methods.
 */
public abstract class QvikFragment<T extends Enum<T>> 
	extends Fragment implements Handler.Callback 
{
	private final String TAG = "BaseFragment";
	private Handler eventHandler;
	protected final WorkService ws = WorkService.getInstance();
	protected final EventBus eb = EventBus.getInstance();
	protected View layout;
	
	public QvikFragment()
	{
		super();
	}
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onDestroyView()
	{
		// The fragment outlives its view, so the stale reference is dropped here.
		layout = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Registered in onCreate and removed in onDestroy, so events keep arriving while the view
		// is destroyed and layout is null.
		eventHandler = eb.addCallback(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Without this the bus keeps a Handler whose callback is this fragment, and the destroyed
		// fragment keeps receiving events.
		eb.removeCallback(eventHandler);
		
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) 
	{
		// Every dispatched event reaches every registered fragment, so interpretEvent must also
		// cope with ids it does not define.
		T event = interpretEvent(msg.what);
		handleEvent(event, msg);
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}
	
	/**
	 * Abstract event handler. This is called when an event with matching 
	 * event ID is dispatched by the EventBus.
	 * 
	 * @param event Event of the generic Enum type. This is returned with 
	 * every call for event handling.
	 * 
	 * @param msg Original Message instance
	 */
	protected abstract void handleEvent(T event, Message msg);
	
	/**
	 * Convert message.what parameter directly to correct event of the 
	 * generic Enum type.
	 * 
	 * @param eventId Value of the message.what parameter in the Message 
	 * instance
	 * 
	 * @return Matching event instance
	 */
	protected abstract T interpretEvent(int eventId);
	
	/**
	 * An analytical view is tracked when creating your own, using the activity.
	 */
	protected void analyticView() {
		Activity act = getActivity();
		// These calls are ignored when the fragment is detached or hosted by an activity that is
		// not a QvikActivity.
		if (act instanceof QvikActivity) {
			((QvikActivity)act).analyticView(getClass().getSimpleName());
		}
	}

	/**
	 * An analytical view is tracked when creating your own, using the activity.
	 */
	protected void analyticView(String screenName) {
		Activity act = getActivity();
		if (act instanceof QvikActivity) {
			((QvikActivity)act).analyticView(screenName);
		}
	}
	
	/**
	 * An analytical event is tracked when creating your own, using the activity.
	 */
	protected void analyticEvent(String categoryID, String actionID, String labelID, Long value) {
		Activity act = getActivity();
		if (act instanceof QvikActivity) {
			((QvikActivity)act).analyticEvent(categoryID, actionID, labelID, value);
		}
	}
}
