/*
 * Shows a paged list of themes in a RecyclerView and shows a progress dialog while a theme
 * downloads. On each start it shows cached pages first, then requests fresh pages through
 * TaskDispatcher. Results come back through loadCallback, are posted to the handler as message
 * 1001, and are merged into items by handleThemeList. Swipe refresh starts again from page 1, and
 * scrolling near the end requests the next page. As a DownloadListener it opens the dialog,
 * updates it for the selected theme, and adds adLayout to it once message 1 arrives. Ads are
 * created only when the yearly svip query returns false.
 */
package com.nordelor.coolsms.ui.store.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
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
import com.nordelor.coolsms.ui.adcontrol.AdLoader;
import com.nordelor.coolsms.ui.adcontrol.DownLoadAdLayout;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.store.DownloadListener;
import com.nordelor.coolsms.ui.store.ThemeManager;
import com.nordelor.coolsms.ui.store.adaptar.ThemeListAdapter;
import com.nordelor.coolsms.ui.store.material.widget.ProgressView;
import com.nordelor.coolsms.ui.store.model.ThemePage;
import com.nordelor.coolsms.ui.store.view.CircleProgressBar;
import com.nordelor.coolsms.ui.uiutil.DownloadSwitch;
import com.nordelor.coolsms.ui.uiutil.ResultCallback;
import com.nordelor.coolsms.ui.uiutil.TaskDispatcher;
import com.nordelor.coolsms.purchase.SvipUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ThemeStoreFragment extends Fragment implements DownloadListener {

    private Context context;
    private View rootView;
    /**
     * Raw list shared with the adapter by reference (see initViews); handleThemeList changes it in
     * place and notifies the adapter, so the field must never be reassigned.
     */
    private ArrayList items = new ArrayList();
    private ThemeListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout failureView;
    private RelativeLayout loadingLayout;
    private ProgressView loadingView;

    /**
     * Set by handler message 1; together with adAttached it lets tryAttachAd add adLayout to the
     * dialog at most once per fragment instance, because adAttached is never reset.
     */
    private boolean dataLoaded = false;
    private boolean adAttached = false;
    private boolean firstStart = true;
    /**
     * Paging state copied from the last page received; currentPage 0 means the next request is for
     * page 1 and its response replaces the list.
     */
    private int totalPages = 0;
    private int currentPage = 0; // current page id of the request
    private int categoryId = 100260;
    private boolean canLoadMore = false; // wait for the old request when scroll down

    private ResultCallback loadCallback;
    private DownLoadAdLayout adLayout;
    private View dialogView;
    private Dialog downloadDialog;
    private CircleProgressBar progressBar;
    private RelativeLayout dialogContainer;
    private CustomizedRobotoLightTextView percentText;
    private CustomizedRobotoLightTextView loadingText;
    private ImageButton dismissButton;

    private AdLoader storeAd;
    private AdLoader dialogAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.resourcestore_activity, null);
        context = getActivity();

        // The store ad is created only when the yearly svip query returns false.
        if (!SvipUtils.querySvip(context, "com.nordelor.sms.svip.yearly")) {
            storeAd = new AdLoader((Activity)context, 2684);
            storeAd.load(new AdLoader.LoadCallback() {
                @Override
                public void onLoaded() {
                }
            }, null, true);
        }

        // Runs after rootView and context are assigned, because initViews reads both.
        initViews();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        initOnStart();
    }

    private void initViews() {
        recyclerView = (RecyclerView)rootView.findViewById(R.id.store_recyclerview);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.store_swiperefreshlayout);
        failureView = (LinearLayout)rootView.findViewById(R.id.theme_loading_failure);
        loadingLayout = (RelativeLayout)rootView.findViewById(R.id.theme_loading_layout);
        loadingView = (ProgressView)rootView.findViewById(R.id.loading_view);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ThemeListAdapter(getActivity(), items, this);
        recyclerView.setAdapter(adapter);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes requestNextPage ask for page 1 and makes handleThemeList
                // clear the old items when the response arrives.
                currentPage = 0;
                requestNextPage();
            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // For example, with 20 items and last visible index 16, 16 >= 20 - 4 fires; it
                // also requires scrolling down, a finished previous response (canLoadMore), at
                // least one page loaded and pages remaining.
                if(lastVisibleItem >= layoutManager.getItemCount() - 4
                        && dy > 0 && canLoadMore
                        && currentPage > 0 && currentPage < totalPages) {
                    requestNextPage();
                    // Cleared so later scroll events send no duplicate request before
                    // handleThemeList sets it true again.
                    canLoadMore = false;
                }
            }
        });
    }

    private void initOnStart() {
        // The ad layout, dialog view and dialog are built only on the first start and reused on
        // later starts.
        if (firstStart) {
            if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")) {
                adLayout = new DownLoadAdLayout(MmsApp.getApplication(), handler);
            }
            dialogView = getActivity().getLayoutInflater()
                    .inflate(R.layout.loading_dialog_layout, (ViewGroup) rootView.findViewById(R.id.loading_dialog));
            downloadDialog = new AlertDialog.Builder(context).create();
            firstStart = false;
        }
        adapter.notifyDataSetChanged();
        adapter.resetAdShown();

        // Rebuilt on every start; requestNextPage passes it only inside a WeakReference, so this
        // field is what keeps it reachable while a request is pending.
        loadCallback = new ResultCallback<List<ThemePage>>() {

            @Override
            public void onResult(int resultCode, List<ThemePage> data) {
                // Posting to the handler moves the result onto the handler's looper thread before
                // any view or list is touched.
                Message msg = handler.obtainMessage();
                msg.what = 1001;
                msg.arg1 = resultCode;
                msg.obj = data;
                msg.sendToTarget();
            }
        };
        loadInitialData();
    }

    private void loadInitialData() {
        // Runs only while the list is empty, so a restart that already has items does not reload.
        if(items == null || items.size() < 1) {
            // first get cache data
            ArrayList<ThemePage> data = DownloadSwitch.getCache("themeRootListCache");
            // Cached pages are shown at once; with no cache, the loading spinner stays up until
            // the first response.
            if (data != null) {
                handleThemeList(data);
            } else {
                showLoading();
            }
            // second get refresh data
            currentPage = 0;
            // handleThemeList copies the cached page number into currentPage, so it is zeroed just
            // above; the request then asks for page 1, and its response replaces the cached items.
            requestNextPage();
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Message 1 records that data is loaded and tries to put adLayout into the dialog.
                case 1:
                    dataLoaded = true;
                    tryAttachAd();
                    break;
                case 1001:// loaded
                    hideLoading();
                    // An arg1 of 1 is the success code passed to loadCallback; any other code
                    // shows the failure view.
                    if (msg.arg1 == 1) {// succeeded
                        ArrayList<ThemePage> data = (ArrayList<ThemePage>) msg.obj;
                        handleThemeList(data);
                    } else {// failed
                        showFailure();
                    }
                    // Stops the swipe spinner on both success and failure.
                    refreshLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only the first ThemePage in data is used.
     */
    private void handleThemeList(ArrayList<ThemePage> data) {
        if(data != null && data.size() > 0) {
            ThemePage page = data.get(0);
            if (page != null) {
                ArrayList pageItems = page.getItems();
                if(pageItems != null && pageItems.size() > 0) {
                    if (currentPage == 0) {
                        items.clear();
                    }
                    // Example: 20 items held and 10 arriving give firstChangedPos 20, so row 19 is
                    // rebound and rows 20 to 29 are inserted; after a clear it is 0 and the whole
                    // list refreshes.
                    int firstChangedPos = items.size();
                    items.addAll(pageItems);
                    if (adapter != null) {
                        if (firstChangedPos == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemChanged(firstChangedPos - 1);
                            adapter.notifyItemRangeInserted(firstChangedPos, pageItems.size());
                        }
                    }
                }
                // Paging state and canLoadMore are updated even when the page has no items.
                currentPage = page.getCurrentPage();
                totalPages = page.getTotalPages();
                canLoadMore = true;
            } else {
                // showFailure shows nothing unless the list is empty and on page 0, so a failed
                // load-more keeps the current rows.
                showFailure();
            }
        } else {
            showFailure();
        }
    }

    private void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            // Assumes loadingView exists whenever loadingLayout does.
            loadingView.start();
        }
    }

    private void showFailure() {
        if (failureView != null && currentPage == 0 && items.size() < 1) {
            failureView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the page after currentPage for categoryId; the loader gets only a weak reference to
     * loadCallback, and 1001 matches the handler's message code.
     */
    private void requestNextPage() {
        hideFailure();
        // request next page data
        TaskDispatcher.dispatch(new WeakReference<ResultCallback>(loadCallback), categoryId, currentPage + 1, 1001);
    }

    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            loadingView.stop();
        }
    }

    private void hideFailure() {
        if (failureView != null) {
            failureView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is shown before its content view is set, and its width is set to the screen width
     * minus 24dp.
     */
    private void showDownloadDialog() {
        downloadDialog.show();
        downloadDialog.getWindow().setContentView(dialogView);
        int width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dipToPx(24.0f);
        getActivity().getWindowManager();
        WindowManager.LayoutParams attributes = downloadDialog.getWindow().getAttributes();
        attributes.width = width;
        downloadDialog.getWindow().setAttributes(attributes);

        // Views are looked up again and the progress is reset to 0 on every show, so each download
        // starts from an empty bar.
        progressBar = (CircleProgressBar) dialogView.findViewById(R.id.loading_progressbar);
        progressBar.setSectorBackgroundColor(context.getResources().getColor(R.color.theme_detail_dialog_bg));
        progressBar.setSectorColor(context.getResources().getColor(R.color.white));
        progressBar.setProgress(0);
        progressBar.setDrawTip(true);
        percentText = (CustomizedRobotoLightTextView) dialogView.findViewById(R.id.loading_precent);
        loadingText = (CustomizedRobotoLightTextView) dialogView.findViewById(R.id.loading_text);
        loadingText.setText(R.string.theme_detail_downloading);
        dismissButton = (ImageButton) dialogView.findViewById(R.id.dialog_dismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from resetting the tip or dismissing are caught and ignored.
                try {
                    progressBar.resetFinishTip();
                    downloadDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismiss, the dialog ad is shown only when its loader still reports isLoading.
                if (dialogAd != null && dialogAd.isLoading()) {
                    dialogAd.showLoadedAd();
                }
            }
        });
        tryAttachAd();
    }

    private void tryAttachAd() {
        if (dialogView != null && adLayout != null && dataLoaded && !adAttached) {
            dialogContainer = ((RelativeLayout) dialogView);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.buttom_view);
            adLayout.setLayoutParams(lp);
            dialogContainer.addView(adLayout);
            adAttached = true;
        }
    }

    private void showDownloadComplete() {
        percentText.setText(R.string.theme_detail_download_complete);
        loadingText.setText(R.string.theme_detail_download_congratulate);
    }

    private void updateProgress(int value) {
        // Values above 100 are ignored; for example, 45 sets the bar to 45 and the text to "45%".
        if (value <= 100) {
            String percent = value + "%";
            progressBar.setProgress(value);
            percentText.setText(percent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the adapter.
        if (adapter != null) {
            adapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // adapter.destroy runs here and again in onDestroy, so it may run twice.
        dialogAd = null;

        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    public void onDestroy() {
        // Any Throwable from destroy, releaseAd or super.onDestroy is caught and ignored.
        try {
            if (adapter != null) {
                adapter.destroy();
            }
            if (adapter != null) {
                adapter.releaseAd();
            }
            super.onDestroy();
        } catch (Throwable e) {
        }
    }

    /**
     * Public hook for the owner: if the store ad is still loading, it is shown; the activity is
     * then detached and the field cleared, so later calls do nothing.
     */
    public void releaseStoreAd() {
        if (storeAd != null) {
            if (storeAd.isLoading()) {
                storeAd.showLoadedAd();
            }
            storeAd.detachActivity();
            storeAd = null;
        }
    }

    @Override
    public void onDownloadProgress(int percent, String themeName) {
        // Progress for any theme other than ThemeManager's selected theme is ignored.
        if (ThemeManager.getInstance().getSelectedTheme().equals(themeName)) {
            updateProgress(percent);
        }
    }

    @Override
    public void onDownloadComplete(String themeName) {
        if (ThemeManager.getInstance().getSelectedTheme().equals(themeName)) {
            showDownloadComplete();
        }
    }

    @Override
    public void onDownloadStart() {
        if(adLayout != null) {
            adLayout.refreshAd();
        }

        // The dialog ad is created on the first download; after that a new load starts only when
        // no load is in progress.
        if (dialogAd == null) {
            dialogAd = new AdLoader((Activity)context, 2688);
            dialogAd.load(new AdLoader.LoadCallback() {
                @Override
                public void onLoaded() {
                }
            }, null, true);
        } else {
            if (!dialogAd.isLoading()) {
                dialogAd.load(new AdLoader.LoadCallback() {
                    @Override
                    public void onLoaded() {
                    }
                }, null, true);
            }
        }

        // Any failure while building or showing the dialog is caught and ignored, so the download
        // still goes ahead.
        try {
            showDownloadDialog();
        } catch (Throwable e){}
    }

    @Override
    public void onDownloadDialogDismiss() {
        // Dismisses only when the dialog exists and is showing, which also triggers the dismiss
        // listener set in showDownloadDialog.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }
}
