/*
 * Shows up to three recommended themes in a three-column grid, with an ad card above them for
 * users without the yearly subscription. The theme list is fetched through TaskDispatcher, and its
 * callback wraps the result in a message on the handler so the list is updated on the main thread.
 * The ad layout reports a loaded ad to the same handler with message 11.
 */
package com.nordelor.coolsms.ui.store.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.store.StoreAdLayout;
import com.nordelor.coolsms.ui.store.adaptar.RecommendThemeAdapter;
import com.nordelor.coolsms.ui.store.model.ThemePage;
import com.nordelor.coolsms.ui.uiutil.ResultCallback;
import com.nordelor.coolsms.ui.uiutil.TaskDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecommendThemeActivity extends BasicSkinActivity {


    /**
     * Message code for a finished theme-list fetch; it is also passed to the dispatcher as the
     * request code.
     */
    public static final int GET_THEME_LIST_REQ = 1002;

    private CommonTopPanel topPanel;
    private RecyclerView recyclerView;
    private RecommendThemeAdapter themeAdapter;
    private ArrayList themes = new ArrayList();
    private StoreAdLayout adLayout;
    private CardView adCard;
    private int categoryId = 100276;
    private int pageIndex = 0;
    /**
     * Kept in a field because the dispatcher only receives a WeakReference to it; without this
     * strong reference the callback could be collected before the result arrives.
     */
    private ResultCallback loadCallback;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_THEME_LIST_REQ:
                    // Only a result of 1 is treated as a successful fetch; any other result leaves
                    // the grid unchanged.
                    if (msg.arg1 == 1) {
                        ArrayList list = (ArrayList) msg.obj;
                        handleThemeList(list);
                    }
                    break;
                // ad loaded
                case 11:
                    adCard.setVisibility(View.VISIBLE);
                    if (adLayout != null) {
                        adLayout.setShowAdStatistics();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_theme_layout);
        initViews();
        initContent();
    }


    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recommend_recycleView);
        topPanel = (CommonTopPanel)findViewById(R.id.recommend_top_panel);
        adLayout = (StoreAdLayout)findViewById(R.id.recommend_ad);
        adCard = (CardView)findViewById(R.id.ad_card);
    }

    private void initContent() {
        loadCallback = new ResultCallback() {
            @Override
            public void onResult(int result, Object data) {
                postResult(result, (List)data);
            }

            // Wraps the result code and list in a message so that handleThemeList runs on the
            // handler's thread, not the dispatcher's.
            public void postResult(int result, List data) {
                Message message = handler.obtainMessage();
                message.what = GET_THEME_LIST_REQ;
                message.arg1 = result;
                message.obj = data;
                message.sendToTarget();
            }
        };
        // Subscribers to the yearly product never start an ad load, so for them the ad card stays
        // as the layout defines it.
        if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")) {
            adLayout.setHandler(handler);
            adLayout.setType(1);
            adLayout.load();
        }
        topPanel.setTitle(getResources().getString(R.string.recommend_title));
        // Three columns with at most three themes gives a single row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        themeAdapter = new RecommendThemeAdapter(this, themes);
        recyclerView.setAdapter(themeAdapter);
        loadThemes();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void loadThemes() {
        // Fetches only while nothing is loaded yet; pageIndex + 1 requests page 1, since pages are
        // counted from 1.
        if ((themes == null) || (themes.size() < 1)) {
            TaskDispatcher.dispatch(new WeakReference<ResultCallback>(loadCallback), categoryId, pageIndex + 1, GET_THEME_LIST_REQ);
        }
    }

    private void handleThemeList(ArrayList list) {
        if ((list != null) && (list.size() > 0)) {
            // The first element of the result is expected to be a ThemePage whose items are the
            // themes.
            ThemePage themePage = (ThemePage) list.get(0);
            if (themePage != null) {
                ArrayList items = themePage.getItems();
                if ((items != null) && (items.size() > 0)) {
                    // The old list is cleared only once a non-empty page arrives, so an empty or
                    // failed result keeps what was already shown.
                    themes.clear();
                    // show at most the first three themes
                    for (int i = 0; i < 3 && i < items.size(); i++) {
                        themes.add(items.get(i));
                    }
                    if (themeAdapter != null) {
                        themeAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad layout and nulls the field, which the handler's ad case checks before
        // using it.
        if (adLayout != null) {
            adLayout.onDestroy();
            adLayout = null;
        }
    }

}
