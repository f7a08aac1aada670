/*
 * Cursor wrapper that reports at most 100 rows from the cursor it wraps. Each method forwards to
 * the wrapped cursor when it is non-null and otherwise returns a neutral value: null, 0, -1,
 * false, or true for isNull. Only getCount, isLast and isAfterLast apply the cap. The movement
 * methods forward unchanged, so a reader that should stop at 100 rows has to check getCount,
 * isLast or isAfterLast.
 */
package com.nordelor.coolsms.ui.mainscreen;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

public class LimitedCursor implements Cursor {

	private Cursor cursor = null;

	/**
	 * Package-private; a null cursor is accepted and gives an empty, inert cursor.
	 */
	LimitedCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if(cursor != null)
			count = cursor.getCount();
		// Examples: 250 rows gives 100, 40 rows gives 40, and a null cursor gives 0.
		return (count <= 100) ? count : 100;
	}

	@Override
	public String[] getColumnNames() {
		return (cursor != null) ? cursor.getColumnNames() : null;
	}

	@Override
	public String getString(int columnIndex) {
		return (cursor != null) ? cursor.getString(columnIndex) : null;
	}

	@Override
	public short getShort(int columnIndex) {
		return (cursor != null) ? cursor.getShort(columnIndex) : 0;
	}

	@Override
	public int getInt(int columnIndex) {
		return (cursor != null) ? cursor.getInt(columnIndex) : 0;
	}

	@Override
	public long getLong(int columnIndex) {
		return (cursor != null) ? cursor.getLong(columnIndex) : 0L;
	}

	@Override
	public float getFloat(int columnIndex) {
		return (cursor != null) ? cursor.getFloat(columnIndex) : 0f;
	}

	@Override
	public double getDouble(int columnIndex) {
		return (cursor != null) ? cursor.getDouble(columnIndex) : 0d;
	}

	@Override
	public boolean isNull(int columnIndex) {
		// With no cursor, every column reads as null.
		return (cursor != null) ? cursor.isNull(columnIndex) : true;
	}

	@Override
	public int getColumnIndex(String columnName) {
		return (cursor != null) ? cursor.getColumnIndex(columnName) : -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) {
		// Goes through this class's getColumnIndex, so a null cursor gives -1 and throws here as
		// well.
		int index = getColumnIndex(columnName);
		if (index < 0) {
		    throw new IllegalArgumentException("column '" + columnName
		            + "' does not exist");
		}
		return index;
	}

	@Override
	public void close() {
		// Closing a wrapper around a null cursor does nothing.
		if(cursor != null)
			cursor.close();
	}

	@Override
	public int getPosition() {
		return (cursor != null) ? cursor.getPosition() : -1;
	}

	@Override
	public boolean move(int offset) {
		return (cursor != null) ? cursor.move(offset) : false;
		
	}

	@Override
	public boolean moveToPosition(int position) {
		return (cursor != null) ? cursor.moveToPosition(position) : false;
	}

	@Override
	public boolean moveToFirst() {
		return (cursor != null) ? cursor.moveToFirst() : false;
	}

	@Override
	public boolean moveToLast() {
		return (cursor != null) ? cursor.moveToLast() : false;
	}

	@Override
	public boolean moveToNext() {
		return (cursor != null) ? cursor.moveToNext() : false;
	}

	@Override
	public boolean moveToPrevious() {
		return (cursor != null) ? cursor.moveToPrevious() : false;
	}

	@Override
	public boolean isFirst() {
		return (cursor != null) ? cursor.isFirst() : false;
	}

	@Override
	public boolean isLast() {
		// Measured against the capped count: with 250 rows, position 99 counts as last even though
		// the wrapped cursor has more; with 0 rows it is always false.
		return (cursor != null) ? (getCount() > 0 && cursor.getPosition() == getCount() - 1) : false;
	}

	@Override
	public boolean isBeforeFirst() {
		return (cursor != null) ? cursor.isBeforeFirst() : false;
	}

	@Override
	public boolean isAfterLast() {
		// Also capped: with 250 rows, position 100 counts as past the end; with 40 rows, position
		// 40 does. An empty cursor is after last at any position, while a null cursor gives false.
		return (cursor != null) ? ((getCount() == 0 || cursor.getPosition() == getCount())) : false;
	}

	@Override
	public int getColumnCount() {
		return (cursor != null) ? cursor.getColumnCount() : 0;
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return (cursor != null) ? cursor.getBlob(columnIndex) : null;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		if(cursor != null)
			cursor.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	public void deactivate() {
		if(cursor != null)
			cursor.deactivate();
	}

	@Override
	public boolean requery() {
		return (cursor != null) ? cursor.requery() : false;
	}

	@Override
	public boolean isClosed() {
		// A missing cursor reports not closed.
		return (cursor != null) ? cursor.isClosed() : false;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		if(cursor != null)
			cursor.registerContentObserver(observer);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		if(cursor != null)
			cursor.unregisterContentObserver(observer);

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if(cursor != null)
			cursor.registerDataSetObserver(observer);

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if(cursor != null)
			cursor.unregisterDataSetObserver(observer);

	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		if(cursor != null)
			cursor.setNotificationUri(cr, uri);

	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return (cursor != null) ? cursor.getWantsAllOnMoveCalls() : false;
	}

	@Override
	public void setExtras(Bundle extras) {
		// Extras are dropped and not passed to the wrapped cursor.
		return;
	}

	@Override
	public Bundle getExtras() {
		return (cursor != null) ? cursor.getExtras() : null;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return (cursor != null) ? cursor.respond(extras) : null;
	}

	@Override
	public Uri getNotificationUri() {
		// Always null, whatever notification URI the wrapped cursor has.
		return null;
	}

	@Override
	public int getType(int columnIndex) {
		// Always reports FIELD_TYPE_NULL, whatever the column holds, so callers that branch on
		// type should use the typed getters.
		return Cursor.FIELD_TYPE_NULL;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return (cursor != null) ? cursor.getColumnName(columnIndex) : null;
	}
}
