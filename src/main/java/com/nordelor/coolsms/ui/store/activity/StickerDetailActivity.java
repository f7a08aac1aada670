/*
 * Shows the detail page for one sticker pack whose ThemeDetail arrives in the launching intent,
 * and lets the user buy and download it. A background thread loads the pack description from a
 * cached detail.xml or from the store server, then fills a preview grid from icon files on disk,
 * downloading and unzipping an icon archive when none are there. Results go back to the UI through
 * mHandler messages 2 (show grid) and 3 or 4 (show error). The download button either starts the
 * download or leads through in-app billing, coin purchase or subscription first. Progress and
 * completion come back through two listeners that are registered in startDownload and removed in
 * onDestroy.
 */
package com.nordelor.coolsms.ui.store.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.modules.device.DeviceIdUtil;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.purchase.CoinPurchaseDialog;
import com.nordelor.coolsms.purchase.PurchaseManager;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Inventory;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.purchase.util.PurchaseController;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.ui.adcontrol.AdLoader;
import com.nordelor.coolsms.ui.adcontrol.DownLoadAdLayout;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.composemessage.media.MediaEventListener;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoRegularButton;
import com.nordelor.coolsms.ui.customcontrols.CustomizedTextView;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.StoreAdLayout;
import com.nordelor.coolsms.ui.store.adaptar.GraffitoIconAdapter;
import com.nordelor.coolsms.ui.store.http.HttpRequester;
import com.nordelor.coolsms.ui.store.http.RequestParams;
import com.nordelor.coolsms.ui.store.host.StoreHost;
import com.nordelor.coolsms.ui.store.download.DownloadRunner;
import com.nordelor.coolsms.ui.store.download.DownloadTask2;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.model.ThemeInfo;
import com.nordelor.coolsms.ui.store.view.CircleProgressBar;
import com.nordelor.coolsms.ui.store.view.ScrollGridView;
import com.nordelor.coolsms.ui.store.view.StickerDetailPopup;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadFinishNotifier;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadManager2;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadTarget;
import com.nordelor.coolsms.ui.uiutil.DownloadSwitch;
import com.nordelor.coolsms.ui.uiutil.FileNameFilter;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.RegionUtil;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.evrotia.commerce.tokencoin.TokenCoinApi;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;
import com.evrotia.commerce.tokencoin.databean.ServicePrice;
import com.evrotia.commerce.tokencoin.http.ServicePriceHttpHandler;
import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The activity is its own click handler for the share and download buttons. It also receives
 * PurchaseManager's result for an earlier purchase (onPurchased) and PurchaseController's setup,
 * inventory and purchase callbacks.
 */
public class StickerDetailActivity extends BasicActivity implements View.OnClickListener, PurchaseManager.PurchaseCallback, PurchaseController.PurchaseListener {

    public static final String TAG = "StickerDetailActivity";
    /**
     * Endpoint that fetchDetailFromServer posts to. It is built from StoreHost's host when the
     * class is loaded.
     */
    public static final String URL = "http://" + StoreHost.getHost() + "/CountryInterface/stickerdesc";
    /**
     * Root for every pack's cached detail and icons. A pack uses the subfolder named after its id,
     * and the icon archive is downloaded and unzipped directly into this root.
     */
    private static final String themeBaseDir = ImageStorage.getStickerDirPath() + "detail/";
    private TextView titleView;
    private ImageView backView;
    private CustomizedTextView tipsView;
    private View mainView;
    private CustomizedTextView nameView;
    private CustomizedTextView descView;
    private ImageView gifTipsView;
    private KPNetworkImageView previewImage;
    private CustomizedRobotoRegularButton downloadButton;
    private ProgressBar downloadProgress;

    private ImageView shareButton;
    private ScrollGridView gridView;
    private RelativeLayout mainLayout;
    private View loadingView;
    private Dialog loadingDialog;
    private DownLoadAdLayout downloadAd;
    private ImageButton dismissButton;
    private CustomizedRobotoLightTextView loadingPercentView;
    private CustomizedRobotoLightTextView loadingTextView;
    protected GraffitoIconAdapter graffitoAdapter;

    private String stickerId;
    private String stickerRootDir;
    /**
     * Folder whose files become the preview grid items. It is also wiped by clearTempFiles.
     */
    private String smallFaceDir;
    /**
     * Set when the cached detail.xml was missing or unreadable and the data was just fetched from
     * the server, so the background thread skips the second, version-based fetch.
     */
    private boolean useDefaultData;
    /**
     * True once the version-based refresh returned a parsed result. onDestroy then deletes the
     * cached icon files.
     */
    private boolean dataLoaded;


    private ThemeInfo stickerInfo;
    private ThemeDetail contentInfo;
    /**
     * Per-sticker names from the launching ThemeDetail, passed to the popup opened by a grid tap.
     */
    private String[] stickerNames;

    /**
     * Coin price shown in the purchase dialog. It stays at this default unless queryServicePrice2
     * succeeds and overwrites it with the first returned price.
     */
    private int price = 300;
    private CircleProgressBar loadingProgressBar;
    /**
     * adReady is set when mHandler gets message 1, and adAdded keeps addAdToLayout from inserting
     * the ad view into the loading dialog more than once.
     */
    private boolean adReady = false;
    private boolean adAdded = false;
    private StoreAdLayout storeAd;


    /**
     * Set by showDownloadedState. While true, download clicks do nothing.
     */
    private boolean downloaded = false;

    /**
     * Reads the pack from the intent and builds the views. With a network it derives the pack's
     * folders and starts the background load; without one it posts message 3 so the page shows the
     * no-network text instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_detail_activity);
        Intent intent = getIntent();
       if (intent != null) {
            // The pack id used everywhere below (folders, SKU, download key) is the ThemeDetail's
            // author field.
            contentInfo = (ThemeDetail) intent.getSerializableExtra("contentInfoBO");
            stickerId = contentInfo.getAuthor();
       }

        initViews();

        if (NetworkUtil.isNetworkAvailable(this)) {
            if (stickerId != null) {
                // For example, an id "a.b" gives themeBaseDir + "a.b/" as the pack root and
                // themeBaseDir + "a.b/smallface/" for the icons.
                stickerRootDir = themeBaseDir + stickerId + "/";
                smallFaceDir = stickerRootDir + "smallface/";
                loadStickerData();
            }
        } else {
            // 无网络链接
            this.mHandler.sendEmptyMessage(3);
        }

    }

    /**
     * Binds views to contentInfo fields, creates ads only for users without the yearly
     * subscription, and sets up billing. It also decides the initial purchase state, so onClick
     * depends on it having run.
     */
    private void initViews() {
        mainLayout = (RelativeLayout) this.findViewById(R.id.sticker_detail_main_view);
        titleView = (TextView) this.findViewById(R.id.title);
        titleView.setText(contentInfo.getPackageName());
        backView = (ImageView) this.findViewById(R.id.back_view);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tipsView = (CustomizedTextView) this.findViewById(R.id.tips_textview);
        mainView = this.findViewById(R.id.mainview);
        nameView = (CustomizedTextView) this.findViewById(R.id.name);
        nameView.setText(contentInfo.getPackageName());
        descView = (CustomizedTextView) this.findViewById(R.id.desc);
        descView.setText(contentInfo.getIconUrl() + "/" + "Example Studio");
        stickerNames = contentInfo.getStickerNames();
        gifTipsView = (ImageView) findViewById(R.id.gif_tips);
        // A ThemeDetail versionCode of 1 marks the pack as animated, and only then is the GIF hint
        // shown.
        if (contentInfo.getVersionCode() == 1){
            gifTipsView.setVisibility(View.VISIBLE);
        } else {
            gifTipsView.setVisibility(View.GONE);
        }
        ((ScrollView)this.findViewById(R.id.scrollview)).fullScroll(View.FOCUS_BACKWARD);
        previewImage = (KPNetworkImageView) this.findViewById(R.id.sticker_preview);
        previewImage.setThemeImageUrl(contentInfo.getDescription());

        downloadButton = (CustomizedRobotoRegularButton) this.findViewById(R.id.sticker_details_download);
        downloadButton.setOnClickListener(this);
        downloadProgress = (ProgressBar) this.findViewById(R.id.sticker_details_progressbar);
        shareButton = (ImageView) this.findViewById(R.id.sticker_share);
        shareButton.setOnClickListener(this);
        // The store ad is created only when the yearly subscription query is false, so storeAd
        // stays null for subscribers. Later uses check for null.
        if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")){
            storeAd = new StoreAdLayout(MmsApp.getApplication());
            storeAd.setHandler(mHandler);
            storeAd.setType(2);
            storeAd.load();
        }
        gridView = (ScrollGridView)this.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup receives the whole name array, the tapped position and the icon model
                // list built by the background thread, so it can show the tapped sticker in
                // context.
                StickerDetailPopup stickerDetailPopup = new StickerDetailPopup(StickerDetailActivity.this, stickerNames, position, iconModels, contentInfo.getVersionCode(), storeAd);
                // Sort order 0 means a free pack and any other value a paid one; each logs the
                // popup view under its own event key.
                if (contentInfo.getSortOrder() == 0) {
                    StatisticsUploader.logDetailedEvent(contentInfo.getPrice() + "", "p000_cs", 0, contentInfo.getDownloadCount(), -1, null, "-1 ; " + contentInfo.getDownloadCount());
                } else {
                    StatisticsUploader.logDetailedEvent(contentInfo.getPrice() + "", "p000_cs_pa", 0, contentInfo.getDownloadCount(), -1, null, "-1 ; " + contentInfo.getDownloadCount());
                }
                if (storeAd != null ) {
                    storeAd.setShowAdStatistics();
                }
                stickerDetailPopup.toggle(mainLayout, Gravity.CENTER, 0, 0);
            }
        });

        // Like storeAd, the download ad is created only for non-subscribers. addAdToLayout checks
        // downloadAd for null, so subscribers never get an ad in the loading dialog.
        if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")) {
            downloadAd = new DownLoadAdLayout(MmsApp.getApplication(), mHandler);
        }
        loadingDialog = new AlertDialog.Builder(this).create();
        // Inflated once here and reused as the loading dialog's content each time
        // showLoadingDialog runs.
        loadingView = getLayoutInflater().inflate(R.layout.loading_dialog_layout, (ViewGroup) findViewById(R.id.loading_dialog));


        billingHelper = SubscriptionDatabaseManager.getInstance(getApplicationContext());
        // The controller reports back asynchronously through onSetupFinished, which queries the
        // inventory for this SKU if it is not yet marked purchased.
        inventoryHelper = new PurchaseController(getApplicationContext(), this);
        inventoryHelper.setUp();
        // Only ids with the paid prefix need a purchase check. For those, canPurchase gives an
        // immediate answer and also reports through onPurchased; a false answer sets needsPayment
        // so a click waits for that callback. All other ids are treated as already purchased.
        if (stickerId.startsWith("com.nordelor.sms.sticker.pay")) {
            purchased = PurchaseManager.getInstance().canPurchase(MmsApp.getApplication(), stickerId, billingHelper, this);
            if (!purchased) {
                needsPayment = true;
            }
        } else {
            purchased = true;
        }
    }

    /**
     * Remembers that the user pressed download, so purchase and price callbacks that arrive later
     * continue to the download or purchase dialog only if a click actually happened.
     */
    private boolean downloadClicked;
    /**
     * Filled by the background thread and shared with the grid adapter and the sticker popup.
     */
    private ArrayList iconModels;

    /**
     * Refreshes the button on every return to the page, because the pack may have been installed
     * or removed elsewhere. It also redraws the grid.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshButtonState();
        if (graffitoAdapter != null) {
            graffitoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An installed pack disables the button and shows the downloaded look. Otherwise the text and
     * colour follow the sort order: 0 gives the free style and 1 the paid style, and any other
     * value leaves the current look as it is.
     */
    private void refreshButtonState() {
        if (StickerManager.getInstance().hasSticker(contentInfo.getAuthor())) {
            downloadButton.setClickable(false);
            showDownloadedState();
        } else {
            downloadButton.setClickable(true);
            if (contentInfo.getSortOrder() == 0) {
                downloadButton.setText(R.string.theme_detail_free);
                downloadButton.setBackgroundResource(R.color.theme_detail_button_free_bg);
            } else if (contentInfo.getSortOrder() == 1) {
                downloadButton.setText(R.string.theme_detail_pay);
                downloadButton.setBackgroundResource(R.color.theme_detail_button_bg);
            }
        }
    }

    /**
     * Also sets downloaded, which turns later download clicks into no-ops.
     */
    private void showDownloadedState() {
        downloadButton.setText(R.string.sticker_detail_button_download);
        downloadButton.setBackgroundResource(R.color.theme_detail_button_applyed_bg);
        downloadButton.setTextColor(getResources().getColorStateList(R.color.white));
        downloaded = true;
    }

    /**
     * Forwards the result first to the coin purchase dialog, if one was created, and then to the
     * billing controller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (purchaseManager != null) {
            purchaseManager.onActivityResult(requestCode, resultCode, data);
        }
        if (inventoryHelper != null && inventoryHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    /**
     * Created once by createIntegralListener and reused for every coin purchase dialog.
     */
    private IntegralwallManager.IIntegralPurchaseListener integralListener;

    private void showGridAdapter() {
        gridView.setAdapter(graffitoAdapter);
    }

    private void showError(String tips) {
        mainView.setVisibility(View.GONE);
        tipsView.setText(tips);
        tipsView.setVisibility(View.VISIBLE);
    }

    /**
     * Created on the main thread, so the background loader and the ad layouts it is handed to can
     * post UI work here. Message 1 means an ad is ready, 2 means the grid adapter is built, and 3
     * and 4 mean no network and load failure.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // Marks the ad ready and tries to attach it. If the dialog view or downloadAd is
                // not available yet, showLoadingDialog tries again later.
                case 1:
                    adReady = true;
                    addAdToLayout();
                    break;
                case 2:
                    showGridAdapter();
                    break;
                // Both no network and a failed detail load show the same no-network text and hide
                // the main content.
                case 3:
                case 4:
                    showError(getResources().getString(R.string.sticker_detail_no_network_tips));
                    break;

            }
        }
    };


    /**
     * Runs on a new thread: load the detail, then fill iconModels from disk or from the downloaded
     * archive, then, for cached detail only, ask the server for newer data using the cached
     * version. Any exception before that last step posts message 4.
     */
    private void loadStickerData() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String dataVersion;
                try {
                    // loadDetailData may already have contacted the server and set useDefaultData.
                    stickerInfo = loadDetailData();
                    if (stickerInfo == null) {
                        mHandler.sendEmptyMessage(4);
                        return;
                    }
                    // A fresh list is created each time, and the download callback below appends
                    // to this same list.
                    iconModels = new ArrayList<>();
                    File dir = new File(smallFaceDir);
                    loadDoodleIcons(iconModels, dir);
                    // The adapter is built off the main thread and only attached by message 2 on
                    // the UI thread.
                    if (iconModels.size() > 0) {
                        Log.d(TAG, "onResponse: doodleIconModels大于0");
                        graffitoAdapter = new GraffitoIconAdapter(StickerDetailActivity.this, iconModels);
                        graffitoAdapter.setLayoutResId(R.layout.sticker_detail_griditem_layout);
                        mHandler.sendEmptyMessage(2);
                    } else {
                        // No icons on disk, so the archive named by the detail's base URL is
                        // downloaded as "smallface.zip" into themeBaseDir. run() is called
                        // directly on this loader thread, not on a new one.
                        DownloadTask2 mDownloadTask = new DownloadTask2(stickerInfo.getBaseUrl(), themeBaseDir, -1L, -1L, null, false, -1, -1, -1, false, null);
                        mDownloadTask.setName("smallface.zip");
                        DownloadRunner mDownloadControl = new DownloadRunner(mDownloadTask, new MediaEventListener() {
                            @Override
                            public void event(int what, int num1, int num2, Object msg) {
                                switch (what) {
                                    // 压缩包下载完成
                                    case -8194:
                                        String zipFilePath = themeBaseDir + "smallface.zip";
                                        try {
                                            String dirPath = themeBaseDir;
                                            // The archive is unzipped only if every entry resolves
                                            // inside themeBaseDir, and it is deleted only after a
                                            // successful unzip. The icons are then read from
                                            // smallFaceDir, so they show only if the archive
                                            // places them under that pack path.
                                            if (entriesStayInside(zipFilePath, dirPath) && FileUtils2.unzip(zipFilePath, dirPath)) {
                                                FileUtils2.deleteFile(zipFilePath);
                                            }
                                            // Any exception during unzip or listing is swallowed,
                                            // so the grid simply stays empty.
                                            File canvasDir = new File(smallFaceDir);
                                            loadDoodleIcons(iconModels, canvasDir);
                                            if (iconModels.size() > 0) {
                                                graffitoAdapter = new GraffitoIconAdapter(StickerDetailActivity.this, iconModels);
                                                graffitoAdapter.setLayoutResId(R.layout.sticker_detail_griditem_layout);
                                                mHandler.sendEmptyMessage(2);
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;
                                }
                            }
                        });
                        mDownloadControl.run();
                    }

                    if (useDefaultData) {
                        // 已经使用的是后台的数据，不需要再次获取
                        return;
                    }
                    // The version sent is the "versionCode" attribute that parseDetail stored
                    // through setIconPath, falling back to "0".
                    dataVersion = "0";
                    if (stickerInfo != null) {
                        dataVersion = stickerInfo.getIconPath();
                    }
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(4);
                    return;
                }
                try {
                    // Reached only when the detail came from cache. A parsed result is written
                    // back to detail.xml inside fetchDetailFromServer, and dataLoaded makes
                    // onDestroy drop the cached icons. Failures here are ignored because the page
                    // already has data.
                    ThemeInfo result = fetchDetailFromServer(dataVersion);
                    if (result != null) {
                        dataLoaded = true;
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * Returns false as soon as any entry's canonical path leaves the target folder, and true
     * otherwise, including for an empty archive. The ZipFile is closed even when an entry fails.
     */
    private static boolean entriesStayInside(String zipFilePath, String dirPath) throws IOException {
        File base = new File(dirPath).getCanonicalFile();
        ZipFile zip = new ZipFile(zipFilePath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                // getCanonicalFile resolves ".." and symbolic links. For example, with base
                // /d/detail an entry "../x.png" becomes /d/x.png, which fails the test below.
                File target = new File(base, entries.nextElement().getName()).getCanonicalFile();
                // The separator is appended so a sibling such as /d/detail2/a.png does not pass as
                // a child of /d/detail. An entry equal to the base itself is allowed.
                if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                    return false;
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }

    /**
     * Prefers the pack's cached detail.xml. If that is missing or parses to null, it fetches with
     * version "0" and marks the data as server-fresh.
     */
    private ThemeInfo loadDetailData() throws Exception {
        Log.d(TAG, "onResponse: getdetaildata");
        ThemeInfo result = null;
        File file = new File(stickerRootDir + "detail.xml");
        if (file.exists()) {
            // parseDetail closes the stream in its finally block.
            result = parseDetail(new FileInputStream(file));
        }
        if (result == null) {
            Log.d(TAG, "onResponse: 进入laod函数");
            // Fresh server data means any cached icon.jpg and icon folder may be stale, so they
            // are deleted. The loader thread then sees no icons and downloads the archive again.
            useDefaultData = true;
            result = fetchDetailFromServer("0");
            clearTempFiles();
        }
        return result;
    }

    /**
     * Posts a single form field "json" with the device, app and language fields, the caller's
     * dataVersion and a one-element pkgs array holding stickerId. It returns the parsed ThemeInfo,
     * or null when the reply is missing, lacks the success prefix, is empty or does not parse.
     */
    private ThemeInfo fetchDetailFromServer(String dataVersion) throws Exception {
        ThemeInfo result = null;
        RequestParams params = new RequestParams();
        JSONObject paramsJson = new JSONObject();
        paramsJson.put("pver", "1");
        paramsJson.put("version", "" + AppConfig.getAppVersionCode());
        paramsJson.put("android", DeviceIdUtil.getAndroidVersion());
        paramsJson.put("goid", StatisticsManager.getGOID(this));
        paramsJson.put("imei", DeviceIdUtil.getImei(this));
        paramsJson.put("imsi", DeviceIdUtil.getImsi(this));
        paramsJson.put("simLang", RegionUtil.getSimLanguage());
        paramsJson.put("channel", AppConfig.getUidString());
        paramsJson.put("language", PackageUtil.getLanguage());
        // "0" is used when nothing is cached, so the server does not treat any local copy as
        // current.
        paramsJson.put("dataVersion", dataVersion);

        JSONArray pkgs = new JSONArray();
        pkgs.put(0, stickerId);
        paramsJson.put("pkgs", pkgs);

        params.put("json", paramsJson.toString());


        // Only the second element of the request result, the body string, is used.
        String dataStr = (String) HttpRequester.request(this, URL, "POST", params, false).second;
        // A successful reply looks like "1#<Stickers ...>...", and substring(2) drops the
        // two-character prefix to leave the XML.
        if (dataStr != null && dataStr.startsWith("1#")) {
            Log.d(TAG, "onResponse: 获取到数据");
            String xml = dataStr.substring(2);
            if (!TextUtils.isEmpty(xml)) {
                ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
                result = parseDetail(bais);

                // The raw XML is cached only when it parsed and the cache switch is on, so a bad
                // reply never replaces a good cache file.
                if (result != null && DownloadSwitch.isCacheEnabled()) {
                    FileUtils2.writeBytes(xml.getBytes(), stickerRootDir + "detail.xml");
                }
            }
        }

        return result;
    }


    /**
     * Walks the pull events and maps tags onto ThemeInfo setters. The object is created at the
     * "Stickers" tag, and later tags fill fields, with the last occurrence of a repeated tag
     * winning. Any exception, for example a child tag before "Stickers" or a missing "name"
     * attribute, is swallowed and whatever was built so far is returned.
     */
    private ThemeInfo parseDetail(InputStream inputStream) {
        ThemeInfo result = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // The root tag's "versionCode" attribute is kept through setIconPath and
                        // later sent back as dataVersion.
                        if ("Stickers".equals(tagName)) {
                            result = new ThemeInfo();
                            result.setIconPath(parser.getAttributeValue(null, "versionCode"));
                        } else if ("Sticker".equals(tagName)) {
                            result.setType(parser.getAttributeValue(null, "type"));

                        } else if ("desc_icon".equals(tagName)) {
                            result.setSize(parser.nextText());
                        } else if ("name_language".equals(tagName)) {
                            // Language variants are split in two: the text with name "zh-cn" goes
                            // to setPreviewPath and every other language to setTitle, so with
                            // several non-zh-cn entries the last one in the document is kept. The
                            // introduction tag below follows the same rule with setDescription and
                            // setAuthor.
                            if (parser.getAttributeValue(null, "name").equals("zh-cn")) {
                                result.setPreviewPath(parser.nextText());
                            } else {
                                result.setTitle(parser.nextText());
                            }
                        } else if ("introducation_language".equals(tagName)) {
                            if (parser.getAttributeValue(null, "name").equals("zh-cn")) {
                                result.setDescription(parser.nextText());
                            } else {
                                result.setAuthor(parser.nextText());
                            }
                        } else if ("small_url".equals(tagName)) {
                            result.setVersion(parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
        } finally {
            // The stream is always closed here, including streams the caller opened, so callers
            // must not reuse them.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }


    /**
     * 加载图标信息
     */
    protected void loadDoodleIcons(ArrayList list, File dir) {
        // Appends one DoodleIconModel per accepted file, in sorted order. If dir is not a
        // directory, cannot be listed or holds no accepted files, the list is left unchanged.
        if (dir.isDirectory()) {
            File[] files = null;
            try {
                files = dir.listFiles(new FileNameFilter());
            } catch (Exception e) {
            }
            if (files == null || files.length == 0) {
                return;
            }
            LinkedList<File> fileList = new LinkedList<>();
            for (File f : files) {
                fileList.add(f);
            }
            // File's natural order compares path names as strings, so for example "10.png" sorts
            // before "2.png".
            Collections.sort(fileList);
            DoodleIconModel model;
            for (File f : fileList) {
                model = new DoodleIconModel();
                model.setFilePath(f.getAbsolutePath());
                list.add(model);
            }

        }
    }

    /**
     * Deletes the cached preview image and the whole icon folder but keeps detail.xml, so the next
     * visit still has the cached detail.
     */
    private void clearTempFiles() {
        FileUtils2.deleteFile(stickerRootDir + "icon.jpg");
        FileUtils2.deleteDir(smallFaceDir);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Removes the two download listeners that startDownload registers; they are held by
     * process-wide managers and would otherwise keep this activity alive. Cached icons are dropped
     * only after a successful version refresh.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataLoaded) {
            clearTempFiles();
        }
        if (inventoryHelper != null) {
            inventoryHelper.dispose();
            inventoryHelper = null;
        }
        if (storeAd != null) {
            storeAd.onDestroy();
        }
        DownloadManager2.getInstance().removeListener(downloadListener);
        DownloadFinishNotifier.unregister(this, zipDownloadListener);
        downloadAd = null;
    }

    /**
     * Share builds a text from two string resources, the pack name and a store link. Download
     * picks among no-op, offline toast, direct download, waiting for the purchase check, or the
     * purchase dialog.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sticker_share:
                String market = contentInfo.getLanguage();
                if (contentInfo.getSortOrder() == 0) {
                    StatisticsUploader.logDetailedEvent(contentInfo.getPrice() + "", "s000_gs", 0, contentInfo.getDownloadCount(), -1, null, "-1 ; " + contentInfo.getDownloadCount());
                } else {
                    StatisticsUploader.logDetailedEvent(contentInfo.getPrice() + "", "s000_gs_pa", 0, contentInfo.getDownloadCount(), -1, null, "-1 ; " + contentInfo.getDownloadCount());
                }
                String marketUrl = market.replace("market://", "https://play.google.com/store/apps/");
                String msg1 = getResources().getString(R.string.theme_share_msg1);
                String msg2 = getResources().getString(R.string.theme_share_msg2);
                DownloadSwitch.shareText(StickerDetailActivity.this, msg1 + " " + contentInfo.getPackageName() + " " + msg2 + marketUrl);
                break;
            case R.id.sticker_details_download:
                downloadClicked = true;
                // Checked in this order: already downloaded, no network, already purchased,
                // purchase check still pending, and otherwise the purchase dialog.
                if (!downloaded) {
                    if (!NetworkUtil.isNetworkConnected(this)) {
                        Toast.makeText(this, R.string.resource_store_network_error, Toast.LENGTH_SHORT).show();
                    } else if (purchased) {
                        startDownload();
                    } else if (needsPayment) {
                        PurchaseManager.getInstance().showProgress(getString(R.string.theme_query_record), this);
                    } else {
                        showPurchaseOptions();
                    }
                }
                break;
        }

    }

    /**
     * Reached from a click or from the purchase callbacks. It logs the free or paid download event
     * and then does the UI work on the main thread whichever thread the caller was on.
     */
    private void startDownload() {
        if (contentInfo.getSortOrder() == 0) {
            StatisticsUploader.logDetailedEvent(contentInfo.getPrice() + "", "a000_gs", 2, contentInfo.getDownloadCount(), -1, null, "-1 ; " + contentInfo.getDownloadCount());
        } else {
            StatisticsUploader.logDetailedEvent(contentInfo.getPrice() + "", "a000_gs_pa", 2, contentInfo.getDownloadCount(), -1, null, "-1 ; " + contentInfo.getDownloadCount());
        }
        // The download starts before the listeners are registered, so progress is reported to the
        // button and dialog only from that point.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DownloadManager2.getInstance().startDownload(contentInfo, 1);
                DownloadManager2.getInstance().addListener(downloadListener);
                DownloadFinishNotifier.register(StickerDetailActivity.this, zipDownloadListener);
                showLoadingDialog();
                // One interstitial loader per activity. A later download starts a new load only if
                // the previous load is no longer in progress.
                if (interstitialAd == null) {
                    interstitialAd = new AdLoader(StickerDetailActivity.this, 2688);
                    interstitialAd.load(new AdLoader.LoadCallback() {

                        @Override
                        public void onLoaded() {
                        }
                    }, null, true);
                } else if (!interstitialAd.isLoading()) {
                    interstitialAd.load(new AdLoader.LoadCallback() {

                        @Override
                        public void onLoaded() {
                        }
                    }, null, true);
                }
            }
        });

    }

    /**
     * Receives the download manager's progress and completion events for the key returned by
     * getTargetKey.
     */
    private DownloadTarget downloadListener = new DownloadTarget() {

        @Override
        public void onProgress(String targetId, int progress) {
            // Progress for other packs is ignored by comparing against the pack id.
            String id = contentInfo != null ? contentInfo.getAuthor() : null;
            if (id != null && id.equals(targetId)) {
                updateProgress(progress);
            }
        }

        // Completion closes the loading dialog and recomputes the button from StickerManager's
        // installed state.
        @Override
        public void onComplete(String targetId) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            refreshButtonState();
        }

        @Override
        public String getTargetKey() {
            return contentInfo != null ? contentInfo.getAuthor() : null;
        }

    };

    /**
     * Told when the pack archive has finished. It registers the pack with StickerManager as
     * "<id>.coolsmssticker" and switches the UI to the finished state, all on the main thread.
     */
    private DownloadFinishNotifier.FinishListener zipDownloadListener = new DownloadFinishNotifier.FinishListener() {
        @Override
        public void onFinish(final String authorId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StickerManager.getInstance().addSticker(authorId + ".coolsmssticker");
                    showDownloadedState();
                    showDownloadComplete();
                }
            });
        }
    };


    /**
     * Values above 100 are ignored. For example, 42 sets the button to the downloading text
     * followed by "(42%)", moves the thin progress bar to 42 and shows "42%" in the dialog.
     */
    private void updateProgress(int progress) {
        if (progress <= 100) {
            String percentStr = getString(R.string.theme_detail_downloading) + "(" + progress + "%" + ")";
            downloadButton.setText(percentStr);
            downloadButton.setTextColor(getResources().getColorStateList(R.color.theme_detail_bottom_downloading_text));
            downloadButton.setBackgroundResource(R.color.theme_detail_bottom_downloading_bg);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(View.VISIBLE);
            percentStr = progress + "%";
            // The circular bar and percent label exist only after showLoadingDialog has run once.
            if (loadingProgressBar != null) {
                loadingProgressBar.setProgress(progress);
                loadingPercentView.setText(percentStr);
            }
        }
    }

    private AdLoader interstitialAd;

    /**
     * Shows the progress dialog with the reused loadingView, sized to the screen width minus 24dp.
     * For example, a 1080px-wide screen at density 3 gives 1080 - 72 = 1008px. Nothing is shown if
     * the activity is finishing.
     */
    private void showLoadingDialog() {
        if (downloadAd != null) {
            downloadAd.refreshAd();

        }
        if (!this.isFinishing()) {
            loadingDialog.show();
            // The content is replaced only after show(), because AlertDialog installs its own
            // content on first show, and the attributes are read only after the window exists.
            loadingDialog.getWindow().setContentView(loadingView);
            int widthPx = DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(24.0F);
            WindowManager.LayoutParams layoutParams = loadingDialog.getWindow().getAttributes();
            layoutParams.width = widthPx;
            loadingDialog.getWindow().setAttributes(layoutParams);

            loadingProgressBar = (CircleProgressBar) loadingView.findViewById(R.id.loading_progressbar);
            loadingProgressBar.setSectorBackgroundColor(getResources().getColor(R.color.theme_detail_dialog_bg));
            loadingProgressBar.setSectorColor(getResources().getColor(R.color.white));
            loadingProgressBar.setDrawTip(true);

            loadingPercentView = (CustomizedRobotoLightTextView) loadingView.findViewById(R.id.loading_precent);
            loadingTextView = (CustomizedRobotoLightTextView) loadingView.findViewById(R.id.loading_text);

            dismissButton = (ImageButton) loadingView.findViewById(R.id.dialog_dismiss);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingDialog.dismiss();
                }
            });

            // Closing the dialog, by the dismiss button or by completion, shows the interstitial
            // only when its loader still reports loading.
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (interstitialAd != null && interstitialAd.isLoading()) {
                        interstitialAd.showLoadedAd();
                    }

                }
            });
            // Attaches the download ad here as well, because mHandler's message 1 may have arrived
            // before the dialog was built.
            addAdToLayout();
        }
    }

    /**
     * Attaches the download ad below the dialog's bottom view at most once. All four conditions
     * must hold, so calls from the handler and from showLoadingDialog can come in either order.
     */
    private void addAdToLayout() {
        if (loadingView != null && downloadAd != null && adReady && !adAdded) {
            RelativeLayout ll = (RelativeLayout) loadingView;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.buttom_view);
            downloadAd.setLayoutParams(lp);
            ll.addView(downloadAd);
            adAdded = true;
        }
    }

    /**
     * Replaces the dialog's percentage and message texts with the completion wording, and hides
     * the thin progress bar under the button.
     */
    private void showDownloadComplete() {
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
            loadingPercentView.setText(R.string.theme_detail_download_complete);
            loadingTextView.setText(R.string.theme_detail_download_congratulate);
        }

    }



    private PurchaseController inventoryHelper;
    private SubscriptionDatabaseManager billingHelper;
    /**
     * True when the pack is free, already bought, or found by the purchase check, the inventory
     * query or a finished purchase. While true, a download click starts the download directly.
     */
    private boolean purchased;
    /**
     * Coin purchase dialog from the last showPurchaseOptions call. onActivityResult forwards
     * results to it.
     */
    private CoinPurchaseDialog purchaseManager;
    /**
     * True only from initViews until onPurchased. While true, a click waits on the pending
     * purchase check instead of opening the purchase dialog.
     */
    private boolean needsPayment;
    /**
     * After billing setup succeeds, asks for purchases of this one SKU unless the pack is already
     * considered purchased. The answer arrives in onQueryInventoryFinished.
     */
    @Override
    public void onSetupFinished(boolean success) {
        if (success && inventoryHelper.isSetupComplete()) {
            if (!purchased) {
                List<String> skuList = new ArrayList<String>();
                skuList.add(stickerId);
                inventoryHelper.queryInventory(false, null, skuList);
            }
        }
    }

    /**
     * If the inventory holds a purchase for this SKU, it is stored locally and the pack is marked
     * purchased. The download itself still waits for the next click.
     */
    @Override
    public void onQueryInventoryFinished(boolean success, Inventory inv) {
        if (success && inv != null) {
            // 检查Purchase的数量，如果为0，则说明没有购买记录
            if (inv.getAllPurchases().size() > 0) {
                Purchase purchase = inv.getPurchase(stickerId);
                if (purchase != null) {
                    billingHelper.insertPurchase(purchase);
                    purchased = true;
                }
            }
        }
    }



    /**
     * Logs the result with the purchase token, saves the purchase record, then starts the download
     * right away. A failed purchase is only logged.
     */
    @Override
    public void onPurchaseFinished(boolean success, Purchase purchase) {
        if (success) {
            StatisticsUploader.logPurchaseEvent(stickerId, "j005", 1, 0, purchase.getPurchaseToken());

            // 购买成功后
            // 保存购买记录
            if (purchase != null) {
                billingHelper.insertPurchase(purchase);
            }
            startDownload();
        } else {
            StatisticsUploader.logPurchaseEvent(stickerId, "j005", 0, 0, null);
        }
    }


    /**
     * The answer to the purchase check from initViews. On success the download starts if the user
     * already clicked; on failure the current coin price is fetched before the purchase dialog
     * appears.
     */
    @Override
    public void onPurchased(boolean success) {
        needsPayment = false;
        if (success) {
            purchased = true;
            PurchaseManager.getInstance().dismissProgress();
            if (downloadClicked) {
                startDownload();
            }
        } else {
            queryServicePrice2();
        }
    }

    /**
     * Skipped when the activity is finishing, because the reply would open a dialog on a closing
     * page. On failure nothing happens and price keeps its current value.
     */
    private void queryServicePrice2() {
        if (this.isFinishing()) {
            return;
        }

        // 询价
        int[] itemIds = new int[] { 740 };
        int[] typeIds = new int[] { 1 };
        TokenCoinApi.getInstance(MmsApp.getMmsApp()).queryServicePrice(typeIds, itemIds, new ServicePriceHttpHandler.IServicePriceQueryListener() {

            @Override
            public void onServicePriceQuerySuccess(List list) {
                // Only the first returned ServicePrice is used, and its price is truncated to int.
                price = (int) ((ServicePrice) list.get(0)).mPrice;
                PurchaseManager.getInstance().dismissProgress();
                if (downloadClicked) {
                    showPurchaseOptions();
                }
            }

            @Override
            public void onServicePriceQueryFail(int errorCode) {
            }
        });
    }

    /**
     * Builds a coin purchase dialog for this SKU at the current price. The first click listener
     * starts the subscription flow through the dialog, and the second starts a billing flow for
     * the pack's own SKU; each success ends in startDownload.
     */
    private void showPurchaseOptions() {
        purchaseManager = new CoinPurchaseDialog(this, stickerId, price, createIntegralListener(stickerId));
        purchaseManager.setPurchaseType(2);
        // The dialog gets an empty string as its first argument.
        purchaseManager.showPurchaseDialog(""
                , new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        StatisticsUploader.logEvent("svip_subs_vip_purchase_click", "");
                        purchaseManager.dismissDialog();
                        purchaseManager.startSvip(StickerDetailActivity.this, new CoinPurchaseDialog.ResultListener() {

                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    startDownload();
                                } else {
                                    String message = getString(R.string.purchase_combo_level1_buy_failed);
                                    Toast.makeText(StickerDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                , new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        purchaseManager.dismissDialog();
                        StatisticsUploader.logEvent("svip_subs_sticker_purchase_click", "");
                        // The billing flow can start only after setup has finished. Otherwise the
                        // user gets the purchase-failed toast instead.
                        if (inventoryHelper.isSetupComplete()) {
                            inventoryHelper.launchSubscriptionFlow(StickerDetailActivity.this, stickerId);
                        } else {
                            String message = getString(R.string.purchase_combo_level1_buy_failed);
                            Toast.makeText(StickerDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The listener is built on the first call and captures that call's sku, and later calls return
     * the same object. Every call site passes stickerId, so the captured SKU matches.
     */
    private IntegralwallManager.IIntegralPurchaseListener createIntegralListener(final String sku) {
        if (integralListener == null) {
            integralListener = new IntegralwallManager.IIntegralPurchaseListener() {

                @Override
                public void onIntegralPurchaseSuccess(CommodityInfo commodityInfo) {
                    if (commodityInfo != null) {
                        StatisticsUploader.logEvent("sticker_coins_success", "");
                        // 以 "coinsdk" 标识金币购买的记录
                        try {
                            // A coin purchase is recorded with the "coinsdk" marker and the SKU.
                            // If recording fails, the error is swallowed and startDownload is
                            // skipped as well.
                            SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp()).insertPurchase(new Purchase("coinsdk", sku));
                            startDownload();
                        } catch (Throwable th) {
                        }
                    }
                }

                @Override
                public void onIntegralPurchaseFailed(CommodityInfo commodityInfo, int failedCode) {
                    StatisticsUploader.logEvent("sticker_coins_fail", "");

                    String message = getString(R.string.purchase_combo_level1_buy_failed);
                    Toast.makeText(StickerDetailActivity.this, message, Toast.LENGTH_SHORT).show();

                }
            };
        }
        return integralListener;
    }



}
