/*
 * Fetches data from a city guide web API through one shared AsyncHttpClient and reports each
 * outcome as an integer event on the EventBus, leaving the results in public fields for listeners
 * to read. init must be called once with a Context before getInstance; a second init or an early
 * getInstance throws IllegalStateException. getServiceCategories flattens the children of each
 * top-level node of the returned tree into serviceCategories, sorted by name_fi. getPlaces and
 * searchPlaces both overwrite the shared places array, so a listener should read it right after
 * the matching success event. Every URL is built by makeUrlUnsecure from string resources.
 */
package fi.quatelor.android.service.web;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import fi.selmerex.android.events.EventBus;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.BaseEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the city guide API.
 * It has service tree, service places and location searching.
 */
public class CityGuideService {

    /**
     * Set only by init and null until then.
     */
    private static CityGuideService instance;

    private Context context;
    
    private final AsyncHttpClient client;
    
    private final EventBus eb = EventBus.getInstance();

    /**
     * Last reply of getPlaces or searchPlaces, null until one succeeds; both write it, so
     * whichever reply arrives last wins.
     */
    public JSONArray places;
    public List<JSONObject> serviceCategories = new ArrayList<JSONObject>();
    
    /**
     * Consecutive failures of the service-tree fetch, reset on success or after the failed event
     * is sent; the other requests do not touch it.
     */
    int failureCount = 0;

    private CityGuideService(Context context) {
        this.context = context;
        client = new AsyncHttpClient();
    }

    public static void init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("CityGuideService already initialized");
        }

        instance = new CityGuideService(context);
    }

    public static CityGuideService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CityGuideService not initialized");
        }

        return instance;
    }
    
    /**
     * Fetches only while the list is null or empty, so a tree with no children leads to a new
     * request on every call.
     */
    public void loadServicesIfNeeded() {
    	if (serviceCategories == null || serviceCategories.size() == 0) {
    		getServiceCategories();
    	}
    }
    
    public List<JSONObject> serviceCategoriesWithEmptySelection() {
    	// The placeholder goes at index 0 of a copy, so the shared serviceCategories list stays as
    	// fetched.
    	List<JSONObject> result = new ArrayList<JSONObject>(serviceCategories);
    	JSONObject object = new JSONObject();
    	try {
			// If put throws, the copy is returned without the placeholder.
			object.put("name_fi", context.getString(R.string.select_one));
			result.add(0, object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
	public void getServiceCategories() {
		String url = makeUrlUnsecure(context.getString(R.string.city_guide_service_tree));

		client.get(url, new QuatelorJsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
			    // failureCount is shared by every fetch, so a failed request retries once; after
			    // two consecutive failures the failed event is sent instead and the count starts
			    // over.
			    failureCount++;
			    if (failureCount < 2) {
			        getServiceCategories();
			    } else {
			        failureCount = 0;
			        eb.dispatchEvent(BaseEvent.CITY_GUIDE_SERVICETREE_FETCH_FAILED.ordinal());
			    }
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				failureCount = 0;
			    // Assigns a new list rather than changing the old one, so copies already made by
			    // serviceCategoriesWithEmptySelection keep their contents.
			    serviceCategories = sortedChildCategories(response);
				eb.dispatchEvent(BaseEvent.CITY_GUIDE_SERVICETREE_FETCH_SUCCESS.ordinal());
			}

		});
	}
	
	/**
	 * Only second-level nodes are kept; top-level nodes and anything below the children are
	 * dropped. Example: [{children:[{name_fi:"B"},{name_fi:"A"}]},{children:[]}] yields [A, B]. A
	 * null or empty array gives a new empty list.
	 */
	private List<JSONObject> sortedChildCategories(JSONArray jsonArray) {
        List<JSONObject> result;
        if (jsonArray == null || jsonArray.length() == 0)
            return new ArrayList<JSONObject>();
        else {
            result = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray children = jsonArray.optJSONObject(i).optJSONArray("children");
                if (children != null && children.length() > 0) {
                    for (int j = 0; j < children.length(); j++) {
                        result.add(children.optJSONObject(j));
                    }
                }
            }

            //simple sort by name_fi
            Collections.sort(result, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject category1, JSONObject category2) {
                    // String.compareTo orders by UTF-16 code units, so "Zebra" sorts before
                    // "apple" and "Ö" after "z".
                    return category1.optString("name_fi").compareTo(category2.optString("name_fi"));
                }
            });
        }
        return result;
    }

    public void getPlaces(int categoryId) {
        // categoryId fills the format argument of the unit-list path resource.
        String url = makeUrlUnsecure(context.getString(R.string.city_guide_service_units, categoryId));

        client.get(url, new QuatelorJsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                // Unlike the service tree, this request is not retried.
                eb.dispatchEvent(BaseEvent.CITY_GUIDE_UNITS_FETCH_FAILED.ordinal());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                places = response;
                eb.dispatchEvent(BaseEvent.CITY_GUIDE_UNITS_FETCH_SUCCESS.ordinal());
            }

        });
    }

    public void searchPlaces(String keyword) {
        // keyword fills the format argument of the search path resource.
        String url = makeUrlUnsecure(context.getString(R.string.city_guide_service_search, keyword));

        client.get(url, new QuatelorJsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                // Shares the failed event with getPlaces, so the event alone does not tell which
                // request failed; success has its own search event.
                eb.dispatchEvent(BaseEvent.CITY_GUIDE_UNITS_FETCH_FAILED.ordinal());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                places = response;
                eb.dispatchEvent(BaseEvent.CITY_GUIDE_UNITS_SEARCH_SUCCESS.ordinal());
            }

        });
    }

    /**
     * The web_base format gets protocol, API domain and path as its three arguments, in that
     * order.
     */
    private String makeUrlUnsecure(String apiString) {
        return context.getString(R.string.web_base, context.getString(R.string.web_protocol_unsecure),
                context.getString(R.string.city_guide_api_domain), apiString);
    }
}
