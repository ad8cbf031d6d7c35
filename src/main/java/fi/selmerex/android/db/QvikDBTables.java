package fi.selmerex.android.db;

public class QvikDBTables {

	/**
	 * toString returns the SQL storage type, so the value can be placed directly into table
	 * definitions.
	 */
	public enum ColumnType {
		TEXT("TEXT"),
		JSON_OBJECT("TEXT"),		//Stored as TEXT
		JSON_ARRAY("TEXT"),			//Stored as TEXT
		INTEGER("INTEGER"),
		BOOLEAN("INTEGER");			//Stored as INTEGER with 0 (false) and 1 (true)
		
		private final String sql;
		
		@Override
		public String toString() {
			return sql;
		}

		
		private ColumnType(String sql) {
			this.sql = sql;
		}
	}
	
	/**
	 * Implemented by per-table column enums so QvikCursor can look columns up by name and check
	 * their type.
	 */
	public interface Table {
		public String getColumnName();
		public ColumnType getColumnType();
	
	};
	
	
	
}
