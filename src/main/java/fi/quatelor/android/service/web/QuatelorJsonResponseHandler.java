package fi.quatelor.android.service.web;

import com.loopj.android.http.JsonHttpResponseHandler;

import fi.selmerex.android.events.EventBus;
import fi.quatelor.android.util.BaseEvent;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base handler for app requests: forces asynchronous callbacks and sends LOGOUT when a request
 * fails with 401 and a reply that is not a JSON object.
 */
public class QuatelorJsonResponseHandler extends JsonHttpResponseHandler {
	
	/**
     * Always use the asynchronous mode.
     */
    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start so a reused handler cannot switch to synchronous mode.
        setUseSynchronousMode(false);
    }
    
    public void checkUnauthorized(int statusCode) {
    	if (statusCode == 401) {
    		EventBus.getInstance().dispatchEvent(BaseEvent.LOGOUT.ordinal());
    	}
    }

	/**
	 * Only the String and JSONArray failure variants check for 401; they then hand the failure to
	 * the JSONObject variant, which subclasses implement, without an error object.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		checkUnauthorized(statusCode);
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONArray errorResponse) {
		checkUnauthorized(statusCode);
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}
}
