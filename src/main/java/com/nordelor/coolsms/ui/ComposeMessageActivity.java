/*
 * Hosts one conversation: it resolves a Conversation from saved state or the launching Intent
 * (initActivityState), then restoreState builds the message list adapter, fills mWorkingMessage
 * from a share Intent, a forwarded message or the stored draft, and shows either the recipients
 * editor or the title bar. The list is filled by asynchronous queries that startMsgListQuery
 * issues through BackgroundQueryHandler. A send runs confirmSendMessageIfNeeded, then sendMessage,
 * the private-box lock check, sendAndCleanup, handleSendAction and sendWorkingMessage, and
 * WorkingMessage reports back through the listener callbacks. mDbSrc chooses the message database
 * and is shared with the query handler, working message and notification calls. Static fields such
 * as limitType, mIsSelector and sharedRecipients are shared by every instance, and
 * setCheckBoxShow(0) or setCheckBoxShow(4) switches mCurState into and out of checkbox selection.
 */
package com.nordelor.coolsms.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.CoolSmsAccessException;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.utils.MediaCache;
import com.nordelor.coolsms.compose.face.FacePanelManager;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.PhoneNumberHelper;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.data.MessageGroupCursor;
import com.nordelor.coolsms.data.MessageResender;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.media.MediaModel;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.privatebox.DevSettingsTip;
import com.nordelor.coolsms.privatebox.PrivateBoxActivity;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.smspopup.SmsPopupActivity;
import com.nordelor.coolsms.smspopup.SmsPopupHelper;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.tag.TagInfo;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.transaction.TransactionActions;
import com.nordelor.coolsms.ui.composemessage.ComposeMainView;
import com.nordelor.coolsms.ui.composemessage.ComposeMessageEditor;
import com.nordelor.coolsms.ui.composemessage.ComposeMessageTheme;
import com.nordelor.coolsms.ui.composemessage.MoreMenuDialog;
import com.nordelor.coolsms.ui.composemessage.attach.AttachDispatcher;
import com.nordelor.coolsms.ui.composemessage.batch.BatchDispatcher;
import com.nordelor.coolsms.ui.composemessage.delete.DeleteMessageListener;
import com.nordelor.coolsms.ui.composemessage.media.MediaEventListener;
import com.nordelor.coolsms.ui.composemessage.send.ComposeNotifier;
import com.nordelor.coolsms.ui.composemessage.send.ComposeValidator;
import com.nordelor.coolsms.ui.composemessage.send.IntentStats;
import com.nordelor.coolsms.ui.composemessage.item.MessageItemLongClickListener;
import com.nordelor.coolsms.ui.composemessage.item.MessageListItemHandler;
import com.nordelor.coolsms.ui.composemessage.intent.MessageIntents;
import com.nordelor.coolsms.ui.composemessage.menu.MenuActionFactory;
import com.nordelor.coolsms.ui.composemessage.query.BackgroundQueryHandler;
import com.nordelor.coolsms.ui.composemessage.recipient2.RecipientChangeListener;
import com.nordelor.coolsms.ui.composemessage.recipient2.RecipientSuggestionListener;
import com.nordelor.coolsms.ui.composemessage.recipient2.RecipientsClickListener;
import com.nordelor.coolsms.ui.composemessage.recipient2.RecipientsFocusListener;
import com.nordelor.coolsms.ui.composemessage.recipient.ContactRecipientPresenter;
import com.nordelor.coolsms.ui.composemessage.recipient.RecipientPresenter;
import com.nordelor.coolsms.ui.contacts.SelectionManager;
import com.nordelor.coolsms.ui.customcontrols.SlidingFinishDetector;
import com.nordelor.coolsms.ui.dialog.ContactPopupMenu;
import com.nordelor.coolsms.ui.preference.MainPreference;
import com.nordelor.coolsms.ui.preference.AbstractPrefStore;
import com.nordelor.coolsms.ui.preference.SmsSignature;
import com.nordelor.coolsms.ui.preference.notification.PhoneNumberValidator;
import com.nordelor.coolsms.ui.preference.notification.ReminderReceiver;
import com.nordelor.coolsms.ui.recenttip.RecentTipPopup;
import com.nordelor.coolsms.ui.security.LockScreenHelper;
import com.nordelor.coolsms.ui.theme.ThemeListener;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;
import com.nordelor.coolsms.ui.widget.ScrollviewSupportMaxHeight;
import com.nordelor.coolsms.util.AdvancedAsyncQueryHandler;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.ChannelConfig;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.EmojiManager;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.MessageAddressUtil;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.RecipientEntry;
import com.nordelor.coolsms.util.RegionUtil;
import com.nordelor.coolsms.util.LayoutUtils;
import com.nordelor.coolsms.util.SmileyHelper;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.vcard.VCardContactLoader;
import com.nordelor.google.android.mms.TempFileProvider;
import com.nordelor.google.android.mms.cache.PduLoaderHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements WorkingMessageListener so the draft model reports attachment, protocol and send
 * events back here; the callbacks that touch views post their work to the UI thread with
 * runOnUiThread.
 */
@SuppressLint("ShowToast")
public class ComposeMessageActivity extends BasicSkinActivity
implements View.OnClickListener,
WorkingMessage.WorkingMessageListener {
    public static final int ADD_OPTIONAL_QUERY_LOCK_TOKEN = 9589;

    public static final int ADD_OPTIONAL_QUERY_TOKEN = 9538;

    public static final int ATTACH_RECOMEND_IMAGE = 105;

    public static final int BATCH_OPERATION_TOTAL_NUM = 950;

    /**
     * Sent in Message.arg1, not what, by sendShowRecentTipMsg; mHandler shows the recent-contacts
     * popup for it only while the recipients editor holds no recipient.
     */
    public static final int COM_SHOW_RECENTPERSON = 100;

    /**
     * Page size of the message list query: searchNum starts at this value, is reset to it in
     * restoreState and grows by this amount each time the list is scrolled to the top to load
     * older messages.
     */
    public static final int CONVERSATION_SEARCH_NUM = 20;

    public static final int DELAYMESSAGE_REFRESH_REMANINGTIME = 103;

    public static final int DELETE_MESSAGE_TOKEN = 9700;

    /**
     * Dialog id that onCreateDialog turns into a progress dialog; deleteThread shows whichever id
     * it is given and dismissDialogEx hides one.
     */
    public static final int DELETE_WAITING = 1;

    /**
     * Message.what that the message list's event handler, installed in initMessageList, receives
     * when the list is tapped.
     */
    public static final int EVENT_MESSAGE_LIST_VIEW_CLICK = 1;

    /**
     * Normal, non-selection value of mCurState; setCheckBoxShow(0) switches it to 2002 for
     * checkbox selection and setCheckBoxShow(4) switches it back.
     */
    public static final int KCOMMONSTATE = 2001;

    public static final int LAST_OF_BATCH_DELETE = 2;

    public static final int MENU_ADD_TO_TAG = 35;

    public static final int MENU_COPY_TO_SDCARD = 25;

    public static final int MENU_DELETE_MESSAGE = 18;

    /**
     * Token of a normal message list query; startMsgListQuery cancels any pending query with this
     * token before starting a new one.
     */
    public static final int MESSAGE_LIST_QUERY_TOKEN = 9527;

    public static final int PAYMENT_ITEM_GETJAR_ID = 8000;

    public static final int PAYMENT_ITEM_INAPP_ID = 8001;

    public static final int PENDING_PROCESS_OF_BATCH_DELETE = 1;

    public static final int REFRESH_CONTENT_AFTER_LOAD = 102;

    public static final int REFRESH_PHONENUM_VIEW = 101;

    /**
     * Query token used instead of MESSAGE_LIST_QUERY_TOKEN while the adapter reports needsRebind,
     * so each kind of query is cancelled separately.
     */
    public static final int TOKEN_LOCK_DELETE = 9638;

    public static final int TOKEN_SEND_INDEX = 9701;

    public static final String TIME_TAG = "com.example@TIME";

    public static final boolean TIME_TEST = false;

    /**
     * Broadcast action that emojiDownloadReceiver listens for; when it arrives the face panel
     * reloads its pages.
     */
    public static final String sFaceDownloadAction = AppConstants.basePackage
	    + ".ui.ComposeMessageActivity.DownloadFinish";

    public static long START_TIME;

    /**
     * Static, so it holds the pause state of whichever instance last ran onResume or onPause.
     */
    public static boolean mIsOnPause;

    /**
     * Static attachment limit mode shared by all instances: -1 after onCreate and onNewIntent,
     * 16385 or 16386 after the attachment paths below, saved under "gomms" and read back on
     * restore. restoreState applies it as the slideshow size limit, and drawTopPanel shows the
     * subject field when it is 16385.
     */
    public static int limitType = -1;

    /**
     * Static selection-mode flag set by setTopSelectViewVisible; while it is true the title bar
     * stays hidden and the menu key does nothing.
     */
    public static boolean mIsSelector = false;

    /**
     * Static, lazily created list that getRecipients returns when the recipients editor is visible
     * or no conversation exists; every instance shares the same object.
     */
    private static NumberList sharedRecipients;

    private static final String videoContentUri = MediaStore.Video.Media
	    .getContentUri("external").toString();

    private static final String imageContentUri = MediaStore.Images.Media
	    .getContentUri("external").toString();

    /**
     * Extra keys for callers; onCreate reads COMPOSE_DATA as a nested Intent and attaches its data
     * once the bottom panel has been laid out.
     */
    public static final String COMPOSE_TYPE = "compose_type";
    public static final String COMPOSE_DATA = "compose_data";
    public static final int COMPOSE_NEW_MSG = 0;
    public static final int COMPOSE_NEW_MMS = 1;
    public static final int COMPOSE_NEW_FILE = 2;

    public static final int MHANDLER_AD_INIT = 106;

    public static final String CARMERA_PICTRUE_SAVE_DIR = Environment
	    .getExternalStorageDirectory().getPath()
	    + "/DCIM/Camera/";

    public static final String SELECT_ID_STRING = "select_id";

    /**
     * Action for stickerRefreshReceiver; when it arrives, stickers are reloaded and the attach
     * panel adapter is reset on the main thread.
     */
    public static final String STICK_REFRESH_ACTION = "sticker_refresh_action";

    /**
     * Bottom panel container; deliverIntentDelayed polls its height to learn when layout has
     * happened.
     */
    private View bottomPanelContainer;

    /**
     * Set when the user leaves without the discard prompt (see runAfterDraftCheck);
     * saveDraftIfNeeded then reports success or failure of the draft save with a toast.
     */
    private boolean showSaveToast;

    private MessageGroupCursor groupMessageManager;

    private View senderNamePanel;

    private View bottomPanelView;

    /**
     * Addresses supplied by the launching Intent or saved state. They are dropped whenever they do
     * not match the resolved conversation's numbers and cleared before sending from the recipients
     * editor; otherwise they are passed to WorkingMessage.send.
     */
    private String recipientsFromOutside;

    private MessageInterstitialAd interstitialAd;

    /**
     * Text that onMessageSent writes into the emptied editor, followed by the signature, before it
     * clears this field.
     */
    private String pendingInsertText;

    private ContactPopupMenu contactPopupMenu;

    private SharedPreferences defaultPreferences;

    /**
     * True between loadDraft starting an asynchronous draft load and its completion callback;
     * drawBottomPanel keeps text input disabled meanwhile so typing cannot race the loaded draft.
     */
    private boolean draftLoading = false;

    private DualSimApi simApi;

    private boolean recentTipClicked = false;

    private RecentTipPopup recentTipPopup = null;

    private boolean groupTipsShown = false;

    private ComposeMainView composeMainView;

    /**
     * Retry counter for scrollToBottomDelayed; setSelectionBottom seeds it and each run increments
     * it.
     */
    private int scrollRetryCount = 0;

    private boolean doubleSim = false;

    /**
     * Set by callers through setIsNeedAnalysis; the next time the window gains focus the editor
     * text is run through SmileyHelper once and the flag is cleared.
     */
    private boolean needsAnalysis = false;

    private boolean activityNowFocus = false;

    /**
     * Row limit appended to the message list query's sort order. It becomes Integer.MAX_VALUE for
     * a search launch, or for multi-recipient threads while MmsConfig.notifyOnReceive is set.
     */
    private int searchNum = CONVERSATION_SEARCH_NUM;

    /**
     * SIM used by sendWorkingMessage when doubleSim is true; single-SIM sends pass -1 instead.
     */
    private int sendSimId;

    /**
     * Raw list of MessageItem objects that refreshSelectedItems rebuilds from the adapter; the
     * menu and setSelectCheckOn read it.
     */
    private ArrayList selectedItems = new ArrayList<>();

    /**
     * Number of checked rows in selection mode: setCheckBoxShow sets it to 1 on entry and to 0 on
     * exit, and select-all sets it to the adapter's row count.
     */
    public int mCheckedItemCount = 0;

    public boolean mIsOnStop;

    public long mLastUsedTime = -2L;

    /**
     * True while a load-more query is in flight; the scroll listener starts another one only while
     * it is false.
     */
    public boolean mOnQuery;

    int curMsgPosition = 0;

    int lastMsgPosition = 0;

    public int mTotalNumOfBatchDeletion = 0;

    /**
     * Database selector shared with the query handler, working message, notifications and PDU
     * cache. It is restored from saved state or the "dbSrc" extra (default 0), and onNewIntent and
     * onMessageSent can change it.
     */
    public int mDbSrc;

    private TextView numView;

    public View mButtonBar;

    public View mTitleView;

    private View topSelectView;

    public ComposeMessageTheme mConversationSkin;

    private View topBackView;

    private TextView nameView;

    public WorkingMessage mWorkingMessage;

    private LayoutInflater layoutInflater;

    protected EditText subjectEditor;

    private Conversation conversation;

    /**
     * Posted to the UI thread by onPreMessageSent, so the compose area is cleared as the send
     * begins.
     */
    Runnable resetStateRunnable = new Runnable() {
	@Override
	public void run() {
	    ComposeMessageActivity.this.resetComposeState();
	}
    };

    /**
     * Guards sendWorkingMessage: once a send succeeds, further sends are skipped until
     * resetComposeState clears the flag.
     */
    private boolean sentOnce;

    private boolean finishAfterGroupSend;

    private RecipientsEditor recipientsEditor;

    private ScrollviewSupportMaxHeight recipientsEditorContainer;

    public BackgroundQueryHandler mBackgroundQueryHandler;

    private boolean fromContact = false;

    /**
     * Raised when the list adapter's data set changes; markReadOnFocus then marks the conversation
     * read once the window has focus.
     */
    private boolean pendingDraftCheck;

    /**
     * Set by the Recipient change listener; other classes read and clear it through
     * isContactChanged and setContactChanged.
     */
    private boolean contactChanged;

    private boolean landscape;

    private boolean keyboardHidden;

    /**
     * Current signature prefixed with a newline, or null when SmsSignature returns nothing for the
     * recipients.
     */
    private String signature;

    private String language;

    /**
     * When true the activity finishes after each send attempt; read from the Intent or saved
     * state.
     */
    private boolean exitOnSent;

    private ImageView batchAllButton;

    private ImageView topBackButton;

    private View subjectView;

    public boolean isMarkAll = false;

    public Conversation2 mGroupMessage;

    private String currentAddress;

    /**
     * Set by launchComposeIntent so the next saveDraftIfNeeded skips its save once while the
     * picker is open; that call clears it.
     */
    private boolean launchingAttachment;

    /**
     * Set when an activity is started for a result; while it is true saveDraftIfNeeded keeps an
     * empty working message instead of discarding it. onActivityResult clears it.
     */
    private boolean startingActivityForResult;

    /**
     * Set once a message named by a "msg_uri" extra has been loaded for forwarding; onStop then
     * skips its discard check for the draft.
     */
    private boolean forwardedMessage = false;

    private SlidingFinishDetector slidingFinishDetector;

    public MessageListAdapter mMsgListAdapter;

    /**
     * Set when the recipients resolve to a private number; onStop then skips one draft save and
     * clears it.
     */
    private boolean privateBoxOpened = false;

    private BroadcastReceiver stickerRefreshReceiver;

    public String mPhoneNum = null;

    public String mJid = null;

    private BroadcastReceiver emojiDownloadReceiver = null;

    private RecipientFilterAdapter recipientsAdapter = null;

    /**
     * Set when list content changes, so onDestroy refreshes notifications.
     */
    private boolean listChangedPending = false;

    private MoreMenuDialog messageMenuDialog = null;

    private MessageItem menuMessageItem = null;

    /**
     * KCOMMONSTATE or 2002 (checkbox selection); while it is 2002 the back key leaves selection
     * mode before anything else.
     */
    public int mCurState = KCOMMONSTATE;

    public boolean mHasShowMoreMsgButton = false;

    public boolean mHasDeleteOtherThread = false;

    public ComposeMessageEditor msgBottomPanel;

    /**
     * Presenter for the recipient header. setState destroys the previous presenter and starts the
     * new one only when the instance differs, and the lifecycle methods forward start, pause,
     * resume, stop and destroy to mState.
     */
    public RecipientPresenter mNormalState = new ContactRecipientPresenter(this);
    public RecipientPresenter mState = mNormalState;

    /**
     * Set after a successful send and cleared by onNewIntent.
     */
    public boolean mSentMessage;

    private final Handler messageItemHandler = new MessageListItemHandler(this);

    /**
     * Watches the recipients editor text: it refreshes the send button and shows the
     * recent-contacts popup while the typed text is empty.
     */
    private final TextWatcher recipientTextWatcher = new TextWatcher() {
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
		}
	
	@Override
	public void afterTextChanged(Editable s) {
	    msgBottomPanel.refreshSendState();

	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	    // Empty text asks for the recent tip (the handler then checks that no recipient exists
	    // yet), and any typed text hides it. Calling onUserInteraction also gives markReadOnFocus
	    // a chance to run.
	    if (s != null && s.length() == 0) {
		sendShowRecentTipMsg();
	    }else {
		dismissRecentTipPopup();
	    }
	    onUserInteraction();
	}
    };

    private final IntentFilter transactionFilter = new IntentFilter(
	    TransactionActions.PROGRESS_ACTION);

    /**
     * Receives transaction progress broadcasts and updates the window progress bar only when the
     * broadcast's token equals this conversation's thread id.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (TransactionActions.PROGRESS_ACTION.equals(action)
		    && intent.getLongExtra("token", -1L) == conversation
		    .getThreadId()) {
		int progress = intent.getIntExtra("progress", 0);
		// -2 and 100 hide the bar, -1 shows it, and other values are percentages scaled to the
		// 0..10000 range of Activity.setProgress, so 42 becomes 4200.
		switch (progress) {
		case -2:
		case 100:
		    setProgressBarVisibility(false);
		    break;
		case -1:
		    setProgressBarVisibility(true);
		    break;
		default:
		    setProgress(progress * 100);
		    break;
		}
	    }
	}
    };

    /**
     * Serialized recipient list that is logged and passed to WorkingMessage.send; reset to null
     * whenever the recipients editor is used.
     */
    private String debugRecipients = "";

    /**
     * Refreshes the send button when the dual-SIM adapter reports a SIM state change; setupSimApi
     * registers it and onDestroy removes it.
     */
    private DualSimUtil.SimStateListener simStateListener = new DualSimUtil.SimStateListener() {
	@Override
	public void onSimStateChanged(boolean simSupported,
		boolean simReady) {
	    msgBottomPanel.refreshSendState();
	}
    };

    /**
     * Reloads the theme and reapplies the conversation skin; added in onCreate and onRestart,
     * removed in onStop.
     */
    private ThemeListener themeChangeListener = new ThemeListener() {
	@Override
	public void onThemeChanged(String themeName) {
	    ThemeManager.reloadTheme(ComposeMessageActivity.this);
	    refreshConversationSkin();
	}
    };

    protected final TextWatcher subjectTextWatcher = new TextWatcher() {
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	    // Text that is empty with nothing replaced (before == 0) clears the subject, while an
	    // empty result from deleting the last characters leaves the stored subject unchanged, so
	    // the subject key listener handles the next delete. Any non-empty text replaces the
	    // subject.
	    if (s.length() == 0) {
		if (before == 0)
		    getWorkingMessage().setSubject((CharSequence) null, true);
	    } else {
		getWorkingMessage().setSubject(s, true);
	    }
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
    };

    protected final View.OnKeyListener subjectKeyListener = new View.OnKeyListener() {
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    // A delete key press on an already empty subject removes the subject field and moves focus
	    // and cursor to the end of the message body; returning true consumes the key.
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
		    if (subjectEditor.length() == 0) {
			clearSubject();
			msgBottomPanel.getEditText().setSelection(
				msgBottomPanel.getEditText().length());
			msgBottomPanel.getEditText().requestFocus();
			return true;
		    }
		}
	    }
	    return false;
	}
    };

    /**
     * Dispatches on msg.arg1 rather than msg.what; senders set arg1 and, for the attachment cases,
     * put the result Intent in msg.obj.
     */
    public Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {

	    switch (msg.arg1) {
	    case COM_SHOW_RECENTPERSON:
		if (recipientsEditor.getRecipientCount() == 0) {
		    showRecentTipPopup();
		}
		break;
	    case REFRESH_PHONENUM_VIEW:
		showTitleView();
		break;

	    // Loads the bottom panel, then falls through to handle msg.obj as an attachment result,
	    // exactly as case 159 does.
	    case REFRESH_CONTENT_AFTER_LOAD:

		loadBottomPanel();
		// falls through to the attachment handling
	    case 159:
		handleAttachmentResult((Intent) msg.obj);
		break;
	    case ATTACH_RECOMEND_IMAGE:
		handleAttachmentResult((Intent) msg.obj);
		break;
	    default:
		break;
	    }

	}

    };

    /**
     * Posted one second after initMessageViews to deactivate the bottom editor; onPause removes it
     * if it has not run yet.
     */
    private Runnable hideBottomPanelTask = new Runnable() {

	@Override
	public void run() {
	    msgBottomPanel.setActive(false);

	}
    };
    public String getRecipientsFromOutSide() {
			return recipientsFromOutside;
		}
    /**
     * When the compose view changes size and the last row is not visible, the list scrolls to the
     * bottom. A search launch is excluded so the matched row stays where it is.
     */
    private LayoutUtils.SizeChangeListener sizeChangeListener = new LayoutUtils.SizeChangeListener() {

	@Override
	public void onSizeChanged(View v, int oldLeft, int oldTop, int w, int h) {
	    if (messageListView == null) {
		return;
	    }
	    if ((messageListView.getLastVisiblePosition() < messageListView
		    .getCount() - 1)
		    && (getIntent() == null || !getIntent().getBooleanExtra(
			    "search", false))) {
		setSelectionBottom(50, 1);
	    }
	}
    };

    private MessageListView messageListView;

    /**
     * Adapter callbacks: a data set change schedules a mark-as-read, and a content change
     * requeries the list and notes that notifications need refreshing on destroy.
     */
    private final MessageListAdapter.DataChangeListener msgListListener = new MessageListAdapter.DataChangeListener() {

	@Override
	public void onDataSetChanged(MessageListAdapter l) {
	    pendingDraftCheck = true;
	}

	@Override
	public void onContentChanged(MessageListAdapter l) {
	    listChangedPending = true;

	    startMsgListQuery();

	}
    };

    private Recipient.ConversationChangeListener contactChangeListener = new Recipient.ConversationChangeListener() {
	@Override
	public void onConversationChanged() {
	    contactChanged = true;
	}
    };

    /**
     * Editor and theme events: 16385 sets the message editor's minimum lines from arg1, 24577
     * hands an AbstractPrefStore style to the list adapter, and 24578 reapplies the recipients
     * editor's current padding values.
     */
    private MediaEventListener composeEventListener = new MediaEventListener() {
	@Override
	public void event(int type, int arg1, int arg2, Object data) {
	    switch (type) {
	    case 16385: {
		EditText editText = msgBottomPanel.getEditText();
		if (editText != null) {
		    editText.setMinLines(arg1);
		}
		break;
	    }
	    case 24577: {
		AbstractPrefStore style = (AbstractPrefStore) data;
		mMsgListAdapter.setComposeMessageModel(style);
		break;
	    }
	    case 24578:
		if (recipientsEditor != null) {
		    int paddingLeft = recipientsEditor.getPaddingLeft();
		    int paddingRight = recipientsEditor.getPaddingRight();
		    int paddingTop = recipientsEditor.getPaddingTop();
		    int paddingBottom = recipientsEditor.getPaddingBottom();
		    recipientsEditor.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
		break;
	    default:
		break;
	    }
	}
    };

    public MessageListView getMsgListView() {
	return messageListView;
	}
    public RecipientsEditor getReceEditor() {
		return recipientsEditor;
	}
    /**
     * Positive button of the invalid-recipient dialog: sends anyway, still passing through the
     * emergency-callback-mode check.
     */
    private class TrySendListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	    handleSendAction(true);
	}
    }

    /**
     * Returns focus to the recipients editor after the user declines to send.
     */
    private class FocusRecipientsListener implements
    DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	    if (isRecipientsEditorVisible()) {
		recipientsEditor.requestFocus();
	    }
	}
    }

    public String getLanguage() {
	return language;
    }

    public String getSignature() {
	return signature;
    }

    public boolean isDoubleSim() {
	return doubleSim;
    }

    public DualSimApi getSimApi() {
	return simApi;
    }

    public int getSendSimId() {
	return sendSimId;
    }

    public void setSendSimId(int sendSimId) {
	this.sendSimId = sendSimId;
    }

    public MessageItem getMenuMsgItem() {
	return menuMessageItem;
    }

    public ArrayList getSelectIds() {
	return selectedItems;
    }

    public Conversation2 getGroupMessage() {
	return mGroupMessage;
    }

    public boolean getIsActivityNowFocus() {
	return activityNowFocus;
    }

    public boolean getIsNeedAnalysis() {
	return this.needsAnalysis;
    }

    public void setIsNeedAnalysis(boolean tf) {
	this.needsAnalysis = tf;
    }

    public int getCurSearchNum() {
	return this.searchNum;
    }

    public int getCheckedItemCount() {
	return mCheckedItemCount;
    }

    public MessageGroupCursor getGroupMessageManager() {
	return groupMessageManager;
    }

    public void setGroupMessageManager(MessageGroupCursor groupMessageManager) {
	this.groupMessageManager = groupMessageManager;
    }

    public Handler getMessageListItemHandler() {
	return this.messageItemHandler;
	}

    public WorkingMessage getWorkingMessage() {
	return mWorkingMessage;
    }

    /**
     * Looks the item up in the adapter; the adapter's cursor is passed only when the caller allows
     * creating the item from the cursor, otherwise null is passed.
     */
    public MessageItem getMessageItem(String type, long msgId,
	    boolean createFromCursorIfNotInCache) {
	return (mMsgListAdapter.getMessageItem(type, msgId,
		(createFromCursorIfNotInCache) ? mMsgListAdapter.getCursor()
			: null));
    }

    /**
     * Negative request codes start an activity without a result, so only codes of zero or more set
     * startingActivityForResult; this keeps saveDraftIfNeeded from discarding an empty draft while
     * a picker is open.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {

	if (requestCode >= 0) {
	    this.startingActivityForResult = true;
	}
	super.startActivityForResult(intent, requestCode);
    }

    private void showConversionToast(boolean toMms) {
	final int stringId = toMms ? R.string.converting_to_picture_message
		: R.string.converting_to_text_message;
	Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT)
	.show();
    }

    /**
     * Without a visible recipients editor the conversation's recipients are used and the message
     * goes straight to sendMessage. Otherwise the editor is committed first, so typed text becomes
     * recipients before they are checked.
     */
    public void confirmSendMessageIfNeeded() {
	if (!isRecipientsEditorVisible()) {
	    sendMessage();
	    return;
	}
	recipientsEditor.commit(false);
	boolean isMms = mWorkingMessage.isMms();
	List recipients = (List) recipientsEditor.getRecipients();
	// When hasInvalidRecipient reports a problem, hasInvalid picks the dialog: the first lists the
	// problem recipients and offers to try sending anyway; the second only says the message cannot
	// be sent and refocuses the editor.
	if (RecipientUtils.hasInvalidRecipient(recipients, isMms)) {
	    if (RecipientUtils.hasInvalid(recipients, isMms)) {
		String problematicRecipients = RecipientUtils
			.getInvalidRecipients(recipients, isMms);
		String title = getFormattedString(R.string.has_invalid_recipient,
			problematicRecipients);
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(R.string.invalid_recipient_message)
		.setPositiveButton(R.string.try_to_send, new TrySendListener())
		.setNegativeButton(R.string.cancel, new FocusRecipientsListener())
		.show();
	    } else {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.cannot_send_message)
		.setMessage(R.string.cannot_send_message_reason)
		.setPositiveButton(R.string.ok, new FocusRecipientsListener())
		.show();
	    }
	} else {
	    sendMessage();
	}
    }

    public ComposeMessageTheme getComposetMessageskin() {

	return this.mConversationSkin;
    }

    public void reInitMessageList() {
	this.mMsgListAdapter = null;
	initMessageList();
    }

    /**
     * Chooses the header mode from the conversation's number list: no conversation, no list, zero
     * numbers or a single null entry give EMPTY, more than one gives MULTRI, and exactly one
     * non-null entry gives SINGLE. Because setState restarts nothing when mState is already
     * mNormalState, repeated calls then only change the mode.
     */
    public void checkComposeMessageState() {

	if (conversation != null) {
	    NumberList numberList = conversation.getNumbers();
	    if (numberList != null) {

		int count = numberList.size();
		if (count <= 0) {

		    mNormalState.setMode(RecipientPresenter.ContactMode.EMPTY);
		    setState(mNormalState);
		    return;
		} else if (count > 1) {
		    mNormalState.setMode(RecipientPresenter.ContactMode.MULTRI);
		    setState(mNormalState);
		    return;
		} else {
		    Recipient number = numberList.get(0);
		    if (number == null) {
			mNormalState
			.setMode(RecipientPresenter.ContactMode.EMPTY);
			setState(mNormalState);
			return;
		    }
		    mNormalState.setMode(RecipientPresenter.ContactMode.SINGLE);
		    setState(mNormalState);
		    return;
		}
	    }
	}
	mNormalState.setMode(RecipientPresenter.ContactMode.EMPTY);
	setState(mNormalState);
    }

    /**
     * A limit of Integer.MAX_VALUE skips the check. Otherwise a count above the limit only shows a
     * toast; for example 23 recipients against a limit of 20 passes "23" and "20" to the string.
     * Nothing is blocked here.
     */
    public void checkForTooManyRecipients() {
	final int recipientLimit = MmsConfig.getMaxRecipients();
	if (recipientLimit != Integer.MAX_VALUE) {
	    final int recipientCount = getRecipientCount();
	    boolean tooMany = recipientCount > recipientLimit;

	    if (tooMany) {
		String tooManyMsg = getString(R.string.too_many_recipients,
			"" + recipientCount, "" + recipientLimit);
		Toast.makeText(getApplicationContext(), tooManyMsg,
			Toast.LENGTH_LONG).show();
	    }

	}
    }

    /**
     * The adapter maps positions in reverse, so the cursor is moved to the row that the adapter's
     * reversedPosition gives for it.
     */
    public void moveCursorToRealPosition(Cursor cursor) {
	cursor.moveToPosition(mMsgListAdapter.reversedPosition(cursor));
    }

    /**
     * While the recipients editor is visible this returns the static sharedRecipients list, not
     * the editor's contents; getRecipientList is the variant that reads the editor. Without a
     * conversation the same shared list is returned.
     */
    public NumberList getRecipients() {
	NumberList recipients ;
	if (isRecipientsEditorVisible()) {
	    if (sharedRecipients == null) {
		sharedRecipients = new NumberList();
	    }
	    recipients = sharedRecipients;
	} else if (conversation != null) {
	    recipients = conversation.getNumbers();
	} else {
	    if (sharedRecipients == null)
		sharedRecipients = new NumberList();
	    recipients = sharedRecipients;
	}
	return recipients;
    }

    /**
     * Same choice as getRecipients, except that a visible editor's recipients are converted into a
     * new NumberList; loadMessageContentSync uses it.
     */
    private NumberList getRecipientList() {// for load message
	NumberList recipients;
	if (isRecipientsEditorVisible()) {
	    recipients = RecipientUtils.toNumberList(recipientsEditor
		    .getRecipients());
	} else if (conversation != null) {
	    recipients = conversation.getNumbers();
	} else {
	    if (sharedRecipients == null)
		sharedRecipients = new NumberList();
	    recipients = sharedRecipients;
	}
	return recipients;
    }

    /**
     * debugRecipients is updated before the log level check, so it holds the list even when
     * nothing is logged.
     */
    private void updateDebugRecipients(NumberList list) {
	debugRecipients = list.serialize();

	if (Loger.isLoggable("Loger", 2)) {
	    Loger.i("MisMessageDebug", "Mistake message debug, [DebugRecipients] \uff1a" + debugRecipients);
	}
    }

    /**
     * Does nothing when the editor is already showing or the screen was opened from a contact. On
     * first use the top panel stub is inflated; then the editor is seeded with the current
     * recipients, wired to its adapter and listeners, and shown in place of the title bar.
     */
    public void initRecipientsEditor() {
	if (isRecipientsEditorVisible() || fromContact) {
	    return;
	}
	recipientsFromOutside = null;
	debugRecipients = null;

	if (recipientsSubjectView == null) {
	    ViewStub topPanelStub = (ViewStub) findViewById(R.id.recipients_subject_linear_stub);
	    if (topPanelStub != null) {
		recipientsSubjectView = topPanelStub.inflate();
	    }
	    recipientsSubjectView.setFocusable(false);
	    mConversationSkin.applyEditTopTheme(recipientsSubjectView);
	}

	NumberList numberList = getRecipients();
	List<RecipientEntry> entries = RecipientUtils.convertEntries(numberList);
	// With no known recipients, the Intent data's scheme-specific part is used when it is a valid
	// address and not a mms-sms path; for example data "sms:12345" seeds one entry for 12345,
	// named through Recipient.of.
	if (entries != null && entries.size() == 0) {

	    // try to get entry from intent data
	    Uri intentUri = getIntent().getData();
	    String schemeSpecificPart = intentUri != null ? intentUri
		    .getSchemeSpecificPart() : null;

	    if (!TextUtils.isEmpty(schemeSpecificPart)
		    && RecipientUtils.isValidAddress(schemeSpecificPart, false)
		    && !schemeSpecificPart.contains("//mms-sms/")) {
		currentAddress = schemeSpecificPart;
		String contractName = Recipient.of(currentAddress, true)
			.getName();
		entries.add(new RecipientEntry(contractName, currentAddress));
	    }
	}
	MmsConfig.isGroupMessageEnabled(this);

	recipientsEditorContainer = (ScrollviewSupportMaxHeight) findViewById(R.id.recipients_editor_container);
	recipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
	View topPanel = findViewById(R.id.top_panel_layout);
	recipientsEditor.setDropDownAnchor(topPanel.getId());

	recipientsEditor
	.setOnRecipientChangeListener(new RecipientChangeListener(recipientsEditor, ComposeMessageActivity.this));

	recipientsEditorContainer.setVisibility(View.VISIBLE);
	recipientsEditor.setVisibility(View.VISIBLE);
	recipientsSubjectView.setVisibility(View.VISIBLE);
	mTitleView.setVisibility(View.GONE);

	recipientsAdapter = new RecipientFilterAdapter(this);
	recipientsEditor.setAdapter(recipientsAdapter);
	recipientsEditor.populate(entries);
	recipientsEditor.setOnCreateContextMenuListener(null);

	recipientsEditor.addTextChangedListener(recipientTextWatcher);
	// Caps typed recipient text at 2000 characters.
	recipientsEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
		2000) });

	if ((entries != null && entries.size() >= 0)
		&& (msgBottomPanel.getEditText() != null)) {
	    recipientsEditor.view();
	    AppUtil.showKeyboardDelayed(getApplicationContext(),
		    msgBottomPanel.getEditText());
	}
	recipientsEditor
	.setOnItemClickListener(new RecipientSuggestionListener(recipientsEditor, recipientsAdapter));
	recipientsEditor.getTextView().setOnFocusChangeListener(new RecipientsFocusListener(recipientsEditor, msgBottomPanel));

	recipientsEditor.getTextView().setOnClickListener(new RecipientsClickListener(recipientsEditor, msgBottomPanel));

	((ImageView) this.findViewById(R.id.edit_back_view)).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (msgBottomPanel != null) {
		    msgBottomPanel.hideKeyboard();
		}
		backupAction();

	    }
	});
	((ImageButton) this.findViewById(R.id.add_contact_button)).setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Opens the contact picker with request code 20 and the current recipients;
		// onActivityResult adds the picked numbers.
		launchComposeIntent(20, null,
			recipientsEditor.getRecipients());
	    }
	});

    }

    /**
     * Creates and activates the bottom editor; loadBottomPanel and initMessageViews create one on
     * demand when it does not exist yet.
     */
    public void createMsgBottomPanel() {

	msgBottomPanel = new ComposeMessageEditor(this, composeMainView,
		composeEventListener);
	msgBottomPanel.setActive(true);
    }

    /**
     * Returns true, after cancelling notification id 789, when the Intent came from a
     * failed-delivery notification; restoreState then shows the undelivered toast.
     */
    public static boolean cancelFailedToDeliverNotification(Intent intent,
	    Context context) {
	if (MessagingNotification.isFailedToDeliverIntent(intent)) {
	    MessagingNotification.cancelNotification(context, 789);
	    return true;
	}

	return false;
    }

    /**
     * Same pattern for failed-download Intents, cancelling notification id 531; restoreState
     * ignores the result.
     */
    public static boolean cancelFailedDownloadNotification(Intent intent,
	    Context context) {
	if (MessagingNotification.isFailedDownloadIntent(intent)) {
	    MessagingNotification.cancelNotification(context, 531);
	    return true;
	}

	return false;
    }

    /**
     * The order of steps matters: mDbSrc is restored before the query handler and working message
     * use it, the empty WorkingMessage exists before initActivityState writes text and subject
     * into it, and the content view, skin and message views (which create the bottom editor) are
     * set up before restoreState draws into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	interstitialAd = MessageInterstitialAd.getInstance(MmsApp
		.getApplication());
	interstitialAd.tryLoad();
	StatisticsUploader.logWithVersion("compose_message_onCreate", "6");

	limitType = -1;

	sendBroadcast(new Intent());
	Intent intent = getIntent();
	applyIntentPreferences(intent);

	restoreMessageDbSrc(savedInstanceState);
	// From the privacy bar, a type 8 box that is locked, uses lock type 3 and has a password
	// starts the lock screen with request code 100; onActivityResult finishes this activity when
	// that result is not OK. Other launches clear the "is_need_deblocking" preference.
	boolean from_privacy_bar = getIntent().getBooleanExtra("from_privacy_bar",
		false);

	fromContact = getIntent().getBooleanExtra("form_contact", false);
	if (from_privacy_bar) {
	    TagInfo boxByType = MessageBoxEng.getInstance().getBoxByType(8);
	    if (boxByType != null && boxByType.locked && MmsConfig.getPrivateBoxLockType(this) == 3
			&& boxByType.password != null) {
		    LockScreenHelper.launchForResult(this,
		    boxByType.password,
		    100,
		    boxByType.getLabel());
	    }
	} else {
	    SharedPreferences mPfs = SharedPrefsHelper.getCommonPreferences(this);
	    if (mPfs.getBoolean("is_need_deblocking", false)) {
		mPfs.edit().putBoolean("is_need_deblocking", false).commit();
	    }
	} 

	if (getIntent().getBooleanExtra("from_notify", false)) {
	    MessagingNotification.updateNotifications(getApplicationContext(),
		    false, false, mDbSrc);
	}
	hardwareAcceleratedByWindow();

	loadLocaleCountry();

	mWorkingMessage = WorkingMessage.createEmpty(this);

	mBackgroundQueryHandler = new BackgroundQueryHandler(this, mDbSrc);
	mBackgroundQueryHandler.SetDelayBeforeDeleting(50L);
	initActivityState(savedInstanceState, intent);
	// Cancels the notification whose id is the thread id cast to int; thread ids of zero or less
	// cancel nothing.
	if (conversation != null) {
	    int notificationSetInetval = (int) conversation.getThreadId();
	    if (notificationSetInetval > 0) {
		NotificationManager nm = (NotificationManager) getApplicationContext()
			.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationSetInetval);
	    }
	}
	setupSimApi();

	setProgressBarVisibility(false);
	initContentView();
	mConversationSkin = new ComposeMessageTheme(this, composeEventListener);
	theme.addListener(themeChangeListener);
	initMessageViews();
	registerStickerReceiver();

	restoreState(savedInstanceState);

	refreshConversationSkin();

	msgBottomPanel.initDoubleSim();

	registerContactListener();

	EmojiManager.getInstance(getApplicationContext());

	msgBottomPanel.checkMaxLine();

	MmsConfig.hasPrivacyLock = false;
	finishAfterGroupSend = false;

	// Starts a contact cache requery when the cache is empty, so name lookups and the
	// recent-contacts popup have data.
	if (ContactCacheManager2.getInstance().isEmpty()) {
	    ContactCacheManager2.getInstance().requery(true);
	}
	// A nested Intent in COMPOSE_DATA is attached once the bottom panel is laid out; without one
	// nothing happens.
	handleComposeData((Intent) getIntent().getParcelableExtra(COMPOSE_DATA));

	// A sliding gesture leaves through backupAction, the same draft check the back key uses.
	slidingFinishDetector = new SlidingFinishDetector(this,
		new SlidingFinishDetector.SlidingFinishCallback() {
	    @Override
	    public boolean onSlideFinish() {
		backupAction();

		return true;
	    }
	});
	registerDownloadEmojiReceiver();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
	return super.dispatchTouchEvent(ev);
    }

    /**
     * After finishing, a loaded interstitial is shown in its own activity; otherwise the ad is
     * released and the field cleared, so a later finish call skips it.
     */
    @Override
    public void finish() {
	super.finish();
	this.overridePendingTransition(0, R.anim.out_to_right);
	StatisticsUploader.logWithVersion("compose_message_close", "6");
	if (interstitialAd != null) {
	    if (interstitialAd.isAdLoaded()) {
		Intent intent = new Intent(this, IntersitialAdActivity.class);
		startActivity(intent);

	    } else {
		interstitialAd.release();
		interstitialAd = null;
	    }
	}
    }

    /**
     * Only on dual-SIM devices is the adapter fetched and the SIM state listener registered;
     * onDestroy removes the listener when simApi is set.
     */
    private void setupSimApi() {
	doubleSim = DualSimUtil.isDualSimEnabled(this);
	if (doubleSim) {
	    simApi = DualSimUtil.getAdapter();
	    simApi.addCallback(simStateListener);
	}

    }

    private void handleComposeData(final Intent defaultData) {

	if (defaultData == null) {
	    return;
	}
	deliverIntentDelayed(defaultData);

    }

    // waits until the bottom panel has been laid out before attaching
    private void deliverIntentDelayed(final Intent defaultData) {

	// Retries every 100 ms while the container is missing or has zero height, with no retry limit,
	// then attaches the Intent's data as an image.
	mHandler.postDelayed(new Runnable() {
	    @Override
	    public void run() {
		if (bottomPanelContainer == null
			|| bottomPanelContainer.getHeight() <= 0) {
		    deliverIntentDelayed(defaultData);
		    return;
		}
		attachFromIntentData(defaultData);
	    }
	}, 100L);

    }

    /**
     * Fetches the default SharedPreferences on first call and reuses them afterwards.
     */
    public SharedPreferences getDefaultSharePreference() {
	if (defaultPreferences == null) {
	    defaultPreferences = PreferenceManager
		    .getDefaultSharedPreferences(this);
	}

	return defaultPreferences;
    }

    /**
     * Collects the valid recipient names and addresses, and passes a single address only when the
     * conversation has exactly one number, so per-contact theming applies to one-to-one threads.
     */
    private void refreshConversationSkin() {
	ArrayList<String> recipientList = new ArrayList<String>();
	ArrayList<String> recipientAddrList = new ArrayList<String>();
	String recipientAddr = null;

	if (conversation != null) {
	    NumberList serialized = conversation.getNumbers();
	    if (serialized.toStringArray().length == 1) {
		recipientAddr = serialized.toStringArray()[0];
	    }
	}

	mConversationSkin.applyTheme(
		collectRecipientNumbers(recipientList, recipientAddrList),
		recipientAddrList, recipientAddr);
    }

    private void initContentView() {
	layoutInflater = getLayoutInflater();
	composeMainView = (ComposeMainView) layoutInflater.inflate(
		R.layout.compose_message_activity, null, false);
	setContentView(composeMainView);
    }

    public boolean isHasSlideShow() {
	if (mWorkingMessage != null && mWorkingMessage.hasSlideshow()) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Rebuilds the screen for the current conversation: it cancels failure notifications, creates
     * the list adapter, fills mWorkingMessage, binds it to the conversation, and then chooses
     * between the recipients editor and the title bar before drawing the panels.
     */
    private void restoreState(Bundle savedInstanceState) {
	Intent intent = getIntent();
	boolean shouldRecomputeInputMode = true;
	// getMessageDate(null) returns -1, so the toast here uses the generic undelivered text without
	// a timestamp.
	if (cancelFailedToDeliverNotification(getIntent(), this)) {
	    long time = getMessageDate(null);

	    showUndeliveredToast(time);
	}
	cancelFailedDownloadNotification(getIntent(), this);

	initMessageList();
	if ((mMsgListAdapter != null) && !mIsOnStop) {
	    mMsgListAdapter.showAvatar = true;
	}
	boolean isForwardedMessage = false;

	// A handled share Intent wins, then a forwarded message; the draft is loaded only when neither
	// applies, and loadDraft itself refuses a working message that already has content.
	if (handleSendIntent(intent) != true) {
	    isForwardedMessage = handleForwardedMessage();

	    if (!isForwardedMessage) {
		loadDraft();
	    }
	}

	if (mWorkingMessage.hasMedia()) {

	    SlideshowModel slideshow = mWorkingMessage.getSlideshow();

	    if (slideshow != null) {
		slideshow.setSizeLimit(limitType);
	    }
	}

	mWorkingMessage.attachConversation(conversation);
	// The header mode is recomputed once the working message is bound, since the recipient count
	// decides EMPTY, SINGLE or MULTRI.
	checkComposeMessageState();

	// A thread without an id, or an empty one unless opened from a contact, gets the recipients
	// editor. It is hidden first because initRecipientsEditor returns early while the editor is
	// visible, and the list is rebuilt so the adapter starts fresh.
	if (conversation.getThreadId() <= 0
		|| (conversation.getMsgCount() == 0 && !fromContact)) {

	    hideRecipientEditor();
	    initRecipientsEditor();
	    reInitMessageList();

	    if (messageListView != null) {
		// Touching the list hides the keyboard and closes the attach panel; returning false lets
		// the list still handle the touch.
		messageListView.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View arg0, MotionEvent arg1) {
			if (msgBottomPanel != null) {
			    msgBottomPanel.hideKeyboard();
			}
			if (msgBottomPanel != null
				&& msgBottomPanel.isAttachPanelShown()) {
			    msgBottomPanel.closeAttachPanel();
			}
			return false;
		    }
		});
	    }

	} else {
	    hideRecipientEditor();

	    showTitleView();

	}
	// Drawing happens after the shared, forwarded or draft content is in mWorkingMessage, so the
	// subject field and body reflect it; loadDraft's callback draws again when its asynchronous
	// load ends.
	msgBottomPanel.refreshSendState();
	drawTopPanel();
	drawBottomPanel(shouldRecomputeInputMode);

	msgBottomPanel.getAttachmentEditor().update(mWorkingMessage);

	// The keyboard and orientation are read here so setEditorFocusable can pick touch-mode focus
	// while the hardware keyboard is hidden.
	Configuration config = getResources().getConfiguration();

	keyboardHidden = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES;

	landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	setEditorFocusable(keyboardHidden);

	updateDebugRecipients(conversation.getNumbers());

	if (isForwardedMessage && isRecipientsEditorVisible()) {
	    recipientsEditor.requestFocus();
	}
	// Each restore starts the list page again at CONVERSATION_SEARCH_NUM rows.
	searchNum = CONVERSATION_SEARCH_NUM;

	setSignature();
    }

    /**
     * Resumes the header presenter and shows the title bar unless selection mode is active.
     */
    private void showTitleView() {
	getState().resume();
	if (!mIsSelector) {
	    mTitleView.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Creates the click listener once; it shows the conversation's recipients through
     * MessageGroupCursor.
     */
    public void setHeadViewGroupMessageListener() {

	if (headViewClickListener == null) {
	    headViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		    MessageGroupCursor.showRecipients(ComposeMessageActivity.this,
			    conversation.getNumbers());
		}
	    };

	}
    }

    public boolean isMultiRecipients() {

	return getRecipientCount() > 1;

    }

    /**
     * With the editor visible, a group message needs the feature enabled, more than one recipient
     * and recipients that are not all of a single type; otherwise it needs the feature and more
     * than one number from getRecipients.
     */
    public boolean isGroupMessage() {
	boolean isGroupMessageSupported = MmsConfig
		.isGroupMessageEnabled(this);
	if (isRecipientsEditorVisible()) {
	    List recipientNums = recipientsEditor.getRecipients();
	    return isGroupMessageSupported
		    && recipientsEditor.getRecipientCount() > 1
		    && !RecipientUtils.isSingleType(recipientNums);
	} else if (isGroupMessageSupported && getRecipients().size() > 1) {
	    return true;
	}
	return false;

    }
    /**
     * Avatars show for multi-recipient threads whatever the preference says; the preference
     * defaults to true.
     */
    public boolean isShowAvatar() {
		boolean preferenceShowAvatar = SharedPrefsHelper.getDefaultPreferences(this).getBoolean("pref_key_appearance_show_avatar", true);	
		return isMultiRecipients() || preferenceShowAvatar;
		}
    public boolean isShowNameTextView() {

	return isMultiRecipients();

    }

    
    /**
     * Reuses this instance for a new Intent. The database source and outside recipients are read
     * first and the private lock may be requested; then either the same conversation is kept or
     * the current draft is saved and the screen rebuilt for the new conversation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
	Loger.v("Mms/compose", "onNewIntent");

	SmsPopupActivity.closePopupActivity();

	sendBroadcast(new Intent());
	       
	limitType = -1;
	resetConversationFlag();
	// Whether the previous Intent used database 1, captured before mDbSrc is overwritten.
	boolean wasPrivate = mDbSrc == 1;

	mDbSrc = intent.getIntExtra("dbSrc", 0);
	recipientsFromOutside = intent
		.getStringExtra("recipientsFromOutSide");
	if (Loger.isLoggable("Loger", 2)) {
	    Loger.d("Mms/compose",
		    "(onNewIntent)[RecipientsFromOutSide]: "
		    + recipientsFromOutside);
	}

	if (mBackgroundQueryHandler != null) {
	    mBackgroundQueryHandler.setDbSrc(mDbSrc);
	}
	if (mWorkingMessage != null) {
	    mWorkingMessage.setDbSrc(mDbSrc);
	}

	applyIntentPreferences(intent);

	if (intent.getBooleanExtra("from_notify", false)) {
	    MessagingNotification.updateNotifications(getApplicationContext(),
		    false, false, mDbSrc);
	}

	boolean fromNewMessage = intent.getBooleanExtra("from_new_message",
		false);
	boolean fromPrivacy = intent.getBooleanExtra("from_privacy", false);
	boolean fromPrivacyBar = intent.getBooleanExtra("from_privacy_bar",
		false);
	fromContact = intent.getBooleanExtra("form_contact", false);
	SharedPreferences mPfs = SharedPrefsHelper.getCommonPreferences(this);
	boolean isInLockView = mPfs.getBoolean("is_in_lock_view", false);
	// The lock screen is requested for new-message or privacy-bar launches not coming from the
	// privacy path itself, when the previous source was not 1 or both the lock view flag and
	// DevSettingsTip are set; the type 8 box must be locked, use lock type 3 and have a password.
	if (!fromPrivacy
		&& (!wasPrivate || (isInLockView && DevSettingsTip.enabled))
		&& (fromNewMessage || fromPrivacyBar)) {
	    TagInfo boxByType = MessageBoxEng.getInstance().getBoxByType(8);
	    if (boxByType != null && boxByType.locked && MmsConfig.getPrivateBoxLockType(this) == 3
			&& boxByType.password != null) {
		    LockScreenHelper.launchForResult(this,
		    boxByType.password,
		    100,
		    boxByType.getLabel());
	    }
	} else {
	    mPfs.edit().putBoolean("is_need_deblocking", false).commit();
	}

	super.onNewIntent(intent);
	// A long-press search restarts the activity for the current source after the draft check and
	// skips everything below.
	if ((intent != null)
		&& (Intent.ACTION_SEARCH_LONG_PRESS
			.equals(intent.getAction()))) {
	    runAfterDraftCheck(new Runnable() {

		@Override
		public void run() {
		    restartWithType(mDbSrc);
		}

	    });
	    return;
	}

	// Replacing the stored Intent makes later getIntent() reads, such as the search flag in
	// startMsgListQuery and handleForwardedMessage in restoreState, see the new one.
	setIntent(intent);
	mSentMessage = false;
	mLastUsedTime = -2L;

	// A thread id extra above zero picks the conversation by id; otherwise the Intent data URI is
	// used, and an unsaved current conversation (thread id 0) has its working message reset first.
	long threadId = getThreadIdFromIntent(intent);
	Uri intentUri = intent.getData();
	Conversation conv;
	if (threadId > 0L) {
	    conv = Conversation.get(MmsApp.getApplication(), threadId, mDbSrc,
		    false, true);
	} else {
	    if (conversation.getThreadId() == 0L) {
		mWorkingMessage.reset();
	    }
	    conv = Conversation.get(MmsApp.getApplication(), intentUri, false,
		    mDbSrc, true);

	}

	boolean forwardMessageAsSms = false;

	if (conv != null) {
	    conv.setBlockRead(true);

	    // An equal conversation with the same thread id means the Intent points at what is already
	    // shown; only then is read blocking lifted, and a still unsaved conversation is replaced
	    // by the looked-up one.
	    forwardMessageAsSms = conv.getThreadId() == conversation
		    .getThreadId() && conv.equals(conversation);

	    if (forwardMessageAsSms) {

		if (conv != null) {
		    conv.setBlockRead(false);
		}
		if (conversation.getThreadId() == 0L) {
		    conversation = conv;

		    if (recipientsFromOutside != null
			    && !MessageAddressUtil.matchesAddress(
				    recipientsFromOutside,
				    conversation.getNumbers().serialize())) {
			recipientsFromOutside = null;
			if (Loger.isLoggable("Loger", 2)) {
			    Loger.d(
				    "Mms/compose",
				    "RecipientsFromOutSide and Recipients from Conversation mismatch..");
			}
		    }
		    mWorkingMessage.attachConversation(conversation);
		}
	    }
	}

	// The same conversation only cancels notification 373737; a different one runs the same setup
	// as onCreate for the new Intent.
	if (forwardMessageAsSms) {
	    MessagingNotification.cancelNotification(this, 373737);
	} else {

	    // The old conversation's draft is saved before mWorkingMessage is replaced, otherwise its
	    // unsent text would be lost.
	    saveDraftIfNeeded();

	    mWorkingMessage = WorkingMessage.createEmpty(this);

	    initActivityState(null, intent);
	    if (conversation != null) {
		int notificationSetInetval = (int) conversation.getThreadId();
		if (notificationSetInetval > 0) {
		    NotificationManager nm = (NotificationManager) getApplicationContext()
			    .getSystemService(Context.NOTIFICATION_SERVICE);
		    nm.cancel(notificationSetInetval);
		}
	    }

	    restoreState(null);

	    // A saved thread hides the recipients panel that restoreState may have set up.
	    if (conversation.getThreadId() > 0L) {
		hideTopPanel();
	    }

	}

	// Runs for both branches, so the list and bottom panel reflect the new Intent and SIM state is
	// set up again.
	loadMessageContent();
	msgBottomPanel.resetAttachPanel();
	initTabAd();
	setupSimApi();
	msgBottomPanel.initDoubleSim();
	msgBottomPanel.refreshEditorHint();
	setCheckBoxShow(4);
    }

    /**
     * Re-adds the theme listener that onStop removed, recreating the theme or the listener if
     * either is null, and reloads a working message that was loaded from storage.
     */
    @Override
    protected void onRestart() {
	super.onRestart();
	if(theme==null){
	    theme = ThemeManager.getInstance();
	}
	if(themeChangeListener==null){
	    themeChangeListener = new ThemeListener() {
		@Override
		public void onThemeChanged(String themeName) {
		    ThemeManager.reloadTheme(ComposeMessageActivity.this);
		    refreshConversationSkin();
		}
	    };
           }
	theme.addListener(themeChangeListener);

	if (mWorkingMessage.isLoaded()) {
	    mWorkingMessage.reload();
	}
    }

    /**
     * Blocks mark-as-read while visible (lifted in onStop), registers the progress receiver that
     * onStop unregisters, and pauses the header presenter before loading list content.
     */
    @Override
    protected void onStart() {
	super.onStart();
	SmsPopupActivity.closePopupActivity();
	onSkinChanged();
	blockMarkAsRead(true);
	requestInputFocus();
	registerReceiver(progressReceiver, transactionFilter);
	getState().pause();
	loadMessageContent();
	if (getRecipientCount() > 1) {
	    msgBottomPanel.refreshEditorHint();
	} else {

	    msgBottomPanel.refreshEditorHint();
	}

	msgBottomPanel.refreshSendState();
	if (isRecipientsEditorVisible()) {
	    sendShowRecentTipMsg();
	}
    }

    /**
     * Starts the list query, then makes sure the bottom panel exists and redraws it.
     */
    public void loadMessageContent() {
	loadMessageContentSync();
	loadBottomPanel();

    }

    /**
     * Both branches query; with exactly one recipient its address is also stored as currentAddress
     * first.
     */
    public void loadMessageContentSync() {
	NumberList numlist = getRecipientList();
	
	int numberSize = numlist != null ? numlist.size() : 0;
	if (numberSize == 1) {
	    currentAddress = numlist.get(0).getAddress();
	    startMsgListQuery();
	} else {
	    startMsgListQuery();
	}

    }

    /**
     * Cancels failure notifications for this thread and notification 373737 before redrawing the
     * bottom panel.
     */
    private void loadBottomPanel() {
	if (msgBottomPanel == null) {
	    msgBottomPanel = new ComposeMessageEditor(this, composeMainView,
		    composeEventListener);
	    msgBottomPanel.setActive(true);
	}
	refreshNotifications();
	MessagingNotification.cancelNotification(this, 373737);
	drawBottomPanel(true);
    }

    /**
     * Only saved threads (id above 0) have failure notifications to update.
     */
    private void refreshNotifications() {
	final long threadId = conversation.getThreadId();
	if (threadId > 0L) {

	    updateSendFailedNotification(getApplicationContext(),
		    threadId, mDbSrc);
	}
    }

    /**
     * Runs MessagingNotification.cancelIfThreadRead on a new named thread, keeping that work off
     * the UI thread.
     */
    private static void updateSendFailedNotification(final Context context,
	    final long threadId, final int dbSrc) {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		MessagingNotification.cancelIfThreadRead(context, threadId,
			dbSrc);
	    }
	}, "updateSendFailedNotificationThread").start();
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    /**
     * Keys written here are read back by initActivityState and restoreMessageDbSrc; "exit_on_sent"
     * is written only when true, and the reader defaults it to false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putString("recipients", getRecipients().serialize());
	outState.putString("recipientsFromOutSide", recipientsFromOutside);
	if (Loger.isLoggable("Loger", 2)) {
	    Loger.d("Mms/compose", "(onSaveInstanceState)[RecipientsFromOutSide]: "
		    + recipientsFromOutside);
	}

	mWorkingMessage.saveState(outState);
	if (exitOnSent) {
	    outState.putBoolean("exit_on_sent", exitOnSent);
	}
	outState.putInt("gomms", limitType);
	outState.putInt("dbSrc", mDbSrc);

    }

    @Override
    protected void onResume() {
	super.onResume();
	// When the platform requires the default SMS app and this app is not it, the user is asked to
	// make it default; the check is repeated on OK in case the state changed while the dialog was
	// open.
	if (SmsCompat.isDefaultSmsRequired() && !SmsCompat.isDefaultSms(this)) {
	    DialogUtil.showConfirm(this, new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
		    if (SmsCompat.isDefaultSmsRequired()&&!SmsCompat.isDefaultSms(ComposeMessageActivity.this)) {
			SmsCompat.requestDefaultSms(ComposeMessageActivity.this);
		    }
		}
	    } , null, getString(R.string.tip), getString(R.string.set_default_tips), getString(R.string.ok), getString(R.string.cancel));
	    
	} else if (msgBottomPanel != null) {
	    msgBottomPanel.refreshSendState();
	}

	// After 100 ms the signature is recomputed and the editor is given the previous value so the
	// panel can replace the old signature text; the title bar is shown when the recipients editor
	// is not.
	messageItemHandler.postDelayed(new Runnable() {
	    @Override
	    public void run() {
		final String oldSignatrue = signature;
		setSignature();
		msgBottomPanel.insertSignature(oldSignatrue);
		if (!isRecipientsEditorVisible()) {
		    showTitleView();
		}

	    }
	}, 100L);

	// A conversation without a URI lowers contact loading to one below the current thread's
	// priority; onPause drops it to the minimum.
	if (conversation.getUri() == null) {
	    ContactCacheManager2.getInstance().getContactCache()
		    .setLoadPriority(Thread.currentThread().getPriority() - 1);
	}
	mIsOnPause = false;
    }

    /**
     * Looks up the signature for the valid recipient addresses; a non-empty result such as
     * "Regards" becomes "\nRegards", while null or empty leaves signature null.
     */
    public void setSignature() {
	this.signature = null;
	ArrayList<String> recipientList = new ArrayList<String>();
	ArrayList<String> recipientAdressList = new ArrayList<String>();
	collectRecipientNumbers(recipientList, recipientAdressList);
	String temp = SmsSignature.getSignature(recipientAdressList);
	if (temp != null && !temp.equals("")) {
	    temp = "\n" + temp;
	    this.signature = temp;
	}
    }

    /**
     * Dismisses the recent-contacts popup, drops contact loading to minimum priority, cancels the
     * pending bottom panel hide and closes the attach panel.
     */
    @Override
    protected void onPause() {
	super.onPause();
	if(recentTipPopup!=null&&recentTipPopup.isShowing()){
	    recentTipPopup.dismiss();
	}
	ContactCacheManager2.getInstance().getContactCache()
		.setLoadPriority(Thread.MIN_PRIORITY);
	mIsOnPause = true;
	if(mHandler!=null){
	    mHandler.removeCallbacks(hideBottomPanelTask);
	}
	hideAttachPanel();

    }

    public void hideAttachPanel() {
	if (msgBottomPanel != null) {
	    msgBottomPanel.closeAttachPanel();
	}
    }

    /**
     * Stops the header presenter, hides the keyboard, lifts read blocking and saves the draft when
     * no send is running.
     */
    @Override
    protected void onStop() {
	super.onStop();

	getState().stop();
	msgBottomPanel.hideKeyboard();
	blockMarkAsRead(false);

	if (!forwardedMessage && mWorkingMessage != null) {
	    // Don't leave a draft behind for an unusable recipient list.
	    if (mWorkingMessage.hasContent() && !mWorkingMessage.isLoaded()
		    && isRecipientsEditorVisible()
		    && !RecipientUtils.hasInvalid(
			    recipientsEditor.getRecipients(),
			    mWorkingMessage.isMms())) {
		mWorkingMessage.discard();
	    }
	}
	// While a send is in progress nothing is saved; if a private-number recipient was just
	// detected, one save is skipped instead and the flag cleared.
	if (!mWorkingMessage.isSending()) {
	    if (privateBoxOpened) {
		privateBoxOpened = false;
	    } else {
		saveDraftIfNeeded();
	    }

	}

	// Pairs with registerReceiver in onStart and with the theme listener added in onCreate or
	// onRestart.
	unregisterReceiver(progressReceiver);
	resetConversationFlag();
	theme.removeListener(themeChangeListener);

	setCheckBoxShow(4);
    }


    /**
     * A saved thread with no messages has its flag cleared; called on stop and for each new
     * Intent.
     */
    private void resetConversationFlag() {
	if (conversation != null && conversation.getThreadId() > 0L
		&& conversation.getMsgCount() == 0) {
	    conversation.setFlag(false);
		}
    }


    /**
     * Releases what onCreate and later calls set up: the header presenter, both receivers, the
     * adapter cursor, size listener, media and PDU caches, skin, SIM callback, bottom editor,
     * selection cache, groups, popup and avatar and face caches. Notification 373737 is cancelled,
     * and a reminder is scheduled unless the SMS popup is in front.
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
	getState().destroy();
	if(emojiDownloadReceiver != null) {
	    unregisterReceiver(emojiDownloadReceiver);
	    emojiDownloadReceiver = null;
	}

	if (mMsgListAdapter != null) {
	    mMsgListAdapter.changeCursor(null);
	}
	if (composeMainView != null) {
	    composeMainView.removeSizeChangeListener(sizeChangeListener);
	}

	MediaCache.clear();

	mConversationSkin.release();

	messageListView = null;
	if (listChangedPending) {
	    MessagingNotification.updateNotifications(getApplicationContext(),
		    false, false, mDbSrc);
	}

	MessagingNotification.cancelNotification(this, 373737);

	unregisterContactListener();
	if (!ComposeNotifier.isSmsPopupForeground(this)) {
	    ReminderReceiver.scheduleReminder(getApplicationContext(), 0, true);
	}
	if (simApi != null) {
	    simApi.removeCallback(simStateListener);
	}

	PduLoaderHolder.getLoader(mDbSrc).clear();

	msgBottomPanel.release();

	SelectionManager.getInstance("cache1").clear();

	if (groupMessageManager != null) {
	    groupMessageManager.destroyGroups();
	}
	if (recentTipPopup != null) {
	    dismissRecentTipPopup();
	    recentTipPopup.release();
	    recentTipPopup = null;
	}
	MessageListItem.clearSelfAvatar();
	
	FacePanelManager.getInstance().clearCache();
	unregisterReceiver(stickerRefreshReceiver);

    }

    /**
     * Only an orientation change reapplies the skin and attachment view; focusability follows the
     * hardware keyboard on every change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

	keyboardHidden = newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES;
	boolean h = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	if (landscape != h) {
	    landscape = h;
	    refreshConversationSkin();
	    msgBottomPanel.getAttachmentEditor().update(mWorkingMessage);
	}
	setEditorFocusable(keyboardHidden);

	// An open contact menu is closed and reopened so it is placed against the title bar's position
	// in the new configuration.
	if (contactPopupMenu != null && contactPopupMenu.isShowing()) {
	    openOrCloseMenu();
	    openOrCloseMenu();
	}
	msgBottomPanel.checkMaxLine();
	msgBottomPanel.onConfigurationChanged(newConfig);

	if (recentTipPopup != null) {
	    recentTipPopup.refresh(newConfig.orientation);
	}
    }
    public boolean isShowedMMsEdittext() {
	return subjectView != null && subjectView.getVisibility() == View.VISIBLE;
	}
    /**
     * With the hardware keyboard hidden the editors become focusable in touch mode; otherwise the
     * subject and body become non-focusable while the recipients editor stays focusable and asks
     * for the keyboard. The body hint switches to the group-message text when isGroupMessage
     * holds.
     */
    private void setEditorFocusable(final boolean focusable) {
	if (focusable) {
	    if (recipientsEditor != null) {
		recipientsEditor.setFocusableInTouchMode(true);
	    }
	    setSubjectEditorFocusableInTouchMode(true);
	    msgBottomPanel.getEditText().setFocusableInTouchMode(true);
	} else {
	    if (recipientsEditor != null) {
		recipientsEditor.setFocusable(true);
		AppUtil.showKeyboardDelayed(getApplicationContext(),
			recipientsEditor.getTextView());
	    }
	    setSubjectEditorFocusable(false);
	    msgBottomPanel.getEditText().setFocusable(false);
	}
	if (isGroupMessage()) {
	    msgBottomPanel.getEditText().setHint(
		    R.string.pref_title_enable_group_message);
	} else {
	    msgBottomPanel.getEditText().setHint(
		    R.string.type_to_compose_text_enter_to_send);
	}

    }

    public void setSubjectEditorFocusableInTouchMode(boolean focusable) {
	if (subjectEditor != null) {
	    subjectEditor.setFocusableInTouchMode(focusable);
	}
    }

    public void setSubjectEditorFocusable(boolean focusable) {
	if (subjectEditor != null) {
	    subjectEditor.setFocusable(focusable);
	}
    }

    /**
     * Each user interaction gives a pending mark-as-read a chance to run.
     */
    @Override
    public void onUserInteraction() {
	markReadOnFocus();
    }

    /**
     * Records focus for getIsActivityNowFocus; on gaining focus it marks pending reads and
     * performs the one-time smiley conversion requested through needsAnalysis.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	activityNowFocus = hasFocus;

	if (hasFocus) {
	    markReadOnFocus();
	    if (this.needsAnalysis) {
		this.needsAnalysis = false;
		ComposeMessageActivity
		.analysisEditText(this, msgBottomPanel.getEditText());
	    }
	}
    }

    /**
     * The menu key toggles the contact menu only outside selection mode and without the recipients
     * editor, but the key is consumed in every case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	boolean result = super.onKeyUp(keyCode, event);
	if (keyCode == KeyEvent.KEYCODE_MENU) {
	    // do nothing in selection mode
	    if (!mIsSelector && !isRecipientsEditorVisible()) {
		openOrCloseMenu();
	    }
	    result = true;
	}
	return result;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    // Back hides the keyboard, is swallowed while the attach panel is visible, leaves
	    // selection mode when mCurState is 2002, and otherwise leaves through the draft check.
	    msgBottomPanel.hideKeyboard();

	    if (msgBottomPanel.isAttachPanelVisible()) {
		return true;
	    }
	    if (mCurState == 2002) {
		hideCheckBoxes();

		return true;
	    }

	    backupAction();
	    return true;
	case KeyEvent.KEYCODE_DPAD_CENTER:
	case KeyEvent.KEYCODE_ENTER:
	    // Enter or the D-pad centre sends only when ComposeValidator says the message can go;
	    // otherwise the key passes on.
	    if (isPreparedForSending()) {
		confirmSendMessageIfNeeded();
		return true;
	    }
	    break;
	case KeyEvent.KEYCODE_DEL:
	    // Delete on a focused list row asks to delete that message, reading the locked flag from
	    // column 20, the type from column 0 and the id from column 1 of the adapter's cursor.
	    if ((mMsgListAdapter != null) && messageListView.isFocused()) {
		Cursor cursor;
		try {
		    cursor = (Cursor) messageListView.getSelectedItem();
		} catch (ClassCastException e) {
		    Loger.e("Mms/compose", "Unexpected ClassCastException.", e);
		    return super.onKeyDown(keyCode, event);
		}

		if (cursor != null) {
		    boolean lock = cursor.getInt(20) != 0;
		    String type = cursor.getString(0);
		    long msgId = cursor.getLong(1);
		    DeleteMessageListener l = new DeleteMessageListener(
			    msgId, type, lock);
		    l.init(mDbSrc, mMsgListAdapter, mBackgroundQueryHandler);
		    confirmDeleteDialog(l, lock);
		    return true;

		}
	    }
	    break;
	default:
	    break;
	}

	return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving goes through runAfterDraftCheck, so a draft to valid recipients gets the discard
     * prompt first.
     */
    public void backupAction() {
	runAfterDraftCheck(new Runnable() {
	    @Override
	    public void run() {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	    }
	});
    }

    private void hideCheckBoxes() {

	setCheckBoxShow(4);

    }

    /**
     * Without content the task runs at once. Otherwise the editor is committed; a visible editor
     * with valid recipients shows the discard confirmation, whose listener discards and finishes
     * without running the task. Any other case sets showSaveToast and runs the task, so the draft
     * save on stop reports with a toast.
     */
    private void runAfterDraftCheck(final Runnable longPressRun) {
	if (!mWorkingMessage.hasContent()) {
	    // if there is no draft, skip checking and go to run process
	    longPressRun.run();
	    return;
	}

	if (isRecipientsEditorVisible()) {
	    recipientsEditor.commit(false);
	}

	// confirm to discard draft before leaving
	if (isRecipientsEditorVisible()
		&& !RecipientUtils.hasInvalid(recipientsEditor.getRecipients(),
			mWorkingMessage.isMms())) {
	    ComposeUtils.confirmDiscardDraft(this, new DiscardDraftListener());

	} else {
	    showSaveToast = true;
	    longPressRun.run();
	}

    }

    private class DiscardDraftListener implements
    DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	    mWorkingMessage.discard();

	    finish();
	}
    }

    /**
     * Finishes and starts a fresh compose screen for the given database source with no thread.
     */
    private void restartWithType(int type) {
	finish();
	Intent intent = MessageIntents.newComposeIntent(this, 0L, null, type);
	intent.putExtra("from_inside", true);
	startActivity(intent);
    }

    /**
     * The text watcher is removed too, so a hidden editor cannot trigger the recent-contacts popup
     * or send-state refreshes.
     */
    public void hideRecipientEditor() {
	if (recipientsEditorContainer != null) {
	    recipientsEditorContainer.setVisibility(View.GONE);
	}
	if (recipientsEditor != null) {
	    recipientsEditor.removeTextChangedListener(recipientTextWatcher);
	    recipientsEditor.setVisibility(View.GONE);
	}
    }

    /**
     * Acts only while the top panel is visible; it hides the panel and the recipients editor
     * together.
     */
    public void hideTopPanel() {
	if (recipientsSubjectView != null && recipientsSubjectView.getVisibility() == View.VISIBLE) {
	    recipientsSubjectView.setVisibility(View.GONE);
	    hideRecipientEditor();
	}

    }

    public boolean isRecipientsEditorVisible() {
	return ComposeValidator.isEditorVisible(recipientsEditor);
    }
    
    public RecipientsEditor getRecipientsEditor(){
    	return recipientsEditor;
    }
    public boolean isRecipientsNoInput() {
	return recipientsEditor != null && recipientsEditor.getRecipientCount() == 0;
    }

    /**
     * The redraw and send state refresh are posted with runOnUiThread, so they run on the UI
     * thread whichever thread WorkingMessage calls this from.
     */
    @Override
    public void onAttachmentChanged() {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		drawBottomPanel(false);
		msgBottomPanel.refreshSendState();
		msgBottomPanel.getAttachmentEditor().update(mWorkingMessage);

	    }
	});
    }

    /**
     * Switching to MMS shows and focuses the subject; switching back to SMS removes the subject
     * and replays the body through onTextChanged so the panel recomputes its state.
     */
    @Override
    public void onProtocolChanged(final boolean mms) {

	ComposeMessageActivity.this.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		if (mms) {
		    showFocusSubject();
		}
		showConversionToast(mms);
		if (!mms) {
		    hideSubject();
		    msgBottomPanel.onTextChanged(mWorkingMessage.getText(), 0,
			    0, mWorkingMessage.getText().length());
		}
	    }
	});
    }

    /**
     * Shows the subject field, focuses it, closes the attach panel and asks for the keyboard if it
     * is not already up.
     */
    public void showFocusSubject(){
	showSubjectEditor(true);
	subjectEditor.requestFocus();
	if (msgBottomPanel != null) {
	    msgBottomPanel.closeAttachPanel();
	    if (msgBottomPanel.isAttachPanelShown()) {
		msgBottomPanel.closeAttachPanel();
	    }
	    if (!msgBottomPanel.isKeyboardShown()) {
		AppUtil.showKeyboardDelayed(getApplicationContext(),
			subjectEditor);
	    }
	}

    }
    public boolean isSubjectShowing(){
    	return subjectView != null && subjectView.getVisibility() == View.VISIBLE;
    }
    /**
     * The subject stub is inflated on first show; a hide before any show returns without
     * inflating. The length filter takes its limit from MmsConfig.getCacheEntries.
     */
    public void showSubjectEditor(boolean show) {
	if (subjectView == null) {
	    if (!show) {
		return;
	    }
	    subjectView = ((ViewStub) findViewById(R.id.subject)).inflate();
	    if (subjectView != null) {
		subjectEditor = (EditText) findViewById(R.id.inflated_subject);
	    }
	    subjectEditor.setOnTouchListener(new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
		    if (isRecipientsEditorVisible()) {
			getRecipientsEditor().view();
		    }
		    AppUtil.showKeyboardDelayed(getApplicationContext(),
			    subjectEditor);
		    if ((msgBottomPanel != null)
			    && msgBottomPanel.isAttachPanelShown()) {
			msgBottomPanel.closeAttachPanel();
		    }
		    return false;
		}
	    });

	    subjectEditor.setHint(R.string.subject_hint);
	    subjectEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
		    MmsConfig.getCacheEntries()) });

	}
	// Shown again (e.g. when the typed subject makes the message an MMS), the subject keeps one
	// watcher, and its text and cursor stay as typed.
	subjectEditor.removeTextChangedListener(subjectTextWatcher);
	// Showing restyles the field and copies in the working message's subject only when it is
	// non-empty and differs from the field's text; hiding empties the field.
	if (show) {
	    subjectEditor.addTextChangedListener(subjectTextWatcher);
	}
	if (show) {
	    applySubjectStyle();
	    CharSequence text = getWorkingMessage().getSubject();
	    if (text != null) {
		if ((text == null || text.length() != 0) && !TextUtils.equals(text, subjectEditor.getText())) {
		    subjectEditor.setText(text);
		}
	    }
	} else {
	    subjectEditor.setText("");
	}

	// The delete-key listener is attached only while the subject is shown.
	subjectEditor.setOnKeyListener(show ? subjectKeyListener : null);

	subjectView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes the background and text colours from the current theme.
     */
    private void applySubjectStyle() {
	subjectView.setBackgroundDrawable(theme.getDrawable(
		R.drawable.cooltheme_edit_text_go_flat));
	subjectEditor.setTextColor(theme.getColorStateList(
		R.color.cooltheme_embedded_text_editor_color));
	subjectEditor.setHintTextColor(theme
		.getColorStateList(
			R.color.cooltheme_embedded_text_editor_hint_color));

    }

    /**
     * Clears the working message's subject and hides the field.
     */
    protected void clearSubject() {
	getWorkingMessage().setSubject((CharSequence) null, true);
	showSubjectEditor(false);
    }

    public void hideSubject() {
	if (subjectView != null) {
	    clearSubject();
	}
    }

    /**
     * Each run jumps to the last row, ignoring failures, and reposts after 50 ms while the counter
     * is at most 4. From setSelectionBottom(50, 1) the counter goes 2, 3, 4, 5, so there are four
     * runs in all.
     */
    private void scrollToBottomDelayed(int delayMillis) {
	if (mHandler != null) {
	    mHandler.postDelayed(new Runnable() {
		@Override
		public void run() {
		    try {
			messageListView.setSelection(messageListView
				.getCount() - 1);
		    } catch (Exception e) {
		    }
		    scrollRetryCount++;
		    if (scrollRetryCount <= 4) {
			scrollToBottomDelayed(50);
		    }
		}
	    }, delayMillis);
	}

    }

    public void setSelectionBottom(int delay, int retryCount) {
	scrollRetryCount = retryCount;
	scrollToBottomDelayed(delay);
    }

    /**
     * Clearing the compose area is posted to the UI thread through resetStateRunnable.
     */
    @Override
    public void onPreMessageSent() {
	runOnUiThread(resetStateRunnable);
    }

    /**
     * The list is touched only when it was empty before the send. If this screen uses source 0 and
     * the send reports source 1, a single-recipient message reopens compose on database 1 in a new
     * task; if it uses 1 and the send reports 0, this screen switches to 0. The list is then
     * requeried.
     */
    @Override
    public void onMessageSent(int dbSrc) {
	if (mMsgListAdapter != null && mMsgListAdapter.getCount() == 0) {
	    if (mDbSrc == 0 && dbSrc == 1) {
		final NumberList numberList = conversation
			.getNumbers();
		if (numberList != null && numberList.size() == 0
			&& recipientsEditor != null) {
		    List recipientEditorList = recipientsEditor
			    .getRecipients();
		    if (recipientEditorList != null
			    && recipientEditorList.size() == 1) {
			// An empty conversation takes its recipient from the editor when the editor holds
			// exactly one.
			numberList.add(Recipient.of((String) recipientEditorList.get(0),true));
		    }
		}
		if (numberList != null && numberList.size() == 1) {
		    String to = numberList.get(0).getAddress();
		    long threadId;
		    try {
			// Looks up or creates the thread in source 1; any failure opens the private box
			// activity and finishes this one.
			threadId = Telephony.Threads.getOrCreateThreadId(this, to,
				1);
		    } catch (Exception e) {
			Intent intent = new Intent(ComposeMessageActivity.this,
				PrivateBoxActivity.class);
			startActivity(intent);
			finish();
			return;
		    }

		    Intent intent = MessageIntents.newComposeIntent(this,
			    threadId, to,
			    1);
		    intent.putExtra("from_new_message", true);
		    intent.putExtra("from_privacy", true);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    startActivity(intent);
		    return;

		}
	    } else if (mDbSrc == 1 && dbSrc == 0) {
		mDbSrc = dbSrc;
		mBackgroundQueryHandler.setDbSrc(mDbSrc);
	    }
	    requeryList();
	}
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		if (pendingInsertText != null) {
		    if (msgBottomPanel.getEditText() != null) {
			msgBottomPanel.getEditText().getText().clear();
			msgBottomPanel
			.getEditText()
			.getText()
			.insert(0,
				SmileyHelper.getInstance().convert(
					pendingInsertText, 0));
			msgBottomPanel.insertSignature(signature);
		    }
		    pendingInsertText = null;
		}
	    }

	});
    }

    public void requeryList() {
	startMsgListQuery();
    }

    /**
     * Saves the draft before telling the user that too many MMS are unsent.
     */
    public void onMaxPendingMessagesReached() {
	saveDraftIfNeeded();
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		Toast.makeText(ComposeMessageActivity.this,
			R.string.too_many_unsent_mms, Toast.LENGTH_LONG).show();
	    }
	});
    }

    /**
     * Shows the error on the UI thread and requeries the list when it is empty.
     */
    @Override
    public void onAttachmentError(final int error) {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		mWorkingMessage
		.showAttachError(error, R.string.type_picture);
		if ((mMsgListAdapter != null)
			&& (mMsgListAdapter.getCount() == 0)) {
		    requeryList();
		}
	    }
	});
    }

    public int getLimitType() {

	return limitType;
	}

    /**
     * The dialog and its click listener are built once. A click dismisses the dialog, clears all
     * checks and leaves selection mode, then runs the action through MenuActionFactory: detail 2,
     * lock 3, copy 5, resend 4.
     */
    private void showMessageMenu() {
	if (messageMenuDialog == null) {
	    View.OnClickListener menulistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		    // Selection is cleared before the action runs, so the action works from
		    // menuMessageItem rather than from the checked rows.
		    messageMenuDialog.dismiss();
		    markAllItems(false);
		    setCheckBoxShow(4);

		    if (menuMessageItem != null) {
			if (v.getId() == R.id.composemessage_menu_detail) {
			    MenuActionFactory.perform(2, ComposeMessageActivity.this);
			    StatisticsUploader.logSimpleEvent("conver_ldetail");

			} else if (v.getId() == R.id.composemessage_menu_lock) {
			    MenuActionFactory.perform(3, ComposeMessageActivity.this);
			    StatisticsUploader.logSimpleEvent("conver_llock");

			} else if (v.getId() == R.id.composemessage_menu_copy) {
			    MenuActionFactory.perform(5, ComposeMessageActivity.this);
			} else if (v.getId() == R.id.composemessage_menu_resend) {

			    MenuActionFactory.perform(4, ComposeMessageActivity.this);
			}
		    }
		}
	    };
	    messageMenuDialog = new MoreMenuDialog(this, menulistener);
	    messageMenuDialog
	    .setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {

		    if (ComposeMessageActivity.this.mButtonBar != null) {
			View view = ComposeMessageActivity.this.mButtonBar
				.findViewById(R.id.btn6);
			if (view != null) {
			    view.setSelected(false);
			}
		    }

		}
	    });
	}
	if (!messageMenuDialog.isShowing()) {
	    // With several items checked, the single-item menu is replaced by the multi-select form.
	    // Its lock label depends on whether every selected item is locked; setLockLabel reads the
	    // same flag in the single case.
	    if (mCheckedItemCount > 1) {// multi select, hide some items

		// An empty selection leaves allLocked true.
		boolean allLocked = true;
		for (int k = 0; k < selectedItems.size(); k++) {
		    allLocked = allLocked
			    && ((MessageItem) selectedItems.get(k)).locked;
		}
		messageMenuDialog.showLockMenu(allLocked);

	    } else {
		updateMessageMenu(this.menuMessageItem);
	    }
	    messageMenuDialog.show();
	}
    }

    /**
     * && binds tighter than ||, so resend is offered for a retryable unlocked item outside the
     * notifyOnReceive multi-recipient case, or for any MMS item inside it; for example
     * notifyOnReceive set, two recipients and an MMS item gives true whatever canRetry says.
     */
    private void updateMessageMenu(MessageItem item) {
	if (item != null) {

	    boolean resendFlag = item.canRetry()&&!item.isLockedItem()
		    && (!(MmsConfig.notifyOnReceive && isMultiRecipients()))
		    || (MmsConfig.notifyOnReceive && isMultiRecipients() && item
			    .isMmsItem());
	    if (item.hasAttachment()) {

		// For items with attachments, types 1, 2, 4 and 11 enable the middle menu item when
		// the message has media parts to copy.
		switch (item.msgType) {
		case 1:
		case 2:
		case 4:
		case 11:
		    boolean enable = SmsPopupHelper.hasMediaParts(
			    this.getApplicationContext(), item.msgId,
			    mDbSrc);
		    messageMenuDialog.updateVisibility(true, enable, resendFlag);
		    break;
		default:
		    messageMenuDialog.updateVisibility(true, false, resendFlag);
		    break;
		}
	    } else {

		messageMenuDialog.updateVisibility(false, false, resendFlag);
	    }
	    if (messageMenuDialog != null) {
		messageMenuDialog.setLockLabel(item.locked);
	    }
	}
    }

    /**
     * Also sets mIsSelector, which other code reads to decide about the title bar and the menu
     * key.
     */
    public void setTopSelectViewVisible(boolean show) {
	ensureTopSelectView();
	if (show) {

	    mIsSelector = true;
	    topSelectView.setVisibility(View.VISIBLE);
	} else {
	    
		    mIsSelector = false;
		    topSelectView.setVisibility(View.GONE);

	}
    }

    /**
     * A ViewStub can be inflated only once; after that the view is found by its inflated id. Its
     * child views are cached for initButtonBar and the skin.
     */
    private void ensureTopSelectView() {
	if (topSelectView == null) {
	    ViewStub topSelectStub = (ViewStub) findViewById(R.id.compose_top_selectview_stub);
	    if (topSelectStub != null) {
		topSelectView = topSelectStub.inflate();
	    } else {
		topSelectView = findViewById(R.id.compose_top_selectview);
	    }

	    numView = (TextView) topSelectView
		    .findViewById(R.id.top_panel_title_name);
	    batchAllButton = (ImageView) topSelectView.findViewById(R.id.batch_all);
	    topBackButton = (ImageView) topSelectView.findViewById(R.id.top_panel_back_view);

	    mConversationSkin.applyTopSelectTheme();
		   }
    }

    public View getTopSelectView() {
	return this.topSelectView;
    }

    /**
     * Sets the bottom bar for the number of checked rows. One row: copy and more show, btn7 hides,
     * and the first selected item becomes menuMessageItem and shows forward. Two to five rows:
     * forward, copy and more show unless a selected item has an attachment, which leaves only
     * btn7. Zero, or six and more: only btn7 shows.
     */
    public void setButtomViewVisible(int checkedItems) {
	RelativeLayout forward = (RelativeLayout) mButtonBar.findViewById(R.id.btn4);
	RelativeLayout copy = (RelativeLayout) mButtonBar
		.findViewById(R.id.btn5);
	RelativeLayout more = (RelativeLayout) mButtonBar
		.findViewById(R.id.btn6);
	RelativeLayout delete = (RelativeLayout) mButtonBar
		.findViewById(R.id.btn7);

	if (checkedItems == 1) {

	    copy.setVisibility(View.VISIBLE);
	    more.setVisibility(View.VISIBLE);
	    delete.setVisibility(View.GONE);
	    selectedItems.clear();
	    if (mMsgListAdapter != null) {

		final Cursor cursor = mMsgListAdapter.getCursor();
		// Rows before getHiddenCount are skipped, and the scan stops at the first selected item.
		if (cursor != null && cursor.moveToPosition(mMsgListAdapter.getHiddenCount())) {
		    do {
			String msgType = cursor.getString(0);
			long msgId = cursor.getLong(1);
			MessageItem msgItem = mMsgListAdapter
				.getMessageItem(msgType, msgId, cursor);
			if (msgItem != null && msgItem.isSelected()) {
			    this.menuMessageItem = msgItem;
			    forward.setVisibility(View.VISIBLE);
			    if (this.messageMenuDialog != null) {
				updateMessageMenu(this.menuMessageItem);
			    }
			    return;
			}
		    } while (cursor.moveToNext());
		}

	    }
	} else {
	    delete.setVisibility(View.VISIBLE);

	    if (checkedItems > 1 && checkedItems < 6) {
		forward.setVisibility(View.VISIBLE);
		copy.setVisibility(View.VISIBLE);
		more.setVisibility(View.VISIBLE);
		delete.setVisibility(View.GONE);

		refreshSelectedItems();
		for (int k = 0; k < selectedItems.size(); k++) {
		    if (((MessageItem) selectedItems.get(k)).hasAttachment()) {

			forward.setVisibility(View.GONE);
			copy.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
			delete.setVisibility(View.VISIBLE);

		    }
		}

	    } else {
		forward.setVisibility(View.GONE);
		copy.setVisibility(View.GONE);
		more.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Inflated once. One listener serves every button; it acts only when something is checked,
     * except for the back and select-all buttons, and maps btn2, forward, copy and btn7 to
     * BatchDispatcher codes 1, 4, 3 and 2.
     */
    public void initButtonBar() {
	if (mButtonBar == null) {
	    mButtonBar = ((ViewStub) findViewById(R.id.button_bar)).inflate();
	    final RelativeLayout delete = (RelativeLayout) mButtonBar
		    .findViewById(R.id.btn2);
	    final RelativeLayout forward = (RelativeLayout) mButtonBar.findViewById(R.id.btn4);
	    final RelativeLayout copy = (RelativeLayout) mButtonBar
		    .findViewById(R.id.btn5);
	    final RelativeLayout more = (RelativeLayout) mButtonBar
		    .findViewById(R.id.btn6);
	    final RelativeLayout alldelete = (RelativeLayout) mButtonBar
		    .findViewById(R.id.btn7);

	    View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    if (mCheckedItemCount != 0 || v.equals(topBackButton)
			    || v.equals(batchAllButton)) {
			if (v.equals(delete)) {
			    BatchDispatcher.dispatch(1, ComposeMessageActivity.this);
			    StatisticsUploader.logSimpleEvent("conver_ldelete");
			} else if (v.equals(forward)) {
			    BatchDispatcher.dispatch(4, ComposeMessageActivity.this);
			    StatisticsUploader.logSimpleEvent("conver_lforward");
			} else if (v.equals(copy)) {
			    BatchDispatcher.dispatch(3, ComposeMessageActivity.this);
			    StatisticsUploader.logSimpleEvent("conver_lcopy");

			} else if (v.equals(alldelete)) {
			    BatchDispatcher.dispatch(2, ComposeMessageActivity.this);

			} else if (v.equals(more)) {
			    showMessageMenu();
			    v.setSelected(true);
			} else if (v.equals(topBackButton)) {
			    markAllItems(false);
			    setCheckBoxShow(4);
			} else if (v.equals(batchAllButton)) {
			    // Select-all toggles: when everything is marked it unmarks and leaves selection
			    // mode; otherwise it marks every row, sets the count to the adapter's row count
			    // and updates the bar.
			    if (isMarkAll) {
				markAllItems(false);
				mCheckedItemCount = 0;
				setCheckBoxShow(4);
			    } else {
				markAllItems(true);
				mCheckedItemCount = mMsgListAdapter.getCount();
				setButtomViewVisible(mCheckedItemCount);
				StatisticsUploader.logSimpleEvent("conver_lall");
			    }
			    
			}
		    }

		}
	    };
	    ensureTopSelectView();
	    topBackButton.setOnClickListener(buttonListener);
	    batchAllButton.setOnClickListener(buttonListener);
	    delete.setOnClickListener(buttonListener);
	    forward.setOnClickListener(buttonListener);
	    copy.setOnClickListener(buttonListener);
	    more.setOnClickListener(buttonListener);
	    alldelete.setOnClickListener(buttonListener);

	    mConversationSkin.applyBottomBarTheme();
	}

    }

    public View getBottomBar() {
	return this.mButtonBar;
    }

    /**
     * Fills names and addrs from the conversation's numbers or, when it has none, from the working
     * message's recipient strings. Null entries and numbers that PhoneNumberValidator rejects are
     * skipped, and a missing name falls back to the number. Returns true when a recipient list
     * existed, even if every entry was skipped.
     */
    private boolean collectRecipientNumbers(ArrayList<String> names,
	    ArrayList<String> addrs) {
	boolean isValidRecipient = false;
	if (conversation != null) {
	    NumberList recipients = conversation.getNumbers();
	    if ((recipients == null || recipients.size() == 0)
		    && mWorkingMessage != null) {

		List collectedRecipients = mWorkingMessage
			.getRecipientStrings();
		if (collectedRecipients != null)
		    recipients = NumberList.fromList(collectedRecipients,true);
	    }

	    if (recipients != null) {
		int recipientCount = recipients.size();
		for (int i = 0; i < recipientCount; i++) {
		    Recipient recipient = recipients
			    .get(i);
		    if (recipient == null) {
			continue;
		    }
		    String myNum = recipient.getAddress();
		    String myName = recipient.getName();
		    if (myNum == null
			    || !PhoneNumberValidator.isValid(myNum)) {
			continue;
		    }
		    addrs.add(myNum);
		    if (myName == null) {
			names.add(myNum);
		    } else {
			names.add(myName);
		    }
		}
		isValidRecipient = true;
	    }
	}
	return isValidRecipient;

    }

    /**
     * Rebuilds selectedItems from the cursor, starting after the adapter's hidden rows and
     * creating items from the cursor when they are not cached.
     */
    private void refreshSelectedItems() {
	selectedItems.clear();
	final Cursor cursor = mMsgListAdapter.getCursor();
	if (cursor != null && cursor.moveToPosition(mMsgListAdapter.getHiddenCount())) {
	    do {
		MessageItem msgItem = getMessageItem(cursor.getString(0),
			cursor.getLong(1), true);
		if (msgItem != null && msgItem.isSelected()) {
		    selectedItems.add(msgItem);
		}
	    } while (cursor.moveToNext());
	}
    }

    /**
     * Re-checks rows whose message id matches an entry in selectedItems and then clears the list;
     * it is the counterpart of refreshSelectedItems, which the scroll listener calls before
     * loading more.
     */
    public void setSelectCheckOn() {
	final Cursor cursor = mMsgListAdapter.getCursor();
	if (cursor != null && cursor.moveToPosition(mMsgListAdapter.getHiddenCount())) {
	    do {
		MessageItem msgItem = getMessageItem(cursor.getString(0),
			cursor.getLong(1), true);
		if (msgItem != null) {
		    for (int i = 0; i < selectedItems.size(); i++) {
			if (msgItem.getMessageId() == ((MessageItem) selectedItems
				.get(i)).getMessageId()) {
			    msgItem.setChecked(true);
			}
		    }

		}
	    } while (cursor.moveToNext());
	}
	selectedItems.clear();
    }

    /**
     * Checks or unchecks every list position and returns true when the list has at least one row.
     */
    public boolean setAllItemCheck(boolean ischecked) {
	boolean isAllItemChecked = false;
	ListView listView = messageListView;
	if (messageListView != null) {
	    int count = listView.getCount();
	    for (int i = 0; i < count; i++) {
		listView.setItemChecked(i, ischecked);
	    }

	    if (mMsgListAdapter != null)
		mMsgListAdapter.notifyDataSetChanged();

	    isAllItemChecked = (count != 0);

	}
	return isAllItemChecked;
    }

    /**
     * Marks the list view and every adapter item after the hidden rows, and records the state in
     * isMarkAll for the select-all toggle.
     */
    private void markAllItems(boolean ischecked) {
	isMarkAll = ischecked;
	messageListView.markOrCancelAll(ischecked);
	final Cursor cursor = mMsgListAdapter.getCursor();
	if (cursor.moveToPosition(mMsgListAdapter.getHiddenCount())) {
	    do {
		MessageItem msgItem = getMessageItem(cursor.getString(0),
			cursor.getLong(1), true);
		if (msgItem != null) {
		    msgItem.setChecked(ischecked);

		}
	    } while (cursor.moveToNext());
	}

    }

    /**
     * 0 enters selection mode (bottom bar shown, compose panel hidden, one row counted) and 4
     * leaves it (title bar back, count 0); other values are only forwarded to the list and
     * adapter.
     */
    public void setCheckBoxShow(int checkShow) {
	if (messageListView != null) {
	    messageListView.setCheckBoxShow(checkShow);
	}
	if (mMsgListAdapter != null) {
	    mMsgListAdapter.setCheckBoxMode(checkShow);
	}
	if (checkShow == 0) {
	    this.mCurState = 2002;

	    if (mButtonBar != null) {
		mButtonBar.setVisibility(View.VISIBLE);
	    }

	    this.mCheckedItemCount = 1;
	    bottomPanelView.setVisibility(View.GONE);

	} else if (checkShow == 4) {
	    this.mCurState = KCOMMONSTATE;
	    if (mButtonBar != null) {
		mButtonBar.setVisibility(View.GONE);
	    }

	    setTopSelectViewVisible(false);
	    mTitleView.setVisibility(View.VISIBLE);
	    this.mCheckedItemCount = 0;
	    bottomPanelView.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Starts an asynchronous delete of the thread with token 1801, shows the given dialog id while
     * ignoring any failure, and requeries contact data for the thread in the handler's database.
     */
    public void deleteThread(long threadId,
	    AdvancedAsyncQueryHandler queryHandler, final int showDailog,
	    boolean deleteAll) {
	ArrayList<Long> list = new ArrayList<Long>();
	list.add(Long.valueOf(threadId));
	Conversation.startDelete(queryHandler, 1801, false,
		threadId);
	try {
	    showDialog(showDailog);
	} catch (Exception e) {
	}
	ContactRefresher.forDb(queryHandler.getDbSrc()).requery(threadId, false);
    }

    /**
     * replace releases the current slideshow first. Codes 8, 25 and 99 go to
     * AttachDispatcher.dispatchToAttach as 12, 10 and 160, 28 hands 161 to dispatchAttached, 18
     * opens the contact picker and 22 the phrase list; each logs an event, and other codes do
     * nothing.
     */
    public void addAttachment(int type, boolean replace, boolean fromShare) {
	SlideshowModel slideShow = mWorkingMessage.getSlideshow();
	if (replace && slideShow != null) {
	    WorkingMessage.releaseSlideshow(slideShow);
	}
	switch (type) {
	case 8:
	    AttachDispatcher.dispatchToAttach(12, ComposeMessageActivity.this);
	    StatisticsUploader.logSimpleEvent("conver_avideo");
	    break;
	case 18:
	    // API level 8 and above picks request 27 unless dual SIM is enabled with SIM id column 3,
	    // which uses 19; onActivityResult handles both.
	    if (Build.VERSION.SDK_INT >= 8 && (!DualSimUtil.isDualSimEnabled(this) || DualSimUtil.getSimIdColumn() != 3)) {
		launchComposeIntent(27, null, null);
	    } else {
		launchComposeIntent(19, null, null);
	    }
	    StatisticsUploader.logSimpleEvent("conver_acontact");
	    break;
	case 22:
	    insertCommonPhrase(2);
	    StatisticsUploader.logSimpleEvent("conver_atext");
	    break;
	case 25:
	    AttachDispatcher.dispatchToAttach(10, ComposeMessageActivity.this);
	    StatisticsUploader.logSimpleEvent("conver_aphoto");
	    break;
	case 28:
	    AttachDispatcher.dispatchAttached(161, this, mWorkingMessage, null);
	    StatisticsUploader.logSimpleEvent("conver_add_subject");
	    break;
	case 99:
	    AttachDispatcher.dispatchToAttach(160, ComposeMessageActivity.this);
	    StatisticsUploader.logSimpleEvent("conver_avoice");
	    break;
	default:
	    break;
	}
    }

    /**
     * A pending attachment is committed first, whatever the result. Request 101 comes from the
     * private-box lock screen started before sending, so a successful result sends.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
	    Intent data) {
	int index = 0;
	startingActivityForResult = false;

	if (mWorkingMessage.hasPendingAttach()) {
	    mWorkingMessage.commitPendingAttach();
	}

	if (requestCode == 101 && resultCode == RESULT_OK) {
	    sendAndCleanup();
	}
	
	// Request 10001 returning OK reapplies the conversation skin.
	if (resultCode == RESULT_OK && requestCode == 10001) {
		refreshConversationSkin();
	}
	// Requests 10 and 12 also report to ChannelConfig, whatever the result.
	if (requestCode == 10 || requestCode == 12) {
	    ChannelConfig.getInstance().handleResult(this.getApplicationContext(), ChannelConfig.RESULT_FLAG);
	}
	// Request 156 with a "removeData" list removes the current attachment.
	if (requestCode == 156 && resultCode == RESULT_OK && data != null
		&& data.getStringArrayListExtra("removeData") != null) {
	    mWorkingMessage.removeAttachment();
	}

	// Requests 100 and 21 are handled whatever the result, 11 and 157 need RESULT_OK, and every
	// other code needs non-null data. So a cancelled capture (157) is ignored, but a cancelled 100
	// still reaches the switch and finishes the activity.
	if (requestCode == 100 || requestCode == 21
		|| (requestCode != 11 && requestCode != 157 ? data != null : resultCode == RESULT_OK)) {
	    switch (requestCode) {
	    case 10:
	    case 12:
	    case 13:
	    case 160:
		AttachDispatcher.dispatchAttached(requestCode, ComposeMessageActivity.this, mWorkingMessage, data);
	    	break;
	    case 17:
		if (data.getBooleanExtra("exit_ecm_result", false)) {
		    this.handleSendAction(false);
		}
		break;
	    case 19:
	    case 27:
		if (resultCode == RESULT_OK) {
		    // Type 27 attaches one vCard file, labelled with the contact's name for one id or with
		    // up to three joined names for several; type 19 instead inserts each contact's card
		    // text into the body.
		    if (data.getIntExtra("vcard_type", 19) == 27) {
			long[] ids = data.getLongArrayExtra("ids");
			if (ids.length == 1) {
			    ContactDataItem cardItem = ContactCacheManager2
				    .getInstance().getContactCache()
				    .getContactById(ids[0]);
			    if (cardItem == null) {
				break;
			    }

			    String displayName = cardItem.getName();
			    Uri dataUri = VCardContactLoader.getInstance().load(
				    this, ids[0], displayName);
			    mWorkingMessage.attachVCard(dataUri);
			} else if (ids.length >= 2) {
			    StringBuilder displayName = new StringBuilder();
			    // At most three names go into the label; with five ids it is built from the first
			    // three as "A,B,C".
			    int jCounter = Math.min(ids.length, 3);
			    for (; index < jCounter; index++) {
				ContactDataItem cardItem = ContactCacheManager2
					.getInstance().getContactCache()
					.getContactById(ids[index]);
				if (cardItem == null) {
				    break;
				}
				displayName.append(cardItem.getName());
				if (index != (jCounter - 1)) {
				    displayName.append(",");
				}
			    }
			    Uri dataUri = VCardContactLoader.getInstance().load(
				    this, ids, Uri.encode(displayName.toString()));
			    mWorkingMessage.attachVCard(dataUri);

			}
		    } else {
			long[] ids = data.getLongArrayExtra("ids");
			for (; index < ids.length; index++) {
			    ContactDataItem cardItem = ContactCacheManager2
				    .getInstance().getContactCache()
				    .getContactById(ids[index]);
			    if (cardItem != null) {
				setComposeText(cardItem.getCardString(this));
			    }
			}
		    }
		    SelectionManager.getInstance("cache1").clear();

		}
		break;
	    case 20:
		if (resultCode == RESULT_OK) {
		    // Each picked number is normalized; phone numbers lose separators, while addresses
		    // with the chat suffix checked here keep their form and the original recipient is
		    // reloaded. Numbers that normalize to null are dropped.
		    String[] numbers = data.getStringArrayExtra("numbers");
		    List list = new ArrayList<>();
		    for (int k = 0; k < numbers.length; k++) {
			String normalized = PhoneNumberHelper.normalizeNumber(numbers[k], getApplicationContext());
			if (normalized != null) {
			    if (!normalized.contains("@go.chat")) {
				normalized = PhoneNumberUtils.stripSeparators(normalized);
			    } else {
				String original = numbers[k];
				if (original != null) {
				    Recipient chatRecipient = Recipient.of(original, false);
				    if (chatRecipient != null) {
					chatRecipient.reload();
				    }
				}
			    }
			    // The entry's name falls back to the normalized number when the contact name is
			    // empty.
			    Recipient recipient = Recipient.of(normalized, true);
			    recipient.setName(normalized);
			    String name = recipient.getName();
			    if (TextUtils.isEmpty(name)) {
				name = normalized;
			    }
			    list.add(new RecipientEntry(name, normalized));
			}
		    }
		    // The editor enters edit mode before the entries are added, then the keyboard is
		    // requested; two or more recipients may show the mixed-type tip.
		    recipientsEditor.edit();
		    recipientsEditor.add(list);

		    AppUtil.showKeyboardDelayed(getApplicationContext(),
			    recipientsEditor.getTextView());
		    if (recipientsEditor.getRecipientCount() >= 2) {
			checkMultiTypeTips();
		    }
		    SelectionManager.getInstance("cache1").clear();
		}
		break;
	    case 21:
	    case 100:
		// Codes 100 and 21 come from the lock screen; without RESULT_OK the activity finishes,
		// otherwise notifications are refreshed.
		if (resultCode != RESULT_OK) {
		    finish();
		    break;
		}
		MessagingNotification.updateNotifications(getApplicationContext(),
			false, false, mDbSrc);
		break;
	    case 157:
		handleCaptureIntent(data);
		break;
	    case 158:
		attachMediaFromIntent(data);
		break;
	    default:
		break;
	    }
	}

    }
    private void setComposeText(final CharSequence text) {
	msgBottomPanel.insertText(text);
    }

    /**
     * An empty result list removes the current attachment. One file is attached directly as an
     * image from its thumbnail path; several are attached on a background thread, limited to ten
     * slides in total.
     */
    private void handleAttachmentResult(final Intent data) {

	if (data != null) {
	    final ArrayList fileInfoList = data
		    .getParcelableArrayListExtra("result_arraylist");
	    if (fileInfoList.isEmpty()) {
		// remove attachment
		if (mWorkingMessage != null && mWorkingMessage.hasAttachments()) {
		    mWorkingMessage.removeAttachment();
		}

	    } else {
		// Sets the limit mode to 16385 and shows the subject field before anything is attached.
		limitType = 16385;
	    	showSubjectEditor(true);
		// a single image is attached directly
		if (fileInfoList.size() == 1) {
		    Bundle fileInfo = (Bundle) fileInfoList.get(0);
		    FileInfo file = new FileInfo(fileInfo);

		    // without a thumbnail nothing is attached
		    if (TextUtils.isEmpty(file.thumbnailPath)) {
			if (mWorkingMessage != null) {
			    mWorkingMessage.removeAttachment();
			}

		    } else {
			// The thumbnail file is what gets attached.
			Uri imageUri = Uri.fromFile(new File(file.thumbnailPath));
			mWorkingMessage.attachImage(msgBottomPanel.getMessageHandler(),imageUri, false);

		    }
		    return;
		}

		// deal with multi selected images
		final SlideshowModel slideshow = mWorkingMessage.getSlideshow();
		// For example 4 existing slides and 8 picked files make 12, more than 10, so 6 are
		// attached and the toast reports 10 and 6.
		int slideshowCount = slideshow != null ? slideshow.size() : 0;

		int sendCount = fileInfoList.size();
		if (sendCount + slideshowCount > 10) {
		    sendCount = Math.min(10 - slideshowCount, sendCount);
		    String warningMsg = getString(
			    R.string.too_many_attachments,
			    "10", "" + sendCount);
		    Toast.makeText(this, warningMsg, Toast.LENGTH_LONG).show();
		}
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.adding_attachments_title)
		.setMessage(R.string.adding_attachments).create();

		final Runnable dialogRun = new Runnable() {
		    @Override
		    public void run() {
			dialog.show();

		    }   
		};
		// The progress dialog appears only if attaching takes longer than a second; the worker
		// removes the pending show and dismisses the dialog when done. A file without a thumbnail
		// stops the loop and removes the attachment.
		msgBottomPanel.getMessageHandler().postDelayed(dialogRun, 1000L);

		final int count = sendCount;

		new Thread(new Runnable() {

		    @Override
		    public void run() {
			for (int i = 0; i < count; i++) {
			    final Bundle file = (Bundle) fileInfoList.get(i);
			    FileInfo fileItem = new FileInfo(file);
			    if (!TextUtils.isEmpty(fileItem.thumbnailPath)) {
				    Uri imageUri = Uri.fromFile(new File(fileItem.thumbnailPath));
					attachMediaUri("image/*", imageUri, true);
			    } else{
				    if (mWorkingMessage != null) {
					mWorkingMessage.removeAttachment();
				    }
					break;
			    }
			}   

			msgBottomPanel.getMessageHandler().removeCallbacks(dialogRun);
			dialog.dismiss();
		    }
		}, "handleSendIntentThread").start();

	    }
	}
    }

    /**
     * A capture that returned the temporary scrap file, or no data at all, is renamed to a
     * timestamped .3gp file and registered with the thumbnail manager. The "mms_type" extra
     * updates limitType; 16386 hides the subject and any other value shows it.
     */
    private void handleCaptureIntent(final Intent data) {

	Uri uri;

	if (data != null && data.getData() != null) {

	    uri = data.getData();

	    if (uri.toString().equalsIgnoreCase(
		    TempFileProvider.SCRAP_CONTENT_URI.toString())) {
		String fileSuffix = ".3gp";
		String fileName = "" + System.currentTimeMillis();
		uri = TempFileProvider.renameScrapFile(fileSuffix, fileName,
			this);
		MmsApp.getMmsApp().getThumbnailManager().register(uri);
	    }
	} else {
	    String fileSuffix = ".3gp";
	    String fileName = "" + System.currentTimeMillis();

	    uri = TempFileProvider
		    .renameScrapFile(fileSuffix, fileName, this);
	    MmsApp.getMmsApp().getThumbnailManager().register(uri);
	}

	if (data != null) {
	    limitType = data.getIntExtra("mms_type", limitType);
	    if (limitType == 16386) {
		hideSubject();
	    }else{
	    showSubjectEditor(true);
	    }
	}
	mWorkingMessage.attachMedia(uri, false);

    }

    /**
     * Applies "mms_type" as handleCaptureIntent does and attaches the returned URI; results
     * without a data URI are ignored.
     */
    private void attachMediaFromIntent(final Intent data) {
	if (data != null && data.getData() != null) {
	    limitType = data.getIntExtra("mms_type", limitType);
	    if (limitType == 16386) {
		hideSubject();
	    }else{
	    showSubjectEditor(true);
	    }
	    mWorkingMessage.attachUri(data.getData());
	}
    }

    /**
     * Returns false unless the Intent has "forwarded_message". A "msg_uri" loads the whole message
     * with the Intent's subject; otherwise "sms_body" becomes the text, and "gomms" attaches
     * "gomms_uri" by "gomms_type": 1 as an image, 2 as a file, 3 as a video.
     */
    private boolean handleForwardedMessage() {
	Intent intent = getIntent();

	if (!intent.getBooleanExtra("forwarded_message", false)) {
	    return false;
	}

	Uri uri = (Uri) intent.getParcelableExtra("msg_uri");
	if (uri != null) {

	    forwardedMessage = true;
	    WorkingMessage loaded = WorkingMessage.load(this, uri);
	    if (loaded != null) {

		// A loaded forward sets the limit mode to 16385, which makes drawTopPanel show the subject
		// field.
		limitType = 16385;
		mWorkingMessage = loaded;

		mWorkingMessage.setSubject(
			intent.getStringExtra("subject"), false);
	    }
	} else {
	    String body = intent
		    .getStringExtra("sms_body");
	    if (body != null) {
		mWorkingMessage.setText(intent
			.getStringExtra("sms_body"));
		if (msgBottomPanel != null) {
		    if (msgBottomPanel.getEditText() != null) {
			msgBottomPanel.getEditText().setText(body);
		    }
		}
	    }
	    boolean convertToMms = intent.getBooleanExtra("gomms",
		    false);
	    if (convertToMms) {
		// Converting to MMS sets the limit mode to 16386.
		limitType = 16386;
		Uri mmsUri = (Uri) intent
			.getParcelableExtra("gomms_uri");
		int mmsType = intent
			.getIntExtra("gomms_type", -1);
		switch (mmsType) {
		case 1:
		    mWorkingMessage.attachImage(msgBottomPanel.getMessageHandler(),
			    mmsUri, false);
		    break;
		case 2:
		    mWorkingMessage.attachFile(mmsUri, false, false);
		    
		    break;
		case 3:
		    mWorkingMessage.attachVideo(mmsUri, false);
		    break;
		default:
		    break;
		}
	    }
	}

	// Dropping the cursor empties the old list and the checked count restarts at 0; the next query
	// fills the list again.
	mMsgListAdapter.changeCursor(null);

	mCheckedItemCount = 0;

	return true;
    }

    /**
     * Handles ACTION_SEND with one stream or plain text, and ACTION_SEND_MULTIPLE with streams
     * attached on a background thread and capped at ten slides as in handleAttachmentResult.
     * Returns true only when one of these was applied.
     */
    private boolean handleSendIntent(final Intent intent) {

	Bundle extras = intent.getExtras();

	if (extras == null) {
	    return false;
	}

	final String type = intent.getType();
	String action = intent.getAction();

	boolean handled = false;
	if (Intent.ACTION_SEND.equals(action)) {
	    if (extras.containsKey(Intent.EXTRA_STREAM)) {

		final Uri streamUri = (Uri) extras
			.getParcelable(Intent.EXTRA_STREAM);
		// Posting defers the attach until the current setup in restoreState has returned.
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
			attachSharedUri(streamUri, type, intent);
		    }
		});

		handled = true;
	    } else {

		if (extras.containsKey(Intent.EXTRA_TEXT)) {
		    mWorkingMessage.setText(extras
			    .getString(Intent.EXTRA_TEXT));
		    handled = true;
		}
	    }
	} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
		&& extras.containsKey(Intent.EXTRA_STREAM)) {

	    final SlideshowModel slideshow = mWorkingMessage.getSlideshow();
	    final ArrayList list = extras
		    .getParcelableArrayList(Intent.EXTRA_STREAM);
	    int slideshowCount = slideshow != null ? slideshow.size() : 0;

	    int filterCount = list.size();

	    if (filterCount + slideshowCount > 10) {
		filterCount = Math.min(10 - slideshowCount, filterCount);
		String warningMsg = getString(
			R.string.too_many_attachments,
			Integer.valueOf(10), Integer.valueOf(filterCount));
		Toast.makeText(this, warningMsg, Toast.LENGTH_LONG).show();
	    }
	    final AlertDialog dialog = new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle(R.string.adding_attachments_title)
	    .setMessage(R.string.adding_attachments).create();

	    final Runnable dialogRun = new Runnable() {
		@Override
		public void run() {
		    dialog.show();

		}
		   
	    };
	    msgBottomPanel.getMessageHandler().postDelayed(dialogRun, 1000L);
	    final int count = filterCount;   

	    new Thread(new Runnable() {
		@Override
		public void run() {

		    for (int i = 0; i < count; i++) {

			Parcelable uri = (Parcelable) list.get(i);
			attachMediaUri(type, (Uri) uri, true);

		    }
		    msgBottomPanel.getMessageHandler().removeCallbacks(dialogRun);
		    dialog.dismiss();

		}
	    }, "handleSendIntentThread").start();

	    handled = true;
	}

	return handled;
    }

    /**
     * vCard MIME types attach directly; anything else opens the media editor with the original
     * Intent.
     */
    private void attachSharedUri(Uri uri, final String type,
	    final Intent intent) {
	if ((uri == null) || TextUtils.isEmpty(type)) {
	    return;
	}
	final String vCard = "text/x-vcard";
	if (vCard.equals(type) || "text/x-vCard".equals(type)) {

	    mWorkingMessage.attachVCard(uri);
	    return;
	} else {
	    MessageIntents.startMediaEditor(ComposeMessageActivity.this, uri, type,
		    intent);
	}
    }

    private void attachMediaUri(String type, Uri uri, boolean unSupportedFile) {

	if (type == null || uri == null) {
	    return;
	}

	boolean wildcard = "*/*".equals(type);

	if (type.startsWith("image/")
		|| (wildcard && uri.toString().startsWith(imageContentUri))) {

	    mWorkingMessage.attachImage(msgBottomPanel.getMessageHandler(), uri, unSupportedFile);
	} else if (type.startsWith("video/")
		|| (wildcard && uri.toString().startsWith(videoContentUri))) {
	    mWorkingMessage.attachMedia(uri, unSupportedFile);

	}

    }

    private String getFormattedString(int textResId, String parameter) {
	return getResources().getString(textResId, parameter);
    }

    private void setInputEnabled(boolean enabled) {
	final EditText inputEditText = msgBottomPanel.getEditText();
	if (inputEditText != null) {
		inputEditText.setEnabled(enabled);
	}
    }

    /**
     * Resets the input views, hides the text field and emoji button while a slideshow is attached,
     * and copies the working message text in with the signature. Input stays disabled while a
     * draft loads, or when the app must be the default SMS app and is not.
     */
    public void drawBottomPanel(boolean isChange) {

	msgBottomPanel.resetInputViews();

	if (mWorkingMessage.hasSlideshow()) {
	    msgBottomPanel.getEditText().setVisibility(View.INVISIBLE);
	    msgBottomPanel.getEmojiButton().setVisibility(View.INVISIBLE);
	}

	bottomPanelContainer.setVisibility(View.VISIBLE);
	if (doubleSim
		&& msgBottomPanel.getInputArea().getVisibility() != View.VISIBLE) {
	    msgBottomPanel.getInputArea().setVisibility(View.VISIBLE);
	}

	CharSequence charSequence = mWorkingMessage.getText();
	if (charSequence != null) {

	    // Set the text in the composer if any.
	    msgBottomPanel.getEditText().setTextKeepState(charSequence);
	    msgBottomPanel.insertSignature(signature);
	} else {

	    msgBottomPanel.getEditText().setText("");
	}

	if (!draftLoading
		&& (!SmsCompat.isDefaultSmsRequired() || SmsCompat.isDefaultSms(this))) {
	    setInputEnabled(true);

	} else {

	    setInputEnabled(false);
	}
    }

    /**
     * The subject shows when the working message has one or limitType is 16385.
     */
    public void drawTopPanel() {
	boolean showSubject = mWorkingMessage.hasSubject() || limitType == 16385;
	showSubjectEditor(showSubject);
    }

    private void resetTopPanel() {
	hideTopPanel();
	showTitleView();
    }

    public void doSendSms() {
	confirmSendMessageIfNeeded();
    }

    /**
     * isPrivateBoxRecipients returns true for ordinary recipients, so those, or any send while
     * DevSettingsTip is enabled, go out at once; a private number first passes through
     * verifyPrivateBoxPassword.
     */
    private void sendMessage() {

	if (isPrivateBoxRecipients() || DevSettingsTip.enabled) {
	    sendAndCleanup();
	    return;
	}

	verifyPrivateBoxPassword();

    }

    /**
     * Both branches send; a send from the recipients editor also recomputes the header mode, hides
     * the top panel and returns mCurState to KCOMMONSTATE.
     */
    private void sendAndCleanup() {
	if (!isRecipientsEditorVisible()) {
	    handleSendAction(true);
	} else {
	    handleSendAction(true);

	    checkComposeMessageState();
	    resetTopPanel();
	    
	    mCurState = KCOMMONSTATE;
	}

    }

    // returns false when the single recipient is a private box number
    private boolean isPrivateBoxRecipients() {

	// Checked only when the editor is visible or the conversation has no messages. Without an
	// editor the conversation's numbers are used, and a null recipient list falls back to the
	// editor's raw text. Exactly one private number counts; any Throwable is caught and leaves the
	// result true.
	try {
	    if (isRecipientsEditorVisible()
		    || (getConv() != null && getConv().getMsgCount() == 0)) {
		RecipientsEditor editor = getReceEditor();
		List recipients;
		if (editor == null) {
		    String[] recipientsArray = getConv().getNumbers()
			    .toStringArray();
		    recipients = new ArrayList<String>();
		    for (int k = 0; k < recipientsArray.length; k++) {
			recipients.add(recipientsArray[k]);
		    }

		} else {
		    // Committing turns typed text into recipients before they are read.
		    editor.commit(false);
		    recipients = editor.getRecipients();
		}
		boolean isPrivateBoxMode;
		if (recipients == null) {
		    isPrivateBoxMode = PrivateBoxChecker.isPrivateNumber(editor
			    .getTextView().getEditableText().toString());
		} else {
		    isPrivateBoxMode = recipients.size() == 1
			    && PrivateBoxChecker.isPrivateNumber((String) recipients.get(0));

		}
		if (isPrivateBoxMode) {
		    privateBoxOpened = true;
		    return false;
		}
	    }
	} catch (Throwable t) {
	    String stackTraceString = Loger.getStackTraceString(t);
	    if (stackTraceString != null) {
		stackTraceString.replace("\n", "<br>");
	    }
	}
	return true;
    }

    private void verifyPrivateBoxPassword() {

	TagInfo boxByType = MessageBoxEng.getInstance().getBoxByType(8);

	// The lock screen starts only when the box returned for type 8 is locked, uses lock type 3 and
	// has a password. Otherwise no lock stands in the way and the message is sent at once.
	if (boxByType != null && boxByType.locked && MmsConfig.getPrivateBoxLockType(this) == 3
			&& boxByType.password != null) {
		    // Request code 101 is handled in onActivityResult, which sends on RESULT_OK.
		    LockScreenHelper.launchForResult(this,
		    boxByType.password,
		    101,
		    boxByType.getLabel());
	} else {
	    sendAndCleanup();
	}

    }

    /**
     * Runs the text through SmileyHelper and restores the previous selection range; empty text is
     * left alone.
     */
    public static void analysisEditText(Activity activity, EditText editText) {

	if (editText != null) {
	    int start = editText.getSelectionStart();
	    int end = editText.getSelectionEnd();
	    CharSequence text = editText.getText();
	    if (text != null && text.length() > 0) {

		editText.setText(SmileyHelper.getInstance().convert(text, 0));

		editText.setSelection(start, end);
	    }
	}

    }

    private View recipientsSubjectView;

    private View.OnClickListener headViewClickListener;

    /**
     * Finds the list, panels and title buttons, creates and initializes the bottom editor if
     * needed, and schedules hideBottomPanelTask after one second. The empty view is set only when
     * opened from a contact.
     */
    private void initMessageViews() {
	messageListView = (MessageListView) findViewById(R.id.history);

	messageListView.setDivider(null);
	RelativeLayout rl = (RelativeLayout)findViewById(R.id.empty_rl);

	if(fromContact){
		messageListView.setEmptyView(rl);
	}
	bottomPanelContainer = findViewById(R.id.compose_message_bottom_panel);
	senderNamePanel = findViewById(R.id.sender_name_panel);
	phoneButton = (ImageView) findViewById(R.id.phone_button);
	moveButton = (ImageView) findViewById(R.id.composemessage_move_menu);
	mTitleView = findViewById(R.id.chatroom_title_panel);
	topBackView = findViewById(R.id.top_back_view);
	nameView = (TextView) findViewById(R.id.sender_name);
	moveButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		openOrCloseMenu();
	    }
	});
	topBackView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (msgBottomPanel != null) {
		    msgBottomPanel.hideKeyboard();
		}
		backupAction();
	    }
	});
	messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

	if (msgBottomPanel == null) {
	    msgBottomPanel = new ComposeMessageEditor(this, composeMainView,
		    composeEventListener);
	}
	msgBottomPanel.init();

	mHandler.postDelayed(hideBottomPanelTask, 1000L);

	bottomPanelView = findViewById(R.id.compose_message_bottom_panel);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
	return super.dispatchKeyEvent(event);
    }

    private ImageView phoneButton;
    private ImageView moveButton;

    /**
     * Hooks the phone button to dial the single recipient; the attach panel is closed first when
     * MmsConfig.autoRetrieve is set.
     */
    public void setPhoneButtonListener(
	    final CharSequence positiveButtonText) {
	final ImageView callBtn = (ImageView) findViewById(R.id.phone_button);
	callBtn.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (MmsConfig.autoRetrieve && msgBottomPanel.isAttachPanelShown()) {
		    msgBottomPanel.closeAttachPanel();
		}

		callPhoneNumber();
		StatisticsUploader.logSimpleEvent("conver_phone");
	    }
	});
    }

    /**
     * Dials only when there is exactly one recipient and none of them is flagged.
     */
    private void callPhoneNumber() {
	if (isSingleRecipient()) {
	    NumberList recipients = getRecipients();
	    Recipient recipient = recipients.get(0);
	    if (recipient != null) {
		String dial = recipient.getDialNumber();
		PackageUtil.dialNumber(this, dial); // call
	    }
	}
    }

    private boolean isSingleRecipient() {
	NumberList recipients = getRecipients();
	return recipients.size() == 1 && !recipients.hasFlagged();
    }

    /**
     * Locked messages get the locked-message title and text.
     */
    private void confirmDeleteDialog(DialogInterface.OnClickListener listener,
	    boolean locked) {
	DialogUtil.showConfirm(this,
		locked ? R.string.confirm_dialog_locked_title
			: R.string.delete,
			locked ? R.string.confirm_delete_locked_message
				: R.string.confirm_delete_message, listener);
    }

    /**
     * date is in milliseconds; a negative value picks the text without a timestamp.
     */
    void showUndeliveredToast(long date) {
	LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
		R.layout.retry_sending_dialog, null);
	String dateFormat = date >= 0L ? getString(
		R.string.undelivered_msg_dialog_body, AddressHelper.formatTimestamp(this, date))
		: getString(R.string.undelivered_sms_dialog_body);
	((TextView) layout.findViewById(R.id.body_text_view))
	.setText(dateFormat);
	Toast toast = new Toast(this);
		toast.setView(layout);
	toast.setDuration(Toast.LENGTH_LONG);
	toast.show();
    }

    /**
     * Queries the conversation URI asynchronously, newest first, e.g. "normalized_date desc, _id
     * desc limit 20" with the default page. An unsaved conversation without a URI returns at once.
     */
    public void startMsgListQuery() {
	Uri conversationUri = conversation.getUri();
	if (conversationUri == null) {
	    return;
	}
	// Cancel any pending queries
	if (mMsgListAdapter != null && mMsgListAdapter.needsRebind) {
	    mBackgroundQueryHandler.cancelOperation(TOKEN_LOCK_DELETE);
	} else {
	    mBackgroundQueryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);
	}

	if ((MmsConfig.notifyOnReceive && isMultiRecipients())
		|| (this.getIntent() != null && this.getIntent()
			.getBooleanExtra("search", false))) {
	    searchNum = Integer.MAX_VALUE;
	}
	String[] projection = MessageListAdapter.columnNames;

	String order = "normalized_date desc, _id desc limit " + searchNum;

	// The token follows needsRebind just as the cancel above does, so the next call cancels the
	// query this one starts.
	int queryToken = (mMsgListAdapter == null || !mMsgListAdapter.needsRebind)
		? MESSAGE_LIST_QUERY_TOKEN : TOKEN_LOCK_DELETE;

	mBackgroundQueryHandler.startQuery(queryToken, null,
		conversationUri, projection, null, null, order, 0L);
    }

    /**
     * Stores the default locale's country code; a failure leaves language unchanged.
     */
    private void loadLocaleCountry() {
	try {
	    language = Locale.getDefault().getCountry();
	} catch (Exception e) {
	}

    }

    /**
     * Builds the adapter once; reInitMessageList clears it so this runs again. A "highlight" extra
     * is quoted and matched case-insensitively, so "a.b" matches only that literal text.
     */
    private void initMessageList() {
	if (mMsgListAdapter != null) {
	    return;
	}

	String highlightString = getIntent().getStringExtra("highlight");
	Pattern highlight = highlightString == null ? null : Pattern.compile(
		Pattern.quote(highlightString), Pattern.CASE_INSENSITIVE);

	mMsgListAdapter = new MessageListAdapter(this, null, true, highlight);
	mMsgListAdapter.setListener(msgListListener);
	mMsgListAdapter.setHandler(messageItemHandler);
	messageListView.setAdapter(mMsgListAdapter);
	messageListView.setItemsCanFocus(false);

	messageListView.setVisibility(View.VISIBLE);
	MessageItemLongClickListener listener = new MessageItemLongClickListener(
		mMsgListAdapter, this);
	messageListView.setOnItemLongClickListener(listener);
	// A tap on the list first hides the keyboard; with no keyboard up it closes the attach panel
	// and scrolls to the bottom if the last row is not visible.
	messageListView.setEventHandler(new Handler(new Handler.Callback() {
	    @Override
	    public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case EVENT_MESSAGE_LIST_VIEW_CLICK:
		    if (msgBottomPanel != null) {
			if (msgBottomPanel.isKeyboardShown()) {

			    msgBottomPanel.hideKeyboard();
			    break;
			}
			if (msgBottomPanel.isAttachPanelShown()) {

			    msgBottomPanel.closeAttachPanel();

			    if (messageListView != null
				    && messageListView.getLastVisiblePosition() < messageListView
				    .getCount() - 1) {
				setSelectionBottom(50, 1);
			    }
			}
		    }
		    break;
		default:
		    break;
		}
		return true;
	    }
	}));
	messageListView
	.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView parent, View view,
		    int position, long id) {
		if (view != null && view instanceof MessageListItem) {
		    ((MessageListItem) view).onMessageListItemClick();
		}
	    }

	});

	messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

	    @Override
	    public void onScrollStateChanged(AbsListView arg0, int arg1) {

	    }

	    // Older messages load when the top row is visible, the more button is shown and not every
	    // row fits on screen. The page grows by 20, e.g. from 20 to 40, the selection is saved
	    // first, and mOnQuery blocks another load until it is cleared.
	    @Override
	    public void onScroll(AbsListView arg0, int firstVisibleItem,
		    int visibleItemCount, int totalItemCount) {
		// load older messages when scrolled to the top
		if ((firstVisibleItem == 0) && mHasShowMoreMsgButton
			&& firstVisibleItem + visibleItemCount < totalItemCount) {
		    try {
			if (!mOnQuery) {

			    if (mIsSelector) {
				refreshSelectedItems();
			    }
			    mMsgListAdapter.loadMore();
			    ComposeMessageActivity.this.searchNum += CONVERSATION_SEARCH_NUM;
			    ComposeMessageActivity.this.startMsgListQuery();
			    mOnQuery = true;
			    isMarkAll = false;
			
			}
		    } catch (IndexOutOfBoundsException e) {
		    }

		}

	    }

	});

	if (composeMainView != null) {
	    composeMainView.setSizeChangeListener(sizeChangeListener);
	}

    }

    /**
     * Refuses to overwrite content. The draft loads asynchronously; the callback clears
     * draftLoading, redraws both panels and, when there is text or media, moves the cursor to the
     * end and shows the keyboard.
     */
    private void loadDraft() {

	if (mWorkingMessage.hasContent()) {
	    Loger.w("Mms/compose", "loadDraft() called with non-empty working message");
	    return;
	}

	draftLoading = true;

	mWorkingMessage = WorkingMessage.load(this, conversation, new Runnable() {
	    @Override
	    public void run() {
		draftLoading = false;
		drawTopPanel();
		drawBottomPanel(true);
		msgBottomPanel.getAttachmentEditor().update(mWorkingMessage);
		if(mWorkingMessage.hasMedia() || msgBottomPanel!=null && !TextUtils.isEmpty(msgBottomPanel.getEditText().getText())){
		    msgBottomPanel.getEditText().setSelection(msgBottomPanel.getEditText().length());
		    AppUtil.showKeyboardDelayed(getApplicationContext(), msgBottomPanel.getEditText());
		}
	    }
	});
	mWorkingMessage.attachConversation(conversation);

    }

    /**
     * Drafts loaded from storage are skipped. Empty content is discarded unless an activity result
     * is pending, and the first call after launchComposeIntent saves nothing. Otherwise a visible
     * editor sets the database source (1 for a private number, 0 otherwise) and is committed
     * before the draft is saved.
     */
    private void saveDraftIfNeeded() {
	if (mWorkingMessage.isLoaded()) {
	    return;
	}

	boolean hasContent = mWorkingMessage.hasContent();
	if (!startingActivityForResult && !(hasContent)) {

	    mWorkingMessage.discard();
	} else if (launchingAttachment) {
	    launchingAttachment = false;
	} else if (hasContent) {

	    try {
		if (recipientsEditor != null
			&& recipientsEditor.getVisibility() == View.VISIBLE) {
		    if (isPrivateBoxRecipients()) {
			mWorkingMessage.setDbSrc(0);
		    } else {
			mWorkingMessage.setDbSrc(1);
		    }
		    recipientsEditor.commit(false);
		}

		mWorkingMessage.saveDraft();
	    } catch (Exception e) {
		// A failed save reports only when showSaveToast is set, and returns before the success
		// toast.
		if (showSaveToast) {
		    Toast.makeText(getApplicationContext(),
			    R.string.message_saved_as_draft_failed, Toast.LENGTH_SHORT)
			    .show();

		}
		return;
	    }

	    if (showSaveToast) {

		Toast.makeText(getApplicationContext(),
			R.string.message_saved_as_draft, Toast.LENGTH_SHORT)
			.show();

	    }
	}
    }

    /**
     * Delegates to ComposeValidator with the recipients editor and working message.
     */
    public boolean isPreparedForSending() {
	return ComposeValidator.canSend(this, recipientsEditor, mWorkingMessage);
    }

    private int getRecipientCount() {
	return ComposeValidator.countRecipients(this, recipientsEditor);
    }

    /**
     * When the "ril.cdma.inecmmode" system property is true, the emergency-callback-mode notice
     * starts with request 17 instead of sending; onActivityResult sends with checkedECM false if
     * it reports "exit_ecm_result". If that activity is missing the send goes ahead.
     */
    private void handleSendAction(final boolean checkedECM) {
	if (checkedECM && Boolean.parseBoolean(SystemProperties.get("ril.cdma.inecmmode"))) {
	    try {
		startActivityForResult(
			new Intent("android.intent.action.ACTION_SHOW_NOTICE_ECM_BLOCK_OTHERS", null),
			17);
		return;
	    } catch (ActivityNotFoundException e) {
		Loger.e("Mms/compose", "Cannot find EmergencyCallbackModeExitDialog", e);
	    }
	}
	 sendWorkingMessage(true);
	final NumberList numberList = conversation.getNumbers();
	// Conversations with more than one number finish after sending when finishAfterGroupSend is
	// set.
	if(finishAfterGroupSend&&numberList != null && numberList.size() >1) {
		finish();
	}
	if (mMsgListAdapter != null) {
	    mMsgListAdapter.showAvatar = true;
	}
    }

    /**
     * A successful send sets mSentMessage and sentOnce. A CoolSmsAccessException shows a toast and
     * a NullPointerException is swallowed; both leave sentOnce false so a later attempt can send.
     */
    private void sendWorkingMessage(final boolean addToMmsDraftBox) {
	if(isRecipientsEditorVisible()){
	    recipientsFromOutside = null;
	    debugRecipients = null;
	}
	if (!sentOnce) {
	    try {

		// The SIM argument is -1 on single-SIM devices and sendSimId otherwise.
		if (!doubleSim) {
		    mWorkingMessage.send(-1, addToMmsDraftBox, debugRecipients, recipientsFromOutside);

		} else {
		    mWorkingMessage.send(sendSimId, addToMmsDraftBox, debugRecipients, recipientsFromOutside);
		    
		}
		mSentMessage = true;
		sentOnce = true;

	    } catch (CoolSmsAccessException e) {
		Toast.makeText(getApplicationContext(), R.string.cannot_send_text,
			Toast.LENGTH_SHORT).show();

	    } catch (NullPointerException npe) {
	    }

	}
	if (exitOnSent) {
	    finish();
	}
    }

    /**
     * Runs as a send begins: hides the subject, starts a fresh working message bound to the same
     * conversation, hides the recipients UI, redraws the bottom panel, resets the editor and
     * allows the next send.
     */
    private void resetComposeState() {
	showSubjectEditor(false);
	mWorkingMessage = WorkingMessage.createEmpty(this);
	mWorkingMessage.attachConversation(conversation);
	hideRecipientEditor();
	hideTopPanel();

	drawBottomPanel(false);

	// In landscape the soft keyboard is closed explicitly.
	if (landscape) {
	    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(msgBottomPanel.getEditText()
		    .getWindowToken(), 0);
	}

	msgBottomPanel.resetEditor();
	sentOnce = false;

    }

    @Override
    public void onClick(View v) {

    }

    public void setAttachPanelButtonDrawable(int buttonId) {
	mConversationSkin.applyAttachButtonState(buttonId);
    }

    /**
     * Reads the message's date column and multiplies it by 1000, so 5 becomes 5000, but only when
     * exactly one row matches; a null URI or any other count returns -1.
     */
    private long getMessageDate(Uri uri) {
	if (uri != null) {
	    Cursor cursor = SmsMmsDbManager.query(this,uri, new String[] { "date" },
		    null, null, null,mDbSrc);
	    if (cursor != null) {
		try {
		    if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
			return cursor.getLong(0) * 1000L;
		    }
		} finally {
		    cursor.close();
		}
	    }
	}
	return -1L;
    }

    private long getThreadIdFromIntent(Intent intent) {
	return intent != null ? intent.getLongExtra("thread_id", 0L) : 0L;
    }

    /**
     * Saved state rebuilds the conversation from the serialized recipients. Otherwise the Intent
     * decides, in order: a positive thread id, a data URI other than a bare "sms:", a "sendto"
     * list, then an "address" or "contactgroup" extra; with none of these a new conversation is
     * created. Lookups pass false as the last argument when recipientsFromOutside matches the
     * numbers, and true otherwise.
     */
    private void initActivityState(Bundle bundle, Intent intent) {
	if (bundle != null) {
	    String recipients = bundle.getString("recipients");
	    recipientsFromOutside = bundle
		    .getString("recipientsFromOutSide");
	    if (Loger.isLoggable("Loger", 2)) {
		Loger.d("Mms/compose", "(initActivityState)[RecipientsFromOutSide]: "
			+ recipientsFromOutside);
	    }

	    conversation = Conversation.get(MmsApp.getApplication(),
		    NumberList.fromString(recipients, false, true)
		    , false, mDbSrc, true);
	    if (recipientsFromOutside != null
		    && !MessageAddressUtil.matchesAddress(
			    recipientsFromOutside,
			    conversation.getNumbers().serialize())) {
		recipientsFromOutside = null;
		if (Loger.isLoggable("Loger", 2)) {
		    Loger.d("Mms/compose",
			    "RecipientsFromOutSide and Recipients from Conversation mismatch..");
		}
	    }

	    exitOnSent = bundle.getBoolean("exit_on_sent", false);
	    mWorkingMessage.restoreState(bundle);
	    // A missing "gomms" key reads back as 0 here, not -1.
	    limitType = bundle.getInt("gomms");

	} else {

	    if (intent != null) {
		recipientsFromOutside = intent
			.getStringExtra("recipientsFromOutSide");
	    } else {
		recipientsFromOutside = null;
	    }
	    if (Loger.isLoggable("Loger", 2)) {
		Loger.d("Mms/compose", "(initActivityState)[RecipientsFromOutSide]: "
			+ recipientsFromOutside);
	    }

	    // If we have been passed a thread_id, use that to find our
	    // conversation.
	    long threadId = getThreadIdFromIntent(intent);
	    if (threadId > 0L) {
		Conversation init = Conversation.get(MmsApp.getApplication(),
			threadId,mDbSrc, false, false);
		if (recipientsFromOutside != null
			&& MessageAddressUtil.matchesAddress(
				recipientsFromOutside,
				init.getNumbers().serialize())) {
		    conversation = init;
		} else {
		    conversation = Conversation.get(MmsApp.getApplication(),
			    threadId,	    mDbSrc, false, true); 
		}

	    } else {

		Uri intentData = intent.getData();
		if (intentData != null
			&& !intentData.toString().equalsIgnoreCase("sms:")) {

		    String schemaString = intentData.getSchemeSpecificPart();
		    if (!TextUtils.isEmpty(schemaString)) {
			Conversation init = Conversation.get(
				MmsApp.getApplication(), intentData,
				false, mDbSrc, false);
			if (recipientsFromOutside != null
				&& MessageAddressUtil.matchesAddress(
					recipientsFromOutside, init
					.getNumbers().serialize())) {
			    conversation = init;
			} else {
			    conversation = Conversation.get(
				    MmsApp.getApplication(), intentData,
				    false, mDbSrc, true);
			}

		    } else {
		
			Bundle extras = intent.getExtras();

			if (extras != null) {
			    ArrayList<String> names = extras
				    .getStringArrayList("sendto");
			    if (names != null) {
				int nameSize = names.size();
				StringBuilder recipients = new StringBuilder();
				for (int k = 0; k < nameSize; k++) {
				    // Each "sendto" entry keeps its text after the first ';' (the whole entry
				    // when it has none). Entries are then joined with ';'.
				    int index = names.get(k).indexOf(";");
				    // For example the entries "X;111" and "222" give "111;222".
				    recipients.append(names.get(k).substring(index + 1));
				    if (k != nameSize - 1) {
					recipients.append(";");
				    }
				}
				// A single empty entry gives empty text, which creates a new conversation instead.
				if (!TextUtils.isEmpty(recipients)) {
				    conversation = Conversation.get(
					    MmsApp.getApplication(),
					    NumberList.fromString(
					            recipients.toString(), false, true)
					    , false, mDbSrc, true);
				} else {
				    conversation = Conversation
					    .createNew(MmsApp.getApplication(),mDbSrc);
				}
			    } else {
				conversation = Conversation
					.createNew(MmsApp.getApplication(),mDbSrc);
			    }
			} else {
			    conversation = Conversation
				    .createNew(MmsApp.getApplication(), mDbSrc);
			}
		    }
		} else {
		    // "contactgroup" is read only when "address" is missing or empty.
		    String address = intent.getStringExtra("address");
		    if (address == null || address.length() == 0) {
			address = intent.getStringExtra("contactgroup");
		    }//create conversation by address
		    if (!TextUtils.isEmpty(address)) {
				conversation = Conversation.get(MmsApp.getApplication(),
					NumberList.fromString(address, false, true), false,
					mDbSrc, true);
			    } else {
				conversation = Conversation
					.createNew(MmsApp.getApplication(),mDbSrc);
			    }
		}
	    }
	    // The check runs again on the final conversation, so mismatched outside recipients are not
	    // passed on to the send.
	    if (recipientsFromOutside != null
		    && !MessageAddressUtil.matchesAddress(recipientsFromOutside,
			    conversation.getNumbers().serialize())) {
		recipientsFromOutside = null;
		if (Loger.isLoggable("Loger", 2)) {
		    Loger.d("Mms/compose",
			    "RecipientsFromOutSide and Recipients from Conversation mismatch..");
		}
	    }
	    exitOnSent = intent.getBooleanExtra("exit_on_sent", false);
	    // The body goes both to the working message and, when the editor already exists, to its
	    // field; on first creation drawBottomPanel fills the field later.
	    mWorkingMessage.setText(intent
		    .getStringExtra("sms_body"));
	    String messageText = intent.getStringExtra("sms_body");
	    if (msgBottomPanel!=null && msgBottomPanel.getEditText()!=null&&messageText != null ) {
		msgBottomPanel.getEditText().setText(messageText);
	    }
	    mWorkingMessage.setSubject(
		    intent.getStringExtra("subject"), false);

	}

    }

    /**
     * Focuses the recipients editor with the keyboard when it is visible, otherwise the body
     * field.
     */
    private void requestInputFocus() {
	if (isRecipientsEditorVisible()) {
	    recipientsEditor.requestFocus();
	    AppUtil.showKeyboardDelayed(getApplicationContext(),
		    recipientsEditor.getTextView());
	} else {
	    msgBottomPanel.getEditText().requestFocus();

	}
    }

    /**
     * Marks the conversation read only when a data change is pending and the window has focus.
     */
    private void markReadOnFocus() {
	boolean hasWindowFocus = hasWindowFocus();
	if (pendingDraftCheck && hasWindowFocus) {

	    conversation.markRead();
	    pendingDraftCheck = false;
	}

    }

    /**
     * The query runs newest first, so the first row is the latest message; an incoming SMS there
     * rechecks the header mode.
     */
    public void dealLastMessage(Cursor cursor) {
	if (cursor == null) {
	    return;
	}

	if (cursor.moveToFirst()) {
	    MessageListAdapter.ColumnIndexes columns = mMsgListAdapter.getColumns();
	    // Column indexes come from the adapter so they match its projection.
	    if ("sms".equals(cursor.getString(columns.transportTypeColumn))
		    && !Telephony.Sms.isOutgoingType(cursor.getInt(columns.typeColumn))) {
		checkComposeMessageState();
	    }
	}
    }

    public void blockMarkAsRead(boolean block) {
	if (conversation != null) {
	    conversation.setBlockRead(block);
	}
    }

    public void afterDeleteMessage(int dbSrc) {
	MessagingNotification.updateNotifications(this, false, false, dbSrc);
	refreshNotifications();
    }

    private void registerContactListener() {
	Recipient.addListener(contactChangeListener);
    }

    private void unregisterContactListener() {
	Recipient.removeListener(contactChangeListener);
    }

    /**
     * Builds a new-task Intent carrying the outside recipients, with the thread URI only when the
     * id is positive.
     */
    public static Intent createNotActivityIntent(Context context,
	    long threadId, String recipientsFromOutside) {
	Intent intent = new Intent(context, ComposeMessageActivity.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	if (threadId > 0L) {
	    intent.setData(Conversation.threadUri(threadId));
	}
	intent.putExtra("recipientsFromOutSide", recipientsFromOutside);
	return intent;
    }

    /**
     * Sets launchingAttachment so the draft save on stop skips once while the picker is open.
     */
    private void launchComposeIntent(int requestCode, String[] uris,
	    List numbers) {
	launchingAttachment = true;

	MessageIntents.openContactPicker(this, requestCode, uris, numbers);
    }

    /**
     * Id 1 (DELETE_WAITING) and id 2 create progress dialogs; other ids go to the platform
     * default.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog;

	switch (id) {
	case DELETE_WAITING:
	    dialog = DialogUtil.createProgressDialog(this,
		    R.string.sms_delete_waiting);
	    break;
	case 2:
	    dialog = DialogUtil.createProgressDialog(this,
		    R.string.mylocation_locating);
	    break;
	default:
	    dialog = super.onCreateDialog(id);
	    break;
	}

	return dialog;
    }

    /**
     * Ignores exceptions from dismissing a dialog id that was never shown.
     */
    public void dismissDialogEx(final int id) {
	try {
	    dismissDialog(id);
	} catch (Exception e) {
	}

    }

    @Override
    protected void onSkinChanged() {

    }

    /**
     * Adds the attachment without replacing the slideshow and shows the attachment editor.
     */
    public void onClickGOShareItem(int what) {

	addAttachment(what, false, true);

	AttachmentEditor attachEditor = msgBottomPanel.getAttachmentEditor();
	if (attachEditor != null)
	    attachEditor.setVisibility(View.VISIBLE);

    }

    /**
     * Only SMS items are resent, by id when present and otherwise by addresses and thread; MMS
     * items and failed resends show a toast.
     */
    public void msgGroupResend(com.nordelor.coolsms.data.MessageItem msgItem, MessageItem slideItem) {
	if (msgItem == null || slideItem == null) {
	    return;
	}
	boolean resendFailed;
	if (msgItem.isSms()) {

	    if (msgItem.hasId()) {
		resendFailed = !MessageResender.resendById(this, msgItem.id, mDbSrc);
	    } else {
		resendFailed = !MessageResender.resendMessage(this, slideItem.address, msgItem.address,
			msgItem.threadId, slideItem.msgId, mDbSrc);
	    }
	} else {
	    resendFailed = true;
	}
	if (resendFailed) {
	    String errorMsg = getString(R.string.resend_msg_failed);
	    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
	}

    }

	public void dealMessageItemEvent(int msgCate, int listState, int checkedItem, Object data,
        long timeOut, String msgType) {
	
	    
    }

	/**
	 * A saved "dbSrc" wins; a missing key reads back as -1 and falls through to the Intent extra,
	 * default 0.
	 */
	private void restoreMessageDbSrc(Bundle savedInstanceState) {
	    if (savedInstanceState != null) {
		mDbSrc = savedInstanceState.getInt("dbSrc", -1);
		if (mDbSrc != -1) {
		    return;
		}
	    }
	    mDbSrc = getIntent().getIntExtra("dbSrc", 0);
	}

	public void startPictureViewer(MediaModel picture) {
	    MessageIntents.startPictureViewer(this, picture);
	    }
	/**
	 * Attaches the Intent's data URI as an image.
	 */
	private void attachFromIntentData(Intent intent) {
	    if(intent!=null) {
	    	mWorkingMessage.attachImage(msgBottomPanel.getMessageHandler(), intent.getData(), false);
	    }
	}
	public Conversation getConv() {
	
	    return conversation;
	}
	/**
	 * Built once, and only when the contact cache has data and the activity is not finishing. A
	 * tapped entry is normalized, added as a recipient, the typed text cleared, and focus moves to
	 * the body when it is the first recipient.
	 */
	private void initRecentTipPopup(){
	    if (ContactCacheManager2.getInstance().isEmpty()||isFinishing()) {
		return;
	    }
	    if(recentTipPopup==null){
		recentTipPopup = new RecentTipPopup(this, ContactCacheManager2
			.getInstance().getRecentItems());
		recentTipPopup
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView parent,
				    View view, int position, long id) {
				recentTipClicked = true;
				final String address = recentTipPopup
					.getPhoneNumber(position);
				if (address != null) {

				    final String normalized = PhoneNumberHelper
					    .normalizeNumber(address,
						    getApplicationContext());

				    Recipient recent = Recipient
					    .of(normalized,true);
				    recent.setName(normalized);
				    String name = recent.getName();
				    if (TextUtils.isEmpty(name)) {
					name = normalized;
				    }
				    
				    recipientsEditor.add(name, normalized,true);
				    recipientsEditor.clearText();
				    recipientsEditor.view();
				    if (recipientsEditor != null&&recipientsEditor.getRecipientCount()==1) {
					msgBottomPanel.getEditText()
						.requestFocus();
				    }
				    
				    AppUtil.showKeyboardDelayed(
					    getApplicationContext(),
					    msgBottomPanel
						    .getEditText());
				    
				}
			    }
			    
			    
			});
	    
	    }
	    
	}
	/**
	 * Showing is posted to the top panel so it runs after layout.
	 */
	public void showRecentTipPopup() {
	    initRecentTipPopup();
	    if (!(recentTipPopup == null||isFinishing()||isFinishing())) {
		final View topPanel = findViewById(R.id.top_panel_layout);
		if (topPanel != null) {
		    topPanel.post(new Runnable() {
			
			@Override
			public void run() {
			    if (recentTipPopup != null) {
				recentTipPopup.show(topPanel,getResources().getConfiguration().orientation);
			    }
			    
			}
		    });
		}
		recentTipClicked = false;
	    }
	    
	}
	public void dismissRecentTipPopup() {
	    if (recentTipPopup != null) {
		recentTipPopup.dismiss();
	    }
	    
	}
	/**
	 * Puts the code in arg1 because mHandler switches on arg1.
	 */
	public void sendShowRecentTipMsg() {
	    if(mHandler!=null){
	    Message msg = mHandler.obtainMessage();
	    msg.arg1 = COM_SHOW_RECENTPERSON;
	    mHandler.sendMessage(msg);
	}
	}
	// shows a one-time tip when chat and phone recipients are mixed
	private void checkMultiTypeTips() {
	    // The tip shows once: the preference is set on first display, and later calls with mixed
	    // types return early.
	    if (recipientsEditor != null) {
		boolean haveMMs = false;
		boolean haveSms = false;

		List<String> recipients = recipientsEditor.getRecipients();
		for (String recipient : recipients) {
		    if (recipient != null) {
			if (!recipient.contains("@go.chat")) {
			    haveSms = true;
			} else {
			    haveMMs = true;
			}
		    }
		}
		if (haveMMs && haveSms) {

		    final SharedPreferences prefs = SharedPrefsHelper.getCommonPreferences(this);
		    if (prefs != null) {

			if (prefs
				.getBoolean(
					"pref_key_mutil_type_message_sending_tips_hide",
					false)) {
			    return;
			} else {
			    prefs.edit().putBoolean(
				    "pref_key_mutil_type_message_sending_tips_hide", true)
				    .commit();
			}
			final View layout ;	
			// The stub is inflated on first display; otherwise the layout is looked up by its
			// inflated id.
			final ViewStub spamTopPanelStub = (ViewStub) findViewById(R.id.mutil_type_contact_selected_layout_stub);
			if(spamTopPanelStub!=null){
			    layout = spamTopPanelStub.inflate();
			}else{
			    layout = findViewById(R.id.mutil_type_contact_selected_layout);
			}
			

			TextView result = (TextView) findViewById(R.id.mutil_type_contact_selected_layout_tips);

			result.setText(R.string.mutil_type_contact_message_sending_text);
			final Button close = (Button)findViewById(R.id.mutil_type_contact_selected_layout_close);
			layout.setVisibility(View.VISIBLE);
			close.setOnClickListener(new View.OnClickListener() {
			    
			    @Override
			    public void onClick(View v) {
				layout.setVisibility(View.GONE);
				
			    }
			});
		    }

		}
	    }
	}
	public ComposeMessageEditor getComposeMessageBottomPanel() {
	    return msgBottomPanel;
	}
	
	private void applyIntentPreferences(Intent intent) {
	    IntentStats.recordEntrance(intent);
		}
	/**
	 * Scrolls the list view's content by pixel offsets through View.scrollTo, not by row.
	 */
	public void gotoCurLastMsg(int position, int i) {
	    messageListView.scrollTo(position, i);
		}
	public int saveCurLastMsg() {
	    return lastMsgPosition;
    }
	public ImageView getPhoneButton() {
	    return phoneButton;
			}
	public ImageView getMoveButton() {
	    return moveButton;
			}
	public View getComposeMsgBottomPanel() {
	    return bottomPanelView;
			}
	public View getSendNamePanel() {
	    return senderNamePanel;
			}
	public TextView getNameView() {
	    return nameView;
	}
	public TextView getNumView() {
	    return numView;

    }
	public boolean isContactChanged() {
	    return contactChanged;
    }
	public void setContactChanged(boolean contactChanged) {
	    this.contactChanged = contactChanged;
    }
	public String getPhoneNum() {
	    return mPhoneNum;
		}
	public void setPhoneNum(String phoneNum) {
	    mPhoneNum = phoneNum;

	}
	public RecipientPresenter getState() {
	    return mState;
        }
	/**
	 * A different presenter destroys the old one and starts the new one, then the body text is
	 * replayed through onTextChanged so the bottom panel reflects the new state.
	 */
	public void setState(RecipientPresenter newState) {
	     if (newState != mState) {
	            mState.destroy();
	            mState = newState;
	            mState.start();
	            if (getWorkingMessage() != null && getWorkingMessage().getText() != null) {
			msgBottomPanel.onTextChanged(getWorkingMessage().getText(), 0,0, getWorkingMessage().getText().length());
	
	            }
	        }
		}
	public SlidingFinishDetector getSlidingFinishDetector() {
	    return slidingFinishDetector;
		}
	/**
	 * Returns true at most once per instance, outside China, with group messages disabled and the
	 * tip not yet shown.
	 */
	public boolean isShowGroupMsgTipsDialog() {
	    if (!groupTipsShown && !RegionUtil.isChina()
		    && !MmsConfig.isGroupMessageEnabled(getApplicationContext())
		    && !MmsConfig.hasShownGroupTips(getApplicationContext())) {
		groupTipsShown = true;
		return true;
	    }
	    return false;
		}
	/**
	 * OK opens the preferences screen.
	 */
	public void showGroupMsgTipsDialog() {
	    try {
		DialogUtil.showConfirm(this,
			new DialogInterface.OnClickListener() {
			    
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				Intent intent = new Intent(
					ComposeMessageActivity.this,
					MainPreference.class);
				startActivity(intent);
			    }
			}, null,
			R.string.group_msg_title,
			    R.string.group_msg_content,
			    R.string.group_msg_ok_str);
		// The tip is recorded as shown right after the dialog opens, whichever button is chosen;
		// exceptions are ignored.
		MmsConfig.setGroupTipsShown(
			getApplicationContext(), true);
		hideAttachPanel();
	    } catch (Exception e) {
		
	    }
	    
	}
	/**
	 * Creates the menu on first use and toggles it, anchored at the title bar's right edge.
	 */
	public void openOrCloseMenu() {
	    if (contactPopupMenu == null) {
			contactPopupMenu = new ContactPopupMenu(ComposeMessageActivity.this);
		}
		if (contactPopupMenu != null) {
			if (contactPopupMenu.isShowing()) {
			contactPopupMenu.dismiss();
			} else {
			    String recipientAddr = null;
			    if (conversation != null) {
				NumberList serialized = conversation.getNumbers();
				// The first recipient address, if any, is passed to the menu.
				if (serialized.toStringArray().length > 0) {
				    recipientAddr = serialized.toStringArray()[0];
				}
			    }
				contactPopupMenu.showAt(mTitleView.getRight(), 0, recipientAddr);
			}
		
		}
    }

	/**
	 * Failures while reloading the face page are ignored.
	 */
	public void refreshFacePanel() {
	    try {
		getComposeMessageBottomPanel().getAttachPanel().getFacePanel().reloadFacePage();
	    } catch (Exception e) {
	    }
	    
	}
	/**
	 * Registered once from onCreate and unregistered in onDestroy.
	 */
	public void registerDownloadEmojiReceiver() {
	    if(emojiDownloadReceiver == null) {
		emojiDownloadReceiver = new BroadcastReceiver() {
		    
		    @Override
		    public void onReceive(Context context, Intent intent) {
			refreshFacePanel();
		    }
		};
		IntentFilter filter = new IntentFilter(sFaceDownloadAction);
		    registerReceiver(emojiDownloadReceiver, filter);
		}
	}
	public void initTabAd() {
	
	
    }
	public void showTabAd() {
	
	
    }
	/**
	 * Registered once; the receiver checks the action and does the reload on mHandler, so stickers
	 * and the attach panel adapter are reset on the main thread.
	 */
	private void registerStickerReceiver() {
	    if(stickerRefreshReceiver==null){
		stickerRefreshReceiver = new BroadcastReceiver() {
			    
			    @Override
			    public void onReceive(Context context, final Intent intent) {
				final String action = intent.getAction();
				if (!TextUtils.isEmpty(action)
					&& action.equals(STICK_REFRESH_ACTION)) {

				    mHandler.post(new Runnable() {

					@Override
					public void run() {
					    PackageUtil.reloadStickers();
					    if (msgBottomPanel != null
						    && msgBottomPanel
							    .hasAttachPanel() && intent != null) {
						EmojiManager.legacyMode = false;
						msgBottomPanel.resetAttachAdapter();
					    }
					}
				    });
				}

				
			    }
			};
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(STICK_REFRESH_ACTION);
			registerReceiver(stickerRefreshReceiver, filter);

	    }
		  
	}
	/**
	 * Mode 2 is the mode in which a selected phrase is inserted into the body.
	 */
	private void insertCommonPhrase(int mode) {
	    initCommonPhraseListener();
    	CommonPhraseManager.getInstance().show(R.string.insertophrase, this, commonPhraseListener,mode);
    	hideAttachPanel();
		}
	private CommonPhraseManager.PhraseSelectListener commonPhraseListener;

	/**
	 * Created once; it inserts the phrase only when the manager's current mode is 2.
	 */
	private void initCommonPhraseListener() {
	    if(commonPhraseListener==null){
		commonPhraseListener = new CommonPhraseManager.PhraseSelectListener() {
		    
		    @Override
		    public void onPhraseSelected(CommonPhraseManager.Phrase phrase) {
		    	
		    	if(phrase != null&&CommonPhraseManager.getInstance().getMode()==2){
		    		setComposeText(phrase.text);
		    	}
		    	
		    }

		    
	    };
	    }
	
    
    }

}
