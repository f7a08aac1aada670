/*
 * Searches SMS/MMS message bodies and contacts for a keyword and passes grouped results to a
 * Handler that the caller supplies, using integer message codes. init() must run first to build
 * the query pieces, the three query handlers and three HandlerThreads. setmHandler must supply the
 * receiver before any search, because results are sent to it unchecked. initSearchAndStart builds
 * the URI and SQL, posts PhoneSearchThread and starts the async message query, whose cursor
 * MessageSearchThread groups by thread into mTempData and mOtherData. Contact hits land in
 * tempContractList, and mContactListener rewrites the cached names when a Recipient changes.
 */
package com.nordelor.coolsms.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.ListView;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.message.ConversationCursor;
import com.nordelor.coolsms.ui.contacts.PhoneContactPair;
import com.nordelor.coolsms.ui.listitem.MessageTipsHelper;
import com.nordelor.coolsms.util.DensityUtil;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.search.ContactSearcher;
import com.jbapps.contact.util.pinyinlib.PinyinTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ConversationSearchListView extends ListView {
    private static final String TAG = AppConstants.logTagPrefix + ".ui.ConversationSearchListView";
    /**
     * Number of accepted message rows between REFRESH_DATA pushes; batching applies only when the
     * cursor holds at least this many rows.
     */
    private final int batchSize = 60;
    /**
     * Handlers on the HandlerThreads created in init(): messageHandler runs MessageSearchThread,
     * contactHandler runs ContactSearchThread, and refreshHandler runs mContactListener's name
     * updates.
     */
    private Handler messageHandler;
    private Handler contactHandler;
    private Handler refreshHandler;
    /**
     * Keyword of the current search; on the new MMS schema its spaces are removed before it is
     * stored, and the contact searches compare against it ignoring case.
     */
    private String searchKeyword = null;
    private Uri searchUri = null;
    /**
     * Projection, selection and sort order are passed only to the old-schema SMS query.
     */
    private String[] projection = null;
    private String selection = null;
    private String sortOrder = null;
    private AsyncQueryHandler messageQueryHandler;
    private AsyncQueryHandler phoneQueryHandler;
    private String threadSelection;
    private AsyncQueryHandler contactQueryHandler;
    /**
     * Contact hits, each an Object[] of {name, message count, thread id, address, Conversation};
     * the list object is also the lock for its readers and writers, so it must not be replaced
     * after init().
     */
    public ArrayList tempContractList;
    /**
     * Emptied here only by clearSearchCache and clearSearchInfo.
     */
    public List mSearchMessageData;
    /**
     * Message rows in display order: a header map per thread, up to GROUP_MAX_NUM message maps,
     * then an ADD marker when the thread has more; also the lock for MessageSearchThread and the
     * listener.
     */
    public List mTempData;
    /**
     * One list per ADD marker, holding that thread's messages beyond GROUP_MAX_NUM; the marker's
     * FLAG value is the list's index here.
     */
    public List mOtherData;
    private String escapedQuery;
    private Handler mHandler;
    /**
     * Static, so each constructed instance overwrites it with 16dp converted to pixels for its own
     * context.
     */
    public static int mPaddingLeft;
    /**
     * Set by the first search thread of a run so that clearSearchCache empties the shared lists
     * only once; reset() clears it.
     */
    private boolean cleared;
    /**
     * Counts search steps that ended with nothing to show; onSearchStepDone sends UPDATE_TEXTVIEW
     * when it reaches 2, and any step that delivers results resets it to 0.
     */
    public int mIsNeedSendEmptyMsg;
    private Context context;
    public PhoneSearchThread searchPhoneThrear;
    public ContactSearchThread searchContactThread;
    public MessageSearchThread searchMessageThread;
    /**
     * Query tokens; the message query uses token 0, which is also the only token cancelOperation
     * cancels.
     */
    public static final int SEARCHCONTENT_DELETE_MSGS_TOKEN = 1;
    public static final int SEARCHCONTENT_SEARCH_MSGS_TOKEN = 0;
    public static final int SEARCHCONTENT_DELETE_MMSS_TOKEN = 2;
    
    /**
     * What-codes sent to mHandler and read by the receiver; CONTACT_FINISH is instead handled by
     * phoneQueryHandler, where it launches the contact query.
     */
    public static final int CONITINUE_SEARCH = 1383;
    public static final int MESSAGE_SEARCH_COMPLETE = 257;
    public static final int CONTACT_SEARCH_COMPLETE = 513;
    public static final int CONTACT_FINISH = 1;
    public static final int CONTACT_REFRESH = 1656;
    public static final int START_SEARCH = 1110;
    public static final int UPDATE_MSG_DATA = 291;
    public static final int UPDATE_TEXTVIEW = 564;
    public static final int UPDATE_CONTACT_DATA = 1929;
    public static final int REFRESH_DATA = 837;
    
    
    /**
     * Written into the protocol column of every MMS row of the old-schema union so that MMS rows
     * can be told apart from SMS rows.
     */
    public static final int SEARCHCONTENT_MMS_SELFPROTOCOL = -100;

    public static final String SEARCH_FIELD_DATE = "date";
    public static final String SEARCH_FIELD_ADDRESS = "address";
    public static final String SEARCH_FIELD_THREADID = "thread_id";
    public static final String SEARCH_FIELD_PROTOCOL = "protocol";
    public static final String SEARCH_FIELD_ID = "sort_id";
    public static final String SEARCH_FIELD_BODY = "body";
    
    public static final String SEARCH_FIELD_RECIP = "recipid";

    /**
     * Keys of the maps in mTempData: header maps use IS_TAG, CONTACT_NUMBER and CONVERSATION, and
     * message maps use MSG, DATE, THREAD_ID and MSG_ID.
     */
    public static final String TITLE = "title";
    public static final String NUM = "num";
    public static final String CONVERSATION = "conversation";
    public static final String DATE = "date";
    public static final String CONTACT = "contact";
    public static final String MSG = "msg";
    public static final String IS_TAG = "isTag";
    public static final String CONTACT_NUMBER = "contactNumber";
    public static final String OTHER_NUM = "otherNum";
    public static final String MSG_ID = "msgId";
    public static final String THREAD_ID = "threadId";
    
    /**
     * Group boundary markers: START on a thread's first message, ADD with FLAG on a "more" marker,
     * and LAST on a group's closing entry.
     */
    public static final String START = "start";
    public static final String FLAG = "flag";
    public static final String ADD = "add";
    public static final String LAST = "last";
    /**
     * Most messages shown per thread group, and the contact-match count after which an early
     * refresh is sent; the sixth item triggers the overflow handling.
     */
    public final int GROUP_MAX_NUM = 5;
    
    /**
     * Rewrites cached names when a Recipient changes; the work is posted to refreshHandler's
     * thread, locks each list while walking it, then tells mHandler which rows changed.
     */
    public Recipient.ContactListener mContactListener = new Recipient.ContactListener() {
        
        @Override
        public void onUpdate(final Recipient recipient) {
            // Nothing is done until init() has created refreshHandler.
            if(refreshHandler != null) {
                refreshHandler.post(new Thread(){
                    @Override
                    public void run() {
                        if (tempContractList != null) {
                            synchronized (tempContractList) {
                                boolean isNeedDelete = false;
                                int j= 0;
                                // i indexes the list and is stepped back after a removal, while j
                                // counts every visited entry, so arg1 = j+1 is the 1-based visit
                                // position; after a removal at visit 2, the next entry is still
                                // reported as 3.
                                for (int i = 0; i < tempContractList.size(); j++) {
                                    // && binds tighter than ||: an entry matches when it has a
                                    // Conversation and a non-empty address equal to the
                                    // recipient's, or when its Conversation's recipients contain
                                    // the recipient. Entries from PhoneSearchThread carry a null
                                    // Conversation and never match.
                                    if (((Object[]) tempContractList.get(i))[3] != null 
                                            && ((Object[]) tempContractList.get(i))[4] != null
                                            && !((Object[]) tempContractList.get(i))[3].toString().equals("")
                                            && ((Object[]) tempContractList.get(i))[3].toString().equals(recipient.getAddress())
                                            || ((Object[]) tempContractList.get(i))[4] != null
                                            && ((Conversation) ((Object[]) tempContractList.get(i))[4]).getRecipients().indexOf(recipient) != -1) {
                                        NumberList nums = ((Conversation) ((Object[]) tempContractList.get(i))[4]).getRecipients();
                                        int recipientsSize = nums.size();
                                        // The name is rebuilt from all recipients,
                                        // comma-separated, the same way the search threads built
                                        // it.
                                        String newName = "";
                                        if (nums != null && recipientsSize != 0) {
                                            for (int m=0; m<recipientsSize; m++) {
                                                Recipient r = nums.get(m);
                                                if (r != null) {
                                                    newName += r.getName();
                                                    if (m != recipientsSize - 1) {
                                                        newName += ",";
                                                    }
                                                }
                                            }
                                        }
                                        // An entry is dropped only when the keyword contains a
                                        // digit and the rebuilt name lacks it: keyword "555" with
                                        // the new name "Ann" drops the entry, while the keyword
                                        // "an" never drops one.
                                        if (!newName.contains(ConversationCursor.currentKeyword) 
                                                && ConversationCursor.currentKeyword.matches(".*\\d.*")) {
                                            isNeedDelete = true;
                                        } else {
                                            isNeedDelete = false;
                                        }
                                        
                                        // arg2 = 1 tells the receiver that the entry at arg1 was
                                        // removed; arg2 = 0 tells it that only the name changed.
                                        if (!((Object[]) tempContractList.get(i))[0].toString().equals(newName)) {
                                            ((Object[]) tempContractList.get(i))[0] = newName;
                                            if (Loger.isD()) Loger.i(TAG, "Update Contact Name:" + recipient.getName() + "isNeedDelete = " + isNeedDelete);
                                            Message m = Message.obtain();
                                            m.what = UPDATE_CONTACT_DATA;
                                            m.arg1 = j+1;
                                            if (isNeedDelete) {
                                                m.arg2 = 1;
                                                tempContractList.remove(i);
                                                isNeedDelete = false;
                                                i--;
                                            }else {
                                                m.arg2 = 0;
                                            }
                                            mHandler.sendMessage(m);
                                        } else {
                                            // Even with an unchanged name, a digit keyword that no
                                            // longer matches removes the entry.
                                            if (isNeedDelete) {
                                                if (Loger.isD()) Loger.i(TAG, "Update Contact Name:" + recipient.getName() + "isNeedDelete = " + isNeedDelete);
                                                Message m = Message.obtain();
                                                m.what = UPDATE_CONTACT_DATA;
                                                m.arg1 = j+1;
                                                m.arg2 = 1;
                                                tempContractList.remove(i);
                                                mHandler.sendMessage(m);
                                                isNeedDelete = false;
                                                i--;
                                            }
                                        }
                                    }
                                    i++;
                                }
                            }
                        }
                        // Message header maps are matched by address or by recipient and get their
                        // IS_TAG name refreshed; here arg1 is the header's index in mTempData.
                        if (mTempData != null) {
                            synchronized (mTempData) {
                                for (int i=0; i<mTempData.size(); i++) {
                                    if (((HashMap) mTempData.get(i)).get(IS_TAG) != null 
                                            && (((HashMap) mTempData.get(i)).get(CONTACT_NUMBER).toString().equals(recipient.getAddress()) 
                                            || ((HashMap) mTempData.get(i)).get(CONVERSATION) != null 
                                            && ((Conversation) ((HashMap) mTempData.get(i)).get(CONVERSATION)).getRecipients().indexOf(recipient) != -1)) {
                                        NumberList nums = ((Conversation) ((HashMap) mTempData.get(i)).get(CONVERSATION)).getRecipients();
                                        int recipientsSize = nums.size();
                                        String newName = "";
                                        if (nums != null && recipientsSize != 0) {
                                            for (int m=0; m<recipientsSize; m++) {
                                                Recipient r = nums.get(m);
                                                if (r != null) {
                                                    newName += r.getName();
                                                    if (m != recipientsSize - 1) {
                                                        newName += ",";
                                                    }
                                                }
                                            }
                                        }
                                        if (!((HashMap) mTempData.get(i)).get(IS_TAG).toString().equals(newName)) {
                                            ((HashMap) mTempData.get(i)).put(IS_TAG, newName);
                                            if (Loger.isD()) Loger.i(TAG, "Update Message Contact Name:" + recipient.getName());
                                            Message m = Message.obtain();
                                            m.what = UPDATE_MSG_DATA;
                                            m.arg1 = i;
                                            mHandler.sendMessage(m);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                });
            }
        }
    };
    
    
    
    /**
     * Every constructor keeps the context for queries and resources; init() must still be called
     * before searching.
     */
    public ConversationSearchListView(Context context) {
        super(context);
        this.context = context;
        mPaddingLeft = DensityUtil.dipToPx(this.context, 16.0F);
    }
    
    public ConversationSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mPaddingLeft = DensityUtil.dipToPx(this.context, 16.0F);
    }

    public ConversationSearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        mPaddingLeft = DensityUtil.dipToPx(this.context, 16.0F);
    }
    
    /**
     * Must run before any search. The AsyncQueryHandlers built here deliver completions on the
     * looper of the calling thread, and the HandlerThreads started below host the search and
     * refresh work. Calling it again starts new threads and replaces the handlers.
     */
    public void init() {
        initData();
        initQueryHandlers();
        reset();
        
        // Separate threads let message grouping, contact grouping and name refreshes run without
        // waiting for one another.
        HandlerThread mHandlerThread = new HandlerThread("Handler thread");
        mHandlerThread.start();
        messageHandler = new Handler(mHandlerThread.getLooper());
        
        HandlerThread mHandlerThread2 = new HandlerThread("Handler contactThead");
        mHandlerThread2.start();
        contactHandler = new Handler(mHandlerThread2.getLooper());
        
        HandlerThread mHandlerThread3 = new HandlerThread("Handler refreshThead");
        mHandlerThread3.start();
        refreshHandler = new Handler(mHandlerThread3.getLooper());
    }
    
    /**
     * The queries are built before reset() and startSearch, because both searches read
     * searchKeyword, searchUri and selection when they run.
     */
    public void initSearchAndStart(String keyword)
    {
        buildSearchQueries(keyword);
        reset();
        startSearch();
    }
    
    
    
    /**
     * Each clear takes the list's own lock so it cannot interleave with a search thread filling
     * that list.
     */
    public void clearContactTemp() {
        synchronized(tempContractList) {
            tempContractList.clear();
        }
    }
    
    public void clearMessageTemp() {
        synchronized (mTempData) {
            mTempData.clear();
        }
    }
    
    public void clearSearchInfo() {
        synchronized (mSearchMessageData) {
            mSearchMessageData.clear();
        }
    }
    
    public void clearOtherInfo() {
        synchronized (mOtherData) {
            mOtherData.clear();
        }
    }

    /**
     * Called at the start of each search so that the empty-step count and the one-time clear start
     * fresh.
     */
    private void reset() {
        mIsNeedSendEmptyMsg = 0;
        cleared = false;
    }
    
    /**
     * Synchronized so that two threads finishing together each count; with both searches empty the
     * counter goes 0→1→2 and UPDATE_TEXTVIEW is sent at 2 only, not again at 3.
     */
    private synchronized void onSearchStepDone() {
        mIsNeedSendEmptyMsg++;
        if (mIsNeedSendEmptyMsg == 2) {
            mHandler.sendEmptyMessage(UPDATE_TEXTVIEW);
        }
    }
    
    /**
     * Only the first search thread of a run clears mSearchMessageData and mOtherData; the second
     * finds cleared set and keeps what the first wrote.
     */
    private void clearSearchCache()
    {
        if (!cleared) {
            cleared = true;
            clearSearchInfo();
            clearOtherInfo();
        }
    }
    
    private void initQueryHandlers() {
        messageQueryHandler = new AsyncQueryHandler(context.getContentResolver()){
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A failed query counts as an empty step.
                if (cursor == null) {
                    onSearchStepDone();
                    return;
                }
                int threadIdIndex , brodyIndex , idIndex ;
                threadIdIndex = cursor.getColumnIndex(SEARCH_FIELD_THREADID);
                brodyIndex = cursor.getColumnIndex(SEARCH_FIELD_BODY);
                // The new MMS search URI returns _id, while the old union query aliases it as
                // sort_id; all three columns must exist or the step ends empty.
                if (DeviceUtils.hasNewMmsSchema()) {
                    idIndex = cursor.getColumnIndex("_id");
                }else {
                    idIndex = cursor.getColumnIndex(SEARCH_FIELD_ID);
                }
                
                if (threadIdIndex < 0 || brodyIndex < 0 || idIndex < 0) {
                    cursor.close();
                    onSearchStepDone();
                    return;
                }
                
                // A non-empty result stores the keyword in recent suggestions, with the row count
                // filled into the search_history string.
                int count = cursor.getCount();
                if (count > 0) {
                    SearchRecentSuggestions mSearchRecentSuggestions = 
                        MmsApp.getMmsApp().getRecentSuggestions();
                    if(mSearchRecentSuggestions != null)
                    {
                        mSearchRecentSuggestions.saveRecentQuery(
                                searchKeyword,
                                context.getString(R.string.search_history, count, searchKeyword));
                                
                    }
                }
                // The cursor passes to MessageSearchThread, which closes it; posting at the front
                // makes it run before older work queued on messageHandler.
                searchMessageThread = new MessageSearchThread(cursor);
                messageHandler.postAtFrontOfQueue(searchMessageThread);
            }
        };
        
        phoneQueryHandler = new AsyncQueryHandler(context.getContentResolver()){
            @Override 
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what) {
                case SEARCHCONTENT_SEARCH_MSGS_TOKEN:
                    break;
                case CONTACT_FINISH:
                    if (contactQueryHandler != null) {
                        contactQueryHandler.startQuery(0, null, searchUri, new String[] {threadSelection},
                                null, null, null);
                    }
                    break;
                }
            }
        };
     
        contactQueryHandler = new AsyncQueryHandler(context.getContentResolver()){
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A null cursor counts as an empty step; otherwise ContactSearchThread takes the
                // cursor and closes it on contactHandler's thread.
                if (cursor == null) {
                    onSearchStepDone();
                    return;
                }
                searchContactThread = new ContactSearchThread(cursor);
                contactHandler.postAtFrontOfQueue(searchContactThread);
            }

           
        };
    }
    

    /**
     * Resets the empty-step counter, since results are about to be shown, then asks mHandler to
     * refresh; does nothing before setmHandler.
     */
    private void refreshData()
    {
        if(mHandler != null)
        {
            mIsNeedSendEmptyMsg = 0;
            mHandler.sendEmptyMessage(REFRESH_DATA);
        }
    }
    
    /**
     * Cancels only pending queries with token 0, which covers the message and contact queries
     * here; runnables already posted keep running unless their cancelled flag is set.
     */
    public void cancelOperation() {
        if (messageQueryHandler != null) {
            messageQueryHandler.cancelOperation(0);
        }
        if (contactQueryHandler != null) {
            contactQueryHandler.cancelOperation(0);
        }
        if (phoneQueryHandler != null) {
            phoneQueryHandler.cancelOperation(0);
        }
    }
    
    /**
     * The phone search runs as a runnable on phoneQueryHandler's looper, while the message query
     * runs asynchronously; on the new schema the URI's pattern parameter carries the keyword and
     * the provider chooses the columns and order.
     */
    private void startSearch() {
        if (phoneQueryHandler != null) {
            searchPhoneThrear= new PhoneSearchThread();
            phoneQueryHandler.postAtFrontOfQueue(searchPhoneThrear);
        }
        if(messageQueryHandler != null) {
            if (DeviceUtils.hasNewMmsSchema()) {
                messageQueryHandler.startQuery(SEARCHCONTENT_SEARCH_MSGS_TOKEN, null, searchUri, null, null, null, null);
            } else {
                messageQueryHandler.startQuery(SEARCHCONTENT_SEARCH_MSGS_TOKEN, null, searchUri, projection, selection, null, sortOrder);
            }
        } 
    }

    /**
     * Doubles single quotes so the text can sit inside an SQL string literal: O'Neil becomes
     * O''Neil, and null stays null.
     */
    private String escapeQuery(String selection)
    {
        return selection == null ? null : selection.replaceAll("'", "''");
    }
    
    
    /**
     * Sets searchKeyword and searchUri, and for the old schema builds the selection that joins the
     * SMS body match with an MMS UNION query; ConversationCursor.currentKeyword mirrors the final
     * keyword and is read by mContactListener.
     */
    private void buildSearchQueries(String keyword)
    {
        searchKeyword = keyword;
        ConversationCursor.currentKeyword = searchKeyword;
        
        if (DeviceUtils.hasNewMmsSchema()) {
            // Spaces are stripped on the new schema, so "ab c" searches for "abc".
            searchKeyword = searchKeyword.replace(" ", "");
            ConversationCursor.currentKeyword = searchKeyword;
            searchUri = Telephony.MmsSms.SEARCH_URI.buildUpon().appendQueryParameter("pattern", 
                    searchKeyword).build();
        } else {
            searchUri = Telephony.Sms.CONTENT_URI;
        }
        
        escapedQuery = escapeQuery(searchKeyword);
        String smsQuery = "";
        String mmsQuery = "";
        String escapedSub = "";
        final String ESCAPE = "escape";
        String sqlSM = " body like '%";
        String sqlMM = "(((part.ct='text/plain') AND (part.text like '%";
        
        // LIKE treats _ and % as wildcards, so when either occurs, each one is prefixed with an
        // escape character and an ESCAPE clause is added.
        if(escapedQuery.indexOf('_') != -1 || escapedQuery.indexOf('%') != -1)
        {
            // pick an escape character that does not occur in the query
            int tempIndex = 92;
            // The escape character starts at code 92 and moves up until it is absent from the
            // query, so it can only ever mark the inserted escapes.
            while (escapedQuery.indexOf((char)tempIndex) != -1) {
                tempIndex++;
            }
            // Each search resumes two past the insertion point, skipping the inserted character
            // and the wildcard itself; with E as the escape character, "a_b%" becomes "aE_bE%".
            int escapePre = escapedQuery.indexOf('_');
            while(escapePre != -1)
            {
                escapedQuery = String.format(Locale.US, "%s%s%s", 
                        escapedQuery.substring(0, escapePre), 
                        (char)tempIndex,
                        escapedQuery.substring(escapePre, escapedQuery.length()));
                escapePre = escapedQuery.indexOf('_', escapePre + 2);
            }
            
            escapePre = escapedQuery.indexOf('%');
            while (escapePre != -1) {
                escapedQuery = String.format(Locale.US, "%s%s%s", escapedQuery.substring(0, escapePre),
                        (char) tempIndex, escapedQuery.substring(escapePre,
                        escapedQuery.length()));
                escapePre = escapedQuery.indexOf('%', escapePre+2);
            }
            // For that example the SMS clause becomes body like '%aE_bE%%' escape 'E'.
            String strTemp = "'" + (char)(tempIndex) + "' ";
            sqlSM = sqlSM + escapedQuery + "%' " + ESCAPE + " " + strTemp;
            escapedSub = escapedQuery;
            try {
                // The MMS subject is matched against the query's default-charset bytes reread as
                // ISO-8859-1; if the conversion fails, the escaped query is used unchanged.
                escapedSub = new String(escapedQuery.getBytes(), "iso-8859-1");
            } catch (Exception e) {
                //ignore here.
            }
            sqlMM += escapedQuery + "%' " + ESCAPE + " " + strTemp + " ))OR (pdu.sub like '%"
                    + escapedSub + "%' " + ESCAPE + " " + strTemp + " )) ";
        } else {
            sqlSM += escapedQuery + "%' ";
            escapedSub = escapedQuery;
            try {
                // Here the reinterpreted keyword is quote-escaped afterwards, whereas the branch
                // above converts the already escaped query.
                escapedSub = escapeQuery(new String(searchKeyword.getBytes(), "iso-8859-1"));
            } catch (Exception e) {
                //ignore here.
            }
            sqlMM += escapedQuery + "%'))OR (pdu.sub like '%" + escapedSub + "%'))";
        }
        
        // The MMS half of the union returns the same six columns as the SMS projection; addr.type
        // picks a different address row depending on whether msg_box is 1, and the protocol column
        // holds the MMS marker constant.
        mmsQuery = "SELECT pdu._id as " + SEARCH_FIELD_ID + "," + 
            SEARCH_FIELD_THREADID + "," + 
            "addr.address as " + SEARCH_FIELD_ADDRESS + "," +  
            "part.text as " + SEARCH_FIELD_BODY + "," + 
            "pdu.date as " + SEARCH_FIELD_DATE + ", " +
            SEARCHCONTENT_MMS_SELFPROTOCOL + " as " + SEARCH_FIELD_PROTOCOL +
            " FROM pdu,part,addr WHERE ((part.mid=pdu._id) AND (addr.msg_id=pdu._id) AND " +
            "((addr.type=151 AND pdu.msg_box != 1 ) OR (addr.type=137 AND pdu.msg_box == 1 )) ) AND " +
            sqlMM;

        // The unbalanced parentheses are written to pair with those placed around the selection
        // when the provider builds its statement, so the UNION and GROUP BY end up inside the
        // generated SQL.
        smsQuery = " 1=1" +
            ") AND " +  sqlSM + 
            "UNION  " +  mmsQuery + 
            "GROUP BY (" + SEARCH_FIELD_ID;

        selection = smsQuery;
    }
    
    
    /**
     * Builds the old-schema projection and sort, and creates the four lists only when they are
     * missing, so the list objects used as locks survive a repeated init().
     */
    private void initData() {
        projection = new String[] {
                "sms._id as " + SEARCH_FIELD_ID, 
                SEARCH_FIELD_THREADID, 
                SEARCH_FIELD_ADDRESS, 
                SEARCH_FIELD_BODY, 
                SEARCH_FIELD_DATE,
                SEARCH_FIELD_PROTOCOL };
        
        // Sorting by thread id first keeps each thread's rows adjacent, which
        // MessageSearchThread's grouping relies on, since it starts a new group whenever the
        // thread id changes.
        sortOrder = SEARCH_FIELD_THREADID + " DESC , " +
                        SEARCH_FIELD_ID + " DESC" ;

        // Used as the contact query's single projection column: it carries its own FROM, GROUP BY
        // and ORDER BY clauses and ends with the SQL comment marker, so any text that follows the
        // column list in the generated statement is ignored.
        threadSelection = " sms.address, " 
            + "threads.message_count, "
            + "sms.thread_id from sms, threads where threads._id " 
            + "= sms.thread_id group by threads._id order by sms._id DESC"
            + "--";
        
        if (tempContractList == null) {
            tempContractList = new ArrayList();
        }
        if (mTempData == null) {
            mTempData = new ArrayList();
        }
        if (mOtherData == null) {
            mOtherData = new ArrayList();
        }
        if (mSearchMessageData == null) {
            mSearchMessageData = new ArrayList();
        }   
    }

    /**
     * Groups a message cursor by thread into mTempData and mOtherData, holding mTempData's lock
     * for the whole pass. It is only posted as a runnable here, so run() executes on
     * messageHandler's thread; setCancelled stops the row loop and suppresses the batch messages.
     */
    public class MessageSearchThread extends Thread {
        Cursor cursor;
        boolean cancelled;
        public MessageSearchThread(Cursor cursor) {
            this.cursor = cursor;
            this.cancelled = false;
        }
        @Override
        public void run() {
            int index = 0;
            // Cleared before the lock is taken, so clearing the shared lists does not wait on
            // mTempData.
            clearSearchCache();
            
            synchronized (mTempData) {
                mTempData.clear();
                int len = cursor.getCount();
                try {
                    if (cursor.moveToFirst()) {
                        StringBuilder sb = new StringBuilder();
                        if (DeviceUtils.hasNewMmsSchema()) {
                            // The column positions go into ConversationCursor's static fields
                            // before any ConversationCursor is built for this cursor.
                            ConversationCursor.idColumn = cursor.getColumnIndex("_id");
                        }else 
                        {
                            ConversationCursor.idColumn = cursor.getColumnIndex(SEARCH_FIELD_ID);
                        }
                        ConversationCursor.threadIdColumn = cursor.getColumnIndex(SEARCH_FIELD_THREADID);
                        ConversationCursor.bodyColumn = cursor.getColumnIndex(SEARCH_FIELD_BODY);
                        ConversationCursor.dateColumn = cursor.getColumnIndex(SEARCH_FIELD_DATE);
                        ConversationCursor.addressColumn = cursor.getColumnIndex(SEARCH_FIELD_ADDRESS);
                        ConversationCursor.lockedColumn = cursor.getColumnIndex(SEARCH_FIELD_PROTOCOL);
                        
                        
                        Time t = new Time();
                        Time now = new Time();
                        now.setToNow();
                        long laThreadId = -1L;
                        int groupCount = 0;
                        int flagCount = 0;
                        
                        do{
                            ConversationCursor mConversationCursor = new ConversationCursor(
                                    cursor);
                            long threadId = mConversationCursor.getThreadId();
                            // Rows with thread id 0 or a body carrying tip markers are skipped
                            // entirely and do not count toward a batch.
                            if (threadId != 0
                                    && !MessageTipsHelper.hasTipMarkers(mConversationCursor
                                            .getBody())) {
                                // A new thread id closes the previous group: if it had at most
                                // GROUP_MAX_NUM messages, its last entry gets LAST; a longer group
                                // ends with the ADD marker, which stays unmarked.
                                if (laThreadId == -1 || laThreadId != threadId) {
                                    if (mTempData != null
                                            && mTempData.size() != 0 ) {
                                        HashMap h = (HashMap) mTempData.get(mTempData.size() -1);
                                        if (groupCount <= GROUP_MAX_NUM) {
                                            h.put(LAST, "true");
                                            mTempData.remove(mTempData.size() -1);
                                            mTempData.add(h);
                                        }
                                    }
                                    laThreadId = threadId;
                                    groupCount = 0;
                                }
                                
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                HashMap<String, Object> hash = new HashMap<String, Object>();
                                // The first message of a group is preceded by a header map built
                                // from the thread's recipients, and the message itself is flagged
                                // START.
                                if (groupCount == 0) {
                                    String number = "";
                                    String name = "";
                                    Conversation mConversation = Conversation.fromThreadId(context, threadId, 0, false);
                                    NumberList nums = null;
                                    if (mConversation != null) {
                                        nums = mConversation.getRecipients();
                                    }
                                    int recipientsSize = nums != null ? nums.size() : 0;
                                    if (nums != null) {
                                        for (int i=0; i<recipientsSize; i++) {
                                            Recipient r = nums.get(i);
                                            if (r != null) {
                                                name += r.getName();
                                                number += r.getAddress();
                                                if (i != recipientsSize - 1) {
                                                    name += ",";
                                                    number += ",";
                                                }
                                            }
                                        }
                                    }
                                    // With no recipient names the row is skipped: continue jumps
                                    // to the loop condition, and because groupCount stays 0, the
                                    // next row of the same thread tries the header again.
                                    if (name.equals("")) {
                                        continue;
                                    }
                                    map.put(CONTACT_NUMBER, number);
                                    map.put(IS_TAG, name);
                                    map.put(CONVERSATION, mConversation);
                                    mTempData.add(map);
                                    hash.put(START, "true");
                                } else if (groupCount == GROUP_MAX_NUM) {
                                    HashMap<String, Object> moreGroup = new HashMap<String, Object>();
                                    moreGroup.put(ADD, "true");
                                    moreGroup.put(FLAG, flagCount);
                                    mTempData.add(moreGroup);
                                    List moreMsg = new ArrayList();
                                    mOtherData.add(moreMsg);
                                    flagCount++;
                                }
                                
                                String body = mConversationCursor.getBody();
                                hash.put(MSG, body != null? body : "");
                                long date = mConversationCursor.getDate();
                                // Dates stored in seconds are scaled to milliseconds before
                                // Time.set.
                                if (mConversationCursor.isDateInSeconds()){
                                    date *= 1000;
                                }
                                t.set(date);
                                // A date from today shows HH:mm, another day this year shows
                                // MM/dd, and another year shows yyyy/MM/dd. Time.month is 0-based,
                                // so month 2 prints as "03" and the padding test is month < 9;
                                // hour 7, minute 5 prints "07:05".
                                if ((now.year == t.year)) {
                                    if ((now.month == t.month)) {
                                        if ((now.monthDay == t.monthDay)) {
                                            if (t.hour < 10) {
                                                sb.append(0);
                                            }
                                            sb.append(t.hour);
                                            sb.append(":");
                                            if (t.minute < 10) {
                                                sb.append(0);
                                            }
                                            sb.append(t.minute);
                                            hash.put(DATE, sb.toString());
                                        } else {
                                            if (t.month < 9) {
                                                sb.append(0);
                                            }
                                            sb.append(t.month + 1);
                                            sb.append("/");
                                            if (t.monthDay < 10) {
                                                sb.append(0);
                                            }
                                            sb.append(t.monthDay);
                                            hash.put(DATE, sb.toString());
                                        }
                                    } else {
                                        if (t.month < 9) {
                                            sb.append(0);
                                        }
                                        sb.append(t.month + 1);
                                        sb.append("/");
                                        if (t.monthDay < 10) {
                                            sb.append(0);
                                        }
                                        sb.append(t.monthDay);
                                        hash.put(DATE, sb.toString());
                                    }
                                } else {
                                    sb.append(t.year);
                                    sb.append("/");
                                    if (t.month < 9) {
                                        sb.append(0);
                                    }
                                    sb.append(t.month + 1);
                                    sb.append("/");
                                    if (t.monthDay < 10) {
                                        sb.append(0);
                                    }
                                    sb.append(t.monthDay);
                                    hash.put(DATE, sb.toString());
                                }
                                // The builder is reused across rows, so it is emptied after each
                                // date.
                                sb.setLength(0);
                                hash.put(THREAD_ID, laThreadId);
                                hash.put(MSG_ID, mConversationCursor.getMessageId());
                                if (groupCount >= GROUP_MAX_NUM) {
                                    ((List) mOtherData.get(flagCount-1)).add(hash);
                                }else {
                                    mTempData.add(hash);
                                }
                                groupCount++;
                            
                                index ++;
                                // With at least batchSize rows in the cursor, every 60 accepted
                                // rows sends REFRESH_DATA so the list fills while the loop
                                // continues.
                                if(len >= batchSize &&  index >= batchSize 
                                        && !cancelled) {
                                    refreshData();
                                    index = 0;
                                }
                            }
                        } while(cursor.moveToNext() && !cancelled);
                        // The final entry gets LAST unless it is an ADD marker; with a large
                        // cursor the receiver is also given the last index of mTempData.
                        if (mTempData != null
                                && mTempData.size() != 0 ) {
                            HashMap h = (HashMap) mTempData.get(mTempData.size() -1);
                            if(h.get(ADD) == null){
                                h.put(LAST, "true");
                                mTempData.remove(mTempData.size() -1);
                                mTempData.add(h);
                            }
                            if (len >= batchSize && !cancelled) {
                                Message m = Message.obtain();
                                m.what = UPDATE_MSG_DATA;
                                m.arg1 = mTempData.size() -1;
                                mHandler.sendMessage(m);
                            }
                        }
                    }
                    cursor.close();
                    // With 130 accepted rows, refreshes go out at 60 and 120, leaving index 10, so
                    // this branch refreshes the rest. Exactly 120 leaves index 0 and takes the
                    // next branch, which only reports completion. An empty or fully skipped cursor
                    // counts as an empty step.
                    if ((len != 0) && (len < batchSize || index != 0) && !cancelled && mTempData.size() != 0) {
                        mIsNeedSendEmptyMsg = 0;
                        refreshData();
                        mHandler.sendEmptyMessage(MESSAGE_SEARCH_COMPLETE);
                    } else if ((len != 0 && mTempData.size() != 0) || cancelled) {
                        mHandler.sendEmptyMessage(MESSAGE_SEARCH_COMPLETE);
                    } else {
                        onSearchStepDone();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    if (mTempData.size() != 0) {
                        refreshData();
                        mHandler.sendEmptyMessage(MESSAGE_SEARCH_COMPLETE);
                    } else {
                        onSearchStepDone();
                    }
                }
            }
        }
        
        /**
         * Read by run() between rows; setting it stops the loop after the current row.
         */
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
    
    
    
    
    /**
     * Like MessageSearchThread, it runs on its handler's looper thread. Each row is one thread,
     * whose recipients are joined into a comma-separated name, a space-separated pinyin and a
     * space-separated address. The row is kept when the name or pinyin contains the keyword,
     * ignoring case.
     */
    public class ContactSearchThread extends Thread {
        Cursor cursor;
        boolean cancelled;
        public ContactSearchThread(Cursor cursor) {
            this.cursor = cursor;
            this.cancelled = false;
        }
        @Override
        public void run() {
            // Cleared outside the tempContractList lock, as in the message thread.
            clearSearchCache();
            synchronized (tempContractList) {
                tempContractList.clear();
                int addressIndex = cursor.getColumnIndex("address");
                int countNumIndex = cursor.getColumnIndex("message_count");
                int threadIdIndex  = cursor.getColumnIndex("thread_id");
                // Without a message_count column the cursor is closed and neither a completion nor
                // an empty-step message is sent.
                if (countNumIndex >= 0) {
                    while (cursor.moveToNext()) {
                        if (cancelled) {
                            break;
                        }
                        String address = cursor.getString(addressIndex);
                        int msgCount = cursor.getInt(countNumIndex);
                        int tId = cursor.getInt(threadIdIndex);
                        String name = "";
                        String pinyin = "";
                        String contactAddress = address;
                        Conversation mConversation = Conversation.fromThreadId(context, tId, 0, false);
                        NumberList nums = null;
                        if (mConversation != null) {
                            nums = mConversation.getRecipients();
                        }
                        int recipientsSize = nums != null ? nums.size() : 0;
                        if (nums != null && recipientsSize != 0) {
                            contactAddress = "";
                            for (int m=0; m<recipientsSize; m++) {
                                Recipient r = nums.get(m);
                                if (r != null) {
                                    // Pinyin is computed only for recipients that still need it,
                                    // so later matches reuse it.
                                    if (r.needsPinyin()) {
                                        PinyinTools.converterToSpell(context, r);
                                    }
                                    name += r.getName();
                                    pinyin += r.getPinyin();
                                    contactAddress += r.getAddress();
                                    if (m != recipientsSize - 1) {
                                        name += ",";
                                        pinyin += " ";
                                        contactAddress += " ";
                                    }
                                }
                            }
                            nums.get(0);
                        }
                        if (contactAddress == null) {
                            contactAddress = "";
                        }
                        if (name.toLowerCase().contains(searchKeyword.toLowerCase())
                                || pinyin.toLowerCase().contains(searchKeyword.toLowerCase())) {
                            // The entry layout matches what mContactListener reads: index 0 is the
                            // name, 3 the address and 4 the Conversation.
                            Object[] constact = new Object[] { name, msgCount, tId, contactAddress,
                                    mConversation };
                            tempContractList.add(constact);
                            // The sixth match sends CONTACT_REFRESH once while scanning continues;
                            // smaller result sets are refreshed only at the end.
                            if (tempContractList.size() == (GROUP_MAX_NUM + 1) && !cancelled) {
                                mIsNeedSendEmptyMsg = 0;
                                mHandler.sendEmptyMessage(CONTACT_REFRESH);
                            }
                        }
                    }
                    cursor.close();
                    // The list is rebuilt from a copy with the same entries in the same order.
                    ArrayList mArrayList = new ArrayList(tempContractList);
                    tempContractList.clear();
                    tempContractList.addAll(mArrayList);
                    
                    // One to five matches refresh and complete, zero counts as an empty step, and
                    // six or more only complete because the refresh already went out at the sixth;
                    // a cancelled search sends nothing.
                    if (!cancelled && tempContractList.size() != 0 && tempContractList.size() <= GROUP_MAX_NUM) {
                        mIsNeedSendEmptyMsg = 0;
                        mHandler.sendEmptyMessage(CONTACT_REFRESH);
                        mHandler.sendEmptyMessage(CONTACT_SEARCH_COMPLETE);
                    } else if (!cancelled && tempContractList.size() == 0) {
                        onSearchStepDone();
                    } else if (!cancelled) {
                        mHandler.sendEmptyMessage(CONTACT_SEARCH_COMPLETE);
                    }
                } else {
                    cursor.close();
                }
            }
        }
        
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    
    /**
     * Matches the keyword against the in-memory contact cache through ContactSearcher and writes
     * {name, 0, 0, number, null} entries into tempContractList. Posted to phoneQueryHandler, it
     * runs on the looper of the thread that called init(), and its completion rules match
     * ContactSearchThread's.
     */
    public class PhoneSearchThread extends Thread{
        
        boolean cancelled = false;
        
        @Override
        public void run() {
            clearSearchCache();
            synchronized (tempContractList) {
                tempContractList.clear();
                List pairList = ContactSearcher.searchContacts(
                        ContactCacheManager2.getInstance().getContactCache().getContacts(), searchKeyword);
                for (int i = 0; i < pairList.size(); i++) {
                    String name = ((PhoneContactPair) pairList.get(i)).contact.getName();
                    String number = ((PhoneContactPair) pairList.get(i)).phone.number;
                    // The null Conversation keeps mContactListener from matching these entries.
                    Object[] constact = new Object[] {name, 0, 0,number,null};
                    tempContractList.add(constact);
                    if (tempContractList.size() == (GROUP_MAX_NUM + 1) && !cancelled) {
                        mIsNeedSendEmptyMsg = 0;
                        mHandler.sendEmptyMessage(CONTACT_REFRESH);
                    }
                }
                if((!cancelled) && tempContractList.size() != 0 && tempContractList.size() <= GROUP_MAX_NUM) {
                    mIsNeedSendEmptyMsg = 0;
                    mHandler.sendEmptyMessage(CONTACT_REFRESH);
                    mHandler.sendEmptyMessage(CONTACT_SEARCH_COMPLETE);
                } else if (!cancelled && tempContractList.size() == 0) {
                    onSearchStepDone();
                } else if (!cancelled) {
                    mHandler.sendEmptyMessage(CONTACT_SEARCH_COMPLETE);
                }
            }
        }
    };

    /**
     * Receives every progress, update and completion message; it must be set before a search or
     * contact update runs, since only refreshData checks it for null.
     */
    public Handler getmHandler() {
        return mHandler;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }
}
