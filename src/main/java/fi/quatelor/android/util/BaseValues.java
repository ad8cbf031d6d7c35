/*
 * Holds shared constants: intent extra keys, JSON field names for server and map-service payloads,
 * local settings keys, image sizes and date formatters. The nested classes are only namespaces of
 * compile-time constants, reached through the class name and never instantiated. The date
 * formatters are the only mutable state: they are static fields that stay null until
 * initDateFormatters runs, so any code that formats dates must run after that call. UserData reads
 * the UserInfo and ImageSize values, and ProfileClickListener reads IntentKeys.USER_ID.
 */
package fi.quatelor.android.util;

import fi.selmerex.android.util.QvikValues;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BaseValues extends QvikValues {
	public static final String OK = "ok";
	
	/**
	 * Keys for Intent extras. The sender and the receiving activity must use the same constant, so
	 * renaming a value breaks any pair of screens that exchange that extra.
	 */
	public class IntentKeys {
		public static final String START_LOCATION_NAME = "intent_start_string";
		public static final String END_LOCATION_NAME = "intent_end_string";
		public static final String TIME = "intent_time";
		public static final String ROUTES = "intent_routes";
		public static final String ACCEPT = "intent_allow_or_deny";
		public static final String TRANSPORT_ID = "intent_transport_id";
		public static final String TRANSPORT_REQUEST_ID = "intent_transport_request_id";
		public static final String USER_ID = "intent_user_id";
		public static final String SHOW_DRIVERS = "intent_show_drivers";
		public static final String SHOW_PASSENGERS = "intent_show_passengers";
		public static final String GROUP_ID = "intent_group_id";
		public static final String GROUP_NAME = "intent_group_name";
		public static final String GROUP_DESCRIPTION = "intent_group_description";
        public static final String NOTIFICATION_ID = "intent_notification_id";
		}
	
	/**
	 * Field names read from a place autocomplete JSON response.
	 */
	public class PlacesAutoComplete {
		public static final String STATUS = "status";
		public static final String PREDICTIONS = "predictions";
		public static final String DESCRIPTION = "description";
		public static final String TERMS = "terms";
		public static final String OFFSET = "offset";
		public static final String VALUE = "value";
	}
	
	/**
	 * Relative weights for queries. A CLICK counts ten times as much as a NORMAL query (10 against
	 * 1).
	 */
	public class QueryWeight {
		public static final int NORMAL = 1;
		public static final int CLICK = 10;
	}
	
	/**
	 * Key names for the app server's JSON, grouped by object type. Several objects share "_id" as
	 * their identifier key.
	 */
	public class JsonValues{	
		public class RouteJson {
			public static final String ROUTES = "routes";
			public static final String CITY = "city";
			public static final String ORIGIN = "origin";
			public static final String DESTINATION = "destination";
			public static final String DATE = "date";
		}
		
		public class TransportJson {
			public static final String ID = "_id";
			public static final String DATE = "date";
			public static final String MESSAGE = "message";
			public static final String ORIGIN = "origin";
			public static final String DESTINATION = "destination";
			public static final String DISTANCE = "distance";
			public static final String CREATOR_OBJECT = "_creator";
			public static final String AVAILABLE_SEATS = "availableSeats";
			public static final String ACCEPTED_REQUESTS = "acceptedRequests";
			public static final String PASSENGERS = "passengers";
			public static final String PRIVATE_FOR_GROUP = "privateForGroup";
			public static final String GROUP = "_group";
			public static final String NOTIFICATIONS = "notifications";
		}
		
		public class TransportRequestJson {
			public static final String ID = "_id";
			public static final String TIME = "time";
			public static final String DATE = "date";
			public static final String MESSAGE = "message";
			public static final String ORIGIN = "origin";
			public static final String DESTINATION = "destination";
			public static final String CREATOR_OBJECT = "_creator";
			public static final String NOTIFICATIONS = "notifications";
		}
		
		public class PlaceJson {
			public static final String NAME = "name";
			public static final String ADDRESS = "address";
			public static final String DESCRIPTION = "description";
			public static final String LATITUDE = "latitude";
			public static final String LONGITUDE = "longitude";
			public static final String CITY = "city";
		}
		
		public class CreatorJson {
			public static final String FIRST_NAME = "firstName";
			public static final String LAST_NAME = "lastName";
			public static final String ID = "_id";
		}
		
		/**
		 * Server-side profile field names. These differ from the UserInfo keys below, which name
		 * local settings entries, so the two sets must not be swapped.
		 */
		public class UserProfileJson {
			public static final String USERNAME = "username";
			public static final String EMAIL = "email";
			public static final String FIRST_NAME = "firstName";
			public static final String LAST_NAME = "lastName";
			public static final String HOMETOWN = "hometown";
			public static final String BIRTHDATE = "birthdate";
			public static final String PHONE_NUMBER = "phoneNumber";
			public static final String CREATED = "created";
			public static final String UPDATED = "updated";
			public static final String PASSWORD = "password";
			public static final String USER_ID = "_id";
			public static final String ACCESS_TOKEN = "access_token";
			public static final String DISABLED = "disabled";
			public static final String GENERATED_PASSWORD = "generatedPassword";
			public static final String USER_OBJECT = "user";
		}
	}
	
	/**
	 * Declared directly in BaseValues rather than inside JsonValues, so it is referenced as
	 * BaseValues.NotificationJson.
	 */
	public class NotificationJson{
		public static final String ID ="_id";
		public static final String TYPE = "type";
		public static final String DATE = "date";
		public static final String FROM_USER = "_fromUser";
		public static final String ORIGIN ="origin";
		public static final String DESTINATION = "destination";
		public static final String NOTICED = "noticed";
		public static final String TRANSPORT_ID = "_transport";
		public static final String TRANSPORT_REQUEST_ID = "_transportRequest";
		public static final String GROUP = "_group";
		
		/**
		 * String values that the notification TYPE field can be matched against.
		 */
		public class NotificationJsonTypes {
			public static final String TRANSPORT_REQUEST = "transportRequest";
			public static final String TRANSPORT_OFFERED = "transportOffered";
			public static final String REQUEST_ACCEPTED = "requestAccepted";
			public static final String REQUEST_DENIED = "requestDenied";
			public static final String FEEDBACK = "feedback";
			public static final String GROUP_MEMBERSHIP_ACCEPTED = "groupMembershipAccepted";
			public static final String GROUP_MEMBERSHIP_DENIED = "groupMembershipDenied";
			public static final String GROUP_MEMBERSHIP_REQUESTED = "groupMembershipRequested";
		}	
	}
	
	/**
	 * Also declared at the top level of BaseValues, like NotificationJson.
	 */
	public class GroupJson {
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String IMAGE = "image";
		public static final String DESCRIPTION = "description";
		public static final String MEMBERS = "_members";
		public static final String PENDING_MEMBERS = "_pendingMembers";
		public static final String IS_PRIVATE = "isPrivate";
	}
	
	/**
	 * Uses "id" rather than "_id", and only the Finnish-suffixed name and description keys are
	 * defined.
	 */
	public class CityGuideJson {
		public static final String ID = "id";
		public static final String NAME_FI = "name_fi";
		public static final String DESC_FI = "desc_fi";
		public static final String LONGITUDE = "longitude";
		public static final String LATITUDE = "latitude";
		public static final String CHILDREN = "children";
	}
	
	/**
	 * Keys for walking a directions response. The _ARRAY and _OBJECT suffixes mark keys whose
	 * values are read as arrays or objects, and the polyline points sit under the overview object.
	 */
	public class DirectionsApi {
        public static final String STATUS = "status";
        public static final String ROUTES_ARRAY = "routes";
        public static final String LEGS_ARRAY = "legs";
        public static final String DISTANCE_OBJECT = "distance";
        public static final String VALUE = "value";
        public static final String POLYLINE_OVERVIEW = "overview_polyline";
        public static final String POINTS = "points";
	}
	
	/**
	 * The four time-of-day filter values, including "allday" for no restriction.
	 */
	public class TimeOfDay {
		public static final String ALL_DAY = "allday";
		public static final String MORNING = "morning";
		public static final String DAY_TIME = "daytime";
		public static final String EVENING = "evening";
	}
	
	/**
	 * These five formatters are null until initDateFormatters assigns them.
	 */
	public static SimpleDateFormat DAY_OF_WEEK_FORMAT;
	public static SimpleDateFormat DATE_FORMAT;
	public static SimpleDateFormat DATE_WITH_YEAR_FORMAT;
	public static SimpleDateFormat DATE_OF_YEAR_FORMAT;
	public static SimpleDateFormat DATE_AND_TIME_FORMAT;
	public static final float INITIAL_MAP_ZOOM = 11;
	
	/**
	 * Replaces all five formatters on every call, so calling it again with a new locale updates
	 * the weekday names that later formatting produces. In these patterns d and M print without
	 * padding, dd and MM print two digits, EE prints a short weekday and EEEE prints the full
	 * weekday.
	 */
	public static void initDateFormatters(Locale locale) {
		DAY_OF_WEEK_FORMAT = new SimpleDateFormat("EE", locale);
        DATE_FORMAT = new SimpleDateFormat("d.M.", locale);
        // Built without the locale argument, so it follows the device's default locale. Its
        // pattern is entirely numeric.
        DATE_WITH_YEAR_FORMAT = new SimpleDateFormat("d.M.yyyy");
        DATE_OF_YEAR_FORMAT = new SimpleDateFormat("EEEE dd.MM.yyyy", locale);
        DATE_AND_TIME_FORMAT = new SimpleDateFormat("EEEE dd.MM. HH:mm", locale);
	}
	
	/**
	 * Pixel targets for image scaling. UserData scales profile images with IMAGE_NORMAL (720).
	 */
	public class ImageSize {
		public static final int IMAGE_NORMAL = 720;
		public static final int IMAGE_SMALL = 100;
	}
	
	/**
	 * Keys under which UserData stores profile fields in QvikSettings. Changing a value makes data
	 * already saved under the old key unreadable, so those getters return null. LOCAL_IMAGE holds
	 * a path to a local file and PROFILE_IMAGE holds the server URL.
	 */
	public class UserInfo {
		public static final String USER_NAME = "user_name";
		public static final String FIRST_NAME = "user_first_name";
		public static final String LAST_NAME = "user_last_name";
		public static final String HOMETOWN = "user_hometown";
		public static final String PHONE = "user_phone";
		public static final String BIRTHDATE = "user_birthdate";
		public static final String EMAIL = "user_email";
		public static final String USER_ID = "user_id";
		public static final String PROFILE_IMAGE = "profile_image";
		public static final String LOCAL_IMAGE = "local_image";
		public static final String DESCRIPTION = "user_description";
		public static final String ADDRESS = "user_address";
		public static final String PROFILE_DESCRIPTION = "profile_description";
		public static final String PASSENGER_COUNT = "passenger_count";
	}
	
	public static final long SEARCH_DELAY = 500;
	public static final long LIST_ANIMATION_ROW_DIFFERENCE = 50;

}
