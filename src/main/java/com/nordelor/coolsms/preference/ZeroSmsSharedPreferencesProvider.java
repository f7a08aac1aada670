/*
 * Content provider that serves the app's shared preferences for reading through query. A caller
 * names the preferences file and key in the URI path, passes the value type and its default
 * through the projection, and gets back a one-row cursor whose single column is named value.
 */
package com.nordelor.coolsms.preference;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.nordelor.coolsms.ui.SharedPrefsHelper;

public class ZeroSmsSharedPreferencesProvider extends ContentProvider {
	
	public static final String PARAM_VALUE = "value";
	public final static String TYPE_STRING  = "string";
	public final static String TYPE_INT  = "int";
	public final static String TYPE_FLOAT  = "float";
	public final static String TYPE_BOOLEAN = "boolean";
	public final static Uri SHARED_PREFERENCES_URI = Uri.parse("content://zeropreferences/shared");
	public final static String TYPE_LONG  = "long";
	public final static String TYPE_CONTAIN  = "contain";
	
	public ZeroSmsSharedPreferencesProvider () {
	}
	
	@Override
	public boolean onCreate () {
		return true;
	}
	
	@Override
	public  Cursor query (Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		 MatrixCursor c = null ; 
		// Needs exactly three path segments: SHARED_PREFERENCES_URI plus /p/k gives shared, p, k,
		// so segment 1 picks the preferences for p and segment 2 is the key. With projection
		// {"int","5"} the row holds getInt(k, 5); any other shape or type name returns null.
		if(uri.getPathSegments().size() == 3 && projection != null && projection.length == 2){
		 String packageName = uri.getPathSegments().get(1);
		 String key = uri.getPathSegments().get(2);
		 SharedPreferences sp = SharedPrefsHelper.getPreferences(getContext(), packageName);
		 if(TYPE_STRING.equalsIgnoreCase(projection[0])){
			String value = sp.getString(key, projection[1]);
			c = new MatrixCursor(new String[]{PARAM_VALUE});
			c.addRow(new Object[]{value});
		}else if(TYPE_INT.equalsIgnoreCase(projection[0])){
			// The default text must parse as the requested number type, otherwise valueOf throws
			// NumberFormatException.
			int value = sp.getInt(key, Integer.valueOf(projection[1]));
			c = new MatrixCursor(new String[]{PARAM_VALUE});
			c.addRow(new Object[]{value});
		}else if(TYPE_FLOAT.equalsIgnoreCase(projection[0])){
			float value = sp.getFloat(key, Float.valueOf(projection[1]));
			c = new MatrixCursor(new String[]{PARAM_VALUE});
			c.addRow(new Object[]{value});
		} else if (TYPE_LONG.equalsIgnoreCase(projection[0])){
			long value = sp.getLong(key, Long.valueOf(projection[1]));
			c = new MatrixCursor(new String[]{PARAM_VALUE});
			c.addRow(new Object[]{value});
		} else if(TYPE_BOOLEAN.equalsIgnoreCase(projection[0])){
			// Booleans go out as 1 or 0, and Boolean.valueOf reads any default other than true, in
			// any case, as false.
			boolean value = sp.getBoolean(key, Boolean.valueOf(projection[1]));
			c = new MatrixCursor(new String[]{PARAM_VALUE});
			int blValue = value?1:0;
			c.addRow(new Object[]{blValue});
		} else if (TYPE_CONTAIN.equals(projection[0])){
			
			boolean bl = sp.contains(key);
			
			c = new MatrixCursor(new String[]{PARAM_VALUE});
			c.addRow(new Object[]{bl?1:0});
		
		}

			
		}
		
		return c ;
	}
	
	@Override
	public String getType (Uri uri) {
		// Currently not supported
		return null ;
	}
	
	@Override
	public Uri insert (Uri uri, ContentValues values) {
		// Stub
		return null ;
	}
	
	@Override
	public int delete (Uri uri, String selection, String[] selectionArgs) {
		// Stub
		return 1 ;
	}
	
	@Override
	public int update (Uri uri, ContentValues ContentValues, String selection,
			String[] selectionArgs) {
		// Stub
		return 1 ;
	}

}
