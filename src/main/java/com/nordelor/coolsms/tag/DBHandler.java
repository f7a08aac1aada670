/*
 * Runs SQLite work against one MessageBoxDbHelper database, either directly on the calling thread
 * or queued to a background looper that every instance shares. Each start call packs its arguments
 * into a QueryMessage and sends it to the WorkerHandler. The message carries the caller's token as
 * what and an operation code in arg1: 1 query, 2 insert, 3 update, 4 delete. The worker stores the
 * result in the same object and sends it back to this handler on the main looper. handleMessage
 * then routes it by that code to an onComplete hook that subclasses override. Both sides lock on
 * the class, so a database operation and a completion callback never overlap.
 */
package com.nordelor.coolsms.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordelor.coolsms.util.HandlerThreadManager;

@Deprecated
public class DBHandler extends Handler {
	private Handler workerHandler;
	
	/**
	 * Shared by all instances; the first constructor sets it under the class lock, and only
	 * quitThread clears it.
	 */
	private static Looper looper = null;
	public MessageBoxDbHelper DBHelper;
	
	@Deprecated
	public DBHandler(Context context, String dbName, int version) {
        // Worker replies are handled on the main looper, so onQueryComplete and the other hooks
        // run on the main thread.
        super(Looper.getMainLooper());
        
        synchronized (DBHandler.class){
            if (looper == null) {
                looper = HandlerThreadManager.getInstance().getHandlerThread().getLooper();
            }
        }
        
        DBHelper = new MessageBoxDbHelper(context, dbName, version);
        workerHandler = new WorkerHandler(looper, context);	
	}
	
	public void closeDb(){
		
	}
	
	/**
	 * Runs synchronously on the calling thread; the arguments are, in order, table, columns,
	 * selection, selection arguments, group by, having and order by. The caller owns the returned
	 * cursor and must close it; a null table gives null.
	 */
	public Cursor query(String table, String ret[], String str, String strValus[], String t, String t1, String t2){
		Cursor cursor = null;
		if(table == null)
			return null;
		
		SQLiteDatabase database = DBHelper.getReadableDatabase();
		cursor = database.query(table, ret, str, strValus, t, t1, t2);
		
		return cursor;
	}
	
	/**
	 * Returns the new row id, or -1 for a null table; SQLiteDatabase.insert also returns -1 when
	 * the insert fails, so -1 covers both cases.
	 */
	public long insert(String table, String str, ContentValues contentValues){
		long ret = -1;
		if(table == null)
			return ret;
		
		SQLiteDatabase database = DBHelper.getReadableDatabase();
		ret = database.insert(table, str, contentValues);
		
		return ret;
	}
	
	public long update(String table, ContentValues contentValues, String str, String[] strValues){
		long ret = -1;
		if(table == null)
			return ret;
		
		SQLiteDatabase database = DBHelper.getReadableDatabase();
		ret = database.update(table, contentValues, str, strValues);
		
		return ret;
	}
	
	public long delete(String table, String str, String[] strValues){
		long ret = -1;
		if(table == null)
			return ret;
		
		SQLiteDatabase database = DBHelper.getReadableDatabase();
		ret = database.delete(table, str, strValues);
		
		return ret;
	}
	
	public void execSQL(String sql){
		if(sql == null)
			return;
		SQLiteDatabase database = DBHelper.getWritableDatabase();
		database.execSQL(sql);
	}
	
	public SQLiteDatabase getDb(){
		return DBHelper.getWritableDatabase();
	}
	
	/**
	 * Only drops the shared reference: the thread is not stopped, existing WorkerHandlers keep
	 * their looper, and the next constructor fetches the looper again.
	 */
	public void quitThread() {
		if (looper != null) {
			looper = null;
		}
	}
	
	/**
	 * Queues the query and returns at once; the cursor reaches onQueryComplete with the same
	 * token. ret is the projection, str and strValues are the selection and its arguments, and t2
	 * is the order by.
	 */
	public final void startQuery(String table, int token, String[] ret, 
			String str, String[] strValues, String t2) {
		Message message = workerHandler.obtainMessage(token);
        message.arg1 = 1; /*Query Token*/
         
        QueryMessage queryMessage = new QueryMessage();
        queryMessage.handler = this;
        queryMessage.selection = str;
        queryMessage.selectionArgs = strValues;
        queryMessage.projection = ret;
        queryMessage.table = table;
        queryMessage.orderBy = t2;
        message.obj = queryMessage;
        
        workerHandler.sendMessage(message);
	}
	
	public final void startInsert(String table, int token, ContentValues contentValues) {
		Message message = workerHandler.obtainMessage(token);
        message.arg1 = 2; /*Insert Token*/
        
        QueryMessage queryMessage = new QueryMessage();
        queryMessage.table = table;
        queryMessage.handler = this;
        queryMessage.values = contentValues;
        message.obj = queryMessage;
        
        workerHandler.sendMessage(message);
	}
	
	public final void startDelete(String table, int token, String str, String values[]) {
		Message message = workerHandler.obtainMessage(token);
        message.arg1 = 4; /*Delete Token*/
        
        QueryMessage queryMessage = new QueryMessage();
        queryMessage.table = table;
        queryMessage.selection = str;
        queryMessage.selectionArgs = values;
        queryMessage.handler = this;
        message.obj = queryMessage;
        
        workerHandler.sendMessage(message);
	}
	
	public final void startUpdate(String table, int token, String str, String values[], ContentValues contentValues) {
		Message message = workerHandler.obtainMessage(token);
        message.arg1 = 3; /*Update Token*/
        
        QueryMessage queryMessage = new QueryMessage();
        queryMessage.table = table;
        queryMessage.selection = str;
        queryMessage.selectionArgs = values; 
        queryMessage.handler = this;
        queryMessage.values = contentValues;
        message.obj = queryMessage;

        workerHandler.sendMessage(message);
	}
	
	@Override
	public final void handleMessage(Message msg) {
		QueryMessage queryMessage = (QueryMessage) msg.obj;
		int token = msg.what;
		int op = msg.arg1;
		synchronized (DBHandler.class) {
			switch (op) {
			case 1: //start query
				Cursor cursor = (Cursor) queryMessage.result;
				// A null or already closed cursor gets no callback, so the caller never hears back
				// for that token.
				if ((cursor != null) && !cursor.isClosed()) {
					// Touch the cursor before handing it on
					cursor.getCount();
					onQueryComplete(token, (Cursor) queryMessage.result);
				}
				break;
			case 2:
				// The worker boxes insert's long as a Long and the update or delete int as an
				// Integer, and these casts rely on that.
				Long insertResult = (Long) queryMessage.result;
				onInsertComplete(token, insertResult.longValue());
				break;
			case 3:
				onUpdateComplete(token, (Integer) queryMessage.result);
				break;
			case 4:
				onDeleteComplete(token, (Integer) queryMessage.result);
				break;
			}
			return;
		}
	}
	
	protected void onQueryComplete(int token, Cursor cursor) {
		return;
	}

	protected void onInsertComplete(int token, long l ) {
		return ;
	}
	
	protected void onDeleteComplete(int token, int i) {
		return ;
	}
    
    protected void onUpdateComplete(int token, int i) {
		return ;
	}
	
	/**
	 * Carries one request to the worker and its result back; the worker writes result into this
	 * same object before replying.
	 */
	protected static final class QueryMessage {
        public Handler handler;
        public String table;
        public String orderBy;
        public String[] projection;
        public String[] selectionArgs;
        public Object result;
        public String selection;
        public ContentValues values;
    }
	
	protected class WorkerHandler extends Handler {
		public SQLiteDatabase MessagingDB;
	
		public WorkerHandler(Looper looper, Context context) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			QueryMessage queryMessage = (QueryMessage) msg.obj;
			int token = msg.what;
			int op = msg.arg1; /*get message type*/
			synchronized (DBHandler.class) {
				try {
					MessagingDB = DBHelper.getWritableDatabase();
				} catch(IllegalStateException e) {
					return;
				}catch(SQLiteException e) {
					return;
				}

				// An unknown code leaves result null; the reply is still sent, and the main-side
				// switch ignores it.
				switch (op){
				case 1: //query
					queryMessage.result = MessagingDB.query(queryMessage.table, queryMessage.projection, queryMessage.selection, queryMessage.selectionArgs, null, null, queryMessage.orderBy);
					break;
				case 2: //insert
					queryMessage.result = MessagingDB.insert(queryMessage.table, null, queryMessage.values);
					break;
				case 3: //update
					queryMessage.result = MessagingDB.update(queryMessage.table, queryMessage.values, queryMessage.selection, queryMessage.selectionArgs);
					break;
				case 4: //delete
					queryMessage.result = MessagingDB.delete(queryMessage.table, queryMessage.selection, queryMessage.selectionArgs);
					break;
				}	
			}
			
			/* send result back to UI thread by using same handler */
			Message reply = queryMessage.handler.obtainMessage(token);
			// The reply keeps the token and the operation code and goes to the handler stored by
			// the start call, so it is handled on the main looper.
			reply.obj = queryMessage;
			reply.arg1 = msg.arg1;
			reply.sendToTarget();
		}

	}
}
