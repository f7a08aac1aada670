/*
 * Keeps the pinned conversations both in the top_threads table and in an in-memory list of
 * TopThread objects, served through one process-wide instance. The list is filled from the table
 * when the instance is built. Later adds, removes and clears write the table and the list
 * together, then call ConversationHelper's setTopOverdue. The include and exclude clauses turn the
 * list into SQL filters on recipient_ids; every public instance method synchronizes on the helper.
 */
package com.nordelor.coolsms.topthread;

import static com.nordelor.coolsms.topthread.TopThreadDatabaseHelper.TopThreadTable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.nordelor.coolsms.coolsmsconv.ConversationHelper;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.topthread.TopThreadDatabaseHelper.TopThreadColumn;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopThreadHelper {
	private static final String TAG = "TopHelper";
	private SQLiteOpenHelper dbHelper;
	private static TopThreadHelper instance;
	/**
	 * Raw list of TopThread; getThreads hands out this same list, not a copy.
	 */
	private List threads;
	
	private TopThreadHelper(Context context) {
        dbHelper = new TopThreadDatabaseHelper(context);
		// Loading in the constructor means the first caller of getInstance pays for the query and
		// the contact resolution.
		loadThreads(context);
	}
	
	/**
	 * Each row's address is split on semicolons into recipients, and their contacts are resolved
	 * before the TopThread is built with the row's _id. Rows with a negative id or an empty
	 * address are skipped. Any error is logged and stops the load, keeping the threads read so
	 * far; the cursor is closed in every case.
	 */
	private synchronized void loadThreads(Context context) {
		threads = new ArrayList();
		
		String[] columns = new String[]{
		        TopThreadColumn._ID
		        ,TopThreadColumn.ADDRESS 
		    };
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
		    db = readDatabase();
		    // Ordered by _id, so the list starts in row-id order.
		    cursor = db.query(TopThreadTable, columns, null, null, null, null, TopThreadColumn._ID);
		    
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    int threadId = cursor.getInt(0);
                    String sThreadAddress = cursor.getString(1);
                    
                    if(threadId >= 0 && !TextUtils.isEmpty(sThreadAddress)) {
                        String[] phones = TextUtils.split(sThreadAddress, ";");
                        NumberList nl = new NumberList();
                        for(String addr: phones) {
                            nl.add(Recipient.create(addr, true));
                        }
                        Conversation.resolveContacts(context, nl, true, 0, false);
                            
                        TopThread newThread = new TopThread(nl);
                        newThread.setId(threadId);
                        
                        threads.add(newThread);
                    }
                } while(cursor.moveToNext());
            }
		} catch(Throwable e) {
		    Loger.e(TAG, "", e);
		} finally {
		    if(cursor != null) cursor.close();
		}
	}
	
	private synchronized SQLiteDatabase readDatabase() {
        return dbHelper.getReadableDatabase();
    }
    
    private synchronized SQLiteDatabase writeDatabase() {
        return dbHelper.getWritableDatabase();
    }
	
	/**
	 * The context from the first call builds the instance; later contexts are ignored.
	 */
	public static synchronized TopThreadHelper getInstance(Context context) {
		if(instance == null) {
			instance = new TopThreadHelper(context);
		}
		return instance;
	}
	
	public synchronized List getThreads() {
		return threads;
	}
	
	/**
	 * Nothing happens when the joined address is empty or an equal thread (same numbers) is
	 * already pinned. The insert's row id becomes the thread id; a failed insert leaves id at -1,
	 * so neither the list nor ConversationHelper is touched.
	 */
	public synchronized void addThread(Context context, NumberList recipients) {
	    String sThreadAddress = recipients.toJoinedString();
        
        TopThread newThread = new TopThread(recipients);
        
	    if(!TextUtils.isEmpty(sThreadAddress) 
	            && !threads.contains(newThread)) {
	        ContentValues values = new ContentValues();
	        values.put(TopThreadColumn.ADDRESS, sThreadAddress);
	        
	        int id = -1;
	        
	        try {
	            id = (int)writeDatabase().insert(TopThreadTable, null, values);
	        } catch(Throwable e) {
	            Loger.e(TAG, "", e);
	            
	            id = -1;
	        }
	        
	        if(id >= 0) {
	            newThread.setId(id);
	            
	            threads.add(newThread);
                
                notifyChanged(context); 
	        }
	    }
	}
	
	/**
	 * A matching entry is deleted from the table by its id and removed from the list, with a
	 * change notice each time. A failed delete is only logged, and the entry still leaves the
	 * list.
	 */
	public synchronized void removeThread(Context context, NumberList recipients) {
		for(int i=0;i<threads.size();i++) {
			TopThread thread = (TopThread)threads.get(i);
			if(NumberList.sameNumbers(thread.getRecipients(), recipients)) {
			    try {
			        String[] whereArgs = new String[]{
			                String.valueOf(thread.getId())
			        };
			        writeDatabase().delete(TopThreadTable, TopThreadColumn._ID + " = ?", whereArgs);
			    } catch(Throwable e) {
	                Loger.e(TAG, "", e);
	            }
                
                threads.remove(thread);
				
				notifyChanged(context);
			}
		}
	}
	
	public synchronized boolean containsThread(NumberList recipients) {
	    // The lookup uses TopThread.equals, so only the numbers matter, not the id.
	    TopThread topThread = new TopThread(recipients);
		return threads.contains(topThread);
	}
	
	/**
	 * The list is emptied and the change signalled before the table delete; if the delete fails,
	 * the rows remain and come back when the table is next loaded.
	 */
	public synchronized void clearThreads(Context context) {
		threads.clear();
		
        notifyChanged(context);
		
        try {
            writeDatabase().delete(TopThreadTable, null, null);
        } catch(Throwable e) {
            Loger.e(TAG, "", e);
        }
	}
	
	/**
	 * Builds a filter such as recipient_ids NOT IN ('5 12','7') from each thread's space-joined
	 * recipient ids, skipping threads that have none; with no pinned threads it returns an empty
	 * string.
	 */
	public synchronized String getExcludeClause() {
		StringBuilder excludeClause = new StringBuilder();
		
		List topThreads = getThreads();
		if(topThreads != null && topThreads.size() > 0) {
		    excludeClause.append("recipient_ids");
			excludeClause.append(" NOT IN (");
			
			int i = 0;
			Iterator iter = topThreads.iterator();
			while(iter.hasNext()) {
				TopThread topThread = (TopThread)iter.next();
				String topId = topThread.getRecipientIdString();
				if(!TextUtils.isEmpty(topId)) {
		            if(i != 0) {
		                excludeClause.append(",'").append(topId).append("'");
		            } else {
		                excludeClause.append("'").append(topId).append("'");
		            }
		            i++;
				}
			}
			
			excludeClause.append(")");
		}
		if(Loger.isD()) {
			Loger.i(TAG, "ExcludeClause: " + excludeClause);
		}
		return excludeClause.toString();
	}
	
	/**
	 * Mirrors getExcludeClause with IN, selecting the pinned conversations instead of leaving them
	 * out.
	 */
	public synchronized String getIncludeClause() {
		StringBuilder includeClause = new StringBuilder();
		
		List topThreads = getThreads();
		if(topThreads != null && topThreads.size() > 0) {
		    includeClause.append("recipient_ids");
		    includeClause.append(" IN (");
			
		    int i = 0;
			Iterator iter = topThreads.iterator();
			while(iter.hasNext()) {
				TopThread topThread = (TopThread)iter.next();
				String topId = topThread.getRecipientIdString();
				if(!TextUtils.isEmpty(topId)) {
		            if(i != 0) {
		                includeClause.append(",'").append(topId).append("'");
		            } else {
		                includeClause.append("'").append(topId).append("'");
		            }
		            i++;
				}
			}
			
			includeClause.append(")");
		}
		if(Loger.isD()) {
			Loger.i(TAG, "IncludeClause: " + includeClause);
		}
		return includeClause.toString();
	}
	
	/**
	 * Each entry is inserted at the front, so the result holds the recipient-id strings in reverse
	 * list order; threads with no ids are left out.
	 */
	public synchronized List getRecipientAddresses() {
		List topThreadRecipients = new ArrayList();
		for(int i=0;i<threads.size();i++) {
			TopThread current = (TopThread)threads.get(i);
			String recipients = current.getRecipientIdString();
			if(!TextUtils.isEmpty(recipients))
				topThreadRecipients.add(0, recipients);
		}
		return topThreadRecipients;
	}
	
	/**
	 * Defaults to true when the preference was never set; a failure reading preferences yields
	 * false.
	 */
	public static boolean isShowTopTip(Context context) {
	    boolean result = false;
	    try {
	        result = PreferenceManager.getDefaultSharedPreferences(context)
	        .getBoolean("pref_key_is_show_top_tip", true);
	    } catch(Throwable e) {}
	    
	    return result;
	}
	
	/**
	 * commit writes synchronously; any error is swallowed.
	 */
	public static void setShowTopTip(Context context, boolean isShow) {
	    try {
	        PreferenceManager.getDefaultSharedPreferences(context)
	        .edit().putBoolean("pref_key_is_show_top_tip", isShow).commit();
	    } catch(Throwable e) {}
	}
	
	public synchronized boolean hasThreads() {
		return threads.size() > 0;
	}
	
	/**
	 * The context argument is unused; the change is signalled only by calling ConversationHelper's
	 * setTopOverdue.
	 */
	private void notifyChanged(Context context) {
        ConversationHelper.getInstance().setTopOverdue();
	}
}
