/*
 * Opens the SQLite file coolsms_subscription.db at schema version 1 and creates the single table
 * that SubscriptionDatabaseManager reads and writes. One instance is built lazily on the
 * application context and shared by all callers.
 */
package com.nordelor.coolsms.purchase.subscription;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordelor.coolsms.MmsApp;

public class SubscriptionDbHelper extends SQLiteOpenHelper {	
	
	private static SubscriptionDbHelper sInstance;
	private static Object sLock = new Object();
	
	private SubscriptionDbHelper(Context context) {
        super(context, "coolsms_subscription.db",  null, 1);
    }
	
    /**
     * Only the first call's context is used; a null context falls back to the application object.
     */
    public static SubscriptionDbHelper getInstance(Context context) {
        if (context == null) {
            context = MmsApp.getApplication();
        }
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null)
                    sInstance = new SubscriptionDbHelper( context.getApplicationContext());
            }
        }
        return sInstance;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	private void createTables(SQLiteDatabase db) {		
		StringBuilder dbSqlbuf=new StringBuilder();		
		// productId is the primary key, so the manager's replace calls keep at most one row per
		// product.
		dbSqlbuf.append("CREATE TABLE").append(" IF NOT EXISTS ").append("coolsms_subscription_details").append("(")
		.append("productId").append(" TEXT PRIMARY KEY").append(",")	
		.append("type").append(" TEXT").append(",")	
		.append("packageName").append(" TEXT").append(",")
		.append("purchaseTime").append(" INTEGER").append(",")		
		.append("purchaseState").append(" INTEGER").append(",")
		.append("autoRenewing").append(" INTEGER").append(",")
		.append("orderId").append(" TEXT")		
		.append(")");	
	    db.execSQL(dbSqlbuf.toString());
	}
	

    /**
     * Nothing runs here, so raising the version would leave the existing table and its columns
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    }
}
