/*
 * Drives the emoji and sticker picker shown inside the compose attachment area. The constructor
 * inflates the panel into the AttachPanel content container, wires the bottom tab strip and the
 * second row of emoji-group tabs, then calls refreshTabs, which rebuilds the tab tables on the UI
 * thread. Two maps link each bottom tab's view id to its string key and back, and
 * AttachPanel.pageIndex holds the selected tab id that every handler here reads and writes. The
 * last chosen tab key is saved under one preference key so a rebuild can restore it. A face click
 * either inserts text into the input or hands a sticker file to AttachDispatcher.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.compose.face.FaceClickListener;
import com.nordelor.coolsms.compose.face.FaceEmojiIcon;
import com.nordelor.coolsms.compose.face.FaceItem;
import com.nordelor.coolsms.compose.face.FaceRelativeLayout;
import com.nordelor.coolsms.compose.face.FaceScrollerTab;
import com.nordelor.coolsms.compose.face.FaceStickerIcon;
import com.nordelor.coolsms.compose.face.FaceTab;
import com.nordelor.coolsms.emoji.EmojiRepository;
import com.nordelor.coolsms.emojipack.BitmapEmoji;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.composemessage.attach.AttachDispatcher;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.sticker.NewStickerTips;
import com.nordelor.coolsms.ui.store.sticker.StickerUtils;
import com.nordelor.coolsms.ui.widget.HorizationScrollerTab;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.EmojiManager;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmileyHelper;
import com.nordelor.coolsms.util.ThreadExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SmilePanel {

    public static final String SYSSMILEY_TAG = AppConstants.basePackage + ".syssmiley";
    public static final String EMOJI_TAG = AppConstants.basePackage + ".emoji";
    /** Tab id of every emoji group tab in the second row. */
    public static final String FACE_TAB_TYPE = EMOJI_TAG;
    public static final String STICKER_RADISHES_TAG = AppConstants.basePackage + ".sticker.radishes";

    private ComposeMessageActivity activity;
    private EditText editText;

    private AttachPanel state;
    private FaceRelativeLayout facePanel;

    /**
     * Tab id that was selected before the latest switch; a value of 0 is replaced by a default tab
     * id wherever it is set.
     */
    protected int previousTabId;
    /**
     * Maps a bottom tab view id (Integer) to its tab key; buildTabData clears and refills it.
     */
    private HashMap tabKeyById;
    /**
     * Reverse of tabKeyById: maps a tab key to its view id, and is refilled together with it.
     */
    private HashMap tabIdByKey;
    /**
     * FaceTab entries for the bottom strip in display order; fillTabBar creates one view for each
     * entry.
     */
    private List tabItems;
    /**
     * List given to facePanel: every emoji group followed by sticker tabs when the emoji plugin is
     * installed, otherwise the single emoji tab followed by sticker tabs.
     */
    private List faceList;
    /**
     * Set in refreshTabs and cleared only at the end of its posted UI work; refreshTabs and
     * reselectTab return early while it is set.
     */
    private boolean loading = false;
    /**
     * Bound to the Looper of the constructing thread; all posted view work here runs on that
     * thread.
     */
    private Handler uiHandler = new Handler();
    protected LinearLayout bottomTabs = null;
    protected HorizationScrollerTab tabScroller = null;
    protected FaceScrollerTab faceTabScroller = null;
    protected ImageView newTipImage;
    protected AddSmileTabItem addTab;
    protected ImageView rightIcon;

    FaceRelativeLayout getFacePanel() {
        return facePanel;
    }

    /**
     * state.inputText must already be set, because editText is captured from it here and compared
     * with it again in fillTabBar.
     */
    public SmilePanel(ComposeMessageActivity activity, AttachPanel state) {
        this.activity = activity;
        this.state = state;
        this.editText = state.inputText;
        // initPanel creates facePanel and tabScroller, which the rebuild posted by refreshTabs
        // uses, so it has to run first.
        initPanel();
        onPanelCreated();
        refreshTabs();
    }

    /**
     * Calls made while a rebuild is running are dropped, not queued. A ThreadExecutors worker posts
     * the rebuild, and the tab data and views are built on the UI thread through uiHandler.
     */
    public synchronized void refreshTabs() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The worker only hops back to the UI thread, where the maps, lists and views are
                // rebuilt.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        buildTabData();

                        // pageIndex 0 means no tab has been chosen yet; only then is the saved key
                        // restored, with the key tabKeyById holds for the syssmiley id as the
                        // default.
                        if (state.pageIndex == 0) {
                            String lastSmileTabKey = SharedPrefsHelper.getCommonPreferences(activity.getApplicationContext())
                                    .getString("pref_key_last_smile_tab_new",
                                            (String)tabKeyById.get(R.id.chatroom_syssmiley_bottomtab));
                            Integer idFromKey = (Integer)tabIdByKey.get(lastSmileTabKey);
                            // A saved key with no id in the rebuilt map (such as a sticker pack
                            // that is no longer listed) selects the syssmiley id; switchTab then
                            // maps any id without a key to the emoji tab.
                            if (null != idFromKey && idFromKey != -1) {
                                state.pageIndex = idFromKey;
                            } else {
                                state.pageIndex = R.id.chatroom_syssmiley_bottomtab;
                            }
                        }

                        fillTabBar(tabScroller);
                        // reload true forces the face list and listener to be rebuilt even though
                        // pageIndex already equals the target.
                        switchTab(state.pageIndex, true);
                        // Cleared only after the tab bar and the selection are rebuilt, so calls
                        // arriving before this are dropped.
                        loading = false;
                        if (Loger.isD()) {
                        }
                    }
                });
            }
        };
        ThreadExecutors executor = ThreadExecutors.getInstance();
        executor.execute(runnable, 5);
    }

    public void onConfigurationChanged(Configuration aConfiguration) {
        // Moves the strip again so the selected tab stays in view under the new configuration.
        scrollToSelectedTab();
    }

    public void onPanelCreated() {

    }

    public void onPanelResumed() {

    }

    public void destroy() {
        if (facePanel != null) {
            facePanel.destroy();
        }
    }

    /**
     * Skipped during a rebuild. Otherwise, because reload is false, switchTab returns at once when
     * pageIndex already names this tab.
     */
    public void reselectTab() {
        if (loading) {
            return;
        }
        switchTab(state.pageIndex, false);
    }

    // switch tabs by id
    public void switchTab(int tabId, boolean reload) {
        // Saved before pageIndex changes so the old bottom tab can be deselected at the end.
        int oldTab = state.pageIndex;
        if (!reload && tabId == state.pageIndex) {
            return;
        }

        // An id with no key, such as a saved tab whose sticker pack is gone, falls back to the
        // emoji tab.
        if (!tabKeyById.containsKey(tabId)) {
            tabId = R.id.chatroom_emoji_bottomtab;
        }

        previousTabId = state.pageIndex;

        // A first switch has no real previous tab, so the emoji tab id is recorded as previous.
        if (previousTabId == 0) {
            previousTabId = R.id.chatroom_emoji_bottomtab;
        }

        state.pageIndex = tabId;
        // For the emoji tab, the second row is shown with the first faceList entry selected;
        // buildTabData always puts an emoji entry first, so index 0 exists.
        if (tabKeyById.get(tabId) != null && EMOJI_TAG.equals(tabKeyById.get(tabId))) {
            showFaceSecondTab(((FaceTab) faceList.get(0)).getTabName());
        }
        final String tabKey = (String)tabKeyById.get(tabId);
        if (null != tabKey) {
            // Passes a copy, so buildTabData clearing faceList in place later does not change the
            // list given here.
            ArrayList<FaceTab> newArrayList = new ArrayList<FaceTab>(faceList);
            facePanel.setFaceList(newArrayList, tabKey);
            facePanel.setOnFaceItemClick(new FaceClickListener() {

                @Override
                public void onTabSelected(String tabId, String iconName) {
                    // Called by the face panel when it moves into another tab; when that tab maps
                    // to a different bottom tab, the bottom highlight and the strip scroll follow
                    // it.
                    if (tabId != null) {
                        // 对于顶部tab的层进行点击高亮
                        if (!Integer.valueOf(state.pageIndex).equals(tabIdByKey.get(tabId))) {
                            previousTabId = state.pageIndex;

                            if (previousTabId == 0) {
                                previousTabId = R.id.chatroom_syssmiley_bottomtab;
                            }
                            Integer newChangeTab = (Integer)tabIdByKey.get(tabId);
                            // A key with no bottom tab stops here, before the highlight, the
                            // second row or the saved preference are touched.
                            if (null == newChangeTab) {
                                return;
                            }
                            state.pageIndex = newChangeTab;

                            AddSmileTabItem curSelectedBottomTabView = (AddSmileTabItem)tabScroller
                                    .findViewById(state.pageIndex);
                            if (curSelectedBottomTabView != null) {
                                curSelectedBottomTabView.setSelected(true);
                            }

                            if (previousTabId != state.pageIndex) {
                                AddSmileTabItem prevSelectedTabView = (AddSmileTabItem)tabScroller
                                        .findViewById(previousTabId);
                                if (prevSelectedTabView != null) {
                                    prevSelectedTabView.setSelected(false);
                                }
                            }
                            scrollToSelectedTab();
                        }
                        
                        // Only emoji groups have a second row of tabs; every other tab hides it.
                        if (EMOJI_TAG.equals(tabId)) {
                            showFaceSecondTab(iconName);
                        } else {
                            hideFaceTabs();
                        }
                        // 记录最后一次表情插入选择的tab，为下次直接切换到该表情tab
                        String smileTabKey = (String)tabKeyById.get(tabIdByKey.get(tabId));
                        if (null != smileTabKey) {
                            SharedPrefsHelper.getCommonPreferences(activity).edit()
                                    .putString("pref_key_last_smile_tab_new", smileTabKey).commit();
                        }
                    }
                }

                @Override
                public void onFaceClick(FaceItem item) {
                    // Emoji icons insert their text, sticker icons insert a smiley code, and any
                    // other icon is turned into a full-size file path and sent as an attachment.
                    DoodleIconModel icon = item.getDoodleIconModel();
                    if (icon instanceof FaceEmojiIcon) {
                        String emoji = ((FaceEmojiIcon)icon).getEmojiText();
                        SmileyHelper.getInstance().insertEmoji(activity, editText, emoji);
                        // 统计
                        StatisticsUploader.logSimpleEvent("conver_emoji_default");

                    } else if (icon instanceof FaceStickerIcon) {
                        String sticker = ((FaceStickerIcon)icon).getEmojiText();
                        SmileyHelper.getInstance().insertSmiley(activity, editText, sticker);
                        // 统计
                        StatisticsUploader.logSimpleEvent("conver_emoji");

                    } else {
                        String path = "";
                        // Example: file path "x/bigfacesmall/a_small.png" with resource path "r"
                        // becomes "x/r/a.png"; for other icons the same path becomes
                        // "x/bigface/a.png".
                        if (icon instanceof BitmapEmoji) {
                            path = icon.getFilePath();
                            String resPath = ((BitmapEmoji)icon).getResourcePath();
                            path = path.replace("bigfacesmall", resPath);
                            path = path.replace("_small", "");
                        } else {
                            path = icon.getFilePath();
                            path = path.replace("bigfacesmall", "bigface");
                            path = path.replace("_small", "");
                        }

                        if (path.contains("gif_")) {
                            // The path is split into parent folder and file name, and
                            // buildResultIntent receives them in reverse order, file name first.
                            String[] parentAndFile = StickerUtils.splitParentAndFile(path);
                            Intent intent = StickerUtils.buildResultIntent(parentAndFile[1], parentAndFile[0]);

                            AttachDispatcher.dispatchAttached(10, activity, activity.mWorkingMessage,
                                    intent);
                        } else {
                            String[] parentAndFile = StickerUtils.splitParentAndFile(path);
                            Intent intent = StickerUtils.buildResultIntent(parentAndFile[1], parentAndFile[0]);

                            AttachDispatcher.dispatchAttached(10, activity, activity.mWorkingMessage,
                                    intent);
                        }

                    }
                }

                @Override
                public void onDeleteClick() {
                    if (EmojiManager.autoConvert) {
                        AppUtil.deleteEmojiSpan(editText);
                    } else {
                        AppUtil.deleteEmojiSpan(editText);
                    }
                }

            });
            // Saved on every switch that reaches this point, including the reload from
            // refreshTabs, so the restored tab is always the last one shown.
            SharedPrefsHelper.getCommonPreferences(activity).edit()
                    .putString("pref_key_last_smile_tab_new", (String)tabKeyById.get(tabId)).commit();
            AddSmileTabItem curSelectedBottomTabView = (AddSmileTabItem)tabScroller.findViewById(state.pageIndex);
            if (curSelectedBottomTabView != null) {
                curSelectedBottomTabView.setSelected(true);
            }

            // Only the bottom tab of oldTab is deselected, and only when the selection actually
            // changed.
            if (oldTab != state.pageIndex) {
                AddSmileTabItem prevSelectedTabView = (AddSmileTabItem)tabScroller.findViewById(oldTab);
                if (prevSelectedTabView != null) {
                    prevSelectedTabView.setSelected(false);
                }
            }
        }
    }

    /**
     * 滚到 选中的 TAB. 
     */
    public void scrollToSelectedTab() {
        // Posted with zero delay, so the tab bounds are read after the current UI message has
        // finished.
        uiHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (null != tabScroller) {
                    View selTabView = tabScroller.findViewById(state.pageIndex);
                    if (null != selTabView) {
                        int selRight = selTabView.getRight();
                        int selLeft = selTabView.getLeft();
                        int selWidth = selRight - selLeft ;
                        
                        // A zero width means the tab has not been laid out yet, so the strip just
                        // returns to its start.
                        if (0 == selWidth) {
                            tabScroller.scrollTo(0, 0);
                        } else {
                            int selViewWidth = tabScroller.getWidth();
                            int scrollX = tabScroller.getScrollX();

                            // The tab's left edge is less than one tab width from the visible left
                            // edge. Java's integer division truncates, so with width 100, left 250
                            // and scrollX 200: (50/100 - 1)*100 + 200 = 100. That leaves the tab
                            // 150 px from the edge.
                            if ((selLeft - scrollX) < selWidth) {
                                int disX = ((selLeft - scrollX) / selWidth - 1) * selWidth + scrollX;
                                if (disX < 0) {
                                    disX = 0;
                                }
                                tabScroller.scrollTo(disX, 0);
                            } else if ((selViewWidth + scrollX - selRight) < selWidth) {
                                int disX = ((selRight - selViewWidth - scrollX) / selWidth + 1) * selWidth + scrollX;
                                int max = (tabKeyById.size() - 1) * selWidth;
                                if (disX > max) {
                                    disX = max;
                                }
                                tabScroller.scrollTo(disX, 0);
                            }
                        }
                        
                    }
                }
            }
        }, 0);
    }

    public void resetTabs() {
        // Clears the second-row tabs before the full rebuild.
        faceTabScroller.removeAllItemView();
        refreshTabs();
    }

    /**
     * @discription 初始化主panel的布局
     * @return void
     */
    private void initPanel() {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater
                .inflate(R.layout.compose_message_attach_smile_panel, null, false);
        // 为了防止点击穿透
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        FrameLayout.LayoutParams attachPanelLayoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        // The panel fills the shared content container, which is then made visible along with it.
        state.contentContainer.addView(rootView, attachPanelLayoutparams);

        facePanel = (FaceRelativeLayout) rootView.findViewById(R.id.face_choose_panel);
        // facePanel shares the UI handler so that its posted work runs on the same thread as this
        // panel's.
        facePanel.setUiHandler(uiHandler);
        initTabBar(rootView);
        
        state.contentContainer.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * @discription 初始化底部tab
     * @return void
     * @param panelView
     */
    private void initTabBar(View panelView) {
        // The bottom tab layout is inflated into this container, and the strip, the right arrow
        // and the add tab are all found inside it.
        bottomTabs = (LinearLayout) panelView.findViewById(R.id.chatroom_addcontent_bottomtabs);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout tabSubView = (LinearLayout) inflater.inflate(R.layout.compose_bottom_tabs, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        bottomTabs.addView(tabSubView, layoutParams);
        
        if (null != tabSubView) {

            HorizationScrollerTab.ItemClickListener tabItemClickListener = new HorizationScrollerTab.ItemClickListener() {

                @Override
                public void onItemClick(View view) {

                    // Taps are acted on only once facePanel reports that its content has loaded.
                    if (null == facePanel || facePanel.hasLoaded()) {
                        // The tag holds the tab key and the view id holds the tab id; fillTabBar
                        // sets both.
                        String tabId = (String)view.getTag();
                        int id = view.getId();
                        int oldPageIndex = state.pageIndex;
                        if (id != oldPageIndex) {
                            // The face panel jumps to the tab's location first, and the bottom
                            // highlight follows.
                            int toTabLoaction = facePanel.getLocationById(tabId);
                            // 跳转到对应的表情版面
                            facePanel.goToFaceTab(toTabLoaction);

                            state.pageIndex = id;

                            // 对于顶部tab的层进行点击高亮
                            AddSmileTabItem curSelectedBottomTabView = (AddSmileTabItem)tabScroller
                                    .findViewById(state.pageIndex);
                            if (curSelectedBottomTabView != null) {
                                curSelectedBottomTabView.setSelected(true);
                            }

                            if (oldPageIndex != state.pageIndex) {
                                AddSmileTabItem prevSelectedTabView = (AddSmileTabItem)tabScroller
                                        .findViewById(oldPageIndex);
                                if (prevSelectedTabView != null) {
                                    prevSelectedTabView.setSelected(false);
                                }
                            }
                            String tmpKey = (String)tabKeyById.get(id);
                            // 记录最后一次表情插入选择的tab，为下次直接切换到该表情tab
                            if (null != tmpKey && !"com.jb.gosms.giphy".equals(tabId)) {
                                SharedPrefsHelper.getCommonPreferences(activity).edit()
                                        .putString("pref_key_last_smile_tab_new", tmpKey).commit();
                            }
                        }
                    }

                }
            };
            // 更新底部表情tab
            tabScroller = (HorizationScrollerTab)tabSubView.findViewById(R.id.tabs_container);
            tabScroller.setHorizatoinScrollerTabItemClickListener(tabItemClickListener);
            tabScroller.setDivider(new ColorDrawable(0xffe5e5e5));

            rightIcon = (ImageView)bottomTabs.findViewById(R.id.smile_right_icon);

            // Opening the store also removes the new-sticker badge and turns the new-sticker tip
            // off.
            addTab = (AddSmileTabItem)bottomTabs.findViewById(R.id.chatroom_smile_bottomtab_add);
            addTab.setBackgroundResource(R.drawable.smile_item_bg_selector);
            addTab.setImageResource(R.drawable.sticker_add);

            addTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StickerUtils.openStickerStore(activity);
                    if (NewStickerTips.getInstance().getHasNewSticker()) {
                        if (addTab != null) {
                            addTab.removeView(newTipImage);
                        }
                        NewStickerTips.getInstance().setEnabled(false);
                    }
                    StatisticsUploader.logSimpleEvent("conver_iconadd");
                }
            });
            // The new-sticker flag is read on a ThreadExecutors worker, and the badge view is
            // added on the UI thread through uiHandler.
            Runnable uiTask = new Runnable() {

                @Override
                public void run() {
                    final boolean hasNewSticker = NewStickerTips.getInstance().getHasNewSticker();
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (hasNewSticker) {
                                newTipImage = new ImageView(activity.getApplicationContext());
                                newTipImage.setImageResource(R.drawable.menu_tip_new);
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                // Pinned to the add tab's top-right corner; the add tab's click
                                // handler removes this same view.
                                addTab.addView(newTipImage, lp);
                            }
                        }
                    });
                }
            };
            ThreadExecutors executors = ThreadExecutors.getInstance();
            executors.execute(uiTask, 5);
            // The second-row scroller is in the panel view, not in the bottom tab layout.
            initFaceTabs(panelView);
        }
    }

    /**
     * Runs on the UI thread through the runnable posted by refreshTabs. It clears and refills all four collections
     * in place. The emoji tab always comes first, and sticker tabs follow in StickerManager order.
     */
    private void buildTabData() {

        if (null != tabKeyById) {
            tabKeyById.clear();
        } else {
            tabKeyById = new HashMap();
        }

        if (null != this.tabIdByKey) {
            tabIdByKey.clear();
        } else {
            this.tabIdByKey = new HashMap();
        }

        if (null != tabItems) {
            tabItems.clear();
        } else {
            tabItems = new ArrayList();
        }

        if (null != faceList) {
            faceList.clear();
        } else {
            faceList = new ArrayList();
        }

        // Both branches register the emoji tab under the same id and key. They differ only in
        // faceList, which gets every emoji group when the plugin is installed and the lone emoji
        // FaceTab otherwise.
        if (com.nordelor.coolsms.emoji.EmojiManager.getInstance().isPluginInstalled()) {
            tabKeyById.put(R.id.chatroom_emoji_bottomtab, EMOJI_TAG);
            tabIdByKey.put(EMOJI_TAG, R.id.chatroom_emoji_bottomtab);
            FaceTab sysTab = new FaceTab(EMOJI_TAG, 7);
            tabItems.add(sysTab);
            faceList.addAll(EmojiRepository.getInstance().getFaceGroups());
        } else {
            tabKeyById.put(R.id.chatroom_emoji_bottomtab, EMOJI_TAG);
            tabIdByKey.put(EMOJI_TAG, R.id.chatroom_emoji_bottomtab);
            FaceTab sysTab = new FaceTab(EMOJI_TAG, 7);
            tabItems.add(sysTab);
            faceList.add(sysTab);
        }

        final ArrayList<String> originStickerList = StickerManager.getInstance().getStickerList();

        if (null != originStickerList) {
            int tabId;
            for (String tagString : originStickerList) {
                // sticker tab ids are derived from the hash of the sticker key
                tabId = Math.abs(tagString.hashCode());
                // These ids share the maps with resource ids, and fillTabBar sets them as the
                // bottom tab view ids.
                tabKeyById.put(tabId, tagString);
                tabIdByKey.put(tagString, tabId);
                FaceTab sysTab = new FaceTab(tagString, 4);
                tabItems.add(sysTab);
                faceList.add(sysTab);
            }
        }
        List sticker2List = new ArrayList(tabItems.size());
        FaceTab faceTab;
        for (Iterator iterator = tabItems.iterator(); iterator.hasNext(); sticker2List.add(faceTab)) {
            FaceTab type = (FaceTab)iterator.next();
            faceTab = new FaceTab(type.getTabId(), type.getIndex());
        }
        // Registered in both maps but not in tabItems, so it has an id and key but no bottom tab
        // view; it does count toward the scroll limit in scrollToSelectedTab.
        tabKeyById.put(R.id.chatroom_giphy_bottomtab, "com.jb.gosms.giphy");
        tabIdByKey.put("com.jb.gosms.giphy", R.id.chatroom_giphy_bottomtab);
    }

    /**
     * @discription 填充底部tab数据
     * @return void
     * @param tabScrollerView
     */
    public void fillTabBar(HorizationScrollerTab tabScrollerView) {
        // The strip is emptied before one view is added for each tabItems entry; the click
        // listener and the findViewById lookups read the id and tag set here.
        tabScrollerView.removeAllItemView();
        Context appContext = activity.getApplicationContext();

        LinearLayout.LayoutParams tabItemLayoutParams = new LinearLayout.LayoutParams(
                appContext.getResources().getDimensionPixelSize(R.dimen.sticker_tab_width),
                LinearLayout.LayoutParams.FILL_PARENT);

        for (Iterator<FaceTab> iterator = tabItems.iterator(); iterator.hasNext();) {
            FaceTab faceTabItem = iterator.next();
            String tabKey = faceTabItem.getTabId();
            AddSmileTabItem addSmileTabItem = new AddSmileTabItem(appContext, false, 1);
            addSmileTabItem.setLayoutParams(tabItemLayoutParams);
            // Unboxing needs every tabItems key to be in tabIdByKey, which buildTabData ensures by
            // filling them together.
            addSmileTabItem.setId((Integer)tabIdByKey.get(tabKey));
            addSmileTabItem.setTag(tabKey);
            addSmileTabItem.setBackgroundResource(R.drawable.smile_item_bg_selector);

            if (EMOJI_TAG.equals(tabKey)) {
                addSmileTabItem.setImageResource(R.drawable.emoji_nortab_smile_flat_sel);
            } else {
                String iconName = faceTabItem.getTabName();
                if (null != iconName) {
                    // A missing icon resource leaves that tab without an image rather than
                    // stopping the loop.
                    try {
                        addSmileTabItem.setImageDrawable(StickerManager.getInstance().getIconDrawable(iconName));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
            tabScrollerView.addItem(addSmileTabItem);
        }

        // 显示右侧的更多表情tab图标
        if (bottomTabs != null) {
            if (rightIcon == null) {
                rightIcon = (ImageView)bottomTabs.findViewById(R.id.smile_right_icon);
            }
            // The right-hand arrow appears when there are four or more bottom tabs.
            if (tabItems.size() > 3) {
                rightIcon.setVisibility(View.VISIBLE);
            } else {
                rightIcon.setVisibility(View.GONE);
            }
        }
        // 是否显示商店icon
        if (editText == state.inputText) {
            addTab.setVisibility(View.VISIBLE);
        } else {
            addTab.setVisibility(View.GONE);
        }
        
    }

    /**
     * @discription 初始化表情的二级tab
     * @return void
     */
    private void initFaceTabs(View panelView) {
        faceTabScroller = (FaceScrollerTab)panelView.findViewById(R.id.face_second_tab_container);
        // Centres the group tabs when they do not fill the row.
        faceTabScroller.getPanel().setGravity(Gravity.CENTER);
        faceTabScroller.setDivider(new ColorDrawable(0x20000000));
        HorizationScrollerTab.ItemClickListener tabItemClickListener = new HorizationScrollerTab.ItemClickListener() {

            @Override
            public void onItemClick(View view) {

                String tag = (String)view.getTag();
                // TabId非空，且不是当前所选择的二级tab才切换
                if (!(null == tag || tag.equals(faceTabScroller.getCurTabId()))) {
                    int tabLocation = facePanel.getLocationById(tag);
                    // -1 means the face panel has no location for that key; the second-row tab
                    // selection is left unchanged.
                    if (tabLocation != -1) {
                        facePanel.goToFaceTab(tabLocation);
                        faceTabScroller.selectTab(tag);
                    }
                }
            }
        };
        faceTabScroller.setHorizatoinScrollerTabItemClickListener(tabItemClickListener);
    }

    /**
     * @discription 显示二级表情tab
     * @return void
     * @param firstTabId
     */
    private void showFaceSecondTab(String firstTabId) {

        // Without the emoji plugin nothing is shown, because faceList then has no separate emoji
        // groups to switch between.
        if (com.nordelor.coolsms.emoji.EmojiManager.getInstance().isPluginInstalled()) {
            // The group data is reloaded only when the scroller needs initialising or a different
            // group is selected, so repeated calls for the same group reuse the tabs already
            // built.
            if (faceTabScroller.needInited() || faceTabScroller.getCurTabId() == null
                    || !faceTabScroller.getCurTabId().equals(firstTabId)) {
                List<FaceTab> faceGroups = EmojiRepository.getInstance().getFaceGroups();
                faceTabScroller.upDateTabsData(faceGroups);
            }
            // 选中第一个二级界面
            faceTabScroller.selectTab(firstTabId);
            if (faceTabScroller.getVisibility() != View.VISIBLE) {
                faceTabScroller.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @discription 隐藏二级表情tab
     * @return void
     */
    private void hideFaceTabs() {
        faceTabScroller.setVisibility(View.GONE);
    }

}
