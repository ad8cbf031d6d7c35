/*
 * Declares the local database schema for four tables as enums, with one constant per column plus a
 * TABLE_NAME constant whose null type keeps it out of the column list. Each enum's toString
 * returns the stored name, so constants can be concatenated straight into SQL. Each static
 * createTable walks values() in declaration order to build the CREATE TABLE statement. Three
 * tables get an inline PRIMARY KEY on _id, while the route search table ends with a composite key
 * over three columns.
 */
package fi.quatelor.android.db;

import fi.selmerex.android.db.QvikDBTables;

public class BaseTables extends QvikDBTables {
	
	/**
	 * DB table for storing transport data
	 */
	public static enum TransportTable implements Table {
		
		/**
		 * Holds the table name, not a column: its null type makes createTable skip it in the loop,
		 * while appending the constant itself writes transport_tbl through toString.
		 */
		TABLE_NAME				("transport_tbl", null),	
		ID						("_id", ColumnType.TEXT),
		DATE					("date", ColumnType.INTEGER),
		MESSAGE					("message", ColumnType.TEXT),
		NOTIFICATIONS			("notifications", ColumnType.BOOLEAN),
		IS_MY_RIDE				("is_my_ride", ColumnType.BOOLEAN),
		AVAILABLE_SEATS			("available_seats", ColumnType.INTEGER),
		DISTANCE				("distance", ColumnType.INTEGER),
		PASSENGERS				("passengers", ColumnType.JSON_ARRAY),
		ORIGIN					("origin", ColumnType.JSON_OBJECT),
		ORIGIN_CITY				("origin_city", ColumnType.TEXT),
		DESTINATION				("destination", ColumnType.JSON_OBJECT),
		DESTINATION_CITY		("destination_city", ColumnType.TEXT),
		CREATOR					("creator", ColumnType.JSON_OBJECT),
		GROUP					("_group", ColumnType.TEXT);
		
		/**
		 * Name written into SQL; because toString returns it, concatenating a constant yields this
		 * text rather than the Java constant name.
		 */
		public final String name;
		public final ColumnType type;
		
		TransportTable(String name, ColumnType type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getColumnName() {
			return name;
		}

		@Override
		public ColumnType getColumnType() {
			return type;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * For each typed column in declaration order, appends its name, a space, the ColumnType's
		 * string form and a comma. The first two columns give "CREATE TABLE transport_tbl (_id
		 * <type> PRIMARY KEY,date <type> DEFAULT 0,", so the comma after the last column must be
		 * dropped before closing.
		 */
		public static String createTable() {
			
			final StringBuilder sql = new StringBuilder();

			sql.append("CREATE TABLE ").append(TABLE_NAME);
			sql.append(" (");
			
			for (TransportTable column : TransportTable.values()) {
				
				if (column.type != null) {
					sql.append(column).append(" " + column.type);
					// Only _id is a primary key, so each row's _id must be unique within the
					// table.
					if (column == ID) sql.append(" PRIMARY KEY"); 
					
					// BOOLEAN and INTEGER columns default to 0, so a row inserted without them
					// stores 0. TEXT and JSON columns get no default.
					if (column.type == ColumnType.BOOLEAN) sql.append(" DEFAULT 0");				
					else if (column.type == ColumnType.INTEGER) sql.append(" DEFAULT 0");
					sql.append(",");
				}
			}
			
			// Assumes at least one typed column; with none, this would remove the opening
			// parenthesis instead.
			sql.deleteCharAt(sql.length() - 1);	// Get rid of last comma
			sql.append(")");
			
			return sql.toString();
		}
	}
	
	/**
	 * DB table for storing transport request data
	 */
	public static enum TransportRequestTable implements Table {
		
		/**
		 * As in TransportTable, the null type marks this as the table name transport_request_tbl,
		 * not a column.
		 */
		TABLE_NAME				("transport_request_tbl", null),	
		ID						("_id", ColumnType.TEXT),
		DATE					("date", ColumnType.INTEGER),
		MESSAGE					("message", ColumnType.TEXT),
		NOTIFICATIONS			("notifications", ColumnType.BOOLEAN),
		/**
		 * Time is a JSON array column here, unlike the integer time column of the notification
		 * table.
		 */
		TIME					("time", ColumnType.JSON_ARRAY),
		ORIGIN					("origin", ColumnType.JSON_OBJECT),
		ORIGIN_CITY				("origin_city", ColumnType.TEXT),
		DESTINATION				("destination", ColumnType.JSON_OBJECT),
		DESTINATION_CITY		("destination_city", ColumnType.TEXT),
		CREATOR					("creator", ColumnType.JSON_OBJECT),
		GROUP					("_group", ColumnType.TEXT);
		
		public final String name;
		public final ColumnType type;
		
		TransportRequestTable(String name, ColumnType type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getColumnName() {
			return name;
		}

		@Override
		public ColumnType getColumnType() {
			return type;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Same construction as TransportTable.createTable: _id becomes the primary key, and date
		 * and notifications default to 0.
		 */
		public static String createTable() {
			
			final StringBuilder sql = new StringBuilder();

			sql.append("CREATE TABLE ").append(TABLE_NAME);
			sql.append(" (");
			
			for (TransportRequestTable column : TransportRequestTable.values()) {
				
				if (column.type != null) {
					sql.append(column).append(" " + column.type);
					if (column == ID) sql.append(" PRIMARY KEY"); 
					
					if (column.type == ColumnType.BOOLEAN) sql.append(" DEFAULT 0");				
					else if (column.type == ColumnType.INTEGER) sql.append(" DEFAULT 0");
					sql.append(",");
				}
			}
			
			sql.deleteCharAt(sql.length() - 1);	// Get rid of last comma
			sql.append(")");
			
			return sql.toString();
		}
	}
	
	/**
	 * DB table for storing notification data
	 */
	public static enum NotificationTable implements Table {
		
		TABLE_NAME				("notification_tbl", null),	
		ID						("_id", ColumnType.TEXT),
		JSON					("notification_json", ColumnType.JSON_OBJECT),
		TIME					("time", ColumnType.INTEGER),
		NOTICED					("noticed", ColumnType.BOOLEAN),
		TYPE					("notification_type", ColumnType.TEXT);
		
		public final String name;
		public final ColumnType type;
		
		NotificationTable(String name, ColumnType type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getColumnName() {
			return name;
		}

		@Override
		public ColumnType getColumnType() {
			return type;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Yields _id as the primary key and defaults of 0 for time and noticed.
		 */
		public static String createTable() {
			
			final StringBuilder sql = new StringBuilder();

			sql.append("CREATE TABLE ").append(TABLE_NAME);
			sql.append(" (");
			
			for (NotificationTable column : NotificationTable.values()) {
				
				if (column.type != null) {
					sql.append(column).append(" " + column.type);
					if (column == ID) sql.append(" PRIMARY KEY"); 
					
					if (column.type == ColumnType.BOOLEAN) sql.append(" DEFAULT 0");				
					else if (column.type == ColumnType.INTEGER) sql.append(" DEFAULT 0");
					sql.append(",");
				}
			}
			
			sql.deleteCharAt(sql.length() - 1);	// Get rid of last comma
			sql.append(")");
			
			return sql.toString();
		}
	}
	
	/**
	 * DB table for keeping route search data
	 */
	public static enum RouteSearchTable implements Table {
		
		/**
		 * Unlike the other tables, this one has no _id column; rows are identified by the
		 * composite key that createTable adds.
		 */
		TABLE_NAME				("route_search_tbl", null),	
		ORIGIN_CITY				("origin_city", ColumnType.TEXT),
		/**
		 * The constant name differs from the stored name, so SQL and lookups use query_date.
		 */
		PREVIOUS_QUERY_DATE		("query_date", ColumnType.TEXT),
		DESTINATION_CITY		("destination_city", ColumnType.TEXT),
		ICON_URL				("icon_url", ColumnType.TEXT),
		SEARCH_COUNT			("search_count", ColumnType.INTEGER),
		NEXT_TRANSPORT			("next_transport", ColumnType.INTEGER),
		IS_TRANSPORT			("is_transport", ColumnType.BOOLEAN);

		public final String name;
		public final ColumnType type;
		
		RouteSearchTable(String name, ColumnType type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getColumnName() {
			return name;
		}

		@Override
		public ColumnType getColumnType() {
			return type;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * The trailing comma is not removed here because the table-level PRIMARY KEY clause
		 * follows it, giving e.g. "..., is_transport INTEGER DEFAULT 0, PRIMARY KEY (origin_city,
		 * destination_city, next_transport))".
		 */
		public static String createTable() {
			
			final StringBuilder sql = new StringBuilder();

			sql.append("CREATE TABLE ").append(TABLE_NAME);
			sql.append(" (");
			
			for (RouteSearchTable column : RouteSearchTable.values()) {
				
				if (column.type != null) {
					sql.append(column).append(" " + column.type);
					if (column.type == ColumnType.BOOLEAN) sql.append(" DEFAULT 0");				
					else if (column.type == ColumnType.INTEGER) sql.append(" DEFAULT 0");
					sql.append(",");
				}
			}
			
			// The key spans both cities and next_transport, so the same city pair may appear in
			// several rows as long as next_transport differs.
			sql.append(" PRIMARY KEY ("+ORIGIN_CITY+", "+DESTINATION_CITY+", "+NEXT_TRANSPORT+")");
			sql.append(")");
			
			return sql.toString();
		}
	}
}
