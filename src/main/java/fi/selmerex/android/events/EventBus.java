package fi.selmerex.android.events;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple inter-fragment event dispacther and handler. This handles 
 * multiple callbacks.
 *
 */
public class EventBus
{
	/**
	 * Created eagerly, so getInstance() needs no locking.
	 */
	private static EventBus instance = new EventBus();
	private final List<Handler> handlers = new ArrayList<Handler>();
	
	/** Make sure we cannot be instantiated elsewhere */
	private EventBus() {}
	
	/**
	 * Return the singleton instance of the event bus
	 * 
	 * @return EventBus instance
	 */
	public static EventBus getInstance()
	{
		return instance;
	}

	/**
	 * Add new event listener
	 * 
	 * @param callback Implemented Callback interface instance to which to 
	 * supply the events this bus dispatches.
	 * 
	 * @return Handler instance which can be used to remove this instance 
	 * from the bus. NOTE: It is recommended to remove classes from the bus on 
	 * their onDestroy()!
	 */
	public Handler addCallback(Handler.Callback callback)
	{
		// Dispatch iterates under this same lock, so adding or removing during a dispatch waits
		// for it to finish instead of failing the iteration.
		synchronized(handlers) {
			// The Handler is bound to the Looper of the calling thread, so the callback runs on
			// that thread. The caller therefore needs a Looper, which the main thread always has.
			Handler h = new Handler(callback);
			handlers.add(h);
			return h;
		}
	}
	
	/**
	 * Remove an event listener
	 * 
	 * @param handler Handler instance returned by addCallback() call.
	 * 
	 * @return true if listener was removed successfully
	 */
	public boolean removeCallback(Handler handler)
	{
		synchronized(handlers) {
			return handlers.remove(handler);
		}
		
	}
	
	/**
	 * Dispatch an event with a Message Object instance
	 * 
	 * @param message A Message instance to be dispatched
	 */
	public void dispatchEvent(Message message)
	{
		synchronized(handlers) {
			for(Handler h : handlers) {
				// Each handler gets its own copy from Message.obtain(message), because a Message
				// can be queued only once and is recycled after delivery. The copy shares the data
				// Bundle, so a receiver that changes it affects the others.
				Message msg = Message.obtain(message);
				h.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Dispatch an event by using the event ID and possible data as Bundle.
	 * This translates the event to Message instance and sequentially calls
	 * dispatchEvent(Message)
	 * 
	 * 
	 * @param eventId ID of the event to be dispatched
	 * @param data Optional data 
	 */
	public void dispatchEvent(int eventId, Bundle data)
	{
		// Only the per-handler copies are ever sent. This template is never recycled.
		Message msg = Message.obtain();
		if(data != null)
			msg.setData(data);
		msg.what = eventId;
		dispatchEvent(msg);
	}
	
	/**
	 * Dispatch an event using event ID only. This sequentally calls
	 * dispatchEvent(eventId, null)
	 *
	 * 
	 * @param eventId ID of the event to be dispatched
	 */
	public void dispatchEvent(int eventId)
	{
		dispatchEvent(eventId, null);
	}

}
