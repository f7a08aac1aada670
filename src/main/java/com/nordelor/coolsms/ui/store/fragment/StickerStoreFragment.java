/*
 * Presents an online sticker store as a three-column grid that is loaded page by page, with
 * pull-to-refresh, loading of further pages while scrolling, and a download progress dialog that
 * can carry an ad. Page requests go through TaskDispatcher with a weakly referenced
 * ResultCallback. The callback converts each result into a MSG_SERVER_READY message, and the
 * handler appends the page. appendStickers sets pageNum, totalCount and canLoadMore from each
 * page, and the scroll listener needs all three before it asks for the next page. The fragment is
 * passed to the adapter as its DownloadListener: onDownloadStart loads ads and opens the dialog,
 * and progress and completion update the dialog only for the selected sticker name.
 */
package com.nordelor.coolsms.ui.store.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.ui.adcontrol.AdLoader;
import com.nordelor.coolsms.ui.adcontrol.DownLoadAdLayout;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.store.DownloadListener;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.adaptar.StickerListAdapter;
import com.nordelor.coolsms.ui.store.material.widget.ProgressView;
import com.nordelor.coolsms.ui.store.model.ThemePage;
import com.nordelor.coolsms.ui.store.view.CircleProgressBar;
import com.nordelor.coolsms.ui.uiutil.DownloadSwitch;
import com.nordelor.coolsms.ui.uiutil.ResultCallback;
import com.nordelor.coolsms.ui.uiutil.TaskDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StickerStoreFragment extends Fragment implements DownloadListener {

    /**
     * Cleared by the first initViews, so a later view recreation on the same instance does not
     * repeat the initial load or rebuild the dialog and ad layout.
     */
    private boolean firstLoad = true;
    /**
     * Holds the items of every page loaded so far. The adapter is built over this same list, and
     * notifications are sent after each change.
     */
    private ArrayList stickerList = new ArrayList();

    private RecyclerView recyclerView;
    private ProgressView loadingView;
    private LinearLayout loadingFailureView;
    private Activity hostActivity;
    private int selectedIndex;
    private CircleProgressBar progressBar;
    private StickerListAdapter adapter;

    private DownLoadAdLayout adLayout;
    private AdLoader adController;

    /**
     * adReady is set by the AD_AD_READY message. adAdded stops attachAd from adding the ad layout
     * to the dialog view a second time.
     */
    private boolean adReady = false, adAdded = false;
    /**
     * Page count reported by the last appended page; scrolling loads further pages only while
     * pageNum is below it.
     */
    private int totalCount = 0;
    /**
     * Number of the last appended page, with 0 meaning nothing has loaded yet or a reload is
     * pending. Requests ask for pageNum + 1.
     */
    private int pageNum = 0;
    /**
     * Blocks repeat requests while one is pending; appendStickers sets it again.
     */
    private boolean canLoadMore = false;

    //for sticker download
    private Dialog downloadDialog; //download progress dialog
    private RelativeLayout dialogRoot;
    private View dialogView;
    private CustomizedRobotoLightTextView percentText;
    private CustomizedRobotoLightTextView tipText;
    private ImageButton dismissButton;

    private SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View storeLayout = inflater.inflate(R.layout.sticker_store, container, false);
        hostActivity = getActivity();
        initViews(storeLayout);
        return storeLayout;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView)view.findViewById(R.id.list_view);
        // Three columns per row, scrolling vertically.
        RecyclerView.LayoutManager lmg = new GridLayoutManager(hostActivity, 3,
                GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(lmg);
        adapter = new StickerListAdapter(hostActivity, stickerList, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastItem = ((GridLayoutManager)lmg).findLastVisibleItemPosition();
                // Needs a downward scroll that shows one of the last four items, at least one
                // loaded page, and more pages remaining. Example: with 30 items, pageNum 2 and
                // totalCount 5, reaching index 26 requests page 3.
                if (lastItem >= lmg.getItemCount() - 4 && dy > 0
                        && canLoadMore && pageNum > 0 && pageNum < totalCount) {
                    loadNextPage();
                    // Cleared right after dispatch so further scroll events do not send
                    // duplicates. If the request fails, it stays false until a later page is
                    // appended.
                    canLoadMore = false;
                }

            }
        });

        loadingView = (ProgressView)view.findViewById(R.id.loading_view);
        loadingFailureView = (LinearLayout)view.findViewById(R.id.theme_loading_failure);

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.store_swiperefreshlayout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes the request fetch page 1, and makes appendStickers clear
                // the grid before adding items.
                pageNum = 0;
                loadNextPage();
            }
        });

        // Results are forwarded as a message rather than handled here, so list and view updates
        // run inside the handler.
        resultCallback = new ResultCallback<List>() {
            @Override
            public void onResult(int resultCode, List r) {
                Message m = handler.obtainMessage();
                m.what = MSG_SERVER_READY;
                // The handler treats a result code of 1 as success.
                m.arg1 = resultCode;
                m.obj = r;
                m.sendToTarget();
            }
        };
        if (firstLoad) {
            // The ad layout is only created when this subscription query returns false; otherwise
            // adLayout stays null, and attachAd and onDownloadStart skip it.
            if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")) {
                adLayout = new DownLoadAdLayout(MmsApp.getApplication(), handler);
            }
            // The dialog content is inflated once and reused every time the download dialog is
            // shown.
            dialogView = getActivity().getLayoutInflater().inflate(R.layout.loading_dialog_layout, (ViewGroup) view.findViewById(R.id.loading_dialog));
            downloadDialog = new AlertDialog.Builder(hostActivity).create();
            firstLoad = false;
            // Must come after resultCallback is assigned, because loadNextPage wraps that field in
            // the request.
            loadInitial();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreState(savedInstanceState);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null) {
            adapter.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Any Throwable from teardown, including super.onDestroy, is swallowed.
        try {
            if (adapter != null) {
                adapter.release();
                adapter.stopAllDownloads();
            }
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }

            super.onDestroy();
        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // Rebinds every loaded item whenever the fragment becomes visible again.
            adapter.notifyItemRangeChanged(0, stickerList.size());
        }
    }

    private void loadInitial() {
        // Only runs while nothing is loaded, so a retained list is not fetched again.
        if (stickerList == null || stickerList.size() < 1) {
            // A cached list is shown at once; the spinner appears only when there is no cache.
            // Either way, pageNum is then reset to 0 so page 1 is fetched and replaces the cached
            // items.
            ArrayList list = DownloadSwitch.getCache("stickerRootListCache");
            if (list!= null) {
                appendStickers(list);
            } else {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.start();
            }
            pageNum = 0;
            loadNextPage();
        }

    }

    private void showFailure() {
        // The failure panel appears only for a first-page load with an empty grid, so a failed
        // later page leaves the current items in place.
        if (loadingFailureView != null && pageNum == 0 && stickerList.size() < 1) {
            loadingFailureView.setVisibility(View.VISIBLE);
        }
    }

    private void hideFailure() {
        if (loadingFailureView != null) {
            loadingFailureView.setVisibility(View.GONE);
        }
    }

    private void appendStickers(ArrayList stickers) {
        if (stickers != null && stickers.size() > 0) {
            // Only the first element is read, and it is treated as a ThemePage.
            ThemePage page = (ThemePage)stickers.get(0);
            if (page != null) {
                ArrayList items = page.getItems();
                if (items != null && items.size() > 0) {
                    // Page 0 means an initial load or a refresh, so the new items replace the old
                    // ones.
                    if (pageNum == 0) {
                        stickerList.clear();
                    }
                    int pos = stickerList.size();
                    stickerList.addAll(items);
                    if (adapter != null) {
                        // An empty grid is fully redrawn; otherwise only the new range is
                        // announced. For example, 18 existing items plus 18 new ones gives
                        // notifyItemRangeInserted(18, 18).
                        if (pos == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemRangeInserted(pos, items.size());
                        }
                    }
                }
                // The page number and the page count come from the page, as in the theme list.
                // canLoadMore is re-enabled even when the page had no items.
                pageNum = page.getCurrentPage();
                totalCount = page.getTotalPages();
                canLoadMore = true;

            } else {
                showFailure();
            }

        } else {
            showFailure();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Without a saved bundle, selectedIndex stays at 0.
            selectedIndex = savedInstanceState.getInt("sel");
        }
    }

    private void loadNextPage() {
        hideFailure();
        // Asks for the page after the last one appended: 1 after a reset, 4 after page 3. The weak
        // reference does not keep the callback reachable, so the field below holds it.
        TaskDispatcher.dispatch(new WeakReference(resultCallback), 100266, pageNum + 1, MSG_SERVER_READY);

    }

    /**
     * Strong reference that keeps the weakly passed callback alive for as long as the fragment
     * exists.
     */
    private ResultCallback resultCallback;
    private static final int AD_AD_READY = 1;
    private static final int MSG_SERVER_READY = 7;
    private static final int AD_AD_CLICKED = 8;

    /**
     * A Handler created without a Looper binds to the looper of the thread that creates the
     * fragment, and all messages are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVER_READY:
                    // The spinner is hidden for every server result, whether it succeeded or
                    // failed.
                    loadingView.setVisibility(View.GONE);
                    loadingView.stop();
                    if (msg.arg1 == 1) {
                        ArrayList list = (ArrayList)msg.obj;
                        appendStickers(list);

                    } else {
                        showFailure();
                    }
                    // Ends the pull-to-refresh indicator on both success and failure.
                    swipeRefresh.setRefreshing(false);
                    break;
                case AD_AD_READY:
                    adReady = true;
                    // The ad may become ready before the dialog is ever shown; attachAd still
                    // needs dialogView and adLayout.
                    attachAd();
                    break;

                case AD_AD_CLICKED:
                    loadingView.setVisibility(View.GONE);
                    loadingView.stop();
                    break;

            }
        }
    };

    @Override
    public void onDownloadProgress(int progress, String themeName) {
        // Progress for any sticker other than the currently selected one is ignored.
        if (StickerManager.getInstance().getSelectedName().equals(themeName)) {
            updateProgress(progress);
        }
    }

    @Override
    public void onDownloadComplete(String themeName) {
        if (StickerManager.getInstance().getSelectedName().equals(themeName)) {
            showDownloadComplete();
        }
    }


    private void showDownloadDialog() {
        downloadDialog.show();
        // AlertDialog installs its own layout when first shown, so setting the content after
        // show() replaces that layout.
        downloadDialog.getWindow().setContentView(dialogView);

        //set dialog width, provide paddings on both sides
        int width = DisplayUtils.getScreenWidth(hostActivity) - DisplayUtils.dpToPx(24.0F);
        getActivity().getWindowManager();
        // For example, if 24dp is 72px on a 1080px-wide screen, the dialog is 1008px wide.
        WindowManager.LayoutParams lp = downloadDialog.getWindow().getAttributes();
        lp.width = width;
        downloadDialog.getWindow().setAttributes(lp);

        // The views are looked up again and the progress is reset to 0 on every show, so each
        // download starts from an empty ring.
        progressBar = (CircleProgressBar)dialogView.findViewById(R.id.loading_progressbar);
        progressBar.setSectorBackgroundColor(hostActivity.getResources().getColor(R.color.theme_detail_dialog_bg));
        progressBar.setSectorColor(hostActivity.getResources().getColor(R.color.white));
        progressBar.setProgress(0);
        progressBar.setDrawTip(true); // add loading tip ring

        percentText = (CustomizedRobotoLightTextView)dialogView.findViewById(R.id.loading_precent);
        tipText = (CustomizedRobotoLightTextView)dialogView.findViewById(R.id.loading_text);
        tipText.setText(R.string.theme_detail_downloading);

        dismissButton = (ImageButton)dialogView.findViewById(R.id.dialog_dismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clears the completion tip before dismissing; any exception is ignored.
                    progressBar.resetFinishTip();
                    downloadDialog.dismiss();
                } catch (Exception e) {

                }
            }
        });

        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismissal, showLoadedAd is called only when the ad loader reports isLoading.
                if (adController != null && adController.isLoading()) {
                    adController.showLoadedAd();
                }
            }
        });
        // Covers the case where the ad became ready before this dialog was first shown.
        attachAd();
    }

    private void attachAd() {
        if (dialogView != null && adLayout != null && adReady && !adAdded) {
            dialogRoot = (RelativeLayout)dialogView;
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Places the ad below the view with id buttom_view inside the dialog layout.
            rlp.addRule(RelativeLayout.BELOW, R.id.buttom_view);
            adLayout.setLayoutParams(rlp);
            dialogRoot.addView(adLayout);
            adAdded = true;
        }
    }

    private void showDownloadComplete() {

        percentText.setText(R.string.theme_detail_download_complete);
        tipText.setText(R.string.theme_detail_download_congratulate);
    }

    private void updateProgress(int progress) {
        // Values over 100 are dropped; lower values, including negative ones, pass through.
        if (progress > 100) {
            return;
        }
        // For example, 42 becomes "42%".
        String percent = progress + "%";
        progressBar.setProgress(progress);
        percentText.setText(percent);
    }

    @Override
    public void onDownloadStart() {
        // The ad layout is refreshed at the start of every download when it exists.
        if (adLayout != null) {
            adLayout.refreshAd();
        }
        if (adController == null) {
            // The loader is created on the first download. Later downloads reload it only when it
            // is not already loading.
            adController = new AdLoader(hostActivity, 2688);
            adController.load(new AdLoader.LoadCallback() {
                @Override
                public void onLoaded() {
                }
            }, null, true);

        } else if (!adController.isLoading()) {
            adController.load(new AdLoader.LoadCallback() {
                @Override
                public void onLoaded() {
                }
            }, null, true);
        }

        // The dialog opens after the ad requests are issued.
        showDownloadDialog();
    }

    @Override
    public void onDownloadDialogDismiss() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }
}
