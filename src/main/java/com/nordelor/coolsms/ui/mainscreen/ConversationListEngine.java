/*
 * Runs the main conversation-list screen. It queries message threads into a
 * ConversationListAdapter, keeps that list in step with contact, draft and data changes, and shows
 * an empty-state tip or a default-SMS tip bar when needed. A long press enters a batch mode that
 * adds a top select bar and a bottom bar for delete, mark read, pin to top and a popup of privacy,
 * blacklist and shortcut actions. A search bar can replace the list with a
 * ConversationSearchListView, whose result rows are merged on the UI thread by searchHandler
 * messages. For users without the yearly subscription, a native ad from the ad SDK fills a header
 * row under a daily show cap kept in shared preferences. Static helpers build contact, shortcut
 * and SMS intents and run the delete and blacklist flows for other screens as well.
 */
package com.nordelor.coolsms.ui.mainscreen;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.tracking.core.PurchaseTracker;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.message.ConversationCursor;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmsconv.ConversationHelper;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.util.ConversationCache;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.PrivateBoxActivity;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.util.ChannelConfig;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.tag.TagInfo;
import com.nordelor.coolsms.task.ContactImportTask;
import com.nordelor.coolsms.task.ThreadDeleteTask;
import com.nordelor.coolsms.topthread.TopThreadHelper;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.ApkInstalledReceiver;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.ConversationHeader;
import com.nordelor.coolsms.ui.ConversationListAdapter;
import com.nordelor.coolsms.ui.ConversationListItemPanel;
import com.nordelor.coolsms.ui.ConversationMenuDialog;
import com.nordelor.coolsms.ui.ConversationSearchListView;
import com.nordelor.coolsms.ui.FeedbackActivity;
import com.nordelor.coolsms.ui.MessageInterstitialAd;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.ConversationSearchAdapter;
import com.nordelor.coolsms.ui.dialog.GuidePrefs;
import com.nordelor.coolsms.ui.dialog.RateGuideDialog;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.adcontrol.AdConfig;
import com.nordelor.coolsms.ui.composemessage.intent.MessageIntents;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoRegularTextView;
import com.nordelor.coolsms.ui.customcontrols.JellyBeanSpanFixRobotoRegularCustomizedTextView;
import com.nordelor.coolsms.ui.dialog.CoolsmsProgressDialog;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.ui.guide.GuideHelper;
import com.nordelor.coolsms.ui.setupwizard.SetupWizardHelper;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.ui.uiutil.ListSelection;
import com.nordelor.coolsms.ui.widget.SearchEditText;
import com.nordelor.coolsms.ui.widget.ShapeShapeImageView;
import android.support.v4.widget.DrawerLayout;
import com.nordelor.coolsms.util.AdvancedAsyncQueryHandler;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.coolsms.util.ContactAddHelper;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.DensityUtil;
import com.nordelor.coolsms.util.EmojiManager;
import com.nordelor.coolsms.util.LayoutUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.PhoneNumberChecker;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.util.ThreadExecutors;
import com.nordelor.coolsms.util.redpoint.RedPointManager;
import com.nordelor.coolsms.wecloudpush.PushMessageParser;
import com.facebook.ads.NativeAd;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.bean.AdInfoBean;
import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.params.AdSdkParamsBuilder;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * activity, rootView, inflater and skinManager come from BaseMainScreen. The engine is registered
 * as a ContactRefresher DbFinishListener in reloadConversations and removed in onStopScreen, so it
 * only gets those callbacks while the screen is started.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ConversationListEngine extends BaseMainScreen implements
		ContactRefresher.DbFinishListener {

	public static final String SWITCH_SCENE_ACTION = AppConstants.actionPrefix
			+ ".themetwo.switchscene";

	// Read from preferences in initDrawerGuide, then set back to false by each path that closes
	// the guide overlay: a menu-icon tap, a touch or swipe on the overlay, the back key, or a
	// missing resource.
	public static boolean guideShown = false;

	// What codes for uiHandler. MSG_HIDE_LOADING is sent with a delay by showLoadingDelayed,
	// MSG_EXIT_BATCH by the delete progress callback, and MSG_REFRESH_SELECTION by the mark-read
	// worker thread. All three lead to view changes, so they are handled on the handler's thread
	// and not where they are raised.
	private final int MSG_HIDE_LOADING = 3;
	private final int MSG_EXIT_BATCH = 4;
	private final int MSG_REFRESH_SELECTION = 7;

	// Completion sink for the asynchronous work started on dbSrc 0. Tokens 1701 and 1901 carry the
	// thread list, 1802 carries the locked-message check that comes before a delete confirmation,
	// and 1801 reports a finished single-thread or delete-all removal.
	private final class ThreadListQueryHandler extends AdvancedAsyncQueryHandler {
		public ThreadListQueryHandler(int dbSrc) {
			super(dbSrc);
		}

		/**
		 * Both list tokens share one path: set the load-more state, hand the cursor to the
		 * adapter, switch the empty tip, and stop the title spinner that startThreadQuery turned
		 * on.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case 1701:
			case 1901:
				if (Loger.isT()) {
					Loger.e("TT", "ConversationList onQueryComplete()---start");
				}
				// autoLoadEnabled stays true until showLoadingDelayed clears it, so only results
				// that come before the first load-all request can change loadMoreEnabled. A null
				// cursor counts as 0 rows, which turns load-more off.
				if (autoLoadEnabled) {
					int count = cursor == null ? 0 : cursor.getCount();
					updateLoadMoreState(count);
				}
				if (cursor != null) {
					// While load-more is on, the adapter gets the cursor through LimitedCursor.
					// After MSG_HIDE_LOADING turns load-more off and queries again, the raw cursor
					// goes to the adapter.
					if (loadMoreEnabled) {
						cursor = new LimitedCursor(cursor);
					}
				} else {
					cursor = null;
				}
				// A null or empty result shows the no-SMS tip, which is inflated the first time it
				// is needed. Any row hides it again.
				conversationAdapter.changeCursor(cursor);
				if (cursor != null && cursor.getCount() > 0) {
					showNoSmsTip(false);
				} else {
					showNoSmsTip(true);
				}
				activity.setProgressBarIndeterminateVisibility(false);

				// firstQueryPending is set in reloadConversations, so only the first list result
				// after a reload refreshes the Conversation cache and starts the extra background
				// query with token 1803.
				if (firstQueryPending) {
					firstQueryPending = false;
					Conversation.refreshCache(activity.getApplicationContext(),
							0);
					Conversation.startBackgroundQuery(queryHandler, 1803);
				}
				if (Loger.isT()) {
					Loger.e("TT", "ConversationList onQueryComplete()---end");
				}
				break;

			// Result of Conversation.startDelete. A non-empty cursor means the selection holds
			// locked messages, which shows the checkbox in the confirm dialog. The cursor is only
			// needed for that count, so it is closed at once.
			case 1802:
				boolean hasLocked = cursor != null && cursor.getCount() > 0;
				if (cursor != null) {
					cursor.close();
				}
				// The cookie carries the id list passed to startDelete. A null cookie means
				// "delete every thread", so ConfirmDeleteListener then gets a null list and takes
				// its delete-all branch. Dialog id 8 is the waiting dialog built in createDialog.
				if (cookie == null) {
					showDeleteDialog(null, queryHandler, activity,
							hasLocked, false, 8, asyncCallback);
					break;
				}
				showDeleteDialog((ArrayList) cookie, queryHandler,
						activity,
						hasLocked, false, 8, asyncCallback);
				break;
			default:
				Loger.e("ConversationListEngine",
						"onQueryComplete called with unknown token " + token);
				break;
			}
		}

		/**
		 * Token 1801 is used by ConfirmDeleteListener for the delete-all and single-thread paths.
		 * Deleting several threads goes through ThreadDeleteTask and asyncCallback, not through
		 * this method.
		 */
		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			switch (token) {
			case 1801:
				if (conversationListView != null) {
					conversationListView.clearChoices();
				}
				// Dialog 8 is shown only when the listener got a dialog id other than -1.
				// dismissDialog throws for a dialog that was never shown, and dismissDialogSafe
				// swallows that.
				dismissDialogSafe(8);
				if (conversationAdapter.isBatchMode()) {
					selectAllItems(false);
					setBatchMode(false);
				}
				if (batchBarView != null) {
					batchBarView.setVisibility(View.GONE);
				}
				setTopSelectVisible(false);
				// Caches and notifications are refreshed before the new list query, so the rows
				// that come back are built from the refreshed Conversation data.
				refreshAfterDelete();
				startThreadQuery();
				break;
			default:
				break;
			}
		}
	}

	private View						extraPanel;
	private ImageView					batchAllButton;
	private ImageView					topBackButton;
	// Tells the select-all button whether its next press should clear the selection. It is set by
	// selectAllItems, by a long press that checks one row, and by a row tap that leaves every
	// non-header row checked.
	private boolean						allSelected;
	private ConversationSearchListView	searchListView;
	private RelativeLayout				searchListLayout;
	private TextView					searchEmptyView;
	private ConversationSearchAdapter				searchAdapter;
	public View							guideView;
	private BaseModuleDataItemBean		adModuleItem;
	private NativeAppInstallAd			adAppInstallAd;
	private AdInfoBean					adInfo;
	private ShapeShapeImageView			adIconView;
	private TextView					adNameView;
	private JellyBeanSpanFixRobotoRegularCustomizedTextView	adBodyView;
	private View						adHeaderView;
	private CustomizedRobotoRegularTextView	adDateView;
	private LinearLayout				adContainer;
	private String						lastSearchKey;
	private String						searchKey;
	private SearchEditText				searchEditText;
	private LinearLayout				searchBarView;
	private ImageButton					searchBackButton;
	// In search results, true once the "add" row has been tapped and every matching contact is
	// listed, not just the first five.
	private boolean						contactsExpanded;
	private ImageView					storeIconView;
	private boolean						fromNotification;
	private View						kitkatTipsView;
	private RelativeLayout				mainScreenLayout;
	private ImageView					newSmsButton;
	private MainScreenTitle				mainTitle;
	private ViewStub					guideViewStub;
	private DrawerLayout				drawerLayout;
	private SharedPreferences			adPrefs;
	private NativeAd					fbNativeAd;
	private SdkAdSourceAdWrapper		adSdkWrapper;
	public NativeContentAd				admobContentAd;
	private ThreadListQueryHandler		queryHandler;
	private ConversationListAdapter		conversationAdapter;
	private Handler						uiHandler;
	// True from reloadConversations until the first list query result arrives, so the follow-up
	// cache refresh and background query run once per reload.
	private boolean						firstQueryPending;
	private MessageInterstitialAd		backgroundManager;
	private ListView					conversationListView;
	// Set in onStopScreen and cleared in onNewIntent and reloadConversations. While it is true,
	// dataChangeListener ignores change events, and the next resume or reload queries again.
	private boolean						paused;
	// true until the screen has been started for the first time
	private boolean						needReload;
	private View						batchBarView;
	private RelativeLayout				batchDeleteButton;
	private RelativeLayout				batchMarkReadButton;
	private RelativeLayout				batchTopButton;
	private RelativeLayout				batchMoreButton;
	private TextView					batchTopTextView;
	private ConversationMenuDialog		batchPopupMenu				= null;
	private Recipient.ConversationChangeListener	contactListener	= null;
	// Set by the contact listener when recipients change. onResumeScreen turns it into a single
	// list query, so contact edits made elsewhere are picked up when the screen returns.
	private boolean						smsModified					= false;
	private ApkInstalledReceiver.ApkObserver	apkInstallObserver	= null;
	private final int					defaultMode					= 0;
	private LinearLayout				topSelectView				= null;
	private LayoutUtils.ChangeListener	asyncCallback				= null;
	private LinearLayout				loadAllView					= null;
	private AbsListView.OnScrollListener	scrollListener			= null;
	// See onQueryComplete; once cleared, this engine never sets it back to true.
	private boolean						autoLoadEnabled				= true;
	// True while only part of the thread list should be shown. updateLoadMoreState sets it only
	// when a result has more than 100 rows, and MSG_HIDE_LOADING clears it for good.
	private boolean						loadMoreEnabled				= true;
	private boolean						loadMoreFirst				= true;
	// Holds SEARCH_STATE_IDLE, SEARCH_STATE_ACTIVE or SEARCH_STATE_DONE, or -1. The back key, the
	// search back button and IME done set -1 just before clearing the text, so afterTextChanged
	// treats the empty text as a request to close search.
	public int							searchMode					= 0;
	private Handler						searchHandler				= null;
	// True while the search box has focus and the keyboard is up. It is also set by any touch-down
	// on the box, so the back key first hides the keyboard and only a second press clears results.
	private boolean						searchActive				= false;
	private final int					SEARCH_STATE_ACTIVE			= 1;
	private final int					SEARCH_STATE_IDLE			= 0;
	private final int					SEARCH_STATE_DONE			= 2;
	// True once contact rows have been put at the head of the search data, and
	// getSearchContactCount uses it to pick its counting method.
	private boolean						contactsShown				= false;
	private EmojiManager.EmojiListener	prefChangeListener			= new EmojiManager.EmojiListener() {
																	};
	// adShownCount is how many SDK ads have been counted today. adControlCount is the daily cap
	// from the SDK's frequency setting. Both are mirrored in shared preferences so the cap holds
	// across restarts.
	private int							adShownCount				= 0;
	private int							adControlCount				= 0;
	private ContactAddHelper.ChangeListener	skinListener			= new ContactAddHelper.ChangeListener() {
																	};
	// Limits display to one ad per load. loadAdBean clears it and showAd sets it on the first ad
	// it handles.
	private boolean						adShown						= false;
	boolean								stateFlag					= false;
	// Thread id of the row that started batch mode, or the only checked row. The popup's blacklist
	// and privacy actions act on this id alone, and -1 means none has been chosen.
	private long						selectedThreadId			= -1L;
	// Ids captured at the last selection change. Leaving batch mode does not clear it, so popup
	// actions still have the ids after the popup click has exited batch mode.
	private ArrayList					selectedThreadIds			= new ArrayList();
	private View						noSmsTipView				= null;
	private LinearLayout				pendingView					= null;
	private boolean						reservedFlag				= false;
	private boolean						spareFlag					= false;
	private boolean						showAdDivider				= true;
	// Static so the static blacklist helpers and BlacklistAddTask share one dialog. Only one
	// blacklist run is tracked at a time, and a new run replaces the reference.
	private static CoolsmsProgressDialog	blacklistProgressDialog	= null;

	// What codes for searchHandler, sent by ConversationSearchListView or by this class.
	// afterTextChanged drops most of them when the key changes, so stale results from an older key
	// are not merged in.
	private static final int			MAKE_SEARCH_LIST			= 1110;
	private static final int			REFRESH_SEARCH_LIST			= 564;
	private static final int			APPEND_SEARCH_DATA			= 837;
	private static final int			REFRESH_ONE_MESSAGE			= 291;
	private static final int			REFRESH_R_CONTACT			= 1656;
	private static final int			REFRESH_ONE_CONTACT			= 1929;
	private static final int			MODIFY_MESSAGE_FLAG			= 257;
	private static final int			REFRESH_CONTACT_FLAG		= 513;
	private static final int			DATA_CHANGE_FOR_NUMBER		= 1383;

	// Views must exist before initData, because its reloadConversations looks up child views of
	// rootView. The 0 passed to the superclass matches the dbSrc 0 used for every query here.
	public ConversationListEngine(Activity activity,
			ConversationListFragment.ScreenCallback callback) {
		super(activity, callback, 0);
		if (Loger.isD()) {
			Loger.i("ConversationListEngine", "ConversationListEngine constructor");
		}
		initViews();
		initData();
	}
	// The screen layout is inflated with no parent and only the conversation container is kept.
	// That container is what getContainerView returns for the host to attach.
	private void initViews() {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (MainContainerView) inflater
				.inflate(R.layout.coolsms_main_screen, null)
				.findViewById(R.id.conversation_container_view);
	}
	// Built lazily on the first long press. After a ViewStub inflates, it leaves the view tree, so
	// later calls find the inflated layout by its own id, which is why each lookup has two paths.
	private void initBatchBar() {
		if (batchBarView == null) {
			ViewStub viewStub = (ViewStub) rootView
					.findViewById(R.id.button_bar);
			if (viewStub != null) {
				batchBarView = (viewStub).inflate();
			} else {
				batchBarView = rootView
						.findViewById(R.id.button_bar_layout);
			}
			applyBatchSkin();
		}

		// The top select bar follows the same stub-or-inflated rule as the bottom bar.
		if (topSelectView == null) {
			ViewStub viewStub = (ViewStub) rootView
					.findViewById(R.id.top_select_view);
			if (viewStub != null) {
				topSelectView = (LinearLayout) viewStub.inflate();
			} else {
				topSelectView = (LinearLayout) rootView
						.findViewById(R.id.top_select_view_id);
			}
			batchAllButton = (ImageView) topSelectView
					.findViewById(R.id.batch_all);
			topBackButton = (ImageView) topSelectView
					.findViewById(R.id.top_panel_back_view);
			applyTopSkin();
		}

		// One listener serves the four bottom-bar buttons, select-all and back, told apart by view
		// id.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// collectSelectedIds swaps the stranger entry for the real stranger thread ids. On
				// API 5 and above the delete first runs a locked-message query with token 1802,
				// and the confirm dialog only appears when that query completes.
				if (v.getId() == R.id.batch_layout_1) {
					// delete selected threads
					StatisticsUploader.logSimpleEvent("long_delete");
					ArrayList selectedIds = collectSelectedIds();
					if (Build.VERSION.SDK_INT >= 5) {
						Conversation.startDelete(queryHandler, selectedIds, 1802);
					} else {
						showDeleteDialog(selectedIds, queryHandler, activity,
								false, false, 8, asyncCallback);
					}
				} else if (v.getId() == R.id.batch_layout_2) {
					// mark as read
					StatisticsUploader.logSimpleEvent("long_mark");
					if (getCheckedThreadIds() == null) {
						Conversation.markAllRead(activity, 0);
						if (conversationAdapter.isBatchMode()) {
							selectAllItems(false);
							setBatchMode(false);
						}
					} else {
						// Marking read runs on a plain thread. Leaving batch mode touches views,
						// so the thread only sends MSG_REFRESH_SELECTION and the handler does the
						// UI work.
						final ContentValues values = new ContentValues(1);
						values.put("read", Integer.valueOf(1));
						final ArrayList selectedIds = collectSelectedIds();
						new Thread() {
							@Override
							public void run() {
								try {
									Conversation.markRead(activity, selectedIds, 0);
									if (uiHandler != null) {
										uiHandler.sendEmptyMessage(MSG_REFRESH_SELECTION);
									}
								} catch (Throwable e) {
									Loger.e("ConversationListEngine", "", e);
								}
							}
						}.start();
					}
				} else if (v.getId() == R.id.batch_layout_3) {
					// sticky/cancel sticky top threads
					boolean topThread = true;
					// Each checked id is loaded with Conversation.get to test its recipients
					// against the pinned set. This runs once to decide the action and again below
					// to apply it.
					for (Long threadId : (ArrayList<Long>) getCheckedThreadIds()) {
						Conversation conv = Conversation.get(
								activity.getApplicationContext(), threadId,
								0, true);
						// cancel only when all selected threads are already on top
						topThread = topThread
								&& TopThreadHelper
										.getInstance(activity)
										.containsThread(conv.getRecipients());
					}
					if (topThread) {
						StatisticsUploader.logSimpleEvent("long_nosticky");
					} else {
						StatisticsUploader.logSimpleEvent("long_sticky");
					}
					// The second pass either unpins every selected thread or pins only those not
					// yet pinned. For example, with A pinned and B not, topThread is false, so B
					// is added and A is left alone. The first pin also turns off the one-time pin
					// tip.
					for (Long threadId : (ArrayList<Long>) getCheckedThreadIds()) {
						Conversation conv = Conversation.get(
								activity.getApplicationContext(), threadId,
								0, true);
						if (topThread) {
							TopThreadHelper.getInstance(activity)
									.removeThread(activity, conv.getRecipients());
							continue;
						}
						if (!TopThreadHelper.getInstance(activity)
								.containsThread(conv.getRecipients())) {
							TopThreadHelper.getInstance(activity)
									.addThread(activity, conv.getRecipients());
							// The tip flag is only written while it is still set, so later pins do
							// not write it again.
							if (TopThreadHelper.isShowTopTip(activity)) {
								TopThreadHelper
										.setShowTopTip(activity, false);
							}
						}
					}
					if (conversationAdapter.isBatchMode()) {
						selectAllItems(false);
						setBatchMode(false);
					}
				} else if (v.getId() == R.id.batch_layout_4) {
					// The popup opens only in batch mode and when it is not already up. The button
					// stays selected until the popup's dismiss listener clears it.
					if (batchPopupMenu != null && !batchPopupMenu.isShowing()
							&& conversationAdapter != null
							&& conversationAdapter.isBatchMode()) {
						batchPopupMenu.show();
						v.setSelected(true);
					}
				} else if (v.getId() == R.id.batch_all) {
					// Counts checked ids to decide between clearing and selecting all. The popup
					// menu is refreshed first so it matches the new selection.
					int selectedCount = ListSelection
							.getSelectedIds(conversationListView).length;

					if (batchPopupMenu != null) {
						batchPopupMenu.refreshMenu();
					}
					// The adapter count includes the header, so its rows are subtracted. For
					// example, an ad header plus 10 threads gives 11 - 1 = 10, and 10 checked rows
					// with allSelected set clears everything and leaves batch mode.
					if (selectedCount != 0
							&& selectedCount == conversationListView
									.getAdapter().getCount() - conversationListView.getHeaderViewsCount() && allSelected) {
						selectAllItems(false);
						setBatchMode(false);
						selectedThreadIds.clear();
						batchTopTextView.setText(R.string.top_thread);
					} else {
						selectAllItems(true);
						int newSelectedCount = ListSelection
								.getSelectedIds(conversationListView).length;
						selectedThreadIds.clear();
						boolean findStranger = false;
						for (Long threadId : (ArrayList<Long>) getCheckedThreadIds()) {
							long id = threadId;
							findStranger = id == -1011L ? true : findStranger;
							selectedThreadIds.add(Long.valueOf(id));
						}

						// With one row selected, the menu flags come from selectedThreadId, the
						// row the long press recorded.
						if (batchPopupMenu != null && newSelectedCount == 1) {
							Conversation conv = Conversation.get(activity.getApplicationContext(),
									selectedThreadId, 0, true);
							NumberList recipientList = conv.getRecipients();
							updateMenuFlags(conv, recipientList);
						}
						// The pin button is offered only for 20 or fewer selected threads.
						// updateTopButtonText loads each selected conversation to set its label.
						if (newSelectedCount <= 20) {
							if (batchTopButton != null) {
								batchTopButton.setVisibility(View.VISIBLE);
							}
							updateTopButtonText();
						} else if (batchTopButton != null) {
							batchTopButton.setVisibility(View.GONE);
						}
						// Selecting all can bring in the stranger entry (-1011), which hides pin
						// and more whatever the count.
						setBatchButtonsVisible(findStranger);
						StatisticsUploader.logSimpleEvent("long_allin");
					}
				} else if (v.getId() == R.id.top_panel_back_view) {
					selectAllItems(false);
					setBatchMode(false);
					if (batchPopupMenu != null) {
						batchPopupMenu.dismiss();
					}
				}
			}
		};
		// Each bottom-bar button is looked up and bound once. Later calls keep the first binding
		// because the fields are no longer null.
		if (batchDeleteButton == null) {
			batchDeleteButton = (RelativeLayout) batchBarView
					.findViewById(R.id.batch_layout_1);
			batchDeleteButton.setOnClickListener(clickListener);
		}
		if (batchMarkReadButton == null) {
			batchMarkReadButton = (RelativeLayout) batchBarView
					.findViewById(R.id.batch_layout_2);
			batchMarkReadButton.setOnClickListener(clickListener);
		}
		if (batchTopButton == null) {
			batchTopButton = (RelativeLayout) batchBarView
					.findViewById(R.id.batch_layout_3);
			batchTopButton.setOnClickListener(clickListener);
		}
		if (batchMoreButton == null) {
			batchMoreButton = (RelativeLayout) batchBarView
					.findViewById(R.id.batch_layout_4);
			batchMoreButton.setOnClickListener(clickListener);
		}

		if (batchTopTextView == null) {
			batchTopTextView = (TextView) batchBarView
					.findViewById(R.id.bottom_item_text3);
		}

		// These two are bound on every call, which only replaces the same listener.
		batchAllButton.setOnClickListener(clickListener);
		topBackButton.setOnClickListener(clickListener);
	}
	// A selection holding the stranger entry hides pin, more and the pin label, and any other
	// selection shows all three. Callers run this after setting the pin button for the 20-thread
	// limit, so this call decides the final visibility.
	private void setBatchButtonsVisible(boolean findStranger) {
		if (findStranger) {
			if (batchTopButton != null) {
				batchTopButton.setVisibility(View.GONE);
			}
			if (batchMoreButton != null) {
				batchMoreButton.setVisibility(View.GONE);
			}
			if (batchTopTextView != null) {
				batchTopTextView.setVisibility(View.GONE);
			}
		} else {
			if (batchTopButton != null) {
				batchTopButton.setVisibility(View.VISIBLE);
			}
			if (batchMoreButton != null) {
				batchMoreButton.setVisibility(View.VISIBLE);
			}
			if (batchTopTextView != null) {
				batchTopTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	// Built once, on the first long press. Each item first closes the popup and leaves batch mode,
	// then acts on selectedThreadId or selectedThreadIds, which keep their values after batch mode
	// ends.
	private void initBatchMenu() {
		if (batchPopupMenu == null) {
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					batchPopupMenu.dismiss();
					selectAllItems(false);
					setBatchMode(false);
					if (v.getId() == R.id.conversation_menu_add_to_privacy) {
						StatisticsUploader.logSimpleEvent("long_private");
						// Uses the tag box of type 8. If it is not locked, the user is asked to
						// set it up first. If it is locked, the add-to-privacy confirmation is
						// shown. If the box is absent, nothing happens.
						TagInfo boxInfo = MessageBoxEng.getInstance()
								.getBoxByType(8);
						if (boxInfo != null) {
							if (!boxInfo.locked) {
								showPrivateBoxDialog();
							} else {
								showAddToPrivacyDialog();
							}
						}
					} else if (v
							.getId() == R.id.conversation_menu_add_to_blacklist) {
						StatisticsUploader.logSimpleEvent("long_blacklist");
						// The blacklist action takes only selectedThreadId, so for a multi-row
						// selection it uses the single id last recorded there.
						showAddToBlacklistDialog(activity, selectedThreadId, 0);
					} else if (v.getId() == R.id.conversation_menu_add_shortcut) {
						StatisticsUploader.logSimpleEvent("long_shortcut");
						// One launcher shortcut is sent per captured id. Each goes through
						// addShortcut, which turns the conversation's icon into a bitmap.
						for (Long threadId : (ArrayList<Long>) selectedThreadIds) {
							Conversation conv = Conversation.get(
									activity.getApplicationContext(), threadId,
									0, true);
							addShortcut(activity, conv);
						}
					}
				}
			};
			batchPopupMenu = new ConversationMenuDialog(activity, listener);
			// The more button is marked selected when the popup opens, so dismissing the popup by
			// any route clears that mark here.
			batchPopupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (batchBarView != null) {
						View batchMore = batchBarView
								.findViewById(R.id.batch_layout_4);
						if (batchMore != null) {
							batchMore.setSelected(false);
						}
					}
				}
			});
		}
	}
	public View getContainerView() {
		return rootView;
	}
	protected void refreshNotification() {
		MessagingNotification.refreshNotification(activity, false, false, 0);
	}
	// The order matters. needReload must be true before reloadConversations so the list views get
	// built. The query handler and uiHandler must exist before the first query and the ad load
	// that posts message 101. asyncCallback must exist before any delete dialog uses it.
	private void initData() {
		needReload = true;
		// Every thread query and delete from this screen goes through this handler with dbSrc 0,
		// so its callbacks reach ThreadListQueryHandler.
		queryHandler = new ThreadListQueryHandler(0);

		queryHandler.SetDelayBeforeDeleting(50L);

		// Handler() with no looper argument binds to the thread that builds the engine, and all
		// later what-messages are handled there.
		initHandler();
		registerContactListener();

		backgroundManager = MessageInterstitialAd.getInstance(MmsApp
				.getApplication());
		backgroundManager.setEnabled(true);

		EmojiManager.addListener(prefChangeListener);

		// Built before reloadConversations, so the delete flow always has a progress listener to
		// pass along.
		initAsyncCallback();

		reloadConversations();
	}
	// Central UI-thread dispatcher. Worker threads and ad callbacks send a code here instead of
	// touching views themselves.
	private void initHandler() {
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					switch (msg.what) {
					// Removing the footer and clearing loadMoreEnabled before querying means the
					// next result goes to the adapter without LimitedCursor, so every thread
					// becomes visible.
					case MSG_HIDE_LOADING:
						mainScreenLayout.removeView(loadAllView);
						loadAllView = null;
						loadMoreEnabled = false;
						startThreadQuery();
						break;
					case MSG_EXIT_BATCH:
						setBatchMode(false);
						break;
					case 5:
						refreshList();
						break;
					case MSG_REFRESH_SELECTION:
						if (conversationAdapter.isBatchMode()) {
							selectAllItems(false);
							setBatchMode(false);
						}
						break;
					// obj is "goid:installId:channel" built in loadNativeAd. Splitting on ':' must
					// give exactly three parts. For example "a:b:c" gives keys a, b and c, but a
					// part that holds its own colon makes four parts and the ad SDK is not
					// started.
					case 101:
						String[] keys = ((String) msg.obj).split(":");
						if (keys != null && keys.length == 3) {
							if (Loger.isD()) {
								Loger.w("orin", keys[0] + "+" + keys[1] + "+" + keys[2]);
							}
							// The SDK is started with the three parts and fixed codes, then
							// AdConfig is set up. loadAdBean is posted so it runs only after both
							// steps are done.
							AdSdkApi.initSDK(MmsApp.getApplication(),
									MmsApp.getApplication().getPackageName(),
									keys[0], "59", keys[1], keys[2], "51", "1");
							AdConfig.initAds(MmsApp.getApplication());
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										loadAdBean(adInterceptor);
									}
								});
							}
						}
						break;
					// Sent by showAd. The header view is built for the first ad kind that is set,
					// in the order Facebook, AdMob content, AdMob app install, offline. It then
					// replaces whatever the header container held and is made visible.
					case 102:
						if (conversationListView != null) {
							if (fbNativeAd != null) {
								bindFbAdView();
							} else if (admobContentAd != null) {
								bindAdmobContentView(admobContentAd);
							} else if (adAppInstallAd != null) {
								bindAdmobAppView(adAppInstallAd);
							} else if (adInfo != null) {
								bindOfflineAdView();
							}
						}
						if (adHeaderView != null && adContainer != null) {
							adContainer.removeAllViews();
							adContainer.addView(adHeaderView);
							setAdVisible(true);
						}
						break;
					default:
						break;
					}
				}
			}
		};
	}
	// Clears all four ad slots and adShown, so whichever ad this load returns can be shown once.
	// The interceptor is asked before loading and holds the load back once today's cap is reached.
	private void loadAdBean(AdSdkManager.IAdControlInterceptor interceptor) {
		this.adAppInstallAd = null;
		this.admobContentAd = null;
		this.fbNativeAd = null;
		this.adInfo = null;
		adShown = false;
		// Asks for ad module 2602 with the install channel and days since first run. Pre-resolving
		// is turned on, and the shown filter is off.
		AdSdkApi.loadAdBean(new AdSdkParamsBuilder.Builder(activity, 2602,
				null, new AdSdkManager.ILoadAdvertDataListener() {
					@Override
					public void onAdInfoFinish(boolean cached,
							AdModuleInfoBean moduleBean) {
						if (moduleBean != null) {
							// Ad type 2 means a third-party SDK ad. Only the first wrapper in its
							// view list is used, and its object's class decides which slot it
							// fills before showAd.
							if (moduleBean.getAdType() == 2) {
								SdkAdSourceAdInfoBean sourceInfoBean = moduleBean
										.getSdkAdSourceAdInfoBean();
								adModuleItem = moduleBean
										.getModuleDataItemBean();
								if (sourceInfoBean != null) {
									List adList = sourceInfoBean
											.getAdViewList();
									// The wrapper and module item are kept in fields because show
									// and click reports need both later.
									adSdkWrapper = (SdkAdSourceAdWrapper) adList
											.get(0);
									Object adObj = adSdkWrapper.getAdObject();
									if (adObj instanceof NativeAd) {
										fbNativeAd = (NativeAd) adObj;
										if (Loger.isD()) {
											Loger.w("ConversationListEngine",
													"试试手气Native广告位FB广告加载成功" + fbNativeAd.getId());
										}
										showAd();
									} else if (adObj instanceof NativeContentAd) {
										admobContentAd = (NativeContentAd) adObj;
										if (Loger.isD()) {
											Loger.w("ConversationListEngine",
													"admob Native广告加载成功");
										}
										showAd();
									} else if (adObj instanceof NativeAppInstallAd) {
										adAppInstallAd = (NativeAppInstallAd) adObj;
										showAd();
									}
								}
							} else {
								// Any other ad type is an offline ad. It is used only if the first
								// entry of the list is present and has an icon, so
								// bindOfflineAdView always has an icon URL to load.
								if (Loger.isD()) {
									Loger.w("ConversationListEngine", "试试手气Native广告位离线广告加载成功");
								}
								if (moduleBean.getAdInfoList() != null
										&& moduleBean.getAdInfoList().size() > 0
										&& moduleBean.getAdInfoList().get(0) != null
										&& moduleBean.getAdInfoList().get(0).getIcon() != null) {
									adInfo = moduleBean.getAdInfoList().get(0);
									showAd();
								}
							}
						}
					}
					@Override
					public void onAdImageFinish(AdModuleInfoBean moduleBean) {
					}
					@Override
					public void onAdFail(int i) {
						if (Loger.isD()) {
							Loger.w("ConversationListEngine", "试试手气Native广告位Admob onAdFail i=" + i);
						}
					}
					@Override
					public void onAdShowed(Object obj) {
					}
					// A click report needs both the wrapper and the module item, so offline ads
					// never reach it. After an SDK click the header is hidden. Any exception is
					// ignored so the click still goes through.
					@Override
					public void onAdClicked(Object obj) {
						try {
							if (adSdkWrapper != null && adModuleItem != null) {
								AdSdkApi.sdkAdClickStatistic(
										activity.getApplicationContext(),
										adModuleItem, adSdkWrapper, null);
								if (conversationListView != null) {
									setAdVisible(false);
								}
							}
						} catch (Exception e) {
						}
						if (Loger.isD()) {
							Loger.w("ConversationListEngine", "试试手气Native广告位SDK广告onAdClicked()");
						}
					}
					@Override
					public void onAdClosed(Object obj) {
					}
				}).buyuserchannel(
				BuyChannelUtil.getInstallChannel(MmsApp.getMmsApp()))
				.cdays(Integer.valueOf(BuyChannelUtil.getDaysSinceFirstRun()))
				.isNeedPreResolve(true).needShownFilter(false)
				.isPreResolveBeforeShow(true)
				.adControlInterceptor(interceptor).build());
	}

	// At most one ad is handled per load. A Facebook ad counts only once isAdLoaded is true. Each
	// path sends message 102, but only when the list exists, since binding adds a list header.
	private void showAd() {
		if (!adShown) {
			if (fbNativeAd != null && fbNativeAd.isAdLoaded()) {
				if (uiHandler != null && conversationListView != null) {
					Message msg = new Message();
					msg.what = 102;
					uiHandler.sendMessage(msg);
				}
				adShown = true;
				if (adSdkWrapper != null && adModuleItem != null) {
					// The daily counter only rises while it is below the cap. For example, with a
					// cap of 3 and a count of 2 it becomes 3, and the next load is then refused by
					// adInterceptor.
					if (adShownCount < adControlCount) {
						adShownCount++;
						adPrefs.edit().putInt("pref_key_admob_message_interstitialad_count", adShownCount).commit();
					}
					if (Loger.isD())
						Loger.w("ConversationListEngine", "统计了广告显示");
					AdSdkApi.sdkAdShowStatistic(MmsApp.getApplication(),
							adModuleItem, adSdkWrapper, null);
				}
			} else if (admobContentAd != null) {
				if (uiHandler != null && conversationListView != null) {
					Message msg = new Message();
					msg.what = 102;
					uiHandler.sendMessage(msg);
				}
				adShown = true;
				if (adSdkWrapper != null && adModuleItem != null) {
					try {
						if (adShownCount < adControlCount) {
							adShownCount++;
							adPrefs.edit().putInt("pref_key_admob_message_interstitialad_count",
									adShownCount).commit();
						}
						if (Loger.isD()) {
							Loger.w("ConversationListEngine", "统计了广告显示");
						}
						AdSdkApi.sdkAdShowStatistic(MmsApp.getMmsApp(), adModuleItem,
								adSdkWrapper, null);
					} catch (Throwable tr) {
					}
				}
			} else if (adAppInstallAd != null) {
				if (uiHandler != null && conversationListView != null) {
					Message msg = new Message();
					msg.what = 102;
					uiHandler.sendMessage(msg);
				}
				adShown = true;
				if (adSdkWrapper != null && adModuleItem != null) {
					try {
						if (adShownCount < adControlCount) {
							adShownCount++;
							adPrefs.edit().putInt(
									"pref_key_admob_message_interstitialad_count",
									adShownCount).commit();
						}
						if (Loger.isD()) {
							Loger.w("ConversationListEngine", "统计了广告显示");
						}
						AdSdkApi.sdkAdShowStatistic(MmsApp.getMmsApp(),
								adModuleItem, adSdkWrapper, null);
					} catch (Throwable tr) {
					}
				}
			} else if (adInfo != null) {
				// Offline ads are reported with AdSdkApi.showAdvert and do not change the daily
				// counter.
				try {
					adShown = true;
					if (uiHandler != null && conversationListView != null) {
						Message msg = new Message();
						msg.what = 102;
						uiHandler.sendMessage(msg);
					}
					AdSdkApi.showAdvert(MmsApp.getApplication(), adInfo, null,
							"");
				} catch (Throwable e) {
				}
			}
		}
	}
	// Fills the shared header layout from the Facebook ad's icon, title and body, and puts the
	// call-to-action in the date slot. registerViewForInteraction on the row lets the ad library
	// handle taps on the whole row.
	private void bindFbAdView() {
		adHeaderView = LayoutInflater.from(activity).inflate(R.layout.conversation_top_ad_fb, null);
		adIconView = (ShapeShapeImageView) adHeaderView.findViewById(R.id.ad_icon_iv);
		adNameView = (CustomizedRobotoRegularTextView) adHeaderView.findViewById(R.id.ad_name_tv);
		adBodyView = (JellyBeanSpanFixRobotoRegularCustomizedTextView) adHeaderView.findViewById(R.id.ad_about_tv);
		adDateView = (CustomizedRobotoRegularTextView) adHeaderView.findViewById(R.id.date);
		RelativeLayout adItemLayout = (RelativeLayout) adHeaderView.findViewById(R.id.conversationListItem);
		NativeAd.Image adIconImage = fbNativeAd.getAdIcon();
		adIconView.setShapeResouce(R.drawable.cooltheme_head_mask);
		adIconView.setImageUrl(adIconImage != null ? adIconImage
				.getUrl() : null);
		adNameView.setText(fbNativeAd.getAdTitle());
		adBodyView.setText(fbNativeAd.getAdBody());
		adDateView.setText(fbNativeAd.getAdCallToAction());
		fbNativeAd.getAdCoverImage();
		// Skin colors and the divider are applied 500 ms later through refreshAdView, which looks
		// the views up inside adHeaderView.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshAdView();
			}
		}, 500L);
		fbNativeAd.registerViewForInteraction(adItemLayout);
	}
	// AdMob needs each asset view registered with NativeContentAdView before setNativeAd, which is
	// why setNativeAd comes last. The logo slot falls back to the first ad image when there is no
	// logo.
	private void bindAdmobContentView(NativeContentAd nativeContentAd) {
		adHeaderView = LayoutInflater.from(activity).inflate(R.layout.conversation_top_admob_content, null);
		NativeContentAdView adview = (NativeContentAdView) adHeaderView;
		adIconView = (ShapeShapeImageView) adHeaderView.findViewById(R.id.ad_icon_iv);
		adNameView = (CustomizedRobotoRegularTextView) adHeaderView.findViewById(R.id.ad_name_tv);
		adBodyView = (JellyBeanSpanFixRobotoRegularCustomizedTextView) adHeaderView.findViewById(R.id.ad_about_tv);
		adDateView = (CustomizedRobotoRegularTextView) adHeaderView.findViewById(R.id.date);
		RelativeLayout adItemLayout = (RelativeLayout) adHeaderView.findViewById(R.id.conversationListItem);
		adIconView.setShapeResouce(R.drawable.cooltheme_head_mask);
		// The round-masked icon view is registered as the logo asset, and the texts go into the
		// name, body and date views.
		adview.setLogoView(adIconView);
		adview.setHeadlineView(adNameView);
		adview.setBodyView(adBodyView);
		adview.setCallToActionView(adDateView);

		((TextView) adview.getHeadlineView()).setText(nativeContentAd
				.getHeadline());
		((TextView) adview.getBodyView()).setText(nativeContentAd.getBody());
		((TextView) adview.getCallToActionView()).setText(nativeContentAd
				.getCallToAction());
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshAdView();
			}
		}, 500L);
		// Image lookups are inside a try, so a failure only leaves the icon empty and the ad is
		// still attached below.
		try {
			com.google.android.gms.ads.formats.NativeAd.Image iconImage = nativeContentAd.getLogo();
			if (iconImage != null) {
				((ImageView) adview.getLogoView()).setImageDrawable(iconImage
						.getDrawable());
			} else {
				List images = nativeContentAd.getImages();
				if (images != null && images.size() > 0 && images.get(0) != null) {
					((ImageView) adview.getLogoView())
							.setImageDrawable(((com.google.android.gms.ads.formats.NativeAd.Image) images.get(0))
									.getDrawable());
				}
			}
		} catch (Throwable t) {
		}
		adview.setNativeAd(nativeContentAd);
	}
	// Same pattern as the content ad but with icon, headline, body and call-to-action. If filling
	// any of them throws, the delayed refreshAdView is skipped but setNativeAd still runs.
	private void bindAdmobAppView(NativeAppInstallAd nativeAppInstallAd) {
		nativeAppInstallAd.getImages();
		adHeaderView = LayoutInflater.from(activity).inflate(
				R.layout.conversation_top_admob_app, null);
		NativeAppInstallAdView adview = (NativeAppInstallAdView) adHeaderView;
		adIconView = (ShapeShapeImageView) adview
				.findViewById(R.id.ad_icon_iv);
		adNameView = (CustomizedRobotoRegularTextView) adview
				.findViewById(R.id.ad_name_tv);
		adBodyView = (JellyBeanSpanFixRobotoRegularCustomizedTextView) adview
				.findViewById(R.id.ad_about_tv);
		adDateView = (CustomizedRobotoRegularTextView) adview
				.findViewById(R.id.date);
		RelativeLayout adItemLayout = (RelativeLayout) adview
				.findViewById(R.id.conversationListItem);
		adIconView.setShapeResouce(R.drawable.cooltheme_head_mask);
		adview.setIconView(adIconView);
		adview.setHeadlineView(adNameView);
		adview.setBodyView(adBodyView);
		adview.setCallToActionView(adDateView);
		try {
			((TextView) adview.getHeadlineView())
					.setText(nativeAppInstallAd.getHeadline());
			((TextView) adview.getBodyView()).setText(nativeAppInstallAd
					.getBody());
			((TextView) adview.getCallToActionView())
					.setText(nativeAppInstallAd.getCallToAction());
			((ImageView) adview.getIconView())
					.setImageDrawable(nativeAppInstallAd.getIcon()
							.getDrawable());
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshAdView();
				}
			}, 500L);
		} catch (Throwable t) {
		}
		adview.setNativeAd(nativeAppInstallAd);
	}
	// Uses the Facebook layout for an offline ad. With no recommendation text the content block is
	// centered, its top margin removed and the body hidden. The offline ad's call URL fills the
	// date slot.
	private void bindOfflineAdView() {
		adHeaderView = LayoutInflater.from(activity).inflate(R.layout.conversation_top_ad_fb, null);
		adIconView = (ShapeShapeImageView) adHeaderView.findViewById(R.id.ad_icon_iv);
		adNameView = (CustomizedRobotoRegularTextView) adHeaderView.findViewById(R.id.ad_name_tv);
		adBodyView = (JellyBeanSpanFixRobotoRegularCustomizedTextView) adHeaderView.findViewById(R.id.ad_about_tv);
		adDateView = (CustomizedRobotoRegularTextView) adHeaderView.findViewById(R.id.date);
		RelativeLayout adItemLayout = (RelativeLayout) adHeaderView.findViewById(R.id.conversationListItem);
		adIconView.setShapeResouce(R.drawable.cooltheme_head_mask);
		if (adInfo.getIcon() == null) {
			adIconView.setImageResource(R.drawable.fb_ad_default);
		} else {
			adIconView.setImageUrl(adInfo.getIcon());
		}

		RelativeLayout adRelativeLayout = (RelativeLayout) adHeaderView.findViewById(R.id.content);
		RelativeLayout adRowRelativeLayout = (RelativeLayout) adHeaderView.findViewById(R.id.content_rl);
		if (TextUtils.isEmpty(adInfo.getRemdMsg())) {
			RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adRelativeLayout.getLayoutParams();
			adLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			adRelativeLayout.setLayoutParams(adLayoutParams);

			RelativeLayout.LayoutParams adRowLayoutParams = (RelativeLayout.LayoutParams) adRowRelativeLayout.getLayoutParams();
			adRowLayoutParams.topMargin = 0;
			adRowRelativeLayout.setLayoutParams(adRowLayoutParams);
			adBodyView.setVisibility(View.GONE);
		} else {
			adBodyView.setText(adInfo.getRemdMsg());
			adBodyView.setVisibility(View.VISIBLE);
		}
		adNameView.setText(adInfo.getName());

		adDateView.setText(adInfo.getShowCallUrl());
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshAdView();
			}
		}, 500L);
		// A tap reports the click through the SDK and removes the header from the list. After
		// that, getHeaderViewsCount returns 0, so every position-to-cursor offset in this class
		// moves by one.
		adItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adInfo != null) {
					AdSdkApi.clickAdvertWithToast(MmsApp.getApplication(), adInfo,
							null, null, false);
					if (conversationListView != null) {
						setAdVisible(false);
						conversationListView.removeHeaderView(adContainer);
					}
				}
			}
		});
	}
	// Called by the SDK before it loads. It stores the module's frequency as the daily cap, both
	// in memory and in preferences. For example, frequency 3 with 2 shown today allows a load,
	// while 3 shown returns false.
	private AdSdkManager.IAdControlInterceptor adInterceptor = new AdSdkManager.IAdControlInterceptor() {
		@Override
		public boolean isLoadAd(BaseModuleDataItemBean baseModuleDataItemBean) {
			adControlCount = baseModuleDataItemBean.getAdFrequency();
			adPrefs.edit().putInt("pref_key_admob_message_interstitialad_control_count", adControlCount).commit();
			if (adShownCount < adControlCount) {
				return true;
			}
			if (Loger.isD()) {
				Loger.w("ConversationListEngine", "每日展示次数满足上限，不加载广告");
			}
			return false;
		}
	};
	// The skin is applied again and the list redrawn. An OutOfMemoryError from drawables only asks
	// for a GC, and the empty-tip refresh still runs.
	private void refreshList() {
		try {
			applySkin();
			if (conversationAdapter != null) {
				conversationAdapter.notifyDataSetChanged();
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		refreshAfterLoad();
	}
	// The listener only raises smsModified. The list query is put off until onResumeScreen, so
	// contact changes made while the screen is hidden cost one query.
	private void registerContactListener() {
		contactListener = new Recipient.ConversationChangeListener() {
			@Override
			public void onChanged() {
				smsModified = true;
			}
		};
		Recipient.registerListener(contactListener);
	}
	// paused is cleared so data-change events are handled again. A relaunch from the diagnosis
	// notification shows the diagnosis dialog with any image URIs the intent carries. Every new
	// intent queries the list again and refreshes notifications.
	@Override
	protected void onNewIntent(Intent intent) {
		paused = false;
		fromNotification = intent.getBooleanExtra("intent_from_notification",
				false);
		ArrayList list = intent.getParcelableArrayListExtra("add_img_uris");
		// The flag is set by showDiagnosisNotification's pending intent.
		if (fromNotification) {
			showDiagnosisDialog(list);
		}
		startThreadQuery();
		MessagingNotification.refreshNotification(activity, false, false, 0);
	}
	// needReload is false once the screen has been stopped or restarted, so later syncs reload the
	// list without building its views again. A sync right after construction skips this because
	// initData has already reloaded.
	@Override
	protected void onBeforeSync() {
		if (!needReload) {
			reloadConversations();
		}
		// The push dialog is shown only when requestDefaultSms returns false.
		if (!SetupWizardHelper.requestDefaultSms(activity)) {
			PushMessageParser.showPushDialog(activity, "1");
		}
		onBeforeSyncHook();
	}
	@Override
	protected void onRestartScreen() {
		super.onRestartScreen();
		needReload = false;
	}
	// Re-registers with ContactRefresher, which onStopScreen undoes, and arms firstQueryPending.
	// List views are built only when needReload is set, so later reloads reuse them.
	private void reloadConversations() {
		paused = false;
		ContactRefresher.getInstance(0).addListener(this);
		firstQueryPending = true;
		Conversation.init(activity);
		if (needReload) {
			initListView();
		}
		RedPointManager.getInstance();
		// The store dot shows while a red point exists and is unread, and hides once read. If
		// neither is true, its visibility is left as it was.
		if (RedPointManager.hasRedPoint()
				&& !RedPointManager.getInstance().isRead()) {
			storeIconView.setVisibility(View.VISIBLE);
		}
		if (RedPointManager.getInstance().isRead()) {
			storeIconView.setVisibility(View.GONE);
		}
		updateKitkatTips();
		startThreadQuery();
		smsModified = false;
	}
	// Queries again when either the app-wide or the local flag is set, but only once. For example,
	// with both flags true the first branch is skipped, the second queries and clears smsModified,
	// and MmsApp.isSmsModified stays true.
	@Override
	protected void onResumeScreen() {
		if (Loger.isD()) {
			Loger.i("lumen", "conversationlistengine onresume");
		}
		if (MmsConfig.shouldShowLanguageTip(activity)) {
			onResumeHook();
		}
		if (MmsApp.isSmsModified && !smsModified) {
			startThreadQuery();
			MmsApp.isSmsModified = false;
		}
		if (smsModified) {
			startThreadQuery();
			smsModified = false;
		}
		updateKitkatTips();
		ContactAddHelper.addListener(skinListener);
		// The rating dialog is shown on any resume where GuidePrefs allows it.
		if (GuidePrefs.shouldShowGuide()) {
			new RateGuideDialog().showEnjoyDialog(activity);
		}
	}
	// Removed here and added in onResumeScreen, so skinListener is only registered while the
	// screen is in front.
	@Override
	protected void onPauseScreen() {
		super.onPauseScreen();
		ContactAddHelper.removeListener(skinListener);
	}
	// Marks the screen stopped. From now on change events wait for the next reload, and
	// onBeforeSync will reload.
	@Override
	protected void onStopScreen() {
		super.onStopScreen();
		ContactRefresher.getInstance(0).removeListener(this);
		paused = true;
		needReload = false;
	}
	// Lets the adapter free its resources, then gives it a null cursor so the current query result
	// is released when leaving with back.
	private void releaseAdapter() {
		if (conversationAdapter != null) {
			conversationAdapter.release();
			conversationAdapter.changeCursor(null);
		}
	}

	// Builds the list screen once. The ad header container is added before setAdapter, as older
	// ListView versions reject addHeaderView after an adapter is set. This is why the header count
	// is 1 for non-subscribers and 0 for subscribers.
	private void initListView() {
		conversationListView = (ListView) rootView.findViewById(android.R.id.list);
		mainScreenLayout = (RelativeLayout) rootView
				.findViewById(R.id.conversation_mainscreen);
		storeIconView = (ImageView) rootView.findViewById(R.id.store_icon_state);
		mainTitle = (MainScreenTitle) rootView.findViewById(R.id.main_title);
		mainTitle.setSearchBtOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
				StatisticsUploader.logSimpleEvent("search_click");
			}
		});
		mainTitle.changeTitle(0);
		mainTitle.setTitleOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (conversationListView != null
						&& conversationListView.getCount() > 0) {
					// Tapping the title scrolls back to the top. A list far down first jumps to
					// row 15, so the smooth scroll covers at most 15 rows.
					conversationListView.post(new Runnable() {
						@Override
						public void run() {
							if (conversationListView.getFirstVisiblePosition() > 15) {
								conversationListView.setSelection(15);
							}
							conversationListView.smoothScrollToPosition(0);
						}
					});
				}
			}
		});
		ListView listView = conversationListView;
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnKeyListener(keyListener);
		listView.setOnItemClickListener(itemClickListener);
		initNewSmsButton();
		initScrollListener();
		// Subscribers get no ad header, no ad preferences and no ad load.
		if (!SvipUtils.querySvip(MmsApp.getApplication(),
				"com.nordelor.sms.svip.yearly")) {
			initAdHeader();
			initAdPrefs();
			loadNativeAd();
		}
		// The adapter starts with no cursor and outside batch mode. Rows arrive with the first
		// query result.
		initAdapter(false);
		initDrawerGuide();
		applySkin();
	}

	// Each part handles its own view being null, and any exception is swallowed, so re-skinning
	// works before the batch bar, search bar or tip have been inflated.
	private void applySkin() {
		try {
			mainTitle.loadSkin();
			mainScreenLayout.setBackgroundDrawable(skinManager.getDrawable(R.drawable.cooltheme_main_screen_bg));
			Drawable listDrawable = skinManager.getDrawable(R.drawable.cooltheme_inbox_bg_default);
			conversationListView.setBackgroundDrawable(listDrawable);
			// A ColorDrawable is never a NinePatchDrawable, so the test means "non-null and not
			// nine-patch". Only nine-patch backgrounds keep the padding they bring.
			if (listDrawable != null && (listDrawable instanceof ColorDrawable || !(listDrawable instanceof NinePatchDrawable))) {
				conversationListView.setPadding(0, 0, 0, 0);
			}
			conversationListView.setDivider(null);
			newSmsButton.setBackgroundDrawable(null);
			newSmsButton.setImageDrawable(skinManager.getDrawable(R.drawable.cooltheme_conversation_writesms_selector));
			applyEmptyBackground();

			applyBatchSkin();
			applyTopSkin();
			applySearchSkin();
			applyNoSmsSkin();
			if (adHeaderView != null) {
				refreshAdView();
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (Exception e) {
		}
	}
	// The KitKat tip bar gets the fixed default background, not a skin drawable.
	private void applyEmptyBackground() {
		if (kitkatTipsView != null) {
			kitkatTipsView.setBackgroundResource(R.drawable.set_default_bg);
		}
	}
	// The bottom bar uses fixed resources for its icons, backgrounds and text color. applySkin
	// calls it again, so it must be repeatable.
	private void applyBatchSkin() {
		if (batchBarView != null) {
			batchBarView
					.setBackgroundResource(R.drawable.cooltheme_bottom_bar_background);

			ImageView batch_image_botton1 = (ImageView) batchBarView
					.findViewById(R.id.batch_image_botton1);
			ImageView batch_image_botton2 = (ImageView) batchBarView
					.findViewById(R.id.batch_image_botton2);
			ImageView batch_image_botton3 = (ImageView) batchBarView
					.findViewById(R.id.batch_image_botton3);
			ImageView batch_image_botton4 = (ImageView) batchBarView
					.findViewById(R.id.batch_image_botton4);
			batch_image_botton1
					.setImageResource(R.drawable.cooltheme_botton_batch_delete);
			batch_image_botton2
					.setImageResource(R.drawable.cooltheme_botton_batch_marktoread);
			batch_image_botton3
					.setImageResource(R.drawable.cooltheme_botton_batch_settop);
			batch_image_botton4
					.setImageResource(R.drawable.cooltheme_botton_batch_more);

			View batch_layout_1 = batchBarView.findViewById(R.id.batch_layout_1);
			View batch_layout_2 = batchBarView.findViewById(R.id.batch_layout_2);
			View batch_layout_3 = batchBarView.findViewById(R.id.batch_layout_3);
			View batch_layout_4 = batchBarView.findViewById(R.id.batch_layout_4);
			batch_layout_1
					.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
			batch_layout_2
					.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
			batch_layout_3
					.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
			batch_layout_4
					.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);

			TextView bottom_item_text1 = (TextView) batchBarView
					.findViewById(R.id.bottom_item_text1);
			TextView bottom_item_text2 = (TextView) batchBarView
					.findViewById(R.id.bottom_item_text2);
			TextView bottom_item_text3 = (TextView) batchBarView
					.findViewById(R.id.bottom_item_text3);
			TextView bottom_item_text4 = (TextView) batchBarView
					.findViewById(R.id.bottom_item_text4);
			bottom_item_text1.setTextColor(activity.getResources().getColor(
					R.color.cooltheme_bottom_text_color));
			bottom_item_text2.setTextColor(activity.getResources().getColor(
					R.color.cooltheme_bottom_text_color));
			bottom_item_text3.setTextColor(activity.getResources().getColor(
					R.color.cooltheme_bottom_text_color));
			bottom_item_text4.setTextColor(activity.getResources().getColor(
					R.color.cooltheme_bottom_text_color));
		}
	}
	// Skins the select bar and its two buttons. It only runs once the bar has been built by
	// initBatchBar.
	private void applyTopSkin() {
		if (topSelectView != null) {
			topSelectView.setBackgroundDrawable(
					skinManager.getDrawable(R.drawable.cooltheme_top_panel));
			topBackButton.setImageDrawable(
					skinManager.getDrawable(R.drawable.cooltheme_top_back_icon));
			topBackButton.setBackgroundDrawable(
					skinManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
			batchAllButton.setBackgroundDrawable(
					skinManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
			batchAllButton.setImageDrawable(
					skinManager.getDrawable(R.drawable.cooltheme_top_select_all_icon));
		}
	}
	// Re-skins the empty-state title, text and image whenever the tip exists.
	private void applyNoSmsSkin() {
		if (noSmsTipView != null) {
			TextView title = (TextView) noSmsTipView.findViewById(R.id.title);
			TextView msg = (TextView) noSmsTipView.findViewById(R.id.msg);
			title.setTextColor(skinManager
					.getColorStateList(R.color.cooltheme_no_tips_title_color));
			msg.setTextColor(skinManager
					.getColorStateList(R.color.cooltheme_no_tips_message_color));
			((ImageView) noSmsTipView.findViewById(R.id.img)).setImageDrawable(
					skinManager.getDrawable(R.drawable.cooltheme_empty_view_tip));
		}
	}
	// Adapter data changes trigger a new query on the UI thread, except during an app-wide SMS
	// update or while the screen is stopped. Those events are not queued, so the next reload or
	// resume has to catch up.
	private final ConversationListAdapter.ConvChangeListener	dataChangeListener	= new ConversationListAdapter.ConvChangeListener() {
		@Override
		public void onConversationChanged(
				ConversationListAdapter adapter) {
			if (!MmsApp.isSmsUpdating
					&& !paused) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startThreadQuery();
					}
				});
			}
		}
	};
	// A tap while the search box is focused only closes search. In batch mode it updates the
	// selection after the ListView has toggled the row. Otherwise it opens the thread.
	private final AdapterView.OnItemClickListener	itemClickListener	= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			if (view instanceof ConversationListItemPanel) {
				if (searchActive) {
					searchEditText.setText("");
					setSearchState(SEARCH_STATE_IDLE);
					setSearchFocus(false);
				} else if (conversationAdapter.isBatchMode()) {
					// A row that is now checked or unchecked has already changed the checked
					// positions. An empty result here means the last row was unchecked.
					long[] selectedIds = ListSelection.getSelectedIds(conversationListView);
					if (selectedIds != null && selectedIds.length != 0) {
						// All non-header rows checked marks the selection as full for the
						// select-all toggle.
						if (selectedIds.length == conversationListView.getCount() - conversationListView.getHeaderViewsCount()) {
							allSelected = true;
						}
						boolean findStranger;
						// With one row checked, its id becomes selectedThreadId and the popup
						// flags follow that conversation.
						if (selectedIds.length == 1) {
							findStranger = false;
							for (Long threadId : (ArrayList<Long>) getCheckedThreadIds()) {
								long checkedId = threadId;
								findStranger = checkedId == -1011L ? true : findStranger;
								selectedThreadId = checkedId;
								selectedThreadIds.clear();
								selectedThreadIds.add(Long.valueOf(selectedThreadId));
								Conversation conv = Conversation.get(activity.getApplicationContext(),
										selectedThreadId, 0, true);
								NumberList recipientList = conv.getRecipients();
								if (batchPopupMenu != null) {
									updateMenuFlags(conv, recipientList);
								}
							}
						} else {
							// With several rows checked, the captured ids are rebuilt and the
							// popup menu is refreshed without per-thread flags.
							selectedThreadIds.clear();
							findStranger = false;
							for (Long threadId : (ArrayList<Long>) getCheckedThreadIds()) {
								long checkedId = threadId;
								findStranger = checkedId == -1011L ? true : findStranger;
								selectedThreadIds.add(Long.valueOf(checkedId));
							}
							if (batchPopupMenu != null) {
								batchPopupMenu.refreshMenu();
							}
						}
						// The 20-thread limit matches the select-all path.
						if (selectedThreadIds.size() <= 20) {
							if (batchTopButton != null) {
								batchTopButton.setVisibility(View.VISIBLE);
							}
							updateTopButtonText();
						} else if (batchTopButton != null) {
							batchTopButton.setVisibility(View.GONE);
						}
						setBatchButtonsVisible(findStranger);
					} else {
						// Unchecking the last row leaves batch mode.
						selectAllItems(false);
						setBatchMode(false);
					}
				} else {
					// The id read from the row's own cursor overrides the one the item view holds,
					// and the address comes from the cursor's recipients when that cursor is
					// available.
					ConversationHeader conversationHeader = ((ConversationListItemPanel) view).getConversationHeader();
					long threadId = conversationHeader.getThreadId();
					Conversation conv = null;
					if (conversationListView != null) {
						Cursor itemCursor = (Cursor) conversationListView.getItemAtPosition(position);
						conv = Conversation.from(activity, itemCursor);
						if (threadId != conv.getThreadId()) {
						}
						threadId = conv.getThreadId();
					}
					NumberList recipientList = conversationHeader.getRecipients();
					String address = (conv != null ? conv.getRecipients() : recipientList).serialize();
					openConversation(threadId, address);
				}
			}
		}
	};
	// Long press closes any search state first. It then starts batch mode only for a real thread
	// row and returns true only in that case, so other long presses are not consumed.
	public AdapterView.OnItemLongClickListener	itemLongClickListener	= new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			Cursor cursor = null;
			boolean handled = false;
			if (searchBarView != null) {
				if (searchMode == SEARCH_STATE_ACTIVE) {
					setSearchState(SEARCH_STATE_IDLE);
					setSearchFocus(false);
				} else if (searchMode == SEARCH_STATE_DONE) {
					setSearchFocus(false);
					searchListView.setAdapter(null);
					searchEditText.setText("");
				}
			}
			if (conversationAdapter == null || !conversationAdapter.isBatchMode()) {
				if (conversationAdapter != null) {
					cursor = conversationAdapter.getCursor();
					// The cursor is moved to the list position minus the header count. A press on
					// the ad header moves it to -1, so the position check below skips it.
					if (cursor != null) {
						cursor.moveToPosition(position - conversationListView.getHeaderViewsCount());
					}
				}
				if (cursor != null && cursor.getPosition() >= 0) {
					Conversation conv = Conversation.from(activity, cursor);
					NumberList recipientList = conv.getRecipients();
					// A coolsmsConvType value of 2 marks the stranger row, which hides pin and
					// more in the new batch bar.
					int columnIndex = cursor.getColumnIndex("coolsmsConvType");
					boolean isStranger = columnIndex >= 0 && cursor.getInt(columnIndex) == 2;
					// The ad header row (non-subscribers only) never starts batch mode.
					if (position >= conversationListView.getHeaderViewsCount()) {
						selectedThreadId = conv.getThreadId();
						selectedThreadIds.clear();
						selectedThreadIds.add(Long.valueOf(selectedThreadId));
						initBatchBar();
						setBatchMode(true);
						// With only part of the list loaded, the full list is requested after 300
						// ms, so select-all and the counts cover every thread.
						if (loadMoreEnabled) {
							showLoadingDelayed(300L);
						}
						conversationListView.setItemChecked(position, true);
						initBatchMenu();
						updateMenuFlags(conv, recipientList);
						updateTopButtonText();
						setBatchButtonsVisible(isStranger);
						// A single checked row counts as all selected, so a later select-all press
						// acts on that flag.
						if (ListSelection.getSelectedIds(conversationListView).length == 1) {
							allSelected = true;
						} else {
							allSelected = false;
						}
						StatisticsUploader.logSimpleEvent("long_click");
						handled = true;
					}
				}
			}
			return handled;
		}
	};
	// Any scroll-state change closes an active search. Reaching the bottom while load-more is on
	// starts the load-all footer with a 2 s delay. For example, first visible 90 plus 10 visible
	// reaches a total of 100.
	private void initScrollListener() {
		if (scrollListener == null) {
			scrollListener = new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (searchActive) {
						searchEditText.setText("");
						setSearchState(SEARCH_STATE_IDLE);
						setSearchFocus(false);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (totalItemCount > 1
							&& loadMoreEnabled
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						showLoadingDelayed(2000L);
					}
				}
			};
			if (conversationListView != null) {
				conversationListView.setOnScrollListener(scrollListener);
			}
		}
	}
	// Chooses load-more from the row count. For example, 150 rows with the list present turns it
	// on, while 80 rows turns it off. With no list view, both flags turn off for good.
	private void updateLoadMoreState(int count) {
		if (count > 100) {
			if (conversationListView != null) {
				loadMoreEnabled = true;
				if (loadMoreFirst) {
					loadMoreFirst = false;
				}
			} else {
				autoLoadEnabled = false;
				loadMoreEnabled = false;
			}
		} else {
			loadMoreEnabled = false;
		}
	}
	// Inflates the footer once and lays the list out above it, shows the spinner, and schedules
	// MSG_HIDE_LOADING after the given delay. Every call adds one more delayed message.
	private void showLoadingDelayed(long delay) {
		if (loadAllView == null) {
			loadAllView = (LinearLayout) ((ViewStub) rootView.findViewById(R.id.loadall_view))
					.inflate();
			((RelativeLayout.LayoutParams) loadAllView.getLayoutParams())
					.addRule(RelativeLayout.BELOW, R.id.list);
			((RelativeLayout.LayoutParams) conversationListView
					.getLayoutParams()).addRule(
					RelativeLayout.ABOVE,
					R.id.loadall_linearlayout);
		}
		((ProgressBar) loadAllView.findViewById(R.id.loadall_progressbar))
				.setVisibility(View.VISIBLE);
		// The handler removes the footer and queries without a limit when the delay ends.
		// autoLoadEnabled is cleared below so later results cannot turn load-more back on.
		Message msg = uiHandler.obtainMessage(MSG_HIDE_LOADING);
		uiHandler.sendMessageDelayed(msg, delay);
		MmsConfig.pollInterval = Integer.MAX_VALUE;
		autoLoadEnabled = false;
	}
	// On KitKat, when this app is not the default SMS app, the tip bar is shown and the list is
	// placed below it. Otherwise the bar is made invisible, the list is placed below the title,
	// and on KitKat the default-SMS notification is cleared.
	private void updateKitkatTips() {
		if (SmsCompat.isKitKat() && !SmsCompat.isDefaultSms(activity)) {
			if (kitkatTipsView == null) {
				ViewStub kitkatStub = (ViewStub) rootView
						.findViewById(R.id.kitkat_tips_viewstub);
				if (kitkatStub != null) {
					kitkatTipsView = kitkatStub.inflate();
				}
				applyEmptyBackground();
			}
			if (kitkatTipsView != null) {
				// The click checks the default-SMS state again, since it may have changed while
				// the bar was on screen.
				kitkatTipsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SmsCompat.isKitKat()
								&& !SmsCompat.isDefaultSms(activity)) {
							SmsCompat.requestDefaultSms(activity);
						}
					}
				});
				kitkatTipsView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) conversationListView
						.getLayoutParams();
				params.addRule(RelativeLayout.BELOW, R.id.kitkat_tips_layout);
				conversationListView.setLayoutParams(params);
			}
		} else {
			// INVISIBLE keeps the bar's space, and the list is re-anchored to the title so it
			// covers that space.
			if (kitkatTipsView != null) {
				kitkatTipsView.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) conversationListView
						.getLayoutParams();
				params.addRule(RelativeLayout.BELOW, R.id.main_title);
				conversationListView.setLayoutParams(params);
			}
			if (SmsCompat.isKitKat()) {
				SetupWizardHelper.clearDefaultNotification(activity);
			}
		}
	}
	// Only runs once the search bar has been inflated.
	private void applySearchSkin() {
		if (searchBarView != null) {
			searchBarView.setBackgroundDrawable(skinManager
					.getDrawable(R.drawable.cooltheme_top_panel));
			ImageButton searchBack = (ImageButton) searchBarView
					.findViewById(R.id.search_back);
			searchBack.setBackgroundDrawable(skinManager
					.getDrawable(R.drawable.cooltheme_icon_background_selector));
			searchBack.setImageDrawable(skinManager
					.getDrawable(R.drawable.cooltheme_top_back_icon));
			searchEditText.setBackgroundDrawable(skinManager
					.getDrawable(R.drawable.cooltheme_conversation_search_edit_bg));
			ColorStateList textColor = skinManager
					.getColorStateList(R.color.cooltheme_conv_search_text_color);
			ColorStateList hintTextColor = skinManager
					.getColorStateList(R.color.cooltheme_conv_search_hint_text_color);
			searchEditText.setTextColor(textColor);
			searchEditText.setHintTextColor(hintTextColor);
			Drawable delDrawable = skinManager
					.getDrawable(R.drawable.cooltheme_cancel_icon);
			// setCompoundDrawables draws nothing for a drawable with no bounds, so the clear icon
			// is sized to its minimum size first. The same drawable goes to SearchEditText as its
			// delete icon.
			if (delDrawable != null) {
				delDrawable.setBounds(0, 0, delDrawable.getMinimumWidth(),
						delDrawable.getMinimumHeight());
			}
			searchEditText.setCompoundDrawables(null, null, delDrawable, null);
			searchEditText.setDelIcon(delDrawable);
		}
	}
	protected void onDataChanged(String contentId) {
		refreshList();
	}
	// A positive click opens PrivateBoxActivity marked as coming from inside the app. There is no
	// negative action beyond closing.
	private void showPrivateBoxDialog() {
		DialogInterface.OnClickListener btnPositClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity,
						PrivateBoxActivity.class);
				intent.putExtra("from_inside", true);
				activity.startActivity(intent);
			}
		};
		DialogInterface.OnClickListener btnNegativeClickListener = null;
		DialogUtil.showDialog(activity, btnPositClickListener, btnNegativeClickListener,
				R.string.tip, R.string.please_init_private_box, R.string.init_private_box,
				R.string.cancel);
	}
	// Builds a two-part message. The first part has its parenthesized text colored, and the second
	// is 16 dp. Continue opens FeedbackActivity with the image URIs and removes the ongoing
	// diagnosis notification.
	private void showDiagnosisDialog(final ArrayList imageUris) {
		String entertext = activity.getResources().getString(
				R.string.diagnosis_finish);
		String continueText = activity.getResources().getString(
				R.string.button_continue);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity,
						FeedbackActivity.class);
				intent.putExtra("end_diagosis", true);
				intent.putParcelableArrayListExtra("add_img_uris", imageUris);
				activity.startActivity(intent);
				showDiagnosisNotification(false);
			}
		};
		DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		ColorStateList states = ColorStateList.valueOf(Color.parseColor("#ee3200"));
		String content = activity.getString(R.string.diagnosis_content_first);
		String content2 = activity.getString(R.string.diagnosis_content_second);
		// Bracket indices are found in the first string. For example "ab(cd)ef" gives start 2 and
		// end 5, so the span covers 2 to 6, including the closing bracket. A bracket at index 0 is
		// never colored because start must be above 0.
		int start = content.indexOf("(");
		int end = content.indexOf(")");
		SpannableStringBuilder builder1 = new SpannableStringBuilder(content);
		SpannableStringBuilder builder2 = new SpannableStringBuilder(content2);

		if (start > 0 && end > 0) {
			TextAppearanceSpan textAppearance = new TextAppearanceSpan(null, 0,
					0, states, null);

			builder1.setSpan(textAppearance, start, end + 1,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		// The second part is always 16 dp, whatever the first part's size.
		AbsoluteSizeSpan textAppearance = new AbsoluteSizeSpan(16, true);

		builder2.setSpan(textAppearance, 0, content2.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		DialogUtil.showDialog(activity, clickListener, cancelClick,
				activity.getString(R.string.menu_diagnosis), builder1.append(builder2),
				entertext, continueText);
	}
	// Shows or cancels a single ongoing notification. Both paths use notification id 1, so cancel
	// removes exactly what show posted.
	public static void showDiagnosisNotification(boolean show) {
		Context contextApp = MmsApp.getApplication();
		int SMS_NOTIFY_PRIVATE_ID = 1;
		NotificationManager mNotificationMgr = (NotificationManager) contextApp
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			long when = System.currentTimeMillis();

			String tickerText = contextApp.getString(R.string.Diagnosis_notification_tips);
			Intent intent = new Intent(contextApp, MainActivity.class);
			intent.putExtra("intent_from_notification", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The pending intent reopens MainActivity with intent_from_notification, which
			// onNewIntent reads to show the diagnosis dialog. FLAG_UPDATE_CURRENT replaces the
			// extras of an earlier intent with request code 101.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					contextApp, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			String contentTitle = contextApp.getString(R.string.Diagnosis_notification_tips);
			String contentText = contextApp
					.getString(R.string.Diagnosis_notification_close);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					contextApp);
			builder.setSmallIcon(MessagingNotification.getNotificationIcon())
					.setTicker(tickerText).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentText)
					.setContentIntent(pendingIntent);
			Notification notification = builder.build();
			// With no-clear and ongoing flags, the user cannot swipe the notification away. Only
			// show(false) removes it.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotificationMgr.notify(SMS_NOTIFY_PRIVATE_ID, notification);
		} else {
			mNotificationMgr.cancel(SMS_NOTIFY_PRIVATE_ID);
		}
	}
	// Every call makes a new adapter and registers dataChangeListener again with
	// ConversationHelper. onDestroyScreen removes that listener.
	private void initAdapter(boolean batchMode) {
		conversationAdapter = new ConversationListAdapter(activity, null);
		conversationAdapter.setBatchMode(batchMode);
		conversationListView.setAdapter(conversationAdapter);
		// The adapter is also the list's recycler listener, so it sees rows as they leave the
		// screen.
		conversationListView.setRecyclerListener(conversationAdapter);
		conversationAdapter.setIndexEnabled(true);
		ConversationHelper.getInstance().addListener(dataChangeListener);
	}

	public void showStoreIconDot() {
		if (storeIconView != null) {
			storeIconView.setVisibility(View.VISIBLE);
		}
	}
	// A draft change only redraws rows and does not query again. The redraw goes through
	// queryHandler.post, so it runs on that handler's thread.
	public void onDraftChanged(final long threadId, final boolean hasDraft) {
		queryHandler.post(new Runnable() {
			@Override
			public void run() {
				if (Loger.isLoggable("Loger", 2)) {
					logMessage("onDraftChanged: threadId=" + threadId
							+ ", hasDraft=" + hasDraft);
				}
				conversationAdapter.notifyDataSetChanged();
			}
		});
	}
	// Token 1901 sends the result to ThreadListQueryHandler, which also turns the title spinner
	// off.
	private void startThreadQuery() {
		activity.setTitle(activity.getString(R.string.refreshing));
		activity.setProgressBarIndeterminateVisibility(true);
		Conversation.startQuery(queryHandler, (String) null, 1901);
	}
	// The menu key is always consumed, but it opens the side menu only outside search and batch
	// mode.
	@Override
	protected boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!searchActive && searchMode == SEARCH_STATE_IDLE
					&& !conversationAdapter.isBatchMode()) {
				mainTitle.openOrCloseMenu();
				StatisticsUploader.logSimpleEvent("side_tab_menu");
			}
			result = true;
		}
		return result;
	}
	// Opens a new, empty compose screen for thread 0. The compose type and optional nested intent
	// are passed as extras.
	private void startComposeActivity(int type, Intent data) {
		Intent i = MessageIntents.newComposeIntent(activity,
				0L, null, 0)
				.putExtra("from_inside", true)
				.putExtra("compose_type", type);
		if (data != null) {
			i.putExtra("compose_data", data);
		}
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.in_to_left, R.anim.stay);
	}
	// Opens the thread with its serialized recipient addresses and uses the slide-in animation.
	private void openConversation(long threadId, String address) {
		activity.startActivity(MessageIntents
				.newComposeIntent(activity, threadId, address, 0).putExtra(
						"from_inside", true));
		activity.overridePendingTransition(R.anim.in_to_left, R.anim.stay);
	}
	// Phone-looking strings go into the phone extra, and anything else into the email extra.
	// Before API 5 the old person item type is used.
	public static Intent createInsertOrEditContactIntent(String number) {
		Intent it = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		if (Build.VERSION.SDK_INT >= 5) {
			it.setType("vnd.android.cursor.item/contact");
		} else {
			it.setType("vnd.android.cursor.item/person");
		}
		if (PhoneNumberChecker.isPhoneNumber(number)) {
			it.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		} else {
			it.putExtra(ContactsContract.Intents.Insert.EMAIL, number);
		}
		return it;
	}
	// Same phone-or-email rule as above. From API 5 on, the intent points at the contacts URI.
	public static Intent createInsertContactIntent(String number) {
		Intent it = new Intent(Intent.ACTION_INSERT);
		if (Build.VERSION.SDK_INT >= 5) {
			it.setData(Uri.parse("content://com.android.contacts/contacts"));
		}
		if (PhoneNumberChecker.isPhoneNumber(number)) {
			it.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		} else {
			it.putExtra(ContactsContract.Intents.Insert.EMAIL, number);
		}
		return it;
	}
	// Raw-contact variant. Before API 5 no type is set.
	public static Intent createInsertRawContactIntent(String number) {
		Intent it = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		if (Build.VERSION.SDK_INT >= 5) {
			it.setType("vnd.android.cursor.item/raw_contact");
		}
		if (PhoneNumberChecker.isPhoneNumber(number)) {
			it.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		} else {
			it.putExtra(ContactsContract.Intents.Insert.EMAIL, number);
		}
		return it;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	// Shows "cancel top" only when every checked thread is already pinned. With no checked ids the
	// loop never runs, cancel stays true, and the label reads "cancel top".
	private void updateTopButtonText() {
		if (batchTopTextView != null) {
			boolean cancel = true;
			for (Long threadId : (ArrayList<Long>) getCheckedThreadIds()) {
				Conversation conv = Conversation.get(
						activity.getApplicationContext(), threadId,
						0, true);
				cancel = cancel
						&& TopThreadHelper.getInstance(activity)
								.containsThread(conv.getRecipients());
			}
			if (cancel) {
				batchTopTextView.setText(R.string.cancel_top);
			} else {
				batchTopTextView.setText(R.string.top_thread);
			}
		}
	}
	// Sets the popup's item visibility from the recipients. batchPopupMenu must already exist,
	// which the long press makes sure of by calling initBatchMenu first.
	private void updateMenuFlags(Conversation conv, NumberList recipientList) {
		boolean emailExist = false;
		for (int i = 0; i < recipientList.size(); i++) {
			if (recipientList.get(i).getAddress().contains("@")) {
				emailExist = true;
				break;
			}
		}
		// An address with the chat-room domain counts as a group even when there is only one
		// recipient.
		boolean selectCoolsmsGO = false;
		for (int i = 0; i < recipientList.size(); i++) {
			if (recipientList.get(i).getAddress().contains("@room.go.chat")) {
				selectCoolsmsGO = true;
				break;
			}
		}
		// The blocked check is only made for a single recipient.
		boolean blocked = false;
		if (recipientList.size() == 1) {
			String address = recipientList.get(0).getAddress();
			blocked = ISecurityAndPrivacy.getInstance().isBlocked(address);
		}
		// For example, one plain number passes false for the last three arguments. Three numbers
		// pass isCoolsmsGroup true, blocked false, and true last, because byCoolsms needs exactly
		// one recipient.
		boolean isCoolsmsGroup = recipientList.size() > 1 || selectCoolsmsGO;
		boolean byCoolsms = !emailExist && recipientList.size() == 1;

		batchPopupMenu.updateVisibility(false, isCoolsmsGroup, blocked,
				!byCoolsms);
	}
	// Builds the confirmation for selectedThreadId on dbSrc 0 with no listener, and shows it at
	// once.
	private void showAddToPrivacyDialog() {
		Dialog dialog = showAddToPrivacyDialogDirect(activity, selectedThreadId, 0, null);
		dialog.show();
	}
	// Asks the launcher to add a shortcut through the INSTALL_SHORTCUT broadcast. The name is
	// taken from the recipients, and the target is an smsto intent for this app.
	public static void addShortcut(Context context, Conversation conv) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// duplicate=false asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getThreadDisplayName(context, conv));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createSmsIntent(context, conv.getRecipients()));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON,
				createShortcutIcon(context, loadThreadIcon(context, conv), 0));
		context.sendBroadcast(shortcut);
	}
	// Returns the contact avatar when there is one. Otherwise it returns the group head for more
	// than one recipient and the default head in all remaining cases. The bitmap step that follows
	// casts the result to BitmapDrawable.
	public static Drawable loadThreadIcon(Context context, Conversation conv) {
		NumberList recipientList = conv.getRecipients();
		if (recipientList == null || recipientList.size() == 0) {
			return context.getResources().getDrawable(R.drawable.cooltheme_default_head);
		} else if (isGroupThread(context, conv)) {
			return context.getResources().getDrawable(R.drawable.cooltheme_default_group_head);
		} else {
			Recipient recipient = recipientList.get(0);
			Drawable headDrawable = recipient.getAvatar(context, null);
			if (headDrawable != null) {
				return headDrawable;
			}
			// Unknown senders without '@' get the same default head as every other fallback.
			if (recipient.isUnknown() && !recipient.getAddress().contains("@")) {
				return context.getResources().getDrawable(
						R.drawable.cooltheme_default_head);
			}
			return context.getResources().getDrawable(R.drawable.cooltheme_default_head);
		}
	}
	// A thread is a group only with more than one recipient. A null list counts as not a group.
	public static boolean isGroupThread(Context context, Conversation conv) {
		NumberList recipientList = conv.getRecipients();
		return recipientList != null && recipientList.size() > 1;
	}
	// Display names are joined with ", ". No recipients gives the fixed text "Unknown".
	public static String getThreadDisplayName(Context context, Conversation conv) {
		NumberList recipientList = conv.getRecipients();
		if (recipientList != null && recipientList.size() != 0) {
			return recipientList.joinDisplayNames(", ");
		}
		return "Unknown";
	}
	// Draws the source bitmap into a square icon of the density's size, scaled by width only. For
	// example, a 96 px source at 72 px uses scale 0.75. A source taller than wide is cut off at
	// the bottom, and a wider one leaves blank space below.
	public static Bitmap createShortcutIcon(Context context, Drawable originIcon, int dbSrc) {
		Bitmap src = ((BitmapDrawable) originIcon).getBitmap();
		int iconSize = getShortcutIconSize(context);
		Bitmap icon = Bitmap.createBitmap(iconSize, iconSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
				| Paint.ANTI_ALIAS_FLAG));
		// The float cast keeps the division from being done on integers. Without it, 72 / 96 would
		// be 0.
		float scale = (float) iconSize / src.getWidth();
		canvas.save();
		canvas.scale(scale, scale);
		canvas.drawBitmap(src, 0.0F, 0.0F, null);
		canvas.restore();
		return icon;
	}
	// 120 dpi gives 36 px, 160 dpi gives 48 px, and any other density, such as 240 or 320, gives
	// 72 px.
	public static int getShortcutIconSize(Context context) {
		int iconSize = 72;
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		case 120:
			iconSize = 36;
			break;
		case 160:
			iconSize = 48;
			break;
		default:
			break;
		}
		return iconSize;
	}
	// Addresses are joined with ';' and then URI-encoded. The same encoded text goes into the
	// smsto data and the "address" extra. setPackage keeps the intent inside this app, and a null
	// list gives "smsto:" with no address.
	public static Intent createSmsIntent(Context context, NumberList recipientList) {
		Intent it = new Intent(Intent.ACTION_SENDTO);
		it.setPackage(context.getPackageName());
		// Encoding happens after joining, so each ';' is encoded too.
		final String addresses = Uri.encode(recipientList != null ? recipientList.joinAddresses(";") : "");
		it.setData(Uri.parse("smsto:" + addresses));
		it.putExtra("address", addresses);
		return it;
	}
	// Only the first recipient is looked at. Non-phone addresses and already blocked numbers only
	// show a toast. A whitelisted number asks before moving it, and any other number is blocked at
	// once and its messages are moved.
	public static void showAddToBlacklistDialog(final Activity activity, final long hintThreadId, final int dbSrc) {
		CustomAlertDialog dlg = new CustomAlertDialog(activity);
		dlg.setTitle(R.string.add_to_blacklist);
		dlg.setMessage(activity.getApplicationContext().getString(R.string.tip_to_add_to_blacklist_new));
		dlg.setPositiveButton(activity.getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The conversation is loaded again when the button is pressed, not when the dialog
				// is built.
				Conversation conv = Conversation.get(activity.getApplicationContext(), hintThreadId, dbSrc, true);
				if (conv != null) {
					NumberList recipientList = conv.getRecipients();
					if (recipientList != null && recipientList.size() > 0) {
						String addr = recipientList.get(0).getAddress();
						ISecurityAndPrivacy dbManager = ISecurityAndPrivacy.getInstance();
						if (!Telephony.Mms.isPhoneNumber(addr)) {
							Toast.makeText(activity, R.string.add_to_blacklist_null, Toast.LENGTH_SHORT).show();
						} else if (dbManager.isBlocked(addr)) {
							Toast.makeText(activity, R.string.add_to_whitelist_failed, Toast.LENGTH_SHORT).show();
						} else if (SmsInterceptionManager.getInstance().isWhitelisted(addr)) {
							showWhitelistToBlacklistDialog(activity, dbManager, addr, conv);
						} else {
							// The number is added as type "Num", then the typed "add" broadcast is
							// sent, and then the thread's messages are moved into the blocker.
							dbManager.addNumber(addr, "Num");
							AppUtil.sendTypedBroadcast(activity.getApplicationContext(), "add");
							deleteBlacklistedThreads(activity, conv);
						}
					}
				}
			}
		});
		dlg.setNegativeButton(activity.getApplicationContext().getString(R.string.cancel), null);
		dlg.show();
	}
	// Reads every SMS in the thread except those of type 3, wraps each one as a MessageItem, and
	// hands the list and conversation to BlacklistAddTask. The progress dialog is shown before the
	// task starts.
	public static void deleteBlacklistedThreads(Context context, Conversation conv) {
		// The thread id is passed as a selection argument, and the query runs on dbSrc 0.
		Cursor cur = SmsMmsDbManager.query(context, Uri.parse("content://sms"),
				new String[] { "_id", "thread_id", "address", "body", "date",
						"read", "type", "status" },
				"thread_id = ? and type <> ?",
				new String[] { "" + conv.getThreadId(), "3" }, null, 0);
		ArrayList itemList = new ArrayList();
		try {
			if (cur != null && cur.moveToFirst()) {
				do {
					itemList.add(new MessageItem(context, cur, true));
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// The dialog is stored in the static field, so the task can update and close it later.
		showBlacklistProgress(context);
		new BlacklistAddTask().execute(new Object[][] { { itemList, conv } });
	}

	// The dialog cannot be cancelled while messages are copied. finishBlacklist makes it
	// cancellable and closes it.
	private static void showBlacklistProgress(Context context) {
		blacklistProgressDialog = new CoolsmsProgressDialog(context);
		blacklistProgressDialog.setMessage(context.getString(R.string.remove_sms_to_blocker));
		blacklistProgressDialog.setProgressMax(0);
		blacklistProgressDialog.setCancelable(false);
		blacklistProgressDialog.setOkButton(context.getString(R.string.progress_dialog_btn_text),
				null);
		blacklistProgressDialog.setDismissOnOk(false);
		blacklistProgressDialog.setMessageVisibility(View.GONE);
		blacklistProgressDialog.show();
	}
	// Moving a number from whitelist to blacklist needs its own confirmation. OK removes it from
	// the whitelist, blocks it, broadcasts "add", and moves its messages when a conversation is
	// given.
	private static void showWhitelistToBlacklistDialog(final Activity activity, final ISecurityAndPrivacy dbManager,
			final String addr, final Conversation conv) {
		CustomAlertDialog dlg = new CustomAlertDialog(activity);
		dlg.setTitle(R.string.tip);
		dlg.setMessage(activity.getString(R.string.whitelist_to_blacklist_type, addr));
		dlg.setNegativeButton(activity.getString(R.string.cancel), null);
		dlg.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SmsInterceptionManager.getInstance().removeWhitelistNumber(addr);
				dbManager.addNumber(addr, "Num");
				AppUtil.sendTypedBroadcast(activity, "add");
				if (conv != null) {
					deleteBlacklistedThreads(activity, conv);
				}
			}
		});
		dlg.show();
	}
	// Raw AsyncTask whose three overrides pass straight to typed helpers. The single parameter is
	// the pair {message list, conversation} built in deleteBlacklistedThreads.
	private static class BlacklistAddTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return runBlacklistAdds((Object[][]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishBlacklist((Void) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateBlacklistProgress((int[][]) values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		/**
		 * Any parameter array that is not exactly two elements ends the task with no work. The
		 * messages are copied first, and then the conversation row is deleted, so a thread with no
		 * SMS is still removed.
		 */
		protected Void runBlacklistAdds(Object[]... params) {
			Object[] param = params[0];
			if (param == null || param.length != 2) {
				return null;
			}
			ArrayList itemList = (ArrayList) param[0];
			// An empty or null list closes the progress dialog right away and clears the static
			// field.
			if (itemList == null || itemList.isEmpty()) {
				blacklistProgressDialog.dismiss();
				blacklistProgressDialog = null;
			} else {
				int listsize = itemList.size();
				for (int i = 0; i < listsize; i++) {
					MessageItem item = (MessageItem) itemList.get(i);
					if (item == null || TextUtils.isEmpty(item.address)) {
						continue;
					}
					SmsInterceptionManager.getInstance().addBlacklist(item.address, item.date, item.status,
							item.type, 0, item.read, item.body, "", false,
							true, false, "blacklist", item.address,
							false);
					// Progress is published as {total, done}. For example, with 4 messages the
					// item at i = 1 publishes {4, 2}. Skipped items publish nothing.
					publishProgress(new int[][] { { itemList.size(), i + 1 } });
				}
			}
			// After the delete, the thread is removed from ContactRefresher, the Conversation is
			// refreshed, and all conversations are marked out of date so lists query again.
			Conversation conv = (Conversation) param[1];
			if (conv != null) {
				long threadId = conv.getThreadId();
				ArrayList<Long> threads = new ArrayList<Long>();
				threads.add(Long.valueOf(threadId));
				Uri url = ContentUris.withAppendedId(Telephony.MmsSms.CONVERSATIONS_URI, threadId);
				SmsMmsDbManager.delete(MmsApp.getApplication().getApplicationContext(), url, null, null, 0);
				ContactRefresher.getInstance(0).removeThread(threadId, false);
				conv.refresh(true);
				ConversationHelper.getInstance().setConvsOverdue();
			}
			return null;
		}
		/**
		 * Only reached on the UI thread through onPostExecute. The dialog is switched to its done
		 * state and closed. If the empty-list path already cleared it, nothing happens.
		 */
		protected void finishBlacklist(Void result) {
			super.onPostExecute(result);
			if (blacklistProgressDialog != null) {
				blacklistProgressDialog.setMessage(MmsApp.getApplication().getApplicationContext().getString(R.string.done));
				blacklistProgressDialog.setCancelable(true);
				blacklistProgressDialog.setDismissOnOk(true);
				blacklistProgressDialog.dismiss();
			}
		}

		/**
		 * Passes {total, done} to the dialog only when both values are present.
		 */
		protected void updateBlacklistProgress(int[]... values) {
			super.onProgressUpdate(values);
			int[] progressValues = values[0];
			if (blacklistProgressDialog != null && progressValues != null && progressValues.length == 2) {
				blacklistProgressDialog.setProgress(progressValues[0], progressValues[1]);
			}
		}
	}

	// The menu is toggled twice, which leaves it open or closed as it was before the configuration
	// change.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mainTitle.openOrCloseMenu();
		mainTitle.openOrCloseMenu();
	}
	private void refreshAfterLoad() {
		refreshNoSmsTip();
	}
	// Positive-button handler for the delete dialog. A null id list deletes every thread, one id
	// deletes that thread with token 1801, and more than one id runs ThreadDeleteTask with the
	// progress listener. deleteLocked follows the dialog checkbox.
	public static class ConfirmDeleteListener implements
			DialogInterface.OnClickListener {
		private boolean deleteLocked;
		private LayoutUtils.ChangeListener progressListener = null;
		private final ArrayList threadIds;
		private final AdvancedAsyncQueryHandler handler;
		private final Activity activity;
		private int dialogId;
		public ConfirmDeleteListener(ArrayList threadIds,
				AdvancedAsyncQueryHandler handler, Activity context, int dialogId,
				LayoutUtils.ChangeListener listener) {
			this.threadIds = threadIds;
			this.handler = handler;
			activity = context;
			this.dialogId = dialogId;
			progressListener = listener;
		}
		public void setDeleteLocked(boolean deleteLocked) {
			this.deleteLocked = deleteLocked;
		}
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			// The where clause ORs thread_id matches for the chosen ids, or is null for
			// delete-all. It goes to AddressHelper.runWithAddressCheck with code 129, and the
			// delete only runs inside the Runnable it is given.
			String where = threadIds == null ? null : SmsMmsDbUtils.buildEqualsOr("thread_id", threadIds);
			AddressHelper.runWithAddressCheck(activity, where, 129, new Runnable() {
				@Override
				public void run() {
					// Delete-all also clears pinned threads, the ContactRefresher entries and the
					// conversation caches. ConversationCache is cleared only for dbSrc 0.
					if (threadIds == null) {
						Conversation.startDeleteAll(handler, 1801, deleteLocked);
						TopThreadHelper.getInstance(activity).clearThreads(activity);
						// A dialogId of -1 skips the waiting dialog. Otherwise that dialog stays
						// up until onDeleteComplete closes it.
						if (dialogId != -1) {
							activity.showDialog(dialogId);
						}
						ContactRefresher.getInstance(handler.getDbSrc()).clearAll();
						if (handler.getDbSrc() == 0) {
							ConversationCache.getInstance(handler.getDbSrc()).clear();
						}
						Conversation.clearCache();
					} else if (threadIds.size() == 1) {
						// The single-thread path removes the thread from ContactRefresher and
						// refreshes its Conversation right after starting the delete.
						Conversation.startDeleteThread(handler, 1801, deleteLocked,
								((Long) threadIds.get(0)).longValue());
						if (dialogId != -1) {
							activity.showDialog(dialogId);
						}
						ContactRefresher.getInstance(handler.getDbSrc())
								.removeThread(((Long) threadIds.get(0)).longValue(), false);
						Conversation.get(activity, ((Long) threadIds.get(0)).longValue(),
								handler.getDbSrc(), false).refresh(true);
					} else if (threadIds.size() > 1) {
						// Several threads are deleted on ThreadDeleteTask, and their Conversations
						// are refreshed here without waiting for it.
						new ThreadDeleteTask(activity, deleteLocked, threadIds, handler.getDbSrc(),
								progressListener).execute(new String[] {});
						for (Long threadId : (ArrayList<Long>) threadIds) {
							Conversation.get(activity, threadId.longValue(), handler.getDbSrc(), false)
									.refresh(true);
						}
					}
					// Every branch ends by marking conversations out of date.
					ConversationHelper.getInstance().setConvsOverdue();
				}
			}, handler.getDbSrc());
		}
	}
	// A threadId of -1 means every thread. From API 5 on, the locked-message query runs first and
	// the dialog appears in onQueryComplete. Before API 5 the dialog shows at once and assumes no
	// locked messages.
	public static void deleteThread(long threadId, AdvancedAsyncQueryHandler handler, Activity parent) {
		ArrayList selectedIds;
		if (threadId == -1L) {
			selectedIds = null;
		} else {
			selectedIds = new ArrayList();
			selectedIds.add(Long.valueOf(threadId));
		}
		// Token 1802 is the one ThreadListQueryHandler turns into the confirm dialog. The handler
		// passed in must answer that token.
		if (Build.VERSION.SDK_INT >= 5) {
			Conversation.startDelete(handler, selectedIds, 1802);
		} else {
			showDeleteDialog(selectedIds, handler, parent, false, false, 8, null);
		}
	}
	// The message depends on size: 0 or less means all conversations, 1 means one, and more means
	// several. The locked checkbox is hidden when no locked messages exist.
	public static void showDeleteConfirmDialog(final ConfirmDeleteListener listener, int size, boolean haveLocked,
			boolean lockedChecked, Context context) {
		View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
		TextView msg = (TextView) contents.findViewById(R.id.message);
		if (size <= 0) {
			msg.setText(R.string.confirm_delete_all_conversations);
		} else if (size == 1) {
			msg.setText(R.string.confirm_delete_conversation);
		} else if (size > 1) {
			msg.setText(R.string.confirm_delete_multiple_conversation);
		}
		final CheckBox deleteLockedView = (CheckBox) contents.findViewById(R.id.delete_locked);
		deleteLockedView.setText(R.string.delete_unlocked);
		// With locked messages, the listener first takes the checkbox's starting state and then
		// follows every click. Pressing delete without touching the box still uses that starting
		// state.
		if (!haveLocked) {
			deleteLockedView.setVisibility(View.GONE);
		} else {
			listener.setDeleteLocked(deleteLockedView.isChecked());
			deleteLockedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setDeleteLocked(deleteLockedView.isChecked());
				}
			});
		}
		// Any exception while showing the dialog is swallowed, so no dialog appears and nothing is
		// deleted.
		try {
			DialogUtil.showDialog(context, contents, listener, null, android.R.drawable.ic_dialog_alert,
					R.string.delete, R.string.delete, R.string.cancel);
		} catch (Exception e) {
		}
	}
	// The text goes through String.format, so a '%' in msg is read as a format sign. The log line
	// is prefixed with the current thread id.
	private void logMessage(String msg, Object... objects) {
		String message = String.format(msg, objects);
		Loger.d("ConversationListEngine", "[" + Thread.currentThread().getId()
				+ "] " + message);
	}

	// Checks or unchecks every row after the header, then redraws. It returns false only when the
	// list is missing or has no rows at all, counting the header. For example, a list holding only
	// the ad header returns true.
	private boolean selectAllItems(boolean check) {
		allSelected = check;

		boolean hasItem = false;
		ListView listView = conversationListView;
		if (conversationListView != null) {
			int count = listView.getCount();
			// Starts after the header row (if any), so it is never checked.
			for (int i = listView.getHeaderViewsCount(); i < count; i++) {
				listView.setItemChecked(i, check);
			}
			if (conversationAdapter != null) {
				conversationAdapter.notifyDataSetChanged();
			}
			// Uses the count taken before the loop, including the header.
			hasItem = count == 0 ? false : true;
		}
		return hasItem;
	}
	// Expands the selection for delete and mark-read. Stranger thread ids with _id above 0 are
	// appended, and the stranger cursor is always closed.
	private ArrayList collectSelectedIds() {
		ArrayList selectedIds = getCheckedThreadIds();
		// the stranger entry stands for all stranger threads
		if (selectedIds.remove(Long.valueOf(-1011L))) {
			Cursor cursor = ConversationHelper.getInstance().queryStrangers(
					activity);
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex("_id");
					if (columnIndex >= 0 && cursor.moveToFirst()) {
						do {
							long threadId = cursor.getLong(columnIndex);
							if (threadId > 0L) {
								selectedIds.add(Long.valueOf(threadId));
							}
						} while (cursor.moveToNext());
					}
				} catch (Throwable e) {
					Loger.e("ConversationListEngine", "", e);
				} finally {
					cursor.close();
				}
			}
		}
		return selectedIds;
	}
	// Always returns a new list, never null. It is empty when nothing is checked or the adapter
	// has no rows.
	private ArrayList getCheckedThreadIds() {
		ArrayList selectedIds = new ArrayList();
		SparseBooleanArray checkedItems = conversationListView.getCheckedItemPositions();
		if (checkedItems != null && checkedItems.size() > 0) {
			Cursor cursor = conversationAdapter.getCursor();
			if (cursor != null && cursor.getCount() > 0) {
				int checkedItemSize = checkedItems.size();
				try {
					for (int i = 0; i < checkedItemSize; i++) {
						if (checkedItems.valueAt(i)) {
							// List positions include the header row of non-subscribers, so checked
							// position p reads cursor row p - 1 then (rows 0 and 2 for positions 1
							// and 3). Column 0 of the conversation cursor is read as the thread id. If an exception is thrown partway through, the ids
							// collected so far are returned.
							cursor.moveToPosition(checkedItems.keyAt(i) - conversationListView.getHeaderViewsCount());
							selectedIds.add(Long.valueOf(cursor.getLong(0)));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return selectedIds;
	}
	// Both directions clear the checks, switch the choice mode between multiple and none, and
	// redraw. Entering shows the bars and hides the compose button and title, and leaving does the
	// reverse.
	private void setBatchMode(boolean batchMode) {
		if (batchMode) {
			if (batchBarView != null) {
				batchBarView.setVisibility(View.VISIBLE);
			}
			setNewSmsVisible(false);
			setTopSelectVisible(true);
			if (extraPanel != null) {
				extraPanel.setVisibility(View.GONE);
			}
			setTitleVisible(false);
		} else {
			if (batchBarView != null) {
				batchBarView.setVisibility(View.GONE);
			}
			setNewSmsVisible(true);
			setTopSelectVisible(false);
			setTitleVisible(true);
		}
		// The adapter is told first, so the redraw after clearChoices shows rows in the new mode.
		conversationAdapter.setBatchMode(batchMode);
		conversationListView.clearChoices();
		conversationListView
				.setChoiceMode(batchMode ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
		conversationAdapter.notifyDataSetChanged();
	}
	private void onResumeHook() {
	}
	// Returns the dialog without showing it, and the caller calls show. OK collects the thread's
	// addresses and runs ContactImportTask on them with the listener. If there are no addresses,
	// nothing is imported.
	public static Dialog showAddToPrivacyDialogDirect(final Activity context, final long threadId, final int dbSrc,
			final ContactImportTask.ContactSaveListener listener) {
		CustomAlertDialog dlg = new CustomAlertDialog(context);
		dlg.setTitle(R.string.tip);
		dlg.setMessage(context.getString(R.string.confirm_add_to_privacy));
		dlg.setPositiveButton(context.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Addresses are read when the button is pressed, so changes made while the
						// dialog is open are seen.
						ArrayList addresses = getThreadAddresses(context, threadId, dbSrc);
						if (addresses != null && addresses.size() > 0) {
							new ContactImportTask(context, addresses, true, listener)
									.execute(new Void[0]);
						}
					}
				});
		dlg.setNegativeButton(context.getString(R.string.cancel), null);
		return dlg;
	}
	// Closes a dialog by id, and ignores the exception thrown when it was never shown.
	private void dismissDialogSafe(int dialogId) {
		try {
			activity.dismissDialog(dialogId);
		} catch (Exception e) {
		}
	}
	// Undoes the registrations from construction and startup. It removes pending load-all
	// messages, so a delayed MSG_HIDE_LOADING cannot query after destroy.
	@Override
	protected void onDestroyScreen() {
		Recipient.unregisterListener(contactListener);
		ApkInstalledReceiver.removeApkObserver(apkInstallObserver);
		if (uiHandler != null) {
			uiHandler.removeMessages(MSG_HIDE_LOADING);
		}
		EmojiManager.removeListener(prefChangeListener);
		ConversationHelper.getInstance().removeListener(dataChangeListener);
	}
	@Override
	protected void onPostStop() {
		super.onPostStop();
	}
	// On back, the interstitial manager is turned on again, the ad header is hidden, and the
	// adapter drops its cursor. Subscribers are reported to PurchaseTracker.
	@Override
	protected void onBeforeBack() {
		backgroundManager.setEnabled(true);
		hideAd();
		releaseAdapter();
		if (SvipUtils.querySvip(MmsApp.getApplication(),
				"com.nordelor.sms.svip.yearly")) {
			PurchaseTracker.reportSvip(MmsApp.getMmsApp());
		}
	}
	// Every sync re-skins the screen, and for non-subscribers starts a new ad load, which replaces
	// the previous ad once showAd runs.
	protected void onBeforeSyncHook() {
		applySkin();
		if (!SvipUtils.querySvip(activity, "com.nordelor.sms.svip.yearly")) {
			loadNativeAd();
		}
		refreshAfterLoad();
	}

	// Returns null when the conversation cannot be loaded or has no recipients. Otherwise it
	// returns one address per non-null recipient, in recipient order.
	public static ArrayList getThreadAddresses(Activity activity, long threadId, int dbSrc) {
		ArrayList addresses = null;
		Conversation conv = Conversation.get(activity.getApplicationContext(), threadId, dbSrc, true);
		if (conv != null) {
			NumberList recipientList = conv.getRecipients();
			if (recipientList != null && recipientList.size() > 0) {
				addresses = new ArrayList();
				int size = recipientList.size();
				for (int i = 0; i < size; i++) {
					Recipient recipient = recipientList.get(i);
					if (recipient != null) {
						addresses.add(recipient.getAddress());
					}
				}
			}
		}
		return addresses;
	}
	// Built once and passed as the progress listener for every delete dialog from this screen. On
	// each event it leaves batch mode, refreshes caches and notifications, and queries again when
	// the app-wide modified flag is set.
	private void initAsyncCallback() {
		if (asyncCallback == null) {
			asyncCallback = new LayoutUtils.ChangeListener() {
				@Override
				public void onChanged(int eventType, String oldPath) {
					// The batch exit goes through uiHandler, so it runs on the handler's thread
					// whichever thread fires the callback.
					uiHandler.sendEmptyMessage(MSG_EXIT_BATCH);
					refreshAfterDelete();
					if (MmsApp.isSmsModified) {
						startThreadQuery();
						MmsApp.isSmsModified = false;
					}
				}
			};
		}
	}
	// Refreshes all Conversation data for dbSrc 0, then notifications and the unread indicator, so
	// they no longer count removed threads.
	private void refreshAfterDelete() {
		Conversation.refreshAll(0);
		MessagingNotification.refreshNotification(activity, false, false, 0);
		MessagingNotification.updateUnreadIndicator(activity, 0);
	}
	// Showing inflates the tip on first use and re-skins it, and hiding only changes visibility.
	private void showNoSmsTip(boolean show) {
		if (show) {
			if (noSmsTipView == null) {
				inflateNoSmsTip();
			}
			refreshNoSmsTip();
			noSmsTipView.setVisibility(View.VISIBLE);
		} else {
			if (noSmsTipView != null) {
				noSmsTipView.setVisibility(View.GONE);
			}
		}
	}
	private void refreshNoSmsTip() {
		if (noSmsTipView != null) {
			applyNoSmsSkin();
		}
	}
	// Inflated from its stub once. The message gets side padding and left alignment.
	private void inflateNoSmsTip() {
		if (noSmsTipView == null) {
			noSmsTipView = ((ViewStub) rootView.findViewById(R.id.coolsmsmain_nosmstip)).inflate();
			((TextView) noSmsTipView.findViewById(R.id.title))
					.setText(R.string.coolsmsmain_nosms_tiptitle);
			TextView msg = (TextView) noSmsTipView.findViewById(R.id.msg);
			int padding = activity.getResources().getDimensionPixelOffset(
					R.dimen.conlist_blank_msglrpadding);
			msg.setPadding(padding, 0, padding, 0);
			msg.setGravity(Gravity.LEFT);
			msg.setText(R.string.coolsmsmain_nosms_tip);
		}
	}
	private void setTopSelectVisible(boolean visible) {
		if (visible) {
			if (topSelectView != null) {
				topSelectView.setVisibility(View.VISIBLE);
			}
		} else {
			if (topSelectView != null) {
				topSelectView.setVisibility(View.GONE);
			}
		}
	}

	// A new adapter over the list view's shared mSearchMessageData is made each time search opens,
	// so it starts without stale view state.
	private void initSearchAdapter() {
		searchAdapter = new ConversationSearchAdapter(activity, searchListView.mSearchMessageData);
		searchListView.setAdapter(searchAdapter);
	}

	// number of contact rows at the head of the search result list
	private int getSearchContactCount() {
		// Three counting methods. When contacts are shown collapsed with more than five, it counts
		// from the expected boundary. For example, 8 contacts give header, five contacts and the
		// add row at indices 0 to 6, so count = 7 finds index 6, stops there and returns 7.
		int count;
		// The collapsed case with five contacts or fewer scans back from the end to the last
		// contact row. For example, a header and 3 contacts followed by 10 messages returns 4.
		if (contactsShown && !contactsExpanded) {
			int max;
			if (5 > searchListView.tempContractList.size()) {
				max = searchListView.tempContractList.size();
			} else {
				max = 5;
			}
			int first = max + 1;
			if (searchListView.tempContractList.size() > 5
					&& searchListView.mSearchMessageData.size() > first) {
				if (((HashMap) searchListView.mSearchMessageData.get(first)).get("add") != null) {
					count = first + 1;
				} else {
					count = searchListView.tempContractList.size();
				}
				count--;
				for (; count >= 0 && count < searchListView.mSearchMessageData.size()
						&& ((HashMap) searchListView.mSearchMessageData.get(count)).get("contact") == null; count--) {
				}
				count++;
			} else {
				// Fewer than six contacts means there is no add row, so the last contact row marks
				// the boundary.
				for (count = searchListView.mSearchMessageData.size() - 1; count >= 0
						&& count < searchListView.mSearchMessageData.size()
						&& ((HashMap) searchListView.mSearchMessageData.get(count)).get("contact") == null; count--) {
				}
				count++;
			}
		} else {
			// When contacts are not shown, or are expanded, it counts the unbroken contact rows
			// from the top.
			for (count = 0; count < searchListView.mSearchMessageData.size()
					&& ((HashMap) searchListView.mSearchMessageData.get(count)).get("contact") != null; count++) {
			}
		}
		return count;
	}

	// DEL on a selected row deletes that thread through deleteThread, which asks first. DEL is
	// consumed even when no row is selected.
	private final View.OnKeyListener	keyListener	= new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DEL: {
					long selectedId = conversationListView.getSelectedItemId();
					// getSelectedItemId is not above 0 in touch mode, when no row is selected, so
					// DEL then does nothing.
					if (selectedId > 0L) {
						deleteThread(selectedId, queryHandler, activity);
					}
					return true;
				}
				default:
					break;
				}
			}
			return false;
		}
	};
	// Applies every search result change on the UI thread while holding the shared result list's
	// lock, so ConversationSearchListView cannot change it in the middle of an update.
	private void initSearchHandler() {
		if (searchHandler == null) {
			searchHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int index = 0;
					synchronized (searchListView.mSearchMessageData) {
						// Reports no results and shows the empty text.
						if (msg.what == REFRESH_SEARCH_LIST) {
							updateSearchEmptyView(0);
							searchAdapter.notifyDataSetChanged();
						} else if (msg.what == APPEND_SEARCH_DATA) {
							// Appends message rows from mTempData that are not yet shown, skipping
							// the leading contact rows. For example, contactCount 7, data size 10
							// and temp size 5 append temp items 3 and 4. The first temp row is
							// marked as the section start.
							int contactCount = getSearchContactCount();
							for (int i = searchListView.mSearchMessageData.size() - contactCount < 0 ? 0
									: searchListView.mSearchMessageData.size() - contactCount; i < searchListView.mTempData.size(); i++) {
								HashMap searchMessage = (HashMap) searchListView.mTempData.get(i);
								if (i == 0) {
									searchMessage.put("start", "true");
								}
								searchListView.mSearchMessageData.add(searchMessage);
							}
							updateSearchEmptyView(2);
							searchAdapter.notifyDataSetChanged();
						} else if (msg.what == REFRESH_ONE_MESSAGE) {
							// Replaces one message row in place, at arg1 shifted past the contact
							// rows, when both lists reach that index.
							int contactCount = getSearchContactCount();
							int position = msg.arg1;
							if (position + contactCount < searchListView.mSearchMessageData.size()
									&& position < searchListView.mTempData.size()) {
								HashMap mapValue = (HashMap) searchListView.mTempData.get(position);
								searchListView.mSearchMessageData.set(contactCount + position, mapValue);
							}
							searchAdapter.notifyDataSetChanged();
						} else if (msg.what == MAKE_SEARCH_LIST) {
							// Starts the search for lastSearchKey and shows the loading text.
							searchListView.initSearchAndStart(lastSearchKey);
							updateSearchEmptyView(1);
							searchAdapter.notifyDataSetChanged();
						} else if (msg.what == REFRESH_R_CONTACT) {
							// Collapsed contacts are put at index 0 in reverse order. For example,
							// i from 4 down to 0 builds header, c0 to c4, then the add row, and
							// the add row exists only with more than five contacts.
							if (!contactsExpanded) {
								int startIndex;
								if (5 > searchListView.tempContractList.size()) {
									startIndex = searchListView.tempContractList.size() - 1;
								} else {
									startIndex = 4;
								}
								// Each contact entry is an array of title, number, thread id,
								// contact number and conversation, copied into a row map marked
								// "contact".
								for (int i = startIndex; i >= 0; i--) {
									if (i == 4) {
										if (searchListView.tempContractList.size() > 5) {
											HashMap tempMap = new HashMap();
											tempMap.put("add", "true");
											tempMap.put("contact", "true");
											tempMap.put("otherNum",
													searchListView.tempContractList.size() - 5);
											searchListView.mSearchMessageData.add(0, tempMap);
										}
									}
									Object[] cur = (Object[]) searchListView.tempContractList.get(i);
									HashMap map = new HashMap();
									map.put("title", cur[0]);
									map.put("num", cur[1]);
									map.put("threadId", cur[2]);
									map.put("contactNumber", cur[3]);
									map.put("conversation", cur[4]);
									map.put("contact", "true");
									searchListView.mSearchMessageData.add(0, map);
									if (i == 0) {
										HashMap start = new HashMap();
										start.put("start", "true");
										start.put("contact", "true");
										searchListView.mSearchMessageData.add(0, start);
									}
								}
							} else {
								// Expanded mode first removes the current contact rows from the
								// top, then puts in every contact the same way.
								while (index < searchListView.mSearchMessageData.size()
										&& ((HashMap) searchListView.mSearchMessageData.get(index))
												.get("contact") != null) {
									searchListView.mSearchMessageData.remove(index);
								}
								for (int i = searchListView.tempContractList.size() - 1; i >= 0; i--) {
									Object[] cur = (Object[]) searchListView.tempContractList.get(i);
									HashMap map = new HashMap();
									map.put("title", cur[0]);
									map.put("num", cur[1]);
									map.put("threadId", cur[2]);
									map.put("contactNumber", cur[3]);
									map.put("conversation", cur[4]);
									map.put("contact", "true");
									searchListView.mSearchMessageData.add(0, map);
									if (i == 0) {
										HashMap start = new HashMap();
										start.put("start", "true");
										start.put("contact", "true");
										searchListView.mSearchMessageData.add(0, start);
									}
								}
							}
							contactsShown = true;
							updateSearchEmptyView(2);
							searchAdapter.notifyDataSetChanged();
						} else if (msg.what == REFRESH_ONE_CONTACT) {
							// arg1 is a row position. A contact row other than the add row is
							// rebuilt completely when arg2 is 1. Otherwise its title is updated
							// from tempContractList at position - 1, which skips the section
							// header.
							int position = msg.arg1;
							if (position < searchListView.mSearchMessageData.size()
									&& ((HashMap) searchListView.mSearchMessageData.get(position))
											.get("contact") != null
									&& ((HashMap) searchListView.mSearchMessageData.get(position))
											.get("add") == null) {
								// The rebuild removes every contact row and queues
								// REFRESH_R_CONTACT, so the rows come back from tempContractList.
								if (msg.arg2 == 1) {
									while (index < searchListView.mSearchMessageData.size()
											&& ((HashMap) searchListView.mSearchMessageData.get(index))
													.get("contact") != null) {
										searchListView.mSearchMessageData.remove(index);
									}
									contactsShown = false;
									searchHandler.sendEmptyMessage(REFRESH_R_CONTACT);
								} else if (position - 1 < searchListView.tempContractList.size()) {
									// The title is written into the row's map, so the redraw below
									// shows it.
									HashMap map = (HashMap) searchListView.mSearchMessageData.get(position);
									Object[] oldNums = (Object[]) searchListView.tempContractList
											.get(position - 1);
									map.put("title", oldNums[0]);
								}
							} else {
								// Otherwise only the add row's hidden-contact count is updated, to
								// the number of contacts past five. The scan stops at the first
								// non-contact row.
								if (searchListView.tempContractList.size() > 5) {
									for (; index < searchListView.mSearchMessageData.size(); index++) {
										if (((HashMap) searchListView.mSearchMessageData.get(index))
												.get("contact") != null
												&& ((HashMap) searchListView.mSearchMessageData.get(index))
														.get("add") != null) {
											HashMap map = (HashMap) searchListView.mSearchMessageData.get(index);
											map.put("otherNum",
													searchListView.tempContractList.size() - 5);
											searchListView.mSearchMessageData.remove(index);
											searchListView.mSearchMessageData.add(index, map);
											break;
										}
										if (((HashMap) searchListView.mSearchMessageData.get(index))
												.get("contact") == null) {
											break;
										}
									}
								}
							}
							searchAdapter.notifyDataSetChanged();
						} else if (msg.what == MODIFY_MESSAGE_FLAG) {
							// Rows with a "flag" get otherNum set to the size of their group in
							// mOtherData. That size is the count the add row shows before
							// expanding.
							for (int i = 0; i < searchListView.mSearchMessageData.size(); i++) {
								if (searchListView.mSearchMessageData.get(i) != null
										&& ((HashMap) searchListView.mSearchMessageData.get(i))
												.get("flag") != null) {
									int flag = Integer.valueOf(((HashMap) searchListView.mSearchMessageData
											.get(i)).get("flag").toString());
									HashMap map = (HashMap) searchListView.mSearchMessageData.get(i);
									map.put("otherNum",
											((List) searchListView.mOtherData.get(flag)).size());
									searchListView.mSearchMessageData.remove(i);
									searchListView.mSearchMessageData.add(i, map);
								}
							}
							searchAdapter.notifyDataSetChanged();
						} else if (msg.what == REFRESH_CONTACT_FLAG) {
							// Same add-row count update as the fallback in REFRESH_ONE_CONTACT.
							// For example, 9 contacts give otherNum 4.
							if (searchListView.tempContractList.size() > 5) {
								for (; index < searchListView.mSearchMessageData.size(); index++) {
									if (((HashMap) searchListView.mSearchMessageData.get(index))
											.get("contact") != null
											&& ((HashMap) searchListView.mSearchMessageData.get(index))
													.get("add") != null) {
										HashMap map = (HashMap) searchListView.mSearchMessageData.get(index);
										map.put("otherNum",
												searchListView.tempContractList.size() - 5);
										searchListView.mSearchMessageData.remove(index);
										searchListView.mSearchMessageData.add(index, map);
										break;
									}
									if (((HashMap) searchListView.mSearchMessageData.get(index))
											.get("contact") == null) {
										break;
									}
								}
							}
							searchAdapter.notifyDataSetChanged();
						}
					}
				}
			};
		}
	}

	// The add row expands contacts or a message group in place. Contact rows open or start a
	// conversation, and message rows open the thread at that message.
	private final AdapterView.OnItemClickListener	searchItemClickListener	= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			int index = 0;
			// The list is changed under its lock to match searchHandler.
			if (((HashMap) searchListView.mSearchMessageData.get(position)).get("add") != null) {
				synchronized (searchListView.mSearchMessageData) {
					if (((HashMap) searchListView.mSearchMessageData.get(position)).get("contact") != null) {
						searchListView.mSearchMessageData.remove(position);
						// Expanding contacts removes the add row at index 6 and puts contacts 5
						// onward at i + 1. For example, with 8 contacts, c5 to c7 go to indices 6
						// to 8, right after c4.
						for (int i = 5; i < searchListView.tempContractList.size(); i++) {
							Object[] cur = (Object[]) searchListView.tempContractList.get(i);
							HashMap map = new HashMap();
							map.put("title", cur[0]);
							map.put("num", cur[1]);
							map.put("threadId", cur[2]);
							map.put("contactNumber", cur[3]);
							map.put("conversation", cur[4]);
							map.put("contact", "true");
							searchListView.mSearchMessageData.add(i + 1, map);
						}
						contactsExpanded = true;
						searchAdapter.notifyDataSetChanged();
					} else {
						// Expanding a message group puts its hidden rows after the add row, marks
						// the last as "last", and removes the add row.
						int flag = Integer.valueOf(((HashMap) searchListView.mSearchMessageData.get(position))
								.get("flag").toString());
						int size = ((List) searchListView.mOtherData.get(flag)).size();
						for (int i = 0; i < size; i++) {
							HashMap map = new HashMap();
							map = (HashMap) ((List) searchListView.mOtherData.get(flag)).get(i);
							if (i == size - 1) {
								map.put("last", "true");
							}
							searchListView.mSearchMessageData.add(position + 1 + i, map);
						}
						searchListView.mSearchMessageData.remove(position);
						searchAdapter.notifyDataSetChanged();
						// mTempData has no contact rows, so the same edit there is shifted by the
						// contact count. This keeps later REFRESH_ONE_MESSAGE indexes matching
						// both lists.
						synchronized (searchListView.mTempData) {
							int contactCount = getSearchContactCount();
							for (; index < size; index++) {
								HashMap map = new HashMap();
								map = (HashMap) ((List) searchListView.mOtherData.get(flag)).get(index);
								if (index == size - 1) {
									map.put("last", "true");
								}
								searchListView.mTempData.add(position - contactCount + 1 + index, map);
							}
							searchListView.mTempData.remove(position - contactCount);
						}
					}
				}
			} else if (((HashMap) searchListView.mSearchMessageData.get(position)).get("contact") != null
					&& ((HashMap) searchListView.mSearchMessageData.get(position)).get("conversation") != null) {
				// A contact row with a conversation opens that thread with the search keyword
				// highlighted.
				Intent intent = new Intent(activity, ComposeMessageActivity.class);
				intent.putExtra("thread_id",
						Long.valueOf(((HashMap) searchListView.mSearchMessageData.get(position))
								.get("threadId").toString()));
				intent.putExtra("highlight", ConversationCursor.currentKeyword);
				intent.putExtra("from_inside", true);
				intent.putExtra("search", true);
				activity.startActivity(intent);
				StatisticsUploader.logSimpleEvent("contact_click");
			} else if (((HashMap) searchListView.mSearchMessageData.get(position)).get("conversation") == null
					&& ((HashMap) searchListView.mSearchMessageData.get(position)).get("contactNumber") != null) {
				// A contact with no conversation starts a new SMS to its number. Private numbers
				// open against dbSrc 1 and are marked as coming from the privacy bar, and a
				// missing handler activity is ignored.
				String temp = ((HashMap) searchListView.mSearchMessageData.get(position))
						.get("contactNumber").toString();
				Intent i = new Intent(Intent.ACTION_SENDTO);
				i.setPackage(activity.getPackageName());
				if (PrivateBoxChecker.isPrivate(temp)) {
					i.putExtra("from_privacy_bar", true);
					i.putExtra("dbSrc", 1);
				}
				i.putExtra("form_contact", true);
				i.setData(Uri.parse("smsto:" + temp));
				try {
					activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
				}
			} else {
				// A message row opens its thread at msgId. If both ids are missing, nothing opens.
				// If only one is missing, Long.valueOf("") throws and the catch swallows it.
				try {
					Intent intent = new Intent(activity, ComposeMessageActivity.class);
					Object temp0 = ((HashMap) searchListView.mSearchMessageData.get(position)).get("threadId");
					if (temp0 == null) {
						temp0 = "";
					}
					intent.putExtra("thread_id", Long.valueOf(temp0.toString()));
					intent.putExtra("highlight", ConversationCursor.currentKeyword);
					Object temp1 = ((HashMap) searchListView.mSearchMessageData.get(position)).get("msgId");
					if (temp1 == null) {
						temp1 = "";
					}
					if (!temp0.equals("") || !temp1.equals("")) {
						intent.putExtra("select_id", Long.valueOf(temp1.toString()));
						intent.putExtra("from_inside", true);
						intent.putExtra("search", true);
						activity.startActivity(intent);
						StatisticsUploader.logSimpleEvent("message_click");
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// Moves between the three search states. Only the active state builds the search list and
	// handler on first use. The state value is written after the views change.
	private void setSearchState(int state) {
		if (state == SEARCH_STATE_ACTIVE) {
			if (searchListLayout == null) {
				initSearchList();
				initSearchHandler();
				searchListView.setmHandler(searchHandler);
				searchListView.init();
			}
			// A new adapter is made on every activation, while the list and handler persist.
			initSearchAdapter();
			conversationListView.setVisibility(View.VISIBLE);
			searchListLayout.setVisibility(View.GONE);
			// The search contact listener is off during typing and on only while results are
			// shown.
			Recipient.unregisterListener(searchListView.mContactListener);
			searchMode = SEARCH_STATE_ACTIVE;
			searchEditText.setText(null);
			setSearchBarVisible(true);
			setNewSmsVisible(false);
		} else if (state == SEARCH_STATE_IDLE) {
			// Idle drops the adapter, hides the result list, and brings back title, list and
			// compose button.
			searchListView.setAdapter(null);
			searchListLayout.setVisibility(View.GONE);
			conversationListView.setVisibility(View.VISIBLE);
			searchMode = SEARCH_STATE_IDLE;
			setTitleVisible(true);
			setSearchBarVisible(false);
			setNewSmsVisible(true);
		} else if (state == SEARCH_STATE_DONE) {
			// Done registers the contact listener, swaps the result list in for the conversation
			// list, and skins it.
			Recipient.registerListener(searchListView.mContactListener);
			searchListLayout.setVisibility(View.VISIBLE);
			conversationListView.setVisibility(View.GONE);
			applySearchListSkin();
			searchMode = SEARCH_STATE_DONE;
		}
	}

	// Keeps keyboard, focus and searchActive in step. It only acts when something would change.
	private void setSearchFocus(boolean focus) {
		if (focus && (!searchEditText.isFocused() || !searchActive)) {
			searchEditText.requestFocus();
			AppUtil.showKeyboard(activity, searchEditText);
			searchActive = true;
		} else if (!focus && (searchEditText.isFocused() || searchActive)) {
			searchEditText.clearFocus();
			AppUtil.hideKeyboard(activity, searchEditText);
			searchActive = false;
		}
	}

	// IME done while typing closes search through the same -1 path as the back key. Done while
	// results are shown only hides the keyboard. Returning false leaves the IME's default handling
	// in place.
	private final TextView.OnEditorActionListener	mImeListener	= new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if (searchMode == SEARCH_STATE_ACTIVE) {
					// -1 tells afterTextChanged that the empty text means close, not show the
					// empty state.
					searchMode = -1;
					searchEditText.setText("");
				} else if (searchMode == SEARCH_STATE_DONE) {
					setSearchFocus(false);
				}
			}
			return false;
		}
	};

	// Built once on the first search. The back button and IME action follow the same state rules
	// as onKeyUp.
	private void initSearchBar() {
		if (searchBarView == null) {
			ViewStub searchViewStub = (ViewStub) rootView
					.findViewById(R.id.top_search_viewStub);
			if (searchViewStub != null) {
				searchBarView = (LinearLayout) searchViewStub
						.inflate();
			} else {
				searchBarView = (LinearLayout) rootView
						.findViewById(R.id.top_search_view);
			}
			searchEditText = (SearchEditText) searchBarView
					.findViewById(R.id.search_box);
			searchEditText.setFocusable(true);
			searchEditText.setFocusableInTouchMode(true);
			searchBackButton = (ImageButton) searchBarView
					.findViewById(R.id.search_back);
			// Back while viewing results clears them. Back while typing over results hides the
			// keyboard. Back while typing with no results closes search.
			searchBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchMode == SEARCH_STATE_DONE && !searchActive) {
						searchListView.setAdapter(null);
						searchEditText.setText("");
					} else if (searchMode == SEARCH_STATE_DONE && searchActive) {
						setSearchFocus(false);
					} else if (searchMode == SEARCH_STATE_ACTIVE) {
						searchMode = -1;
						searchEditText.setText("");
					}
				}
			});

			// Debounces searching. Each change cancels the pending searchRunnable, and non-empty
			// text schedules it again 300 ms later. For example, typing "abc" quickly searches
			// once, 300 ms after the 'c'.
			TextWatcher searchTextWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if (searchListView != null) {
						searchListView.mIsNeedSendEmptyMsg = 0;
					}
					// Also resets the list view's empty-message flag before each edit.
					searchHandler.removeCallbacks(searchRunnable);
				}

				@Override
				public void afterTextChanged(Editable s) {
					searchKey = s.toString().trim();
					// A changed key cancels the running search threads and drops every queued
					// result message, so rows from the old key never mix with the new ones.
					if (lastSearchKey != null && !lastSearchKey.equals(searchKey)) {
						searchListView.cancelOperation();
						searchHandler.removeMessages(DATA_CHANGE_FOR_NUMBER);
						searchHandler.removeMessages(MAKE_SEARCH_LIST);
						searchHandler.removeMessages(APPEND_SEARCH_DATA);
						searchHandler.removeMessages(REFRESH_ONE_MESSAGE);
						searchHandler.removeMessages(REFRESH_SEARCH_LIST);
						searchHandler.removeMessages(REFRESH_R_CONTACT);
						searchHandler.removeMessages(REFRESH_ONE_CONTACT);
						if (searchListView.searchMessageThread != null) {
							searchListView.searchMessageThread.setCancelled(true);
						}
						if (searchListView.searchContactThread != null) {
							searchListView.searchContactThread.setCancelled(true);
						}
					}
					// Empty text closes search after -1. With results shown it returns to idle if
					// unfocused, or to typing if focused. The temporary result data is always
					// cleared.
					if (searchKey.equals("")) {
						if (searchMode == -1) {
							setSearchState(SEARCH_STATE_IDLE);
							setSearchFocus(false);
						} else if (searchMode == SEARCH_STATE_DONE) {
							if (!searchActive) {
								Recipient.unregisterListener(searchListView.mContactListener);
								setSearchState(SEARCH_STATE_IDLE);
							} else {
								setSearchState(SEARCH_STATE_ACTIVE);
								setSearchFocus(true);
							}
						}
						// lastSearchKey is set to "" here, so typing the same text again counts as
						// a new key.
						searchHandler.post(clearSearchRunnable);
						lastSearchKey = searchKey;
					} else {
						// Non-empty text only schedules the delayed search, and searchRunnable
						// decides whether the key really changed.
						searchHandler.postDelayed(searchRunnable, 300L);
					}
				}
			};

			searchEditText.addTextChangedListener(searchTextWatcher);
			searchEditText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						searchActive = true;
					}
					return false;
				}
			});
			searchEditText.setOnEditorActionListener(mImeListener);
			applySearchSkin();
		}
	}

	// Inflated once. While the keyboard is up, a touch on the results only hides it and is
	// consumed. The empty view consumes every touch.
	private void initSearchList() {
		if (searchListView == null) {
			searchActive = false;
			ViewStub searchList = (ViewStub) rootView.findViewById(R.id.search_list);
			if (searchList != null) {
				searchListLayout = (RelativeLayout) searchList.inflate();
			} else {
				searchListLayout = (RelativeLayout) rootView.findViewById(R.id.search_list_layout);
			}
			searchListView = (ConversationSearchListView) searchListLayout
					.findViewById(R.id.test_servicelist);
			searchEmptyView = (TextView) searchListLayout.findViewById(R.id.empty_info);
			searchListView.setOnItemClickListener(searchItemClickListener);
			// Returning true while searchActive stops that touch from also clicking a result row.
			searchListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (searchActive) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							setSearchFocus(false);
						}
						return true;
					}
					return false;
				}
			});
			// Always consuming touches keeps them from reaching the conversation list underneath.
			searchEmptyView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (searchActive && event.getAction() == MotionEvent.ACTION_DOWN) {
						setSearchFocus(false);
					}
					return true;
				}
			});
		}
	}

	// State 1 shows the loading text, 2 shows the results, and 0 shows the no-result text. Other
	// values change nothing.
	private void updateSearchEmptyView(int state) {
		if (state == 1) {
			searchEmptyView
					.setText(R.string.conversation_search_message_loading);
			searchEmptyView.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.GONE);
		} else if (state == 2) {
			searchEmptyView.setText(null);
			searchListView.setVisibility(View.VISIBLE);
			searchEmptyView.setVisibility(View.GONE);
		} else if (state == 0) {
			searchEmptyView.setText(R.string.search_empty);
			searchEmptyView.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.GONE);
		}
	}

	// The bar must exist before setSearchState, because that method uses searchEditText and
	// searchBarView.
	public void startSearch() {
		initSearchBar();
		setSearchState(SEARCH_STATE_ACTIVE);
		setSearchFocus(true);
	}

	private void setSearchBarVisible(boolean visible) {
		if (visible) {
			// The title turns invisible while the search bar covers its place.
			setTitleVisible(false);
			searchBarView.setVisibility(View.VISIBLE);
		} else {
			searchBarView.setVisibility(View.GONE);
			setTitleVisible(true);
		}
	}

	// Tap opens a new message. A long press opens the private box only when that entry is turned
	// on, and otherwise is not consumed.
	private void initNewSmsButton() {
		if (newSmsButton == null) {
			newSmsButton = (ImageView) rootView
					.findViewById(R.id.new_sms);
			newSmsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startComposeActivity(0, (Intent) null);
					StatisticsUploader.logSimpleEvent("new_msg");
				}
			});
			newSmsButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning false when the entry is off lets the normal long-click handling go
					// on.
					if (MmsConfig.isPrivateBoxEntry()) {
						Intent intent = new Intent(activity, PrivateBoxActivity.class);
						intent.putExtra("from_inside", true);
						activity.startActivity(intent);
						return true;
					}
					return false;
				}
			});
		}
	}
	private void setNewSmsVisible(boolean visible) {
		if (visible) {
			newSmsButton.setVisibility(View.VISIBLE);
		} else {
			newSmsButton.setVisibility(View.GONE);
		}
	}
	// Hiding uses INVISIBLE, not GONE, so the title keeps its space and views placed below it do
	// not move.
	public void setTitleVisible(boolean visible) {
		if (mainTitle != null) {
			if (visible) {
				mainTitle.setVisibility(View.VISIBLE);
			} else {
				mainTitle.setVisibility(View.INVISIBLE);
			}
		}
	}
	// Runs 300 ms after the last edit. It searches only for a new non-empty key: it cancels older
	// search threads, queues MAKE_SEARCH_LIST, switches typing to the result view, and resets the
	// contact flags.
	private final Runnable	searchRunnable	= new Runnable() {
		@Override
		public void run() {
			if ((lastSearchKey == null || !lastSearchKey.equals(searchKey))
					&& !searchKey.equals("")) {
				lastSearchKey = searchKey;
				if (searchListView.searchMessageThread != null) {
					searchListView.searchMessageThread.setCancelled(true);
				}
				if (searchListView.searchContactThread != null) {
					searchListView.searchContactThread.setCancelled(true);
				}
				searchHandler.sendEmptyMessage(MAKE_SEARCH_LIST);
				if (searchMode == SEARCH_STATE_ACTIVE) {
					setSearchState(SEARCH_STATE_DONE);
				}
				updateSearchEmptyView(1);
				contactsShown = false;
				contactsExpanded = false;
			}
		}
	};

	// Clears the search list's contact, message, search and group data after the text is emptied.
	private final Runnable	clearSearchRunnable	= new Runnable() {
		@Override
		public void run() {
			searchListView.clearContactTemp();
			searchListView.clearMessageTemp();
			searchListView.clearSearchInfo();
			searchListView.clearOtherInfo();
		}
	};

	// Skins the result list and keeps the empty text's top padding at least 73 dp.
	private void applySearchListSkin() {
		searchListLayout.setBackgroundDrawable(skinManager
				.getDrawable(R.drawable.cooltheme_main_screen_bg));
		searchListView.setBackgroundDrawable(skinManager
				.getDrawable(R.drawable.cooltheme_inbox_bg_default));
		searchEmptyView.setTextColor(skinManager
				.getColorStateList(R.color.cooltheme_conv_list_from_color));
		searchEmptyView.setBackgroundDrawable(skinManager.getDrawable(R.drawable.cooltheme_inbox_bg_default));
		// The 73 dp minimum is turned into pixels for the current density.
		int minPadding = DensityUtil.dpToPx(activity, 73.0F);
		int paddingHeight = searchEmptyView.getPaddingTop() > minPadding ? searchEmptyView.getPaddingTop() : minPadding;
		searchEmptyView.setPadding(searchEmptyView.getPaddingLeft(), paddingHeight, searchEmptyView.getPaddingRight(), searchEmptyView.getPaddingBottom());
	}

	// Resets the daily ad count when the stored date is not today. The default date is today, so a
	// first run does not reset.
	private void initAdPrefs() {
		adPrefs = SharedPrefsHelper.getDefaultPreferences(activity);
		// Dates are compared as yyyy-MM-dd strings in the default time zone, so the count resets
		// at local midnight.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		if (!today.equals(adPrefs.getString("pref_key_admob_message_interstitialad_last_date", today))) {
			adPrefs.edit().putInt("pref_key_admob_message_interstitialad_count", 0).commit();
		}
		// A count of 0 also writes today's date, so the next check compares against today.
		adShownCount = adPrefs.getInt("pref_key_admob_message_interstitialad_count", 0);
		if (adShownCount == 0) {
			adPrefs.edit().putString("pref_key_admob_message_interstitialad_last_date", today).commit();
		}
		// Until the SDK has given a frequency, the cap defaults to the stored value or count + 1.
		// For example, 2 shown with nothing stored gives 3, so one more load is allowed.
		if (adControlCount == 0) {
			adControlCount = adPrefs.getInt("pref_key_admob_message_interstitialad_control_count", adShownCount + 1);
		}
	}

	// Builds the SDK key string on a background executor and sends it as message 101 only when an
	// install id exists. The rest resets native-ad show-time preferences.
	private void loadNativeAd() {
		ThreadExecutors.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String goid = StatisticsManager.getGOID(MmsApp.getApplication());
				String installId = PackageUtil.getInstallId(MmsApp.getApplication());
				String channel = ChannelConfig.getChannel();
				StringBuffer buffer = new StringBuffer();
				buffer.append(goid).append(":").append(installId).append(":").append(channel);
				// An empty or null install id means the SDK is never started and no ad loads this
				// time.
				if (installId != null && !"".equals(installId)) {
					Message msg = Message.obtain();
					msg.obj = buffer.toString();
					msg.what = 101;
					uiHandler.sendMessage(msg);
				}
			}
		}, 1);
		boolean facebookInstalled = PackageUtil.isAppInstalled(MmsApp.getMmsApp(), "com.facebook.katana");
		SharedPreferences preferences = SharedPrefsHelper.getDefaultPreferences(activity.getApplicationContext());
		// A stored time in the future is reset to 0, so the one-day check below is not held back
		// by it.
		long showTime = preferences.getLong("pref_key_native_ad_show_time", 0L);
		preferences.getInt("pref_key_native_ad_show_num", 0);
		if (showTime > System.currentTimeMillis()) {
			preferences.edit().putLong("pref_key_native_ad_show_time", 0L).commit();
		}
		// After 86,400,000 ms, which is 24 hours, since the stored time, the native-ad show count
		// is reset to 0.
		if (System.currentTimeMillis() - showTime >= 86400000L) {
			preferences.edit().putInt("pref_key_native_ad_show_num", 0).commit();
		}
		long interstitialShowTime = preferences.getLong("pref_key_admob_interstitialad_show_time", 0L);
		if (System.currentTimeMillis() - interstitialShowTime >= 86400000L && !facebookInstalled) {
		}
	}

	// The container is added once and only as a list header. It stays empty until message 102
	// fills it.
	private void initAdHeader() {
		if (adContainer == null) {
			adContainer = new LinearLayout(activity);
			adContainer.setOrientation(LinearLayout.HORIZONTAL);
			adContainer.setGravity(Gravity.CENTER);
			if (conversationListView != null) {
				// Must run before initAdapter sets the adapter. initListView keeps that order.
				conversationListView.addHeaderView(adContainer);
			}
		}
	}

	// Re-skins the ad row's texts and divider. Any Throwable is swallowed, including a call before
	// adHeaderView exists, so skin changes never fail because of the ad.
	public void refreshAdView() {
		try {
			TextView nameView = (TextView) adHeaderView.findViewById(R.id.ad_name_tv);
			TextView aboutView = (TextView) adHeaderView.findViewById(R.id.ad_about_tv);
			TextView dateView = (TextView) adHeaderView.findViewById(R.id.date);
			adBodyView.setTextColor(skinManager.getColorStateList(R.color.cooltheme_conv_list_subject_color));
			adNameView.setTextColor(skinManager.getColorStateList(R.color.cooltheme_conv_list_from_color));
			adDateView.setTextColor(skinManager.getColorStateList(R.color.cooltheme_conv_list_date_color));
			ImageView divider = (ImageView) adHeaderView.findViewById(R.id.divider);
			if (showAdDivider) {
				Drawable dividerDrawable = skinManager.getDrawable(R.drawable.cooltheme_list_divider_go);
				// A plain color divider is given a fixed height of 2 px, and image dividers keep
				// their own height.
				if (dividerDrawable instanceof ColorDrawable) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
					layoutParams.height = 2;
					divider.setLayoutParams(layoutParams);
				} else {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
					layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					divider.setLayoutParams(layoutParams);
				}
				divider.setBackgroundDrawable(dividerDrawable);
				// Padding is removed unless the divider is a nine-patch.
				if (dividerDrawable != null && !(dividerDrawable instanceof NinePatchDrawable)) {
					adHeaderView.setPadding(0, 0, 0, 0);
				}
			}
		} catch (Throwable e) {
		}
	}

	// Visibility is changed on the UI thread because ad SDK callbacks may call this from
	// elsewhere. Hiding also removes the child view, so a later show needs message 102 to add the
	// header again.
	private void setAdVisible(final boolean visible) {
		if (adContainer != null) {
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (visible) {
							adContainer.setVisibility(View.VISIBLE);
						} else {
							// Removing the child here is why showing again depends on handler
							// message 102.
							adContainer.removeAllViews();
							adContainer.setVisibility(View.GONE);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

	// Used on back to clear the ad row.
	public void hideAd() {
		setAdVisible(false);
	}

	// Shows the drawer guide once. The preference defaults to true and is written false right
	// after the overlay is built. Opening the drawer or any other touch on the overlay closes it.
	private void initDrawerGuide() {
		try {
			drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
			SharedPreferences preferences = SharedPrefsHelper.getDefaultPreferences(activity);
			// Missing preference means first launch, so the guide shows.
			guideShown = preferences.getBoolean("pref_key_guide_sign", true);
			if (guideShown) {
				Window window = activity.getWindow();
				// Two window flags are cleared and the window background is replaced before the
				// overlay appears.
				window.clearFlags(67108864);
				window.clearFlags(Integer.MIN_VALUE);
				window.setBackgroundDrawableResource(R.color.guide_layout_background);
				guideViewStub = (ViewStub) rootView.findViewById(R.id.guide_layout);
				guideView = guideViewStub.inflate();
				ImageView menuIcon = (ImageView) guideView.findViewById(R.id.menu_iv);
				CustomizedRobotoRegularTextView guideText = (CustomizedRobotoRegularTextView) guideView.findViewById(R.id.guide_tv);
				String format = activity.getResources().getString(R.string.guide_sign);
				String highlight = activity.getResources().getString(R.string.guide_sign_right);
				String text = String.format(format, highlight);
				// The highlighted word is found inside the formatted text. For example, "Swipe
				// right" with "right" at index 6 colors 6 to 11.
				int start = text.indexOf(highlight);
				int end = highlight.length() + start;
				SpannableStringBuilder builder = new SpannableStringBuilder(text);
				builder.setSpan(new ForegroundColorSpan(activity.getResources()
						.getColor(R.color.guide_right)), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				guideText.setText(builder);
				menuIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawerLayout.openDrawer(Gravity.START);
						StatisticsUploader.logClickEvent("leftdrawer_click_gogger");
						guideViewStub.setVisibility(View.GONE);
						guideShown = false;
						GuideHelper.onGuideClosed(activity);
					}
				});
				// Written before any touch, so the guide does not return even if the app closes
				// while it is on screen.
				preferences.edit().putBoolean("pref_key_guide_sign", false).commit();
				// The first down point is compared with the up point. A rightward move over 20 px
				// that is mostly horizontal opens the drawer. Returning false lets the touch pass
				// to the views below.
				guideView.setOnTouchListener(new View.OnTouchListener() {
					float deltaX;
					float deltaY;
					float downX = 0.0F;
					float downY = 0.0F;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							downX = event.getX();
							downY = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							deltaX = event.getX() - downX;
							deltaY = event.getY() - downY;
							// a rightward swipe opens the drawer
							if (deltaX > 0.0F && deltaX > Math.abs(deltaY) && deltaX > 20.0F) {
								drawerLayout.openDrawer(Gravity.START);
								StatisticsUploader.logClickEvent("leftdrawer_click_gogger");
								guideViewStub.setVisibility(View.GONE);
								GuideHelper.onGuideClosed(activity);
							} else {
								guideViewStub.setVisibility(View.GONE);
								GuideHelper.onGuideClosed(activity);
							}
							// Both outcomes clear guideShown on release.
							guideShown = false;
							break;
						default:
							break;
						}
						return false;
					}
				});
			}
		} catch (Resources.NotFoundException e) {
			// A missing resource hides the guide stub and clears the flag.
			guideViewStub.setVisibility(View.GONE);
			guideShown = false;
			e.printStackTrace();
		}
	}

	// Back is handled in a fixed order: guide overlay, batch mode, results without keyboard,
	// results with keyboard, then typing. Each step consumes the press. Anything else returns
	// false so the host handles back.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
				guideViewStub.setVisibility(View.GONE);
				guideShown = false;
				return true;
			}
			if (conversationAdapter != null
					&& conversationAdapter.isBatchMode()) {
				selectAllItems(false);
				setBatchMode(false);
				return true;
			}
			if (searchMode == SEARCH_STATE_DONE && !searchActive) {
				searchListView.setAdapter(null);
				searchEditText.setText("");
				return true;
			}
			if (searchMode == SEARCH_STATE_DONE && searchActive) {
				setSearchFocus(false);
				return true;
			}
			if (searchMode == SEARCH_STATE_ACTIVE) {
				searchMode = -1;
				searchEditText.setText("");
				return true;
			}
		}
		return false;
	}
	// A null id list means delete-all and passes size -1, which gives the delete-all message.
	// Otherwise the list size picks the message.
	public static void showDeleteDialog(ArrayList selectedIds, AdvancedAsyncQueryHandler handler, Activity parent,
			boolean hasLockedMessages, boolean lockedChecked, int dialogId, LayoutUtils.ChangeListener asyncCallback) {
		// Both branches pass the same dialog id and callback to the listener, which uses them to
		// start the delete.
		if (selectedIds == null) {
			showDeleteConfirmDialog(new ConfirmDeleteListener(null, handler, parent, dialogId, asyncCallback), -1,
					hasLockedMessages, lockedChecked, parent);
		} else {
			showDeleteConfirmDialog(new ConfirmDeleteListener(selectedIds, handler, parent, dialogId, asyncCallback),
					selectedIds.size(), hasLockedMessages, lockedChecked, parent);
		}
	}
	// Id 8 is the waiting dialog used while a delete runs. Other ids go to BaseMainScreen.
	@Override
	protected Dialog createDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 8:
			dialog = createWaitingDialog();
			break;
		default:
			dialog = super.createDialog(id);
			break;
		}
		return dialog;
	}
	// Cannot be cancelled, so it stays until onDeleteComplete dismisses id 8.
	private Dialog createWaitingDialog() {
		TimedProgressDialog dialog = new TimedProgressDialog(activity);
		dialog.setCancelable(false);
		dialog.setMessage((CharSequence) activity.getResources().getString(R.string.sms_delete_waiting));
		return dialog;
	}
}
