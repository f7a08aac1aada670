/*
 * Binds a list of theme entries into RecyclerView rows, each with a preview image, an optional
 * badge image and a download control, and puts an ad slot on the first row when the user lacks the
 * yearly svip subscription. One PurchaseController is created and set up in the constructor and
 * handed to every ThemeDownloadView. Purchase results come back through onPurchaseFinished, which
 * stores the purchase and forwards it to every download view created so far. The hosting screen
 * must route onActivityResult here and call destroy when finished; releaseAd and resetAdShown
 * control the first-row ad.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Inventory;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.purchase.util.PurchaseController;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.ui.store.StoreAdLayout;
import com.nordelor.coolsms.ui.store.activity.ThemeDetailsActivity;
import com.nordelor.coolsms.ui.store.fragment.ThemeStoreFragment;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.model.ThemeItem;
import com.nordelor.coolsms.ui.store.view.ThemeDownloadView;

import java.util.ArrayList;

/**
 * @说明:主题列表适配器
 */
public class ThemeListAdapter extends RecyclerView.Adapter implements PurchaseController.PurchaseListener {
    /**
     * Caches the row's views; downloadView is not found in the layout but is created the first
     * time the holder is bound, then kept for reuse.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder{

        private KPNetworkImageView themeImage;
        private ThemeDownloadView downloadView;
        private RelativeLayout itemContainer;
        private StoreAdLayout adLayout;
        private KPNetworkImageView superscriptImage;

        public ThemeViewHolder(View itemView) {
            super(itemView);

            themeImage = (KPNetworkImageView) itemView.findViewById(R.id.theme_tab_item);
            itemContainer = (RelativeLayout) itemView.findViewById(R.id.list_item_main_view);
            adLayout = (StoreAdLayout) itemView.findViewById(R.id.ad_layout);
            superscriptImage = (KPNetworkImageView) itemView.findViewById(R.id.superscript);
        }
    }

    private Activity activity;
    /**
     * Elements are cast to ThemeItem in bindItem, so every entry must be one.
     */
    private ArrayList items;
	private ThemeStoreFragment dialogListener;

	/**
	 * Gets one entry per holder, added on that holder's first bind; stopAllDownloads and
	 * onPurchaseFinished walk it.
	 */
	private ArrayList downloadViews;
    private PurchaseController billingHelper;
    /**
     * Most recently bound first-row ad layout, used by destroy, releaseAd and the handler.
     */
    private StoreAdLayout adLayout;
    /**
     * Makes the ad load only once, so rebinding row 0 while scrolling does not reload it, until
     * resetAdShown clears the flag.
     */
    private boolean adShown = false;

	public ThemeListAdapter(Activity activity,ArrayList items, ThemeStoreFragment dialogListener){
		this.activity = activity;
		this.items = items;
		this.dialogListener = dialogListener;
		downloadViews = new ArrayList();
        // Setup starts at once; the result reported to onSetupFinished is ignored.
        billingHelper = new PurchaseController(MmsApp.getMmsApp(), this);
        billingHelper.setUp();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
	public ThemeViewHolder createThemeViewHolder(ViewGroup parent, int viewType) {
		return new ThemeViewHolder(LayoutInflater.from(activity).inflate(R.layout.theme_list_item, parent, false));
	}
	
	public void bindItem(ThemeViewHolder holder, int position) {
		final ThemeItem item = (ThemeItem) items.get(position);
		holder.themeImage.setDefaultImageResId(R.drawable.theme_list_item_default);
		holder.themeImage.setScaleType(ImageView.ScaleType.FIT_XY);
		holder.themeImage.setThemeImageUrl(item.getName());
		final ThemeDetail detail = item.getDetail();
		// The same detail object is forced to locked on every bind and is the one sent in the
		// click intent below.
		detail.setLocked(true);
        if (item.getDescription() != null) {
            holder.superscriptImage.setImageUrl(item.getDescription());
            holder.superscriptImage.setVisibility(View.VISIBLE);
        } else {
            holder.superscriptImage.setVisibility(View.GONE);
        }
		// Only row 0 can show an ad; other rows hide their ad layout.
		if (position == 0) {
		    if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")) {
                holder.adLayout.setHandler(handler);
                holder.adLayout.setType(0);
                if (!adShown) {
                    holder.adLayout.load();
                    adShown = true;
                }
                // Kept so destroy, releaseAd and the message handler can reach this row's ad.
                adLayout = holder.adLayout;
                holder.adLayout.setVisibility(View.VISIBLE);
            }
        } else {
		    holder.adLayout.setVisibility(View.GONE);
        }

		holder.themeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity , ThemeDetailsActivity.class);
				intent.putExtra("contentInfoBO", detail);
				// A slot of -1 reports the click as "c000_gs", any other slot as "c000_gs_pa"; the
				// other arguments are the same.
				if(detail.getSlot()==-1  ){
                    StatisticsUploader.reportThemeClick( detail.getPrice()+ "", "c000_gs",1,detail.getDownloadCount(),-1, null, "-1 ; " +  detail.getDownloadCount());				}else{
                    StatisticsUploader.reportThemeClick(detail.getPrice()+"", "c000_gs_pa",1,detail.getDownloadCount(),-1, null, "-1 ; " +detail.getDownloadCount());				}
				activity.startActivity(intent);
			}
		});

		// A new holder gets an 85x30dp download view, aligned to the bottom-right of
		// R.id.item_view with 16dp margins, which is then registered in downloadViews; a recycled
		// holder only refreshes its existing view with the new item.
		if (holder.downloadView == null) {
			holder.downloadView = new ThemeDownloadView(activity ,item , billingHelper);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(85), DisplayUtils.dpToPx(30));
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.item_view);
			lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.item_view);
			lp.rightMargin = DisplayUtils.dpToPx(16);
			lp.bottomMargin = DisplayUtils.dpToPx(16);
			holder.downloadView.setLayoutParams(lp);
			holder.downloadView.setCurPosition(position);
			holder.downloadView.setLoadAdDialogListener(dialogListener);
			holder.itemContainer.addView(holder.downloadView);
			downloadViews.add(holder.downloadView);
		} else {
			holder.downloadView.refreshData(item);
		}
	}
	
	/**
	 * Includes views in holders that have been recycled, since downloadViews keeps every view ever
	 * created.
	 */
	public void stopAllDownloads() {
		for (int i = 0; i < downloadViews.size(); i++) {
			((ThemeDownloadView) downloadViews.get(i)).stopDownload();
		}
	}

    /**
     * Lets the next bind of row 0 load the ad again.
     */
    public void resetAdShown() {
	    this.adShown = false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ThemeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThemeViewHolder(parent, viewType);
    }

    @Override
    public void onSetupFinished(boolean success) {
    }

    @Override
    public void onQueryInventoryFinished(boolean success, Inventory inventory) {
    }

    /**
     * On success, the stored subscription records are replaced, every download view is told about
     * the purchase, a "j005" event with status 1 and the SKU and amount is reported, and a toast
     * is shown. On failure, a generic "theme" event with status 0 is reported.
     */
    @Override
    public void onPurchaseFinished(boolean success, Purchase purchase) {
        if (success) {
            if (purchase != null) {
                // Deleting first leaves this purchase as the only stored record.
                SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp()).deleteAll();
                SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp()).insertPurchase(purchase);
            }
            for (int i = 0; i < downloadViews.size(); i++) {
                ThemeDownloadView tv = (ThemeDownloadView) downloadViews.get(i);
                tv.onPurchaseFinished(purchase);
            }
        StatisticsUploader.reportPurchaseEvent( purchase.getSku() , "j005", 1,   0, purchase.getAmount()  );
        Toast.makeText(activity, activity.getString(R.string.theme_purchase_success_toast), Toast.LENGTH_SHORT).show();
        } else {
        StatisticsUploader.reportPurchaseEvent("theme", "j005", 0, 0 ,  null  );
        }
    }

    /**
     * Needed so the billing flow can finish; after destroy it does nothing because billingHelper
     * is null.
     */
    public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        if (billingHelper != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Nulling billingHelper makes later onActivityResult calls skip billing; the ad layout is
     * destroyed, but its reference is kept.
     */
    public void destroy() {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        if (adLayout != null) {
            adLayout.onDestroy();
        }
    }

    /**
     * Ends the ad of the first row.
     */
    public void releaseAd() {
        // Clearing the reference stops a later destroy or handler message from touching this ad
        // again.
        if (adLayout != null) {
            adLayout.onDestroy();
            adLayout = null;
        }
    }

    /**
     * A Handler built without arguments is tied to the Looper of the thread that creates the
     * adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // On message 11 the row at adapter position 3 is redrawn and the ad layout is told
                // to record its statistics.
                case 11 :
                    notifyItemChanged(3);
                    if (adLayout != null) {
                        adLayout.setShowAdStatistics();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
