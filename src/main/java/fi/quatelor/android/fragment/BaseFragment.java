package fi.quatelor.android.fragment;

import android.os.Message;

import fi.selmerex.android.fragment.QvikFragment;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.UserData;

/**
 * Base implementation of the subfragments of MainActivity
 */

public abstract class BaseFragment extends QvikFragment<BaseEvent> {

	protected final UserData data = UserData.getInstance();
	protected final ApiService api = ApiService.getInstance();
	
	public BaseFragment() {
		super();
	}
	
	/**
	 * The event code is used as an ordinal into BaseEvent; a code outside 0..values().length-1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected BaseEvent interpretEvent(int eventCode) {
		return BaseEvent.values()[eventCode];
	}
	
	/**
	 * No-op default so subclasses override only when they react to events.
	 */
	@Override
	protected void handleEvent(BaseEvent event, Message msg) {}
	
	/**
	 * Fetches stored data from UserData class and updates
	 * UI elements accordingly
	 */
	protected abstract void updateContent();	
}
