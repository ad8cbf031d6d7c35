/*
 * Lets subclasses bind list rows from a typed QvikCursor. The framework's Cursor-based bindView
 * and newView cast the cursor and forward to abstract typed overloads. getGenericCursor and
 * swapCursor cast back the same way. The casts hold as long as cursors enter only through the
 * typed constructors, swapCursor and changeCursor.
 */
package fi.selmerex.android.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class QvikCursorAdapter <E extends QvikDBTables.Table> extends CursorAdapter {

	/**
	 * Same as the boolean constructor with autoRequery set to false.
	 */
	@SuppressWarnings("deprecation")
	public QvikCursorAdapter(Context context, QvikCursor<E> cursor) {
		super(context, cursor, false);
	}

	public QvikCursorAdapter(Context context, QvikCursor<E> cursor, boolean autoRequery) {
		super(context, cursor, autoRequery);
	}

	public QvikCursorAdapter(Context context, QvikCursor<E> cursor, int flags) {
		super(context, cursor, flags);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		bindView(view, ctx, (QvikCursor<E>) cursor);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		return newView(ctx, (QvikCursor<E>) c, parent);
	}
	
	
	abstract public void bindView(View view, Context ctx, QvikCursor<E> cursor);
	abstract public View newView(Context ctx, QvikCursor<E> cursor, ViewGroup parent);
	
	
	@SuppressWarnings("unchecked")
	public QvikCursor<E> getGenericCursor() {
		return (QvikCursor<E>) getCursor();
	}
	
	@SuppressWarnings("unchecked")
	public QvikCursor<E> swapCursor(QvikCursor<E> newCursor) {
		return (QvikCursor<E>) super.swapCursor(newCursor);
	}
	
	/**
	 * Under CursorAdapter's contract, changeCursor closes the old cursor, while swapCursor returns
	 * it unclosed for the caller to own.
	 */
	public void changeCursor(QvikCursor<E> newCursor) {
		super.changeCursor(newCursor);
	}
	
}
