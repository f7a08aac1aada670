/*
 * Keeps a local SQLite copy of billing purchases, one row per product id, and answers ownership
 * questions from it. A single process-wide instance wraps the shared SubscriptionDbHelper. Every
 * read goes through queryAllPurchases, which rebuilds Purchase objects from all rows, and the
 * lookup methods then filter that list in memory. Writes use replace inside a transaction, so a
 * stored product is overwritten rather than duplicated, and writes clear the SvipUtils cache.
 * saveAll is the full sync path: it removes the 'subs' rows, writes the new list, then reports
 * purchases to the tracker when querySvip finds the yearly product.
 */
package com.nordelor.coolsms.purchase.subscription;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nordelor.tracking.core.PurchaseTracker;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subscription database manager.
 */
public class SubscriptionDatabaseManager {
	
	/**
	 * Shared helper singleton; no method here closes the databases it hands out, so they stay open
	 * across calls.
	 */
	private SubscriptionDbHelper dbHelper;
	private static final String TAG = "SubsDatabaseManager";
	private static SubscriptionDatabaseManager sInstance;
	private static Object sLock = new Object();

	private SubscriptionDatabaseManager(Context context) {
		dbHelper = SubscriptionDbHelper.getInstance(context);
	}

	/**
	 * Lazily creates the singleton with double-checked locking. A null context falls back to the
	 * application object, and the context only matters on the first call, where it is reduced to
	 * the application context; later callers' contexts are ignored.
	 */
	public static SubscriptionDatabaseManager getInstance(Context context) {
		if (context == null) {
			context = MmsApp.getApplication();
		}
		if (sInstance == null) {
			synchronized (sLock) {
				if (sInstance == null)
					sInstance = new SubscriptionDatabaseManager(context.getApplicationContext());
			}
		}
		return sInstance;
	}

	/** Matches the given value against the order id of each stored purchase. */
	public boolean hasPurchasedSku(String sku) {
		// An empty table makes queryAllPurchases return null, which counts as no match.
		List list = queryAllPurchases();
		if (list == null || list.size() == 0) {
			return false;
		}
		Iterator iterator = list.iterator();
		// Advances until an order id equals sku; running out of elements returns false.
		do {
			if (!iterator.hasNext()) {
				return false;
			}
		} while (!sku.equals(((Purchase) iterator.next()).getOrderId()));
		return true;
	}

	/** Whether a purchase of the given product is stored. */
	public boolean isPurchased(String productId) {
		// A null list covers both an empty table and a failed query.
		List list = queryAllPurchases();
		if (list == null || productId == null) {
			return false;
		}
		for (Object p : list) {
			if (productId.equals(((Purchase) p).getProductId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads every row into Purchase objects. Returns null, not an empty list, when the table has
	 * no rows or when opening or querying throws, so callers must check for null. Only the cursor
	 * is closed; the database stays open.
	 */
	public java.util.List queryAllPurchases() {
		Loger.d(TAG, "queryAllPurchasedItem");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<Purchase> purchaseList = null;
		try {
			db = dbHelper.getReadableDatabase();
			StringBuilder stringbuf = new StringBuilder();
			stringbuf.append("select * from ").append("coolsms_subscription_details");
			String sql = stringbuf.toString();
			Loger.d(TAG, "queryAllPurchasedItem sql: " + sql);
			cursor = db.rawQuery(sql, null);
			// The list is created only when rows exist, which is why an empty table yields null.
			if (cursor.getCount() > 0) {
				purchaseList = new ArrayList<Purchase>();
				while (cursor.moveToNext()) {					
					Purchase purchase = new Purchase();
					purchase.orderId = cursor.getString(cursor.getColumnIndex("orderId"));					
					purchase.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
					purchase.productId = cursor.getString(cursor.getColumnIndex("productId"));
					purchase.purchaseState = cursor.getInt(cursor.getColumnIndex("purchaseState"));
					purchase.purchaseTime = cursor.getLong(cursor.getColumnIndex("purchaseTime"));					
					purchase.type = cursor.getString(cursor.getColumnIndex("type"));
					purchase.setAutoRenewing(cursor.getInt(cursor.getColumnIndex("autoRenewing")));					
					purchaseList.add(purchase);
				}
				Loger.d(TAG, (new StringBuilder()).append("queryAllPurchasedItem size: ").append(purchaseList.size()).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, (new StringBuilder()).append("queryAllPurchasedItem error: ").append(ex.getMessage()).toString());
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return purchaseList;
	}

	/**
	 * Removes only rows whose type is 'subs'; rows of other types survive. Errors are logged and
	 * swallowed, and endTransaction without setTransactionSuccessful rolls the delete back.
	 */
	public void deleteAll() {
		Loger.d(TAG, "deleteAllPurchasedItem");
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			StringBuilder stringbuf = new StringBuilder();
			stringbuf.append("delete from ").append("coolsms_subscription_details");
			stringbuf.append(" where type = 'subs'");
			String sql = stringbuf.toString();
			Loger.d(TAG, (new StringBuilder()).append("deleteAllPurchasedItem sql: ").append(sql).toString());
			db.execSQL(sql);
			db.setTransactionSuccessful();
			Loger.d(TAG, "deleteAllPurchasedItem success");
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "deleteAllPurchasedItem error: " + ex.getMessage());
		} finally {
			// db stays null if opening failed, leaving no transaction to end.
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Writes each Purchase with replace, which drops any existing row with the same productId
	 * primary key first. For example, two entries for one product leave only the later one. All
	 * rows share one transaction, so an exception on any row discards the whole batch.
	 */
	public void replaceAll(java.util.List purchaseList) {
		SQLiteDatabase db = null;
		Loger.d(TAG, "updateAllPurchaseList");
		if (purchaseList == null || purchaseList.isEmpty()) {
			return;
		}
		
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			for (int i = 0; i < purchaseList.size(); i++) {
				Purchase purchase = (Purchase) purchaseList.get(i);
				db.replace("coolsms_subscription_details", null, toContentValues(purchase));
			}
			db.setTransactionSuccessful();
			Loger.d(TAG, "updateAllPurchaseList successful");
		} catch (Exception ex) {
			ex.printStackTrace();
			Loger.e(TAG, (new StringBuilder()).append("updateAllPurchaseList error: ").append(ex.getMessage()).toString());
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
					Loger.e(TAG, "updateAllPurchaseList endTransaction error");
				}
			}
		}
		// Runs after every non-empty call, whether or not the transaction committed; a null or
		// empty list returns before reaching it.
		SvipUtils.clearSvipCache();
	}

	/**
	 * The delete and the rewrite are separate transactions, so a failure in replaceAll leaves the
	 * 'subs' rows already removed. Rows of other types are not deleted but are overwritten when
	 * the new list has the same productId.
	 */
	public void saveAll(java.util.List purchaseList) {
		deleteAll();
		replaceAll(purchaseList);
		if(SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")){
			PurchaseTracker.trackPurchases(MmsApp.getMmsApp());
		}
	}

	/**
	 * Column names must match the table built by SubscriptionDbHelper and the names read back in
	 * queryAllPurchases.
	 */
	public ContentValues toContentValues(Purchase purchase) {
		ContentValues values = new ContentValues();
		values.put("orderId", purchase.getOrderId());		
		values.put("packageName", purchase.getPackageName());
		values.put("productId", purchase.getProductId());
		values.put("purchaseState", purchase.getPurchaseState());
		values.put("purchaseTime", purchase.getPurchaseTime());		
		values.put("type", purchase.getType());
		values.put("autoRenewing", purchase.getAutoRenewing());
		return values;
	}

	/**
	 * Returns the row id from replace, or -1 for a null purchase or when the write fails or
	 * throws. The SvipUtils cache is cleared only when a row was written.
	 */
	public long insertPurchase(Purchase purchase) {
		SQLiteDatabase db = null;
		Loger.d(TAG, "insertPurchaseItem");
		long result = -1;
		if (purchase == null) {
			return result;
		}

		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			result = db.replace("coolsms_subscription_details", null, toContentValues(purchase));
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			Loger.d(TAG, (new StringBuilder()).append("insertPurchaseItem error: ").append(ex.getMessage()).toString());
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
					Loger.e(TAG, "insertPurchaseItem endTransaction error");
				}
			}
		}
		Loger.d(TAG, (new StringBuilder()).append("insertPurchaseItem result: ").append(result).toString());
		if (result != -1) {
			SvipUtils.clearSvipCache();
		}
		return result;
	}

	/**
	 * Filters all stored purchases down to the yearly product id. Returns null when nothing is
	 * stored, and an empty list when rows exist but none is yearly.
	 */
	public java.util.List getSubscriptionPurchases() {
		Loger.d(TAG, "getSubsPurchaseList");
		java.util.List allPurchaseList = queryAllPurchases();
		java.util.List subsPurchaseList = null;
		if (allPurchaseList != null && !allPurchaseList.isEmpty()) {
			subsPurchaseList = new ArrayList();
			for (int i = 0; i < allPurchaseList.size(); i++) {
				Purchase purchase = (Purchase) allPurchaseList.get(i);
				if (isYearlySku(purchase.getProductId())) {
					subsPurchaseList.add(purchase);
				}
			}

			Loger.d(TAG, (new StringBuilder()).append("getSubsPurchaseList subsPurchaseList size: ").append(subsPurchaseList.size())
					.toString());
		}
		return subsPurchaseList;
	}

	private boolean isYearlySku(String purchaseProductId) {
		return "com.nordelor.sms.svip.yearly".equals(purchaseProductId);
	}

	/**
	 * The filtered list only holds yearly purchases, so any non-empty list returns true at its
	 * first element, and a null or empty list returns false.
	 */
	public boolean hasYearlySubscription() {
		java.util.List list = getSubscriptionPurchases();
		boolean result = false;
		if (list == null || list.isEmpty()) {
			return result;
		}
		for (int i = 0; i < list.size(); i++) {
			Purchase purchase = (Purchase) list.get(i);
			if (isYearlySku(purchase.getProductId())) {
				result = true;
				break;
			}
		}
		return result;
	}
}
