/*
 * Wraps the app's web API in one shared object: each public method builds a URL from resource
 * format strings, optionally serializes a JSON body, and sends it asynchronously through a single
 * AsyncHttpClient. The response callbacks store results through BaseDatabase or UserData and
 * report the outcome by dispatching a BaseEvent ordinal on the EventBus, sometimes wrapped in a
 * Message whose obj carries an id or the response. init must run once before getInstance. The
 * constructor puts the API header and, when a user is already logged in, Basic Auth credentials on
 * the client, so every later request carries them. The login, register and profile paths write the
 * new credentials into UserData and then call setBasicAuth, so requests sent after that use them.
 */
package fi.quatelor.android.service.web;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.RequestParams;

import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.QvikService;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.StaticUtils;
import fi.quatelor.android.util.QuatelorError;
import fi.quatelor.android.util.UserData;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor and a static instance, so every caller shares the same
 * client, default headers and credentials.
 */
public final class ApiService extends QvikService {
	
	/**
	 * Used both as the entity's Content-Type header and as the contentType argument of post and
	 * put.
	 */
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String TAG = "ApiService";
	/**
	 * db, eb and userData are each taken once from their own getInstance when this object is
	 * built, and every callback below goes through these references.
	 */
	private final BaseDatabase db = BaseDatabase.getInstance();
	private final EventBus eb = EventBus.getInstance();
	/**
	 * Shared by every request. Headers and Basic Auth set on it apply to all calls made after they
	 * are set, including calls to the public domain and to the places and maps URLs.
	 */
	private final AsyncHttpClient client;
	private final UserData userData = UserData.getInstance();
	/**
	 * Assigned only by init and never cleared.
	 */
	private static ApiService instance;
	/**
	 * Kept for the life of the singleton, because every URL is resolved through context.getString
	 * and the post and put calls also receive it.
	 */
	private Context context;
	/**
	 * Public and replaced by each successful fetchGroups, whether that call was a search or the
	 * user's own groups. It stays null until the first success.
	 */
	public JSONArray groups;
	
	private ApiService(Context context) {
		super(TAG);
		this.context = context;
		client = new AsyncHttpClient() {
			// loopj runs every request in one shared HttpContext, where concurrent requests read
			// each other's connection ("Connection has been shut down"). Each request gets a context
			// of its own over the shared one, which keeps the auth cache.
			@Override
			protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
					HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context ctx) {
				// A BasicHttpContext built with a parent stores the attributes written during this
				// request in the child. Lookups it cannot answer fall through to the shared
				// context.
				return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest,
						contentType, responseHandler, ctx);
			}
		};
		// Set on the shared context before any request is made, so each per-request child context
		// from newAsyncHttpRequest finds this auth cache through its parent.
		client.getHttpContext().setAttribute(ClientContext.AUTH_CACHE, new BasicAuthCache());
		// Added once here. The header name and value both come from resources and go out with
		// every request this client sends.
		addQuatelorApiHeader(client);
		// Only sets credentials if a user is already logged in at startup. Otherwise the client
		// has none until a login or register callback calls setBasicAuth.
		setBasicAuth();
	}
	
	private void addQuatelorApiHeader(AsyncHttpClient client) {
		client.addHeader(context.getString(R.string.quatelor_api_header), context.getString(R.string.quatelor_api_pass));		
	}
	
	/**
	 * Copies the stored username and password into the client. When no user is logged in it does
	 * nothing, so credentials set earlier on the client stay in place.
	 */
	public void setBasicAuth() {
		if(userData.isLoggedIn()) {
			String userName = userData.getUserName();
			String password = userData.getPassword();			
			client.setBasicAuth(userName, password);		
		}
	}
	
	public static void init(Context context) {
		// A second init throws instead of replacing the instance, so the client and its auth state
		// are built exactly once.
		if (instance != null) throw new IllegalStateException("ApiService already initialized");
		instance = new ApiService(context);
	}

	public static ApiService getInstance() {
		// Calling this before init throws IllegalStateException rather than returning null.
		if (instance == null) throw new IllegalStateException("ApiService not initialized");
		return instance;
	}
	
	/**
	 * The three requests are sent at once with no ordering between them, and each reports through
	 * its own events. When nobody is logged in, nothing is sent.
	 */
	public void appStartup() {
		if(userData.isLoggedIn()) {
			fetchNotifications();
			fetchMyRides();
			fetchGroups(null);
		}
	}
	
	/**
	 * accept picks the accept or deny path. Both post the body {"_id": transportRequestID}, and
	 * both outcome messages carry transportID as obj so listeners can match them to the ride.
	 */
	public void acceptTransportRequest(boolean accept, final String transportID,final String transportRequestID, final String notificationID) {
		String url;
		if(accept) {
			url = makeUrl(context.getString(R.string.api_accept_transport_request, transportID));
		} else {
			url = makeUrl(context.getString(R.string.api_deny_transport_request, transportID));
		}
		JSONObject json = new JSONObject();		
		StringEntity entity = null;
		try {
			json.put("_id", transportRequestID);
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (JSONException e1) {
			logMessage("Error making JSON", e1);		
		} catch (UnsupportedCharsetException e1) {
			logMessage("Error creating entity", e1);		
		}
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.RESPOND_TRANSPORT_REQUEST_FAILED.ordinal();
				msg.obj = transportID;
				eb.dispatchEvent(msg);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.RESPOND_TRANSPORT_REQUEST_SUCCESS.ordinal();
				msg.obj = transportID;
				eb.dispatchEvent(msg);
				// On success a second request marks the notification read. That request's failure
				// is ignored, so the local notification stays unread.
				markNotificationRead(notificationID);
				// Only an accepted request triggers a refetch of my rides. A denial leaves the
				// stored rides as they are.
				if(accept) {
					fetchMyRides();
				}
			}
		});		
	}

	/**
	 * PUTs the four profile fields currently held in UserData and changes nothing locally, so
	 * callers must update UserData before calling this.
	 */
	public void saveProfile() {
		String url = makeUrl(context.getString(R.string.api_my_profile));
		JSONObject json = new JSONObject();	
		StringEntity entity = null;
		try {
			json.put("firstName", userData.getFirstName());
			json.put("lastName", userData.getLastName());
			json.put("email", userData.getEmail());
			json.put("phoneNumber", userData.getPhoneNumber());
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (JSONException e1) {
			logMessage("Error making JSON", e1);		
		} catch (UnsupportedCharsetException e1) {
			logMessage("Error creating entity", e1);		
		}
		client.put(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// This overload dispatches a bare ordinal with no payload. Listeners learn only
				// the outcome.
				eb.dispatchEvent(BaseEvent.PROFILE_UPDATE_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				eb.dispatchEvent(BaseEvent.PROFILE_UPDATE_SUCCESS.ordinal());
			}
		});			
	}
	
	/**
	 * GETs the user's rides, stores them, and may start fetchRoutes for the stored search routes
	 * when the response added new routes.
	 */
	public void fetchMyRides() {
		String url = makeUrl(context.getString(R.string.api_fetch_my_rides));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.MY_RIDES_FETCH_FAILED.ordinal());
			}
			

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// The true flag is what marks these as the user's own rides; the other
				// storeTransports calls omit it.
				db.storeTransports(response, true);
				// New routes from my rides trigger a routes fetch
				if(db.storeRoutesFromMyRides(response)>0) {
					// The null arguments ask for the stored search routes without a city filter (at
					// most the five most searched), not just the new ones.
					JSONArray array = db.getSearchRoutes(null, null);
					// Checks for null or empty, so fetchRoutes is never called with an empty list.
					if (array != null && array.length() > 0) {
						fetchRoutes(array);
					}
				}
				Message msg = Message.obtain();
				msg.what = BaseEvent.MY_RIDES_FETCH_SUCCESS.ordinal();
				// The success message carries the raw response array, so listeners need not read
				// it back from the database.
				msg.obj = response;
				eb.dispatchEvent(msg);
			}
		});	
	}
	
	/**
	 * Delegates with a null request id, which makes the posted body an empty JSON object {}.
	 */
	public void requestTransport(String transportID) {
		requestTransport(transportID, null);
	}
	
	/**
	 * Dispatches ASK_TRANSPORT_STARTED before building or sending anything, then exactly one of
	 * FAILED or SUCCESS later. All three carry transportID as obj.
	 */
	public void requestTransport(final String transportID, String transportRequestID) {
		Message msg = Message.obtain();
		msg.what = BaseEvent.ASK_TRANSPORT_STARTED.ordinal();
		msg.obj = transportID;
		eb.dispatchEvent(msg);
		String url = makeUrl(context.getString(R.string.api_request_transport, transportID));
		JSONObject json = new JSONObject();	
		StringEntity entity = null;
		try {
			// The _id field is sent only when a request id is given. Otherwise the body is {}.
			if(transportRequestID != null) {
				json.put("_id", transportRequestID);
			}
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (JSONException e1) {
			logMessage("Error making JSON", e1);		
		} catch (UnsupportedCharsetException e1) {
			logMessage("Error creating entity", e1);		
		}
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.ASK_TRANSPORT_FAILED.ordinal();
				msg.obj = transportID;
				eb.dispatchEvent(msg);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.ASK_TRANSPORT_SUCCESS.ordinal();
				msg.obj = transportID;
				eb.dispatchEvent(msg);
			}
		});	
	}

	/**
	 * Wraps the given array under one key: [a, b] is sent as {"routes":[a, b]}. Non-empty results
	 * are stored without the my-ride flag, and ROUTES_FETCH_SUCCESS is dispatched even when the
	 * response is empty or null.
	 */
	public void fetchRoutes(JSONArray originsAndDestinations) {
		String url = makeUrl(R.string.api_routes_get);
		StringEntity entity = null;
		try {			
			JSONObject json = new JSONObject();
			json.put("routes", originsAndDestinations);
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (JSONException e1) {
			// Unlike most builders here, these catch blocks only print the stack trace and
			// dispatch no event.
			e1.printStackTrace();
		
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
	
		
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				Log.d(TAG, "failed to fetch routes from server");
				eb.dispatchEvent(BaseEvent.ROUTES_FETCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				if(response != null && response.length() > 0) {
					db.storeTransports(response);
				}
				eb.dispatchEvent(BaseEvent.ROUTES_FETCH_SUCCESS.ordinal());
			}			
		});
	}
	
	/**
	 * GETs one origin and destination pair. The response object may hold "transports" and
	 * "transportRequests" arrays, and each one that is present and non-empty is stored separately.
	 */
	public void fetchRoute(final String origin, final String destination) {
		String url = makeUrl(context.getString(R.string.api_route_get, origin, destination));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.ROUTE_FETCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				JSONArray transports = response.optJSONArray("transports");
				JSONArray requests = response.optJSONArray("transportRequests");

				if(transports != null && transports.length() > 0) {
					db.storeTransports(transports);
				}
				if(requests != null && requests.length() > 0) {
					db.storeTransportRequests(requests);
				}
				Message msg = Message.obtain();
				// The success payload is a map with the keys origin and destination, so listeners
				// can tell which of several parallel route fetches finished. Failure carries no
				// payload.
				HashMap<String, String> originAndDest = new HashMap<String, String>();
				originAndDest.put("origin", origin);
				originAndDest.put("destination", destination);
				msg.obj = originAndDest;
				msg.what = BaseEvent.ROUTE_FETCH_SUCCESS.ordinal();
				eb.dispatchEvent(msg);
			}
			
		});
	}
	
	/**
	 * Stores the whole response array and dispatches a bare success ordinal, so listeners must
	 * read the notifications back from the database.
	 */
	public void fetchNotifications() {
		String url = makeUrl(context.getString(R.string.api_fetch_notifications));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.NOTIFICATION_FETCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				db.storeNotifications(response);
				eb.dispatchEvent(BaseEvent.NOTIFICATION_FETCH_SUCCESS.ordinal());
			}
			
		});
	}
	
	/**
	 * POSTs with no body. Only on success is the local notification flagged as noticed and
	 * NOTIFICATION_SEEN dispatched with the id.
	 */
	public void markNotificationRead(final String notificationID) {
		String url = makeUrl(context.getString(R.string.api_mark_notification_read, notificationID));
		client.post(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// ignored
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				db.setNotificationNoticed(notificationID, true);
				Message msg = Message.obtain();
				msg.what = BaseEvent.NOTIFICATION_SEEN.ordinal();
				msg.obj = notificationID;
				eb.dispatchEvent(msg);
			}
		});
	}
	
	/**
	 * GETs another user's profile by id. The result goes only into the event; nothing is stored.
	 */
	public void fetchProfile(String userID) {
		String url = makeUrl(context.getString(R.string.api_user_profile, userID));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// Only a fetch refused for the user's credentials clears the stored password.
				if (statusCode == 401) {
					userData.setPassword(null);
				}
				eb.dispatchEvent(BaseEvent.PROFILE_FETCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// optJSONObject returns null when the key is missing or not an object, so the
				// success message can carry a null obj.
				JSONObject user = response.optJSONObject("user");
				Message msg = Message.obtain();
				msg.what = BaseEvent.PROFILE_FETCH_SUCCESS.ordinal();
				msg.obj = user;
				eb.dispatchEvent(msg);
			}
		});		
	}
	
	/**
	 * On success the requests are only stored and no event is dispatched. Only failure is
	 * reported.
	 */
	public void fetchTransportRequests(String origin, String destination, String startDate) {
		String url = makeUrl(context.getString(R.string.api_transport_request_get_by_query, origin, destination, startDate));
		client.get(url, new QuatelorJsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.TRANSPORT_REQUEST_FETCH_FAILED.ordinal());

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				db.storeTransportRequests(response);
			}
			
		});
	}
	
	/**
	 * Puts the given credentials on the client before the request, so the GET is authenticated
	 * with them. UserData keeps them only if the response holds a "user" object.
	 */
	public void fetchMyProfile(final String username, final String password) {
		String url = makeUrl(R.string.api_my_profile);
		client.setBasicAuth(username, password);
		client.get(url, new QuatelorJsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// Both failure overloads clear the stored password: this one for a JSON error
				// body, the next one for a non-JSON body.
				userData.setPassword(null);
				eb.dispatchEvent(BaseEvent.MY_PROFILE_FAILED.ordinal());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				userData.setPassword(null);
				eb.dispatchEvent(BaseEvent.MY_PROFILE_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A success response without a "user" object counts as a failed login. The tried
				// credentials stay on the client, but UserData is not updated.
				JSONObject user = response.optJSONObject("user");	
				if(user != null) {
					userData.setUserName(username);
					userData.setPassword(password);
					// Runs after the username and password are written, so it re-reads exactly the
					// credentials that just worked.
					setBasicAuth();
					storeUserInformation(user);
					eb.dispatchEvent(BaseEvent.MY_PROFILE_SUCCESS.ordinal());
				} else {
					eb.dispatchEvent(BaseEvent.MY_PROFILE_FAILED.ordinal());					
				}
			}			
		});			
	}

	/**
	 * optString returns "" for a missing key, so each field is written to UserData only when
	 * non-empty. For example, a response without "email" leaves the stored email unchanged.
	 */
	private void storeUserInformation(JSONObject user) {
		String userId,username,email,firstName,lastName,password,phoneNumber;
		userId = user.optString("_id");
		username = user.optString("username");
		email = user.optString("email");
		firstName = user.optString("firstName");
		lastName = user.optString("lastName");		
		password = user.optString("password");
		phoneNumber = user.optString("phoneNumber");
		if(userId != null && !userId.isEmpty()) {
			userData.setUserID(userId);
		}
		if(username != null && !username.isEmpty()){
			userData.setUserName(username);
		}
		if(email != null && !email.isEmpty()){
			userData.setEmail(email);
		}
		if(firstName != null && !firstName.isEmpty()){
			userData.setFirstName(firstName);
		} 
		if(lastName != null && !lastName.isEmpty()){
			userData.setLastName(lastName);
		}
		// The response's own "password" wins. "generatedPassword" is read only when "password" is
		// empty or missing, and if both are empty the stored password stays as it was.
		if(password != null && !password.isEmpty()) {
			userData.setPassword(password);
		} else {
			// Fall back to a server generated password
			password = user.optString("generatedPassword");
			if(password != null && !password.isEmpty()) {
				userData.setPassword(password);
			}
		}
		if(phoneNumber != null && !phoneNumber.isEmpty()) {
			userData.setPhoneNumber(phoneNumber);
		}
		// The image URL uses the public domain and the userId read above, even when that id was
		// empty and not stored.
		String userImageLocation = makeUrlPublic(context.getString(R.string.api_user_image,userId));
		userData.setUserProfileLocalImage(userImageLocation);
	}
	
	/**
	 * Posts {"access_token": token} to the public domain. A successful response is read as the
	 * user object itself, not under a "user" key as in fetchMyProfile.
	 */
	public void loginFacebook(String fbAccessToken) {
		String url = makeUrlPublic(context.getString(R.string.api_user_facebook));
		JSONObject json = new JSONObject();	
		StringEntity entity = null;
		try {
			json.put("access_token", fbAccessToken);			
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (JSONException e1) {
			logMessage("Problem making login JSON", e1);		
		} catch (UnsupportedCharsetException e1) {
			logMessage("Error creating entity", e1);		
		}

		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {

				eb.dispatchEvent(BaseEvent.FB_LOGIN_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				storeUserInformation(response);
				// Must follow storeUserInformation, because setBasicAuth reads the credentials
				// that call has just stored.
				setBasicAuth();
				eb.dispatchEvent(BaseEvent.FB_LOGIN_SUCCESS.ordinal());
			}
		});	
	
	}
	
	/**
	 * Posts a new account to the my-profile path on the public domain. On success UserData takes
	 * the submitted values, and only the user id comes from the response.
	 */
	public void register(final String username,final String firstName,final String lastName, final String password, 
			final String email, final String phoneNumber) {
		JSONObject json = new JSONObject();	
		StringEntity entity = null;
		try {
			json.put("username", username);
			json.put("firstName", firstName);			
			json.put("lastName", lastName);
			json.put("password", password);
			json.put("email", email);
			json.put("phoneNumber", phoneNumber);
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (JSONException e1) {
			logMessage("Problem making register JSON", e1);		
		} catch (UnsupportedCharsetException e1) {
			logMessage("Error creating entity", e1);		
		}
		String url = makeUrlPublic(context.getString(R.string.api_my_profile));
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				Message msg = Message.obtain();		
				msg.what = BaseEvent.REGISTER_FAILED.ordinal();		
				// The failure message carries a QuatelorError built from the error body and
				// context, rather than the raw response.
				msg.obj = new QuatelorError(errorResponse, context);
				eb.dispatchEvent(msg);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				userData.setUserID(response.optString("_id"));
				userData.setUserName(username);
				userData.setFirstName(firstName);				
				userData.setLastName(lastName);				
				userData.setPassword(password);
				userData.setEmail(email);
				userData.setPhoneNumber(phoneNumber);
				// Called after every field is stored, so the client sends the new account's
				// credentials from the next request on.
				setBasicAuth();
				eb.dispatchEvent(BaseEvent.REGISTER_SUCCESS.ordinal());
			}
		});
	}
	
	/**
	 * As with fetchTransportRequests, success only stores the results, and only failure dispatches
	 * an event.
	 */
	public void fetchTransports(String origin, String destination, String startDate) {
		String url = makeUrl(context.getString(R.string.api_transport_get_by_query, origin, destination, startDate));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.TRANSPORTS_FETCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				db.storeTransports(response);
			}
		});
	}

	/**
	 * json is final because the success callback reuses the sent body: it adds the new _id and a
	 * _creator from UserData and stores that copy locally without fetching it again.
	 */
	public void postTransportRequest(Calendar date, String message, boolean notificationsOn, JSONArray time, JSONObject origin, JSONObject destination) {
		String url = makeUrl(R.string.api_transport_request);
		final JSONObject json = new JSONObject();	
		StringEntity entity;
		try {
			json.put("date", StaticUtils.formatServerTime(date));
			json.put("message", message);
			json.put("notifications", notificationsOn);
			json.put("time",time);
			json.put("origin", origin);
			json.put("destination",destination);				
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (Exception e1) {
			logMessage("Problem making transport request JSON", e1);	
			eb.dispatchEvent(BaseEvent.TRANSPORT_REQUEST_CREATE_FAILED.ordinal());
			return;
		} 
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.TRANSPORT_REQUEST_CREATE_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String newID = response.optString("_id");
				try {
					json.put("_id", newID);								
					JSONObject creator = new JSONObject();
					creator.put("_id", userData.getUserID());
					creator.put("firstName",userData.getFirstName());					
					creator.put("lastName", userData.getLastName());
					json.put("_creator", creator);
					db.storeTransportRequest(json);
					Message msg = Message.obtain();
					msg.what = BaseEvent.TRANSPORT_REQUEST_CREATED.ordinal();
					msg.obj = newID;
					eb.dispatchEvent(msg);
				} catch (JSONException e) {
					eb.dispatchEvent(BaseEvent.TRANSPORT_REQUEST_CREATE_FAILED.ordinal());
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Posts a new ride and, on success, stores a local copy built from the sent body plus the new
	 * id and creator.
	 */
	public void postTransport(Calendar date, String message,
			boolean notificationsOn, int availableSeats, double distance,JSONObject origin,
			JSONObject destination, String transportRequestId, String group, boolean isPrivateForGroup) {
		String url = makeUrl(R.string.api_transport);
		final JSONObject json = new JSONObject();	
		// A non-null transportRequestId switches the target to the endpoint that offers this ride
		// to that request.
		if(transportRequestId != null) {
			url = makeUrl(context.getString(R.string.api_transport_request_offer_transport, transportRequestId));
		} 
		StringEntity entity;
		try {
			json.put("date", StaticUtils.formatServerTime(date));
			json.put("message", message);
			json.put("notifications", notificationsOn);
			json.put("availableSeats", availableSeats);
			json.put("distance", distance);
			json.put("origin", origin);
			json.put("destination",destination);			
			// org.json's put with a null value removes the key, so a null group leaves _group out
			// of the body entirely. A null message does the same for "message".
			json.put("_group", group);		
			json.put("privateForGroup", isPrivateForGroup);
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (Exception e1) {
			logMessage("Problem making transport JSON", e1);	
			eb.dispatchEvent(BaseEvent.TRANSPORT_CREATE_FAILED.ordinal());
			return;
		} 
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.TRANSPORT_CREATE_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String newID = response.optString("_id");
				try {
					json.put("_id", newID);								
					JSONObject creator = new JSONObject();
					creator.put("_id", userData.getUserID());
					creator.put("firstName",userData.getFirstName());					
					creator.put("lastName", userData.getLastName());
					json.put("_creator", creator);
					// Stored with storeMyTransport rather than storeTransportRequest, unlike
					// postTransportRequest.
					db.storeMyTransport(json);
					Message msg = Message.obtain();
					msg.what = BaseEvent.TRANSPORT_CREATED.ordinal();
					msg.obj = newID;
					eb.dispatchEvent(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					eb.dispatchEvent(BaseEvent.TRANSPORT_CREATE_FAILED.ordinal());
				}
			}
		});
	}
	
	public void queryMapsRoute(String origin, String destination) {
		// Not passed through makeUrl, so the formatted resource must already be a complete URL.
		// The response object is forwarded in the message unparsed.
		String url = context.getString(R.string.maps_route, origin, destination);
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				
				eb.dispatchEvent(BaseEvent.MAP_ROUTE_QUERY_ERROR.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.MAP_ROUTE_QUERY_SUCCESS.ordinal();
				msg.obj = response;
				eb.dispatchEvent(msg);
			}
			
		});
	}
	
	/**
	 * 
	 * @param query City name
	 * @param locationQueryParam Location parameter added to the places query
	 */
	public void queryCity(String query, String locationQueryParam) {
		// The third format argument is the places key read from resources. The response is
		// forwarded unparsed in CITY_QUERY_SUCCESS.
		String url = context.getString(R.string.places_query, query, locationQueryParam, context.getString(R.string.google_places_api_key));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.CITY_QUERY_ERROR.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.CITY_QUERY_SUCCESS.ordinal();
				msg.obj = response;
				eb.dispatchEvent(msg);
			}
			
		});
	}
	
	public void fetchGroups(String searchString) {
		String url;
		// A null search string fetches the user's own groups; any other string searches. Both
		// cases report through the GROUP_SEARCH events.
		if(searchString == null) {
			url = makeUrl(context.getString(R.string.api_group_my));
		} else {
			url = makeUrl(context.getString(R.string.api_group_search,searchString));			
		}
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				
				eb.dispatchEvent(BaseEvent.GROUP_SEARCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.GROUP_SEARCH_SUCCESS.ordinal();
				msg.obj = response;
				eb.dispatchEvent(msg);
				// Assigned after the event is dispatched, so the event's obj, not this field, is
				// the reliable copy of this response.
				groups = response;
			}
			
		});	
	}
	
	/**
	 * GETs one group by id and forwards the response object as the success payload without storing
	 * it.
	 */
	public void fetchGroup(String groupId) {
		String url = makeUrl(context.getString(R.string.api_group_by_id, groupId));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				
				eb.dispatchEvent(BaseEvent.GROUP_FETCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.GROUP_FETCH_SUCCESS.ordinal();
				msg.obj = response;
				eb.dispatchEvent(msg);
			}
			
		});	
	}
	
	/**
	 * On success the message obj is the new group's "_id", or "" if the response lacks it, since
	 * optString never returns null for a missing key.
	 */
	public void createGroup(String name,String description, boolean isPrivate) {
		String url = makeUrl(context.getString(R.string.api_group));
		JSONObject json = new JSONObject();
		StringEntity entity;
		try {
			json.put("name", name);
			json.put("description", description);
			json.put("isPrivate", isPrivate);
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (Exception e1) {
			e1.printStackTrace();
			eb.dispatchEvent(BaseEvent.GROUP_CREATION_FAILED.ordinal());
			return;
		} 
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.GROUP_CREATION_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.GROUP_CREATION_SUCCESS.ordinal();
				msg.obj = response.optString("_id");
				eb.dispatchEvent(msg);	
			}
		});			
	}

	public void joinGroup(String groupId) {
		String url = makeUrl(context.getString(R.string.api_group_join, groupId));
		// Posts a null entity with the JSON content type, so the group id in the URL is the only
		// input.
		client.post(context, url, null, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.GROUP_JOIN_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Message msg = Message.obtain();
				msg.what = BaseEvent.GROUP_JOIN_SUCCESS.ordinal();
				msg.obj = response;
				eb.dispatchEvent(msg);	
			}
		});	
	}
	
	/**
	 * Like joinGroup, this sends no body. Its success event carries no payload.
	 */
	public void requestGroupMembership(String groupId) {
		String url = makeUrl(context.getString(R.string.api_group_request_membership, groupId));
		client.post(context, url, null, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_REQUEST_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_REQUEST_SUCCESS.ordinal());
			}
		});	
	}
	
	/**
	 * accept chooses both the endpoint and which pair of events is dispatched. The body is {"_id":
	 * userId}, naming the member being accepted or denied.
	 */
	public void reactToGroupMembershipRequest(final String groupId, final String userId, final boolean accept, final String notificationId) {
		String url;
		if(accept) {
			url = makeUrl(context.getString(R.string.api_group_accept_membership, groupId));
		} else {
			url = makeUrl(context.getString(R.string.api_group_deny_membership, groupId));
		}
		JSONObject json = new JSONObject();
		StringEntity entity;
		try {
			json.put("_id", userId);
			entity = new StringEntity(json.toString(), HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE_JSON));
		} catch (Exception e1) {
			// A failure to build the body is reported with the same event a server failure would
			// give, and no request is sent.
			if(accept) {
				eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_ACCEPT_FAILED.ordinal());
			} else {
				eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_DENY_FAILED.ordinal());				
			}
			return;
		} 
		client.post(context, url, entity, CONTENT_TYPE_JSON, new QuatelorJsonResponseHandler() {

			@Override	
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				if(accept) {
					eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_ACCEPT_FAILED.ordinal());
				} else {
					eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_DENY_FAILED.ordinal());				
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(accept) {
					eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_ACCEPT_SUCCESS.ordinal());
				} else {
					eb.dispatchEvent(BaseEvent.GROUP_MEMBERSHIP_DENY_SUCCESS.ordinal());				
				}
				// Only after success is the related notification marked read, through a separate
				// request.
				markNotificationRead(notificationId);
			}
		});			
	}
	
	public void fetchGroupTransports(String groupId) {
		String url = makeUrl(context.getString(R.string.api_group_fetch_transports, groupId));
		client.get(url, new QuatelorJsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				eb.dispatchEvent(BaseEvent.GROUP_TRANSPORTS_FETCH_FAILED.ordinal());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// Stored as other fetched rides are, without the my-ride flag, so they stay out of My rides.
				db.storeTransports(response);
				eb.dispatchEvent(BaseEvent.GROUP_TRANSPORTS_FETCH_SUCCESS.ordinal());
			}
		});			
	}

	/**
	 * Uploads the file as a multipart "file" part. If the file cannot be opened, put throws
	 * FileNotFoundException, which is reported as a failure and stops before any request.
	 */
	public void postUserImage(File image) {
		String url = makeUrl(context.getString(R.string.api_user_image_post));
		RequestParams params = new RequestParams();
		try {
			params.put("file", image);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			eb.dispatchEvent(BaseEvent.PROFILE_IMAGE_SENT_FAILED.ordinal());
			return;
		}
		client.post(url, params, new QuatelorJsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {					
				eb.dispatchEvent(BaseEvent.PROFILE_IMAGE_SENT_FAILED.ordinal());
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Success dispatches no event here. It hands userData the public image URL built
				// from the current user id.
				String userImageLocation = makeUrlPublic(context.getString(R.string.api_user_image,userData.getUserID()));
				userData.imageUploadDone(userImageLocation);
			}
		});			
	}
	
	/**
	 * Same multipart flow as postUserImage but for a group; success dispatches a bare event.
	 */
	public void postGroupImage(String groupId, File image) {
		String url = makeUrl(context.getString(R.string.api_group_image, groupId));
		RequestParams params = new RequestParams();
		try {
			params.put("file", image);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			eb.dispatchEvent(BaseEvent.GROUP_IMAGE_SENT_FAILED.ordinal());
			return;
		}
		client.post(url, params, new QuatelorJsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {					
				eb.dispatchEvent(BaseEvent.GROUP_IMAGE_SENT_FAILED.ordinal());
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				eb.dispatchEvent(BaseEvent.GROUP_IMAGE_SENT_SUCCESS.ordinal());
			}
		});					
	}

	/**
	 * Resolves the resource id to its path string and then builds the URL the same way as the
	 * String overload.
	 */
	public String makeUrl(int api) {
		return makeUrl(context.getString(api));
	}
	
	public String makeUrl(String apiString) {
		// Fills web_base with three arguments in order: protocol, the private API domain and the
		// path.
		return context.getString(R.string.web_base, context.getString(R.string.web_protocol), context.getString(R.string.api_domain), apiString);
	}
	
	/**
	 * Same format as makeUrl but with the public domain. Login, register and image locations use
	 * it.
	 */
	public String makeUrlPublic(String apiString) {
		return context.getString(R.string.web_base, context.getString(R.string.web_protocol), context.getString(R.string.api_domain_public), apiString);
	}

	/**
	 * Returns the same UserData singleton that this class reads and writes.
	 */
	public UserData getUserData() {
		return userData;
	}
}
