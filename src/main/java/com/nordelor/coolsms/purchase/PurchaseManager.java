/*
 * Keeps a process-wide singleton that decides whether a product is owned and manages one shared
 * progress dialog. canPurchase answers at once from a yearly VIP subscription or the local
 * purchase database. Otherwise it asks the coin service, reports the result later through
 * PurchaseCallback and stores a positive answer in the database.
 */
package com.nordelor.coolsms.purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.evrotia.commerce.tokencoin.TokenCoinApi;
import com.evrotia.commerce.tokencoin.account.PurchasedCommodityHttpRequest.IPurchasedCommodityRequestListener;
import com.evrotia.commerce.tokencoin.databean.PurchasedCommodity;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
	
	private ProgressDialog progressDialog;
	private static PurchaseManager mInstance;
	
	public static synchronized PurchaseManager getInstance() {
		if (mInstance == null) {
			mInstance = new PurchaseManager();
		}
		return mInstance;
	}
	
	/**
	 * A true return means the product is owned now, and the callback is not called. False means
	 * the answer is not yet known, and the callback later gets the remote result.
	 */
	public boolean canPurchase(Context context, final String productId, final SubscriptionDatabaseManager dbManager, final PurchaseCallback callback) {
	
		if(SvipUtils.querySvip(context, "com.nordelor.sms.svip.yearly")
				|| dbManager.isPurchased(productId)) {
			return true;
		}
		
		List<String> commodityIds = new ArrayList<String>();
		commodityIds.add(productId);
		
		TokenCoinApi api = TokenCoinApi.getInstance(MmsApp.getMmsApp());
		api.queryCommoditysIsPuchased(null, commodityIds, false, new IPurchasedCommodityRequestListener() {
			
			@Override
			public void onPurchasedCommodityReqSuccess(
					List<PurchasedCommodity> purchasedCommoditys) {
				boolean isPurchased = false;
				
				if (purchasedCommoditys != null && purchasedCommoditys.size() > 0) {
					for (PurchasedCommodity purchasedCommodity : purchasedCommoditys) {
						if (productId.equals(purchasedCommodity.mCommodityId)) {
							isPurchased = true;
							break;
						}
					}
				}
				
				if (isPurchased){
					
					try {
						// Recording the purchase locally lets the next canPurchase call return
						// true without a network query; a failed insert is ignored and the
						// callback still gets true.
						Purchase purchase = new Purchase("coinsdk", productId);
						dbManager.insertPurchase(purchase);
					} catch (Throwable e) {
					}
					
					callback.onPurchased(true);
				} else {
					callback.onPurchased(false);
				}
				
			}
			
			@Override
			public void onPurchasedCommodityReqFail() {
				callback.onPurchased(false);
			}
		});
		
		return false;
	}
	
	/**
	 * Reuses the dialog while it exists, so a later call only updates the message and keeps the
	 * first call's context; the dismiss listener clears the field so the next call builds a fresh
	 * dialog.
	 */
	public void showProgress(String msg, Context context) {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		progressDialog.setCancelable(true);
		progressDialog.setMessage(msg);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				progressDialog = null;
			}
		});
		try {
			progressDialog.show();
		} catch (Throwable e) {
		}
	}
	
	
	public void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Throwable e) {
			}	
		}
		// Cleared even when the dialog was not showing, so the next showProgress starts a new
		// dialog.
		progressDialog = null;
	}
	
	public interface PurchaseCallback {
		public void onPurchased(boolean owned);
	}

}
