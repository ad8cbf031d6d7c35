/*
 * Wraps a Cursor so columns can be read through Table enum constants instead of indexes. The
 * constructor maps each column name to its index once. Each typed getter checks the constant's
 * declared ColumnType, looks up the index by name and reads through the inherited int-index
 * getter. A wrong type or a column missing from the result throws IllegalArgumentException. JSON
 * columns are stored as TEXT and parsed on each read.
 */
package fi.selmerex.android.db;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;
import android.util.Log;

import fi.selmerex.android.util.QvikSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QvikCursor <E extends QvikDBTables.Table> extends CursorWrapper {
	private final String TAG = "QvikCursor";
	
	/**
	 * Filled once from the wrapped cursor. If the query returns two columns with the same name,
	 * put overwrites, so the later index wins.
	 */
	private Map<String,Integer> columnMap;
	
	public QvikCursor(Cursor c) {
		super(c);
		
		columnMap = new HashMap<String,Integer>();
		for(int i = 0; i < c.getColumnCount(); i++) {
			columnMap.put(c.getColumnName(i), i);
		}
	}
	
	public String getString(E column) {
		if(column.getColumnType() != QvikDBTables.ColumnType.TEXT) throw new IllegalArgumentException("Column in not type TEXT");
		Integer index = columnMap.get(column.getColumnName());
		if(index == null) throw new IllegalArgumentException("Cursor does not have requested column");
		// index is an Integer, not an E, so this call unboxes and resolves to CursorWrapper's
		// getString(int), not back to this method.
		return getString(index);
	}
	
	public boolean getBoolean(E column) {
		if(column.getColumnType() != QvikDBTables.ColumnType.BOOLEAN) throw new IllegalArgumentException("Column in not type Boolean");
		Integer index = columnMap.get(column.getColumnName());
		if(index == null) throw new IllegalArgumentException("Cursor does not have requested column");
		// Only a stored 1 gives true; 0 and any other value, such as 2, give false.
		return getInt(index) == 1;
	}
	
	public int getInt(E column) {
		if(column.getColumnType() != QvikDBTables.ColumnType.INTEGER) throw new IllegalArgumentException("Column in not type Integer");
		Integer index = columnMap.get(column.getColumnName());
		if(index == null) throw new IllegalArgumentException("Cursor does not have requested column");
		return getInt(index);
	}

	public double getDouble(E column) {
		// Like getInt and getLong, accepts only columns declared INTEGER.
		if(column.getColumnType() != QvikDBTables.ColumnType.INTEGER) throw new IllegalArgumentException("Column in not type Integer");
		Integer index = columnMap.get(column.getColumnName());
		if(index == null) throw new IllegalArgumentException("Cursor does not have requested column");
		return getDouble(index);
	}
	
	public long getLong(E column) {
		if(column.getColumnType() != QvikDBTables.ColumnType.INTEGER) throw new IllegalArgumentException("Column in not type Integer");
		Integer index = columnMap.get(column.getColumnName());
		if(index == null) throw new IllegalArgumentException("Cursor does not have requested column");
		return getLong(index);
	}

	public JSONObject getJSONObject(E column) {
		if(column.getColumnType() != QvikDBTables.ColumnType.JSON_OBJECT) throw new IllegalArgumentException("Column in not type JSONObject");
		Integer index = columnMap.get(column.getColumnName());
		if(index == null) throw new IllegalArgumentException("Cursor does not have requested column");
		String jsonString = getString(index);
		JSONObject json = null;
		// A null or "" value returns null without parsing. A malformed string is logged in the
		// catch below and also yields null, so callers get null in both cases.
		if(TextUtils.isEmpty(jsonString)) {
			if(QvikSettings.DEBUG) Log.d("QvikCursor getJSONObject", "JSONObject is empty");
		} else {
			try {
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				Log.w("QvikCursor getJSONObject", "Problem creating JSON:\n" + jsonString, e);
			}
		}
		return json;
	}
	
	public JSONArray getJSONArray(E column) {
		if(column.getColumnType() != QvikDBTables.ColumnType.JSON_ARRAY) throw new IllegalArgumentException("Column in not type JSONArray");
		Integer index = columnMap.get(column.getColumnName());
		if(index == null) throw new IllegalArgumentException("Cursor does not have requested column");
		String jsonString = getString(index);
		JSONArray json = null;
		if(TextUtils.isEmpty(jsonString)) {
			if(QvikSettings.DEBUG) Log.d("QvikCursor getJSONArray", "JSONArray is empty");
		} else {
			try {
				json = new JSONArray(jsonString);
			} catch (JSONException e) {
				Log.w("QvikCursor getJSONArray", "Problem creating JSON:\n" + jsonString, e);
			}
		}
		return json;
	}

	
}
