/*
 * Lists store sticker packs in a RecyclerView, each row wrapping a StickerItem view that handles
 * its own display, download and purchase. A single PurchaseController, set up in the constructor,
 * is shared by all rows. The host routes activity results through handleActivityResult and calls
 * release to dispose billing and stop all downloads. A successful purchase is stored in the
 * subscription database, passed to each created StickerItem, reported and confirmed with a toast.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Inventory;
import com.nordelor.coolsms.purchase.util.PurchaseController;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.ui.store.fragment.StickerStoreFragment;
import com.nordelor.coolsms.ui.store.model.ThemeItem;
import com.nordelor.coolsms.ui.store.view.StickerItem;

import java.util.ArrayList;

public class StickerListAdapter extends RecyclerView.Adapter implements PurchaseController.PurchaseListener{
    private Activity activity;
    private ArrayList data;
    /**
     * Holds every StickerItem created so far, one per inflated holder, so purchase results and
     * download stops reach all of them; entries are only ever added.
     */
    private ArrayList stickerItems = new ArrayList();
    private PurchaseController billingHelper;
    private StickerStoreFragment adDialogListener;

    public StickerListAdapter(Activity activity,ArrayList itemList,StickerStoreFragment listener) {
        this.activity = activity;
        adDialogListener = listener;
        data = itemList;
        // Built with the application context, not the activity; setUp is called at once, and this
        // adapter receives the controller's callbacks.
        billingHelper = new PurchaseController(MmsApp.getMmsApp(), this);
        billingHelper.setUp();
    }

    class StickerListHolder extends RecyclerView.ViewHolder{

        private StickerItem stickerItem;
        private LinearLayout container;

        public StickerListHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.main_view);
        }
    }

    @Override
    public StickerListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public StickerListHolder createHolder(ViewGroup parent, int viewType) {
        return new StickerListHolder(LayoutInflater.from(activity).inflate(R.layout.sticker_list_mian_view,parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StickerListHolder) holder, position);
    }

    public void bindHolder(StickerListHolder holder,int position){
        // A holder's StickerItem is created once, on first bind, and added to its container. Later
        // binds refresh it with the new position's data instead of adding another view.
        if (holder.stickerItem== null) {
            holder.stickerItem = new StickerItem(activity, ((ThemeItem)data.get(position)), billingHelper);
            holder.stickerItem.setLoadAdDialogListener(adDialogListener);
            holder.container.addView(holder.stickerItem);
            stickerItems.add(holder.stickerItem);
        } else {
            holder.stickerItem.refreshData((ThemeItem) data.get(position));
            holder.stickerItem.setLoadAdDialogListener(adDialogListener);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to billing only while the controller exists; after release this does nothing.
        if( billingHelper != null ) billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
    public void release(){
        // Disposes billing once and nulls it, so repeated calls only stop the downloads again.
        if( billingHelper != null ){
            billingHelper.dispose();
            billingHelper = null;
        }
        stopAllDownloads();
    }
    public void stopAllDownloads() {
        for(int i= 0; i < stickerItems.size(); ++i) {
            ((StickerItem)stickerItems.get(i)).stopDownload();
        }
    }

    /**
     * Setup and inventory results are not acted on by this adapter.
     */
    @Override
    public void onSetupFinished(boolean success) {

    }

    @Override
    public void onQueryInventoryFinished(boolean success, Inventory inv) {

    }

    @Override
    public void onPurchaseFinished(boolean success, Purchase purchase) {
        if( success ) {
            if(purchase != null) {
                // Saved purchases are cleared before the new one is inserted, leaving a single
                // stored purchase.
                SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp()).deleteAll();
                SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp()).insertPurchase(purchase);
            }
            for(int i = 0; i < stickerItems.size(); ++i) {
                ((StickerItem)stickerItems.get(i)).onPurchaseFinished(purchase);
            }
            // The SKU and order id are read here without the null check used above, so a
            // successful result is expected to carry a purchase.
            StatisticsUploader.reportEvent(purchase.getSku(),"j005",1, 0, purchase.getOrderId());
            Toast.makeText(activity,activity.getString(R.string.theme_purchase_success_toast),
                    Toast.LENGTH_SHORT).show();
        } else {
            // A failure is reported with a fixed sticker label, since no purchase is used.
            StatisticsUploader.reportEvent("sticker","j005", 0, 0, null);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
