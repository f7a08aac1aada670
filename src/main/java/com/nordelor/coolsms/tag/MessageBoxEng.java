/*
 * Keeps one shared instance that holds a list of cached box records and a TagDbHandler on
 * MessageBox.db. getBoxById reads only the cache. getBoxByType reads the database on the calling
 * thread while the cache is empty, and the cache otherwise. updateBox queues the password and lock
 * flag write on the background handler and patches the cached record at once, so the cache can run
 * ahead of the database.
 */
package com.nordelor.coolsms.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.util.HandlerThreadManager;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBoxEng {
	
	public static String TAG = "MMS/MessageBoxEng";

	public static int version = 1;
	/**
	 * Iterators walk a snapshot, so reads need no lock while the list changes; items are cast to
	 * TagInfo.
	 */
	private CopyOnWriteArrayList boxes;
	
	private static volatile MessageBoxEng instance;
	private TagDbHandler dbHandler = null;
	private Looper looper = null;
	
	private MessageBoxEng() {
		boxes = new CopyOnWriteArrayList();
		dbHandler = new TagDbHandler(MmsApp.getApplication(), "MessageBox.db", AppConfig.fontSize);
		synchronized (MessageBoxEng.class) {
			if (looper == null) {
				looper = HandlerThreadManager.getInstance().getHandlerThread().getLooper();
			}
		}
	}
	
	/**
	 * Builds the instance on first call, which opens the database helper and fetches the shared
	 * looper.
	 */
	public static synchronized MessageBoxEng getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}
	
	public static void init() {
		if(instance == null) {
			instance = new MessageBoxEng();
		}
	}
	
	private final class TagDbHandler extends DBHandler {
		
		public TagDbHandler(Context context, String dbName, int version) {
			super(context, dbName, version);
		}

		/**
		 * Any exception from closing is swallowed.
		 */
		@Override
		public void closeDb() {
			try {
				super.closeDb();
			} catch (Exception e) {

			}
		}
		
		/**
		 * These overrides only call the no-op defaults, so finished requests, including the update
		 * from updateBox, lead to no further action.
		 */
		@Override
		protected void onQueryComplete(int token, Cursor cursor) {
			super.onQueryComplete(token, cursor);
		}
		
		@Override
		protected void onInsertComplete(int token, long l ) {
			super.onInsertComplete(token, l);
		}
		
		@Override
		protected void onDeleteComplete(int token, int i) {
			super.onDeleteComplete(token, i);
		}
	    
	    @Override
	    protected void onUpdateComplete(int token, int i) {
			super.onUpdateComplete(token, i);
		}
	}
	
	public TagInfo getBoxById(int boxId) {
		TagInfo tagInfo = null;
		Iterator iterator = boxes.iterator();
		while (iterator.hasNext()) {
			TagInfo temp = (TagInfo) iterator.next();
			// Gives null when the box is not cached; the database is not consulted.
			if (temp != null && (temp.boxId == boxId)) {
				tagInfo = temp;
				break;
			}
		}
		
		return tagInfo;
	}
	
	public TagInfo getBoxByType(int type) {
		TagInfo tagInfo = null;
		Cursor cursor = null;
		try {
			// An empty cache sends the lookup to the database on the calling thread, and the first
			// matching row wins.
			if (boxes == null || boxes.size() <= 0) {
				String tempWhere = "MessageBoxType" + " = " + String.valueOf(type);
				cursor = dbHandler.query("MessageBoxTable",
						TagConstants.boxColumns,
						tempWhere,
						null,
						null,
						null,
						null);
				if (cursor != null && cursor.moveToFirst() ) {
					tagInfo = new TagInfo();
					tagInfo.boxId = cursor.getInt(0);
					tagInfo.label = cursor.getString(1);
					tagInfo.type = type;
					tagInfo.count = cursor.getInt(3);
					tagInfo.unsettledCount = cursor.getInt(4);
					// Columns 5, 8 and 7 must be non-null. An exception is printed, and any partly
					// filled TagInfo is still returned.
					tagInfo.locked = cursor.getString(5).equals("true") ? true : false;
					tagInfo.password = cursor.getBlob(6);
					tagInfo.visible = cursor.getString(8).equals("true") ? true : false;
					tagInfo.editable = cursor.getString(7).equals("true") ? true : false;
					String temp = cursor.getString(9);
					tagInfo.encrypted = (temp != null && temp.equals("true")) ? true : false;
					tagInfo.backupFile = cursor.getString(10);
					tagInfo.backupTime = cursor.getLong(11);
					tagInfo.backupCount = cursor.getInt(12);
					tagInfo.createTime = cursor.getInt(13);
				}
			}else {
				synchronized(instance) {
					Iterator iterator = boxes.iterator();
					while (iterator.hasNext()) {
						TagInfo temp = (TagInfo) iterator.next();
						// Returns the cached object itself, so changes to it also change the
						// cache.
						if (temp != null && (temp.type == type)) {
							tagInfo = temp;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tagInfo;
	}
	
	public void updateBox(TagInfo tagInfo) {
		if(tagInfo != null) {
			String whereArgs[] = {String.valueOf(tagInfo.boxId)};
			ContentValues values = new ContentValues();
			byte[] password = tagInfo.password;
			values.put("MessageBoxPwd", password);
			values.put("MessageBoxIsEncryption", tagInfo.locked? "true":"false");
			// Token 4617 comes back in onUpdateComplete, which does nothing here.
			dbHandler.startUpdate("MessageBoxTable", 4617,
					"_id = ?", whereArgs, values);
			
			// The cache is patched before the queued write has run, so readers see the new values
			// first.
			TagInfo cachedBox = getBoxById(tagInfo.boxId);
			if(cachedBox != null) {
				cachedBox.password = password;
				cachedBox.locked = tagInfo.locked;
			}
		}
	}
}
