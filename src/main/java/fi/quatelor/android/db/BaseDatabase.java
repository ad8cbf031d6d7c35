package fi.quatelor.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;
import android.util.Log;

import fi.selmerex.android.db.QvikCursor;
import fi.selmerex.android.events.EventBus;
import fi.quatelor.android.db.BaseTables.NotificationTable;
import fi.quatelor.android.db.BaseTables.RouteSearchTable;
import fi.quatelor.android.db.BaseTables.TransportRequestTable;
import fi.quatelor.android.db.BaseTables.TransportTable;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.BaseValues;
import fi.quatelor.android.util.StaticUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseDatabase extends SQLiteOpenHelper {

	private static final String TAG = "BaseDatabase";

	/** Increment version when changing tables. */
	private static final int VERSION = 17;
	private static final String DB_NAME = "quatelor_database.db";

	private static BaseDatabase instance;

	private final EventBus eb = EventBus.getInstance();

	private BaseDatabase(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	public static void init(Context ctx) {
		if (instance != null)
			throw new IllegalStateException("BaseDatabase is already initialized");
		instance = new BaseDatabase(ctx);
	}

	public static BaseDatabase getInstance() {
		if(instance == null)
			throw new IllegalStateException("BaseDatabase has not been initialized");
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TransportTable.createTable());
		db.execSQL(TransportRequestTable.createTable());
		db.execSQL(RouteSearchTable.createTable());
		db.execSQL(NotificationTable.createTable());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion != newVersion) {
			this.deleteTables(db);
			this.onCreate(db);
			Log.v(TAG, "Database updated.");
		}
	}

	/**
	 * Drops all tables created in onCreate
	 */
	private void deleteTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TransportTable.TABLE_NAME.name);
		db.execSQL("DROP TABLE IF EXISTS " + TransportRequestTable.TABLE_NAME.name);
		db.execSQL("DROP TABLE IF EXISTS " + RouteSearchTable.TABLE_NAME.name);
		db.execSQL("DROP TABLE IF EXISTS " + NotificationTable.TABLE_NAME.name);
	}

	/**
	 * Alias of storeTransports(transports, false): stored rows are not marked as own rides, and
	 * TRANSPORTS_UPDATED is dispatched.
	 */
	public void storeTransports(JSONArray transports) {
		this.storeTransports(transports, false);
	}

	public void storeTransports(JSONArray transports, boolean isMyRide) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int changes[] = {0,0};

		try {
			for(int i = 0; i < transports.length(); i++) {
				JSONObject transport = transports.optJSONObject(i);

				// storeSingleTransport dereferences transport without a null check, so a non-object
				// array element throws a NullPointerException; the transaction is still ended.
				int updateArr[] = this.storeSingleTransport(db, transport, isMyRide);
				changes[0]+=updateArr[0];
				changes[1]+=updateArr[1];
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// The event is sent only after the transaction has been committed, so listeners that
		// re-query see the new rows. arg1 holds inserted rows and arg2 holds updated rows.
		Message msg = Message.obtain();
		msg.what = BaseEvent.TRANSPORTS_UPDATED.ordinal();
		msg.arg1 = changes[0];
		msg.arg2 = changes[1];
		this.eb.dispatchEvent(msg);
	}
	
	/**
	 * Store single transport to db, marked as own ride.
	 * Doesn't dispatch an update event.
	 * @param transport
	 */
	public void storeMyTransport(JSONObject transport) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		this.storeSingleTransport(db, transport, true);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Inserts transport to database or updates existing row with same ID.
	 *
	 * @param db
	 * @param transport
	 * @return change count array: [0] add, [1] change
	 */
	private int[] storeSingleTransport(SQLiteDatabase db, JSONObject transport, boolean isMyRide) {
		int changes[] = {0,0};

		String transportID = transport.optString("_id");

		ContentValues values = new ContentValues();
		values.put(TransportTable.ID.name, transportID);
		// DATE is left out when the server time can't be parsed. On insert it takes the column
		// default. On update the stored date is kept.
		Calendar cal = StaticUtils.parseServerTime(transport.optString("date"));
		if (cal != null) 
			values.put(TransportTable.DATE.name,
					cal.getTimeInMillis());
		values.put(TransportTable.MESSAGE.name,
				transport.optString("message"));
		values.put(TransportTable.NOTIFICATIONS.name, transport
				.optBoolean("notifications") ? 1 : 0);
		values.put(TransportTable.IS_MY_RIDE.name, isMyRide ? 1 : 0);
		values.put(TransportTable.AVAILABLE_SEATS.name, transport.optInt("availableSeats"));
		values.put(TransportTable.DISTANCE.name, transport.optDouble("distance"));

		// A missing origin or destination leaves its columns out, as a missing date does.
		JSONObject origin = transport.optJSONObject("origin");
		if (origin != null) {
			values.put(TransportTable.ORIGIN.name,
					origin.toString());
			values.put(TransportTable.ORIGIN_CITY.name, 
					origin.optString("city")
					);
		}

		JSONObject destination = transport.optJSONObject("destination");
		if (destination != null) {
			values.put(TransportTable.DESTINATION.name,
					destination.toString());
			values.put(TransportTable.DESTINATION_CITY.name, 
					destination.optString("city"));
		}

		// PASSENGERS is written only for a non-empty array. On update, an empty or missing list
		// leaves the previous passengers in place instead of clearing them.
		if(transport.has("passengers") && transport.optJSONArray("passengers") != null && transport.optJSONArray("passengers").length() > 0) {
			values.put(TransportTable.PASSENGERS.name,
					transport.optJSONArray("passengers").toString());
		}

		// An explicit JSON null counts as no creator.
		if(transport.optJSONObject("_creator") != null) {
			values.put(TransportTable.CREATOR.name,
					transport.optJSONObject("_creator").toString());
		}

		values.put(TransportTable.GROUP.name,
				transport.optString("_group")
				);

		// Insert first and fall back to update on SQLException. This only acts as an upsert if ID
		// is a unique or primary key in the table. Any other constraint failure also lands in the
		// update branch, where it is counted as a change, or silently does nothing when no row has
		// that ID.
		try {
			// try to create new database row
			db.insertOrThrow(TransportTable.TABLE_NAME.name, null, values);

			changes[0]++;

		} catch(SQLException e) {
			// Transport exists in db. Update.
			String where = new StringBuilder().append(TransportTable.ID.name)
					.append(" = ?").toString();
			String whereArgs[] = {transportID};
			// An update never lowers the own-ride flag that fetchMyRides or postTransport raised.
			if (!isMyRide)
				values.remove(TransportTable.IS_MY_RIDE.name);

			// update returns the number of rows affected, so changes[1] can be 0 when the insert
			// failed for a reason other than a duplicate ID.
			changes[1]+=db.update(TransportTable.TABLE_NAME.name, values, where, whereArgs);

		}
		return changes;
	}

	/**
	 * Returns cursor to transport table rows.
	 *
	 * With origin and destination selects rows with origin and destination same
	 * or similar.
	 * But if origin or destination is null
	 * then selects all rows in the time range.
	 *
	 * @param origin String start point for transport (and similar)
	 * @param destination String end point for transport (and similar)
	 * @param dateStart start of search.
	 * 	Transports on this value are included to result.
	 * @param dateEnd end of search.
	 * 	Transports on this value are not included to result.
	 *  Must be larger than dateStart.
	 * @param group String name of Group to include to search
	 * @return cursor of transports rows
	 */
	public QvikCursor<TransportTable> getTransportsForTime(String origin,
			String destination, Calendar dateStart, Calendar dateEnd,
			String group) {

		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = null;
		String selection = null;
		String[] selectionArgs = null;

		// City matching uses LIKE with the raw argument and no added wildcard. This is an exact
		// match, case-insensitive for ASCII, unless the caller passes % or _.
		if(origin != null && destination != null) {

			selection = new StringBuilder()
					.append(TransportTable.ORIGIN_CITY.name)
					.append(" like ?")
					.append(" AND ")
					.append(TransportTable.DESTINATION_CITY.name)
					.append(" like ?")
					.append(" AND ")
					.append(TransportTable.DATE.name)
					.append(" >= ?")
					.append(" AND ")
					.append(TransportTable.DATE.name)
					.append(" < ?")
					.toString();
			selectionArgs = new String[] {
					origin,
					destination,
					Long.toString(dateStart.getTimeInMillis()),
					Long.toString(dateEnd.getTimeInMillis())
			};

		} else {
			selection =	new StringBuilder()
				.append(TransportTable.DATE.name)
				.append(" >= ?")
				.append(" AND ")
				.append(TransportTable.DATE.name)
				.append(" < ?").toString();
			selectionArgs = new String[] { Long.toString(dateStart.getTimeInMillis()),
				Long.toString(dateEnd.getTimeInMillis())
			};

		}
		
		if(group != null) {
			selection = new StringBuilder()
			.append(selection)
			.append(" AND ")
			.append(TransportTable.GROUP.name)
			.append(" = ?")
			.toString();
			// The group argument is appended last so that its position matches the placeholder
			// added to the end of selection.
			selectionArgs = this.addStringToArray(selectionArgs, group);
		}
		
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor c = db.query(TransportTable.TABLE_NAME.name, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);

		return new QvikCursor<TransportTable>(c);
	}

	/**
	 * @param transportID ID for single transport JSON object
	 * @return Cursor of database where ID is equal to given id
	 */
	public QvikCursor<TransportTable> getTransportCursor(String transportID) {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = null;

		String selection = null;
		String[] selectionArgs = null;
		// A null ID means no filter, so the cursor covers every transport row.
		if(transportID != null) {
			selection =	new StringBuilder().append(TransportTable.ID.name)
					.append(" = ?").toString();
			selectionArgs = new String[] { transportID };

		}

		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor c = db.query(TransportTable.TABLE_NAME.name, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);


		return new QvikCursor<TransportTable>(c);

	}

	/**
	 * Rows are re-keyed in place, for example from a provisional ID to the server-assigned one. If
	 * no row has oldID, nothing changes.
	 */
	public void changeTransportID(String oldID, String newID) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		ContentValues values = new ContentValues();
		values.put(TransportTable.ID.name, newID);

		String where =	new StringBuilder().append(TransportTable.ID.name)
				.append(" = ?").toString();
		String whereArgs[] = {oldID};

		db.update(TransportTable.TABLE_NAME.name, values, where, whereArgs);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Fill route suggestion database from MyRides information from server.
	 * Only fills when there are no stored routes yet.
	 * @param myRides
	 * @return number of records filled to database.
	 */
	public int storeRoutesFromMyRides(JSONArray myRides) {

		// Called with null origin and destination, the cursor is limited to 5 rows. The count is
		// therefore only used as an empty or non-empty test.
		QvikCursor<RouteSearchTable> c = this.getSearchRouteCursor(null, null);
		int count = c.getCount();
		c.close();

		if( count == 0) {

			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			for(int i = 0; i < myRides.length(); i++) {

				JSONObject transport = myRides.optJSONObject(i);

				if(transport != null) {

					JSONObject originJson = transport.optJSONObject("origin");
					JSONObject destinationJson = transport.optJSONObject("destination");

					if(originJson != null && destinationJson != null) {

						String origin = originJson.optString("city");
						String destination = destinationJson.optString("city");

						// storeRoute opens its own nested transaction on the same connection. That
						// works because Android SQLite transactions nest, and the outer one
						// commits them all together.
						this.storeRoute(origin, destination, null, BaseValues.QueryWeight.NORMAL, null);
						// count starts at 0 here, so after the loop it equals the number of rides
						// that had both an origin and a destination object.
						count++;
					}
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			// Existing suggestions are never merged with MyRides data; 0 reports that nothing was
			// filled.
			count = 0;
		}

		return count;
	}

	/**
	 * Store route to search suggestions database to use in suggestions
	 * @param origin the origin of search
	 * @param destination the destination of search
	 * @param icon_url url for icon of this search result
	 * @param weight how big effect has to count of this search
	 */
	public void storeRoute(String origin, String destination, String icon_url,
			int weight, Calendar next) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		int count = 0;

		// The count is read from this very route's row, not from a longer city name that the
		// suggestions' prefix match would also find.
		QvikCursor<RouteSearchTable> c = new QvikCursor<RouteSearchTable>(db.query(
				RouteSearchTable.TABLE_NAME.name, null, RouteSearchTable.ORIGIN_CITY.name
						+ " = ? AND " + RouteSearchTable.DESTINATION_CITY.name + " = ?",
				new String[] { origin, destination }, null, null, null));

		if(c.getCount() > 0) {
			c.moveToFirst();
			count = c.getInt(RouteSearchTable.SEARCH_COUNT);
		}

		c.close();

		// The new count is the previous count plus weight. For example, 3 earlier searches with
		// weight 1 are stored as 4.
		count = count + weight;

		ContentValues values = new ContentValues();
		values.put(RouteSearchTable.ORIGIN_CITY.name, origin);
		values.put(RouteSearchTable.PREVIOUS_QUERY_DATE.name,
				StaticUtils.formatServerTime(new Date()) );
		values.put(RouteSearchTable.DESTINATION_CITY.name, destination);
		values.put(RouteSearchTable.ICON_URL.name, icon_url);
		values.put(RouteSearchTable.SEARCH_COUNT.name, count);
		if(next != null)
			values.put(RouteSearchTable.NEXT_TRANSPORT.name, next.getTimeInMillis());

		try {
			// This relies on the primary key (origin_city, destination_city, next_transport): an
			// existing route fails the insert and is updated instead.
			db.insertOrThrow(RouteSearchTable.TABLE_NAME.name, null, values);
		} catch (SQLException e) {

			String where = new StringBuilder().append(
					RouteSearchTable.ORIGIN_CITY.name).append(
					" = ? AND ").append(RouteSearchTable.DESTINATION_CITY.name
					).append(" = ?").toString();
			String[] whereArgs = { origin, destination };

			db.update(RouteSearchTable.TABLE_NAME.name, values, where,
					whereArgs);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	
	/**
	 * Gets search suggestion cursor, at most five rows ordered by search count
	 * @param origin
	 * @param destination
	 * @return cursor of route search rows
	 */
	public QvikCursor<RouteSearchTable> getSearchRouteCursor(String origin,
			String destination) {

		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = null;

		// Suggestions are capped at the 5 most searched routes, ordered by SEARCH_COUNT
		// descending.
		String limit = "5";

		String selection = null;
		String[] selectionArgs = null;
		// Each argument has % appended, so a partial city name matches every route that starts
		// with it.
		if(origin != null && destination != null) {
			selection = RouteSearchTable.ORIGIN_CITY.name + " like ? AND "
					+ RouteSearchTable.DESTINATION_CITY.name + " like ?";
			selectionArgs = new String[] {
					new StringBuilder().append(origin).append(
							"%").toString(),
					new StringBuilder().append(destination).append(
					"%").toString()
			};

		}


		String groupBy = null;
		String having = null;
		String orderBy = new StringBuilder().append(RouteSearchTable.SEARCH_COUNT.name)
		.append(" DESC").toString();

		Cursor c = db.query(RouteSearchTable.TABLE_NAME.name, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);

		return new QvikCursor<RouteSearchTable>(c);
	}

	/**
	 * @param origin
	 * @param destination
	 * @return JSONArray of typically used transport routes
	 */
	public JSONArray getSearchRoutes(String origin, String destination) {
		JSONArray result = new JSONArray();

		Cursor cursor = this.getSearchRouteCursor(origin, destination);

		if(cursor.getCount() > 0) {
			// The cursor is positioned before the first row so that the moveToNext loop visits row
			// 0.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) {
				try {
					JSONObject object = new JSONObject();


					String originCity = cursor.getString(cursor.getColumnIndex(RouteSearchTable.ORIGIN_CITY.name));

					String destinationCity = cursor.getString(cursor.getColumnIndex(RouteSearchTable.DESTINATION_CITY.name));

					object.put("origin", originCity);
					object.put("destination", destinationCity);

					result.put(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		cursor.close();

		return result;
	}

	/**
	 * Stores or updates transportRequest in db
	 * doesn't dispatch changes update!!
	 * @param json
	 */
	public void storeTransportRequest(JSONObject json) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		this.storeSingleTransportRequest(db, json);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Stores or updates transportRequests in db and
	 * sends TRANSPORT_REQUESTS_UPDATED event with add and change counts.
	 *
	 * @param transportRequests
	 */
	public void storeTransportRequests(JSONArray transportRequests) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int changes[] = {0,0};

		try {
			for(int i = 0; i < transportRequests.length(); i++) {
				JSONObject json = transportRequests.optJSONObject(i);
				int updateArr[] = this.storeSingleTransportRequest(db, json);
				changes[0]+=updateArr[0];
				changes[1]+=updateArr[1];
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		Message msg = Message.obtain();
		msg.what = BaseEvent.TRANSPORT_REQUESTS_UPDATED.ordinal();
		msg.arg1 = changes[0];
		msg.arg2 = changes[1];
		this.eb.dispatchEvent(msg);
	}

	/**
	 * Inserts transportRequest to database or updates existing row with same ID.
	 *
	 * @param db
	 * @param json
	 * @return change count array: [0] add, [1] change
	 */
	private int[] storeSingleTransportRequest(SQLiteDatabase db, JSONObject json) {
		int changes[] = {0,0};

		String requestID = json.optString("_id");

		ContentValues values = new ContentValues();
		values.put(TransportRequestTable.ID.name, requestID);

		// As for transports, a missing or unparsable date, time, origin or destination leaves its
		// columns out.
		Calendar cal = StaticUtils.parseServerTime(json.optString("date"));
		if (cal != null)
			values.put(TransportRequestTable.DATE.name, cal.getTimeInMillis());

		JSONArray array = json.optJSONArray("time");
		if (array != null)
			values.put(TransportRequestTable.TIME.name, array.toString());
		values.put(TransportRequestTable.MESSAGE.name, json.optString("message"));

		values.put(TransportRequestTable.NOTIFICATIONS.name, json.optBoolean("notifications") ? 1 : 0);

		JSONObject origin = json.optJSONObject("origin");
		if (origin != null) {
			values.put(TransportRequestTable.ORIGIN.name, origin.toString());
			values.put(TransportRequestTable.ORIGIN_CITY.name, origin.optString("city"));
		}

		JSONObject destination = json.optJSONObject("destination");
		if (destination != null) {
			values.put(TransportRequestTable.DESTINATION.name, destination.toString());
			values.put(TransportRequestTable.DESTINATION_CITY.name, destination.optString("city"));
		}

		if(json.optJSONObject("_creator") != null) {
			values.put(TransportRequestTable.CREATOR.name, json.optJSONObject("_creator").toString());
		}

		try {
			// try to create new database row
			db.insertOrThrow(TransportRequestTable.TABLE_NAME.name, null, values);

			changes[0]++;

		} catch(SQLException e) {
			// Request exists in db. Update.

			String where = new StringBuilder().append(TransportRequestTable.ID.name)
					.append(" = ?").toString();
			String whereArgs[] = {requestID};

			changes[1]+=db.update(TransportRequestTable.TABLE_NAME.name, values, where, whereArgs);

		}

		return changes;
	}

	public void changeTransportRequestID(String oldID, String newID) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		ContentValues values = new ContentValues();
		values.put(TransportRequestTable.ID.name, newID);

		String where =	new StringBuilder().append(TransportRequestTable.ID.name)
				.append(" = ?").toString();
		String whereArgs[] = {oldID};

		db.update(TransportRequestTable.TABLE_NAME.name, values, where, whereArgs);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * @param transportRequestID ID for single transportRequest JSON object
	 * @return Cursor of database where ID is equal to given id
	 */
	public QvikCursor<TransportRequestTable> getTransportRequestCursor(
			String transportRequestID) {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = null;

		String selection = null;
		String[] selectionArgs = null;
		if(transportRequestID != null) {
			selection =	new StringBuilder().append(TransportRequestTable.ID.name)
					.append(" = ?").toString();
			selectionArgs = new String[] { transportRequestID };

		}

		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor c = db.query(TransportRequestTable.TABLE_NAME.name, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);


		return new QvikCursor<TransportRequestTable>(c);

	}

	public QvikCursor<TransportRequestTable> getTransportRequestsForTime(String originCity, String destinationCity, Calendar start, Calendar end) {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = null;

		String selection = null;
		String[] selectionArgs = null;

		// Cities are compared with = (exact and case-sensitive). The start bound is inclusive, as in
		// getTransportsForTime, so a request dated at the selected moment is listed: start <= DATE < end.
		selection = new StringBuilder()
				.append(TransportRequestTable.ORIGIN_CITY.name)
				.append(" = ?")
				.append(" AND ")
				.append(TransportRequestTable.DESTINATION_CITY.name)
				.append(" = ?")
				.append(" AND ")
				.append(TransportRequestTable.DATE.name)
				.append(" >= ?")
				.append(" AND ")
				.append(TransportRequestTable.DATE.name)
				.append(" < ?")
				.toString();
		selectionArgs = new String[] {
				originCity, destinationCity,
				Long.toString(start.getTimeInMillis()),
				Long.toString(end.getTimeInMillis())
		};

		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor c = db.query(TransportRequestTable.TABLE_NAME.name, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);

		return new QvikCursor<TransportRequestTable>(c);
	}

	/**
	 * Returns amount of transports in database with given origin,
	 * destination and date from start up to one day after start.
	 *
	 * @param originCity
	 * @param destinationCity
	 * @param start
	 * @return amount of transports in database
	 */
	public int getTransportDayCount(String originCity, String destinationCity, Calendar start) {
		// The end is one calendar day later, not a fixed 24 hours. Across a DST change, the window
		// can be 23 or 25 hours.
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(start.getTimeInMillis());
		end.add(Calendar.DAY_OF_MONTH, 1);

		// Cities are matched with LIKE, and rows in every group are counted because group is null.
		QvikCursor<TransportTable> c = this.getTransportsForTime(originCity, destinationCity, start, end, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns amount of transport requests in database with given origin,
	 * destination and date from start up to one day after start.
	 *
	 * @param originCity
	 * @param destinationCity
	 * @param start
	 * @return amount of transport requests in database
	 */
	public int getTransportRequestDayCount(String originCity, String destinationCity, Calendar start) {
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(start.getTimeInMillis());
		end.add(Calendar.DAY_OF_MONTH, 1);

		QvikCursor<TransportRequestTable> c = this.getTransportRequestsForTime(originCity, destinationCity, start, end);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Notifications database components
	 */

	public void storeNotifications(JSONArray array) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int changes[] = {0,0};

		for(int i = 0; i < array.length(); i++) {
			JSONObject notification = array.optJSONObject(i);
			int updateArr[] = this.storeSingleNotification(db, notification);
			changes[0]+=updateArr[0];
			changes[1]+=updateArr[1];
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		Message msg = Message.obtain();
		msg.what = BaseEvent.NOTIFICATIONS_UPDATED.ordinal();
		msg.arg1 = changes[0];
		msg.arg2 = changes[1];
		this.eb.dispatchEvent(msg);
	}

	private int[] storeSingleNotification(SQLiteDatabase db, JSONObject notification) {
		int changes[] = {0,0};

		String notificationID = notification.optString("_id");

		ContentValues values = new ContentValues();
		values.put(NotificationTable.ID.name, notificationID);
		// TIME is skipped when the date can't be parsed. The full notification JSON is stored
		// either way.
		Calendar cal = StaticUtils.parseServerTime(notification.optString("date"));
		if (cal != null) 
			values.put(NotificationTable.TIME.name, cal.getTimeInMillis());
		values.put(NotificationTable.JSON.name, notification.toString() );
		values.put(NotificationTable.TYPE.name, notification.optString("type"));

		try {
			// try to create new database row
			db.insertOrThrow(NotificationTable.TABLE_NAME.name, null, values);
			changes[0]++;

		} catch(SQLException e) {
			String where = new StringBuilder().append(NotificationTable.ID.name)
					.append(" = ?").toString();
			String whereArgs[] = {notificationID};

			changes[1]+=db.update(NotificationTable.TABLE_NAME.name, values, where, whereArgs);
		}
		return changes;
	}

	public void setNotificationNoticed(String id, boolean isNoticed) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		ContentValues values = new ContentValues();
		// NOTICED is written as the string "1" or "0". getNotificationUnreadCount reads it back
		// through getBoolean.
		values.put(NotificationTable.NOTICED.name, isNoticed ? "1" : "0");
		String where = new StringBuilder().append(NotificationTable.ID.name)
				.append(" = ?").toString();
		String whereArgs[] = {id};

		db.update(NotificationTable.TABLE_NAME.name, values, where, whereArgs);

		db.setTransactionSuccessful();
		db.endTransaction();


	}

	public void deleteNotification(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		String where = NotificationTable.ID.name + " = ?";
		String whereArgs[] = {id};
		db.delete(NotificationTable.TABLE_NAME.name, where, whereArgs);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns database cursor to all notifications in database.
	 * @return cursor of notification rows
	 */
	public QvikCursor<NotificationTable> getNotificationsCursor() {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = null;
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor c = db.query(NotificationTable.TABLE_NAME.name, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		return new QvikCursor<NotificationTable>(c);
	}

	/**
	 * Counts all notifications in database with noticed value == 0
	 * @return amount of unread notifications
	 */
	public int getNotificationUnreadCount() {
		int count = 0;
		QvikCursor<NotificationTable> cursor = this.getNotificationsCursor();
		if(cursor.getCount() > 0) {
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) {
				// Any NOTICED value other than 1 counts as unread; new rows get the default 0.
				if(!cursor.getBoolean(NotificationTable.NOTICED) )
					count++;
			}
		}

		cursor.close();
		return count;
	}
	
	
	public QvikCursor<TransportTable> getMyRides() {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = null;
		
		String selection = new StringBuilder()
				.append(TransportTable.IS_MY_RIDE.name)
				.append(" = ?")
				.toString();
		String groupBy = null;
		// IS_MY_RIDE is stored as 1 or 0, so "1" selects own rides, newest date first.
		String[] selectionArgs = { "1" };
		String having = null;
		String orderBy = new StringBuilder().append(TransportTable.DATE.name)
				.append(" DESC").toString();
		String limit = null;
		Cursor c = db.query(TransportTable.TABLE_NAME.name, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);

		return new QvikCursor<TransportTable>(c);
		
	}

	
	//						Private helper functions
	//==========================================================================
	/**
	 * Simple function to add one String to array of strings
	 * @param theArray
	 * @param toBeAdded
	 * @return new array with toBeAdded as last element
	 */
	private String[] addStringToArray(String[] theArray, String toBeAdded) {
		// The copy holds one extra slot, and the loop leaves i at theArray.length, which is the
		// index of that slot. For example, {a, b} plus c gives {a, b, c}.
		String[] newArray = new String[theArray.length +1];
		int i=0;
		for(;i < theArray.length; i++)
			newArray[i] = theArray[i];
		newArray[i] = toBeAdded;
		return newArray;
	}
	
}
