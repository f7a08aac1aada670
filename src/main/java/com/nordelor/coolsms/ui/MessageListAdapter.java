/*
 * Binds SMS and MMS rows from a cursor into MessageListItem views, shown in reverse cursor order,
 * with a visible-count window that grows 50 rows at a time. Each row becomes a MessageItem that is
 * built once and cached under a key that keeps MMS and SMS ids apart; notifyDataSetChanged clears
 * that cache. Bound views are indexed by address so rebindAddress can redraw them, which the inner
 * ContactPhotoLoader does after its chain of async contact queries yields a photo. Column
 * positions come from ColumnIndexes, either fixed to the buildColumnNames order or looked up by
 * name. Bubble colors are read from the compose preference store into two TextStyle objects built
 * on first use.
 */
package com.nordelor.coolsms.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.MessageGroupCursor;
import com.nordelor.coolsms.net.AccountSettings;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.preference.AbstractPrefStore;
import com.nordelor.coolsms.ui.preference.CachedPrefStore;
import com.nordelor.coolsms.ui.preference.TextStyle;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.MmsException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MessageListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
    /**
     * Built once in the static block; the order of names here is what the fixed ColumnIndexes
     * positions assume.
     */
    public static final String[] columnNames;
    /**
     * Set by buildColumnNames only when a sub id column is appended; otherwise it stays 0.
     */
    static int baseColumnCount;
    private Context context;
    private Pattern highlightPattern;
    private Handler handler;
    protected LayoutInflater inflater;
    /**
     * MessageItems keyed by messageKey; access-ordered and never evicts on its own, so it grows
     * until notifyDataSetChanged clears it.
     */
    private final LinkedHashMap itemCache;
    private final ColumnIndexes columns;
    private int visibleCount;
    private ContactPhotoLoader photoLoader;
    AbstractPrefStore composeMessageModel;
    private TextStyle receiveSkin;
    private TextStyle sendSkin;
    /**
     * Address (or the default key for flagged messages) to the set of MessageListItem views bound
     * to it, kept current in bindView.
     */
    private HashMap itemsByAddress;
    private ThemeManager themeResources;
    private DataChangeListener listener;
    private MessageGroupCursor groupSource;
    private int checkBoxMode;
    public String groupLabel;
    private boolean enabled;
    public boolean showAvatar;
    public boolean needsRebind;
    public boolean showSender;
    public boolean showSubject;

    static {
        columnNames = buildColumnNames();
    }

    public MessageListAdapter(Context context, Cursor cursor, boolean allowDefaultColumnNames, Pattern highlightString) {
        // Passing false turns off auto-requery, so content changes reach onContentChanged below
        // instead of requerying.
        super(context, cursor, false);
        this.visibleCount = 50;
        this.composeMessageModel = null;
        this.receiveSkin = null;
        this.sendSkin = null;
        this.itemsByAddress = new HashMap();
        this.checkBoxMode = 4;
        this.groupLabel = "group";
        this.enabled = true;
        this.showAvatar = true;
        this.needsRebind = false;
        this.showSender = true;
        this.showSubject = true;
        this.context = context;
        this.highlightPattern = highlightString;
        // Replaces the "group" default with the account's group key.
        this.groupLabel = AccountSettings.getGroupKey(this.context);
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.itemCache = new LinkedHashMap(10, 1.0f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry entry) {
                return false;
            }
        };
        // The fixed indexes only hold for a cursor whose columns follow columnNames; otherwise
        // each index is looked up by name.
        if (allowDefaultColumnNames) {
            this.columns = new ColumnIndexes();
        } else {
            this.columns = new ColumnIndexes(cursor);
        }
        this.photoLoader = new ContactPhotoLoader();
        this.themeResources = ThemeManager.getInstance();
    }

    public void setGroupSource(MessageGroupCursor groupSource) {
        this.groupSource = groupSource;
    }

    public static final String[] buildColumnNames() {
        String[] ret;
        String[] assidcols;
        int index;
        // The three lists grow with the SDK level: 19 names below 5, 22 from 5 (adds the locked
        // and st columns), 23 from 8 (adds error_code).
        if (Build.VERSION.SDK_INT >= 8) {
            ret = new String[]{"transport_type", "_id", "thread_id", "address", "body", "date", "read", "type", "status", "sub", "sub_cs", "date", "read", "m_type", "msg_box", "d_rpt", "rr", "err_type", "normalized_date", "locked", "locked", "st", "error_code"};
        } else if (Build.VERSION.SDK_INT >= 5) {
            ret = new String[]{"transport_type", "_id", "thread_id", "address", "body", "date", "read", "type", "status", "sub", "sub_cs", "date", "read", "m_type", "msg_box", "d_rpt", "rr", "err_type", "normalized_date", "locked", "locked", "st"};
        } else {
            ret = new String[]{"transport_type", "_id", "thread_id", "address", "body", "date", "read", "type", "status", "sub", "sub_cs", "date", "read", "m_type", "msg_box", "d_rpt", "rr", "err_type", "normalized_date"};
        }
        if (DualSimUtil.isSubIdSupported()) {
            String col = DualSimUtil.getInstance().getSubIdColumn();
            if (col != null) {
                // Copies into an array one longer and appends the sub id column, so for SDK 8 it
                // lands at index 23 and baseColumnCount becomes 23.
                assidcols = new String[(ret.length + 1)];
                index = 0;
                while (index < ret.length) {
                    assidcols[index] = ret[index];
                    index++;
                }
                baseColumnCount = ret.length;
                assidcols[ret.length] = col;
                ret = assidcols;
            }
        }
        return ret;
    }

    public ColumnIndexes getColumns() {
        return this.columns;
    }

    public void setComposeMessageModel(AbstractPrefStore composeMessageModel) {
        this.composeMessageModel = composeMessageModel;
    }

    /**
     * Non-zero modes walk the cursor from the last row to the first and uncheck the cached item of
     * each row. Rows with no cached item are skipped, and the cursor stays wherever the walk
     * ended.
     */
    public void setCheckBoxMode(int checkBoxMode) {
        this.checkBoxMode = checkBoxMode;
        if (checkBoxMode != 0) {
            Cursor cursor = getCursor();
            if (cursor != null && this.itemCache != null && cursor.moveToLast()) {
                do {
                    String type = cursor.getString(this.columns.transportTypeColumn);
                    MessageItem item = (MessageItem) this.itemCache.get(messageKey(type, cursor.getLong(this.columns.idColumn)));
                    if (item == null) {
                        // In a do-while, continue jumps to the moveToPrevious test, so rows
                        // without a cached item still move the walk on.
                        continue;
                    }
                    item.setChecked(false);
                } while (cursor.moveToPrevious());
            }
        }
    }

    public int getHiddenCount() {
        // Starts with 50 visible; with 120 rows this gives 70, after one loadMore 20, and 0 once
        // visibleCount reaches the row count.
        int totalCount = getCursor().getCount();
        if (this.visibleCount < totalCount) {
            return totalCount - this.visibleCount;
        }
        return 0;
    }

    public void updateVisibleCount() {
        this.visibleCount = getCursor().getCount();
    }

    /**
     * Maps a cursor position to its mirror: with 10 rows position 3 gives 6, and a before-first
     * position of -1 is clamped to 0 and gives 9. With 0 rows the mirror is -1, so the clamped
     * position 0 is returned.
     */
    public int reversedPosition(Cursor c) {
        int count = c.getCount();
        int position = c.getPosition();
        if (position < 0) {
            position = 0;
        }
        int reversed = (count - position) - 1;
        if (reversed < 0 || reversed >= count) {
            return position;
        }
        return reversed;
    }

    public void loadMore() throws IndexOutOfBoundsException {
        // Only raises the window; getHiddenCount reflects it, and nothing here rebinds or
        // notifies.
        this.visibleCount += 50;
    }

    // Items are shown in reverse cursor order.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With 5 rows, list position 0 shows cursor row 4 and position 4 shows row 0.
        return super.getView((getCount() - position) - 1, convertView, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Cleared on every bind, even when the view is not a MessageListItem.
        this.needsRebind = false;
        if (!(view instanceof MessageListItem)) {
            return;
        }
        if (this.composeMessageModel == null) {
            this.composeMessageModel = CachedPrefStore.getInstance();
        }
        ((MessageListItem) view).setComposeMessageModel(this.composeMessageModel);
        String transportType = cursor.getString(this.columns.transportTypeColumn);
        // The cached item is reused when present; otherwise it is built from the cursor's current
        // row and cached.
        MessageItem msgItem = getMessageItem(transportType, cursor.getLong(this.columns.idColumn), cursor);
        if (msgItem != null) {
            String address;
            MessageListItem li = (MessageListItem) view;
            MessageItem oldItem = li.getMessageItem();
            // A recycled view is removed from its old address set and its old item's media
            // listener is cleared, so later rebinds and media events don't touch a view now
            // showing another message.
            if (oldItem != null) {
                String key = oldItem.address;
                if (key != null) {
                    HashSet set = (HashSet) this.itemsByAddress.get(key);
                    if (set != null) {
                        set.remove(li);
                    }
                }
                oldItem.setMediaListener(null);
            }
            // Group info is only attached when notifyOnReceive is on and a group source was set;
            // otherwise any earlier group is cleared.
            if (MmsConfig.notifyOnReceive && this.groupSource != null) {
                li.setGroupMessage(this.groupSource.getGroup(cursor.getPosition()));
            } else {
                li.setGroupMessage(null);
            }
            li.bind(this.photoLoader, msgItem);
            li.setMsgListItemHandler(this.handler);
            msgItem.setListItem(li);
            // Flagged messages are all indexed under one default key instead of their own address.
            if (Telephony.Sms.hasFlag(msgItem.flags)) {
                address = AddressHelper.getDefaultKey();
            } else {
                address = msgItem.address;
            }
            HashSet message_hashset = (HashSet) this.itemsByAddress.get(address);
            if (message_hashset == null) {
                message_hashset = new HashSet();
                this.itemsByAddress.put(address, message_hashset);
            }
            message_hashset.add(li);
            li.setCheckBoxShow(this.checkBoxMode);
            layoutMessageItem(msgItem, li);
            CheckBox cb = li.getCheckBox();
            boolean isMessageChk = msgItem.isChecked();
            // Visibility 0 is View.VISIBLE; a hidden checkbox keeps whatever state it had.
            if (cb.getVisibility() == 0 && cb.isChecked() != isMessageChk) {
                cb.setChecked(isMessageChk);
            }
            applyBubbleSkin(li);
        }
    }

    public void layoutMessageItem(MessageItem msgItem, MessageListItem li) {
        // isGroupBoundary advances the adapter's cursor, so this call leaves it one row past the
        // bound row.
        li.layoutItem(this.groupLabel, msgItem, isGroupBoundary(msgItem));
    }

    public boolean isGroupBoundary(MessageItem currentMessage) {
        boolean ret = false;
        MessageItem nextItem = null;
        Cursor cursor = getCursor();
        if (cursor != null) {
            // A row is a boundary when it is the last one, when the next row's item can't be
            // built, or when the two timestamps are 3 or more whole minutes apart. The difference
            // is in milliseconds and divided down: 200000 ms is 200 s, 3 minutes, a boundary;
            // 179999 ms is 179 s, 2 minutes, not one. If moveToNext fails the result is false.
            if (cursor.isLast()) {
                ret = true;
            } else if (cursor.moveToNext()) {
                nextItem = getMessageItem(cursor.getString(this.columns.transportTypeColumn), cursor.getLong(this.columns.idColumn), cursor);
                if (nextItem == null) {
                    ret = true;
                } else if (Math.abs(((currentMessage.timestamp - nextItem.timestamp) / 1000L) / 60L) >= 3L) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public void setListener(DataChangeListener listener) {
        this.listener = listener;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
    }

    /**
     * Re-binds each view registered under this key with its own current item, e.g. after a contact
     * photo arrives.
     */
    public void rebindAddress(String address) {
        HashSet map = (HashSet) this.itemsByAddress.get(address);
        if (map != null) {
            Iterator it = map.iterator();
            while (it.hasNext()) {
                MessageListItem mli = (MessageListItem) it.next();
                mli.bind(this.photoLoader, mli.getMessageItem());
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared after the base notify, so items are rebuilt from the new rows the
        // next time a row is bound.
        super.notifyDataSetChanged();
        this.itemCache.clear();
        if (this.listener != null) {
            this.listener.onDataSetChanged(this);
        }
    }

    @Override
    protected void onContentChanged() {
        // Does not call super, so nothing is requeried here; the listener decides, and nothing
        // happens with no listener or a missing or closed cursor.
        if (getCursor() != null && !getCursor().isClosed() && this.listener != null) {
            this.listener.onContentChanged(this);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The compose store falls back to the CachedPrefStore singleton when none was set, here
        // and in bindView.
        if (this.composeMessageModel == null) {
            this.composeMessageModel = CachedPrefStore.getInstance();
        }
        View view = this.inflater.inflate(R.layout.message_list_item_group, parent, false);
        if (view instanceof MessageListItem) {
            ((MessageListItem) view).setComposeMessageModel(this.composeMessageModel);
        }
        return view;
    }

    public MessageItem getMessageItem(String type, long msgId, Cursor cursor) {
        MessageItem item = (MessageItem) this.itemCache.get(messageKey(type, msgId));
        // Only builds from a cursor that is open and on a real row; on MmsException or
        // ClassCastException null is returned and nothing is cached.
        if (item == null && cursor != null && isCursorValid(cursor)) {
            try {
                item = MessageItem.create(this.context, type, cursor, this.columns, this.highlightPattern);
                // Cached under the created item's own type and id, so a later lookup with the
                // row's type and id finds it.
                this.itemCache.put(messageKey(item.type, item.id), item);
            } catch (MmsException e) {
                return item;
            } catch (ClassCastException e) {
                return item;
            }
        }
        return item;
    }

    private boolean isCursorValid(Cursor cursor) {
        return !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast();
    }

    // MMS ids are negated so they don't collide with SMS ids in the cache.
    private static long messageKey(String type, long msgId) {
        // E.g. MMS id 7 becomes -7 while SMS id 7 stays 7.
        return type.equals("mms") ? -msgId : msgId;
    }

    public void applyBubbleSkin(MessageListItem li) {
        if (this.composeMessageModel != null && li != null) {
            MessageItem msgItem = li.getMessageItem();
            if (msgItem != null) {
                boolean isRight = msgItem.isOutgoing();
                boolean isReplacedAvatar = li.needResetBubble();
                // Skinning only runs when the bubble side changed, the view was never skinned, or
                // the view asks for a bubble reset.
                if (li.isRight() != isRight || !li.hasSetSkin() || isReplacedAvatar) {
                    if (li.isRight() != isRight) {
                        li.setIsRight(isRight);
                    }
                    if (isReplacedAvatar) {
                        li.resetBubble();
                    }
                    if (!li.hasSetSkin()) {
                        li.setHasSetSkin(true);
                    }
                    // An empty CachedPrefStore means no saved colors, so only bubble style 0 is
                    // set and no TextStyle is built.
                    if ((this.composeMessageModel instanceof CachedPrefStore) && !((CachedPrefStore) this.composeMessageModel).hasEntries()) {
                        li.setBubbleStyle(0);
                    } else if (isRight) {
                        // Send and receive styles are each built once per adapter and then reused
                        // for every view on that side.
                        if (this.sendSkin == null) {
                            this.sendSkin = new TextStyle();
                            applyTextStyle(this.sendSkin, false);
                        }
                        applyTextStyleToItem(this.sendSkin, li, false);
                    } else {
                        if (this.receiveSkin == null) {
                            this.receiveSkin = new TextStyle();
                            applyTextStyle(this.receiveSkin, true);
                        }
                        applyTextStyleToItem(this.receiveSkin, li, true);
                    }
                }
            }
        }
    }

    /**
     * Receive or send colors first, then the shared date and name colors, then the link style from
     * the cached theme.
     */
    private void applyTextStyle(TextStyle textStyle, boolean received) {
        if (received) {
            applyReceiveColors(textStyle);
        } else {
            applySendColors(textStyle);
        }
        applyDateColor(textStyle);
        applyNameColor(textStyle);
        textStyle.setLinkStyle(CachedPrefStore.theme);
    }

    void applyReceiveColors(TextStyle textStyle) {
        // Each color is copied only when its key exists, so unset keys leave the TextStyle without
        // that color and applyTextStyleToItem skips it.
        if (this.composeMessageModel.contains("mReceiveFontColor")) {
            textStyle.setTextColor(this.composeMessageModel.getInt("mReceiveFontColor", -16777216));
        }
        if (this.composeMessageModel.contains("mReceiveMsgHyperlinkColor")) {
            textStyle.setLinkHyperlinkColor(this.composeMessageModel.getInt("mReceiveMsgHyperlinkColor", -16776961));
        }
    }

    private void applySendColors(TextStyle textStyle) {
        if (this.composeMessageModel.contains("mSendFontColor")) {
            textStyle.setTextColor(this.composeMessageModel.getInt("mSendFontColor", -16777216));
        }
        if (this.composeMessageModel.contains("mSendMsgHyperlinkColor")) {
            textStyle.setLinkHyperlinkColor(this.composeMessageModel.getInt("mSendMsgHyperlinkColor", -16776961));
        }
    }

    private void applyDateColor(TextStyle textStyle) {
        if (this.composeMessageModel.contains("mDateFontColor")) {
            textStyle.setSubTextColor(this.composeMessageModel.getInt("mDateFontColor", -16777216));
        }
    }

    private void applyNameColor(TextStyle textStyle) {
        if (this.composeMessageModel.contains("mNameFontColor")) {
            textStyle.setLinkColor(this.composeMessageModel.getInt("mNameFontColor", -16777216));
        }
    }

    /**
     * Each color reaches the view only if the style has it; the name color is gated by
     * hasSubTextStyle and read from the link color. The date background and checkbox drawable are
     * set on every call.
     */
    private void applyTextStyleToItem(TextStyle contactStyle, MessageListItem li, boolean received) {
        if (contactStyle.hasLinkHyperlinkColor()) {
            li.setHyperlinkColor(contactStyle.getLinkHyperlinkColor());
        }
        if (contactStyle.hasTextColor()) {
            li.setMsgFontColor(contactStyle.getTextColor());
        }
        if (contactStyle.hasSubTextColor()) {
            li.setDateFontColor(contactStyle.getSubTextColor());
        }
        if (contactStyle.hasSubTextStyle()) {
            li.setNameFontColor(contactStyle.getLinkColor());
        }
        if (contactStyle.hasLinkStyle()) {
            li.setBubbleStyle(contactStyle.getLinkStyle());
        }
        li.setDateBg(this.themeResources.getDrawable(R.drawable.cooltheme_compose_time_bg));
        li.setCheckboxDrawable(this.context.getResources().getDrawable(R.drawable.cooltheme_msgtypesel_checkimg_selector));
    }

    /**
     * Positions of each column in the row cursor; unlike the fixed constructor, the by-name
     * constructor leaves a field at 0 when its column is missing.
     */
    public static class ColumnIndexes {
        public int transportTypeColumn;
        public int idColumn;
        public int threadIdColumn;
        public int addressColumn;
        public int bodyColumn;
        public int dateColumn;
        public int typeColumn;
        public int statusColumn;
        public int lockedColumn;
        public int errorCodeColumn;
        public int subjectColumn;
        public int subjectCsColumn;
        public int messageTypeColumn;
        public int msgBoxColumn;
        public int deliveryReportColumn;
        public int readReportColumn;
        public int errorTypeColumn;
        public int normalizedDateColumn;
        public int lockedIndex;
        public int statusCodeColumn;
        public int extraColumn;
        public int readColumn;

        public ColumnIndexes() {
            this.transportTypeColumn = 0;
            this.idColumn = 1;
            this.threadIdColumn = 2;
            this.addressColumn = 3;
            this.bodyColumn = 4;
            this.dateColumn = 5;
            this.readColumn = 6;
            this.typeColumn = 7;
            this.statusColumn = 8;
            this.lockedColumn = 19;
            this.errorCodeColumn = 22;
            this.subjectColumn = 9;
            this.subjectCsColumn = 10;
            this.messageTypeColumn = 13;
            this.msgBoxColumn = 14;
            this.deliveryReportColumn = 15;
            this.readReportColumn = 16;
            this.errorTypeColumn = 17;
            this.normalizedDateColumn = 18;
            this.lockedIndex = 20;
            this.statusCodeColumn = 21;
            // Reading this static field makes the outer static block run first, so it already
            // holds the index of the appended sub id column, or 0 when there is none.
            this.extraColumn = MessageListAdapter.baseColumnCount;
        }

        /**
         * Each lookup is separate, so one missing column is logged and skipped without stopping
         * the rest.
         */
        public ColumnIndexes(Cursor cursor) {
            try {
                this.transportTypeColumn = cursor.getColumnIndexOrThrow("transport_type");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.idColumn = cursor.getColumnIndexOrThrow("_id");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.threadIdColumn = cursor.getColumnIndexOrThrow("thread_id");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.addressColumn = cursor.getColumnIndexOrThrow("address");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.bodyColumn = cursor.getColumnIndexOrThrow("body");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.dateColumn = cursor.getColumnIndexOrThrow("date");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.readColumn = cursor.getColumnIndexOrThrow("read");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.typeColumn = cursor.getColumnIndexOrThrow("type");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.statusColumn = cursor.getColumnIndexOrThrow("status");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            // The locked and error_code columns are only looked up on SDK levels whose column
            // lists include them.
            if (Build.VERSION.SDK_INT >= 5) {
                try {
                    this.lockedColumn = cursor.getColumnIndexOrThrow("locked");
                } catch (IllegalArgumentException e) {
                    Loger.w("colsMap", e.getMessage());
                }
            }
            if (Build.VERSION.SDK_INT >= 8) {
                try {
                    this.errorCodeColumn = cursor.getColumnIndexOrThrow("error_code");
                } catch (IllegalArgumentException e) {
                    Loger.w("colsMap", e.getMessage());
                }
            }
            try {
                this.subjectColumn = cursor.getColumnIndexOrThrow("sub");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.subjectCsColumn = cursor.getColumnIndexOrThrow("sub_cs");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.messageTypeColumn = cursor.getColumnIndexOrThrow("m_type");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.msgBoxColumn = cursor.getColumnIndexOrThrow("msg_box");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.deliveryReportColumn = cursor.getColumnIndexOrThrow("d_rpt");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.readReportColumn = cursor.getColumnIndexOrThrow("rr");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.errorTypeColumn = cursor.getColumnIndexOrThrow("err_type");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            try {
                this.normalizedDateColumn = cursor.getColumnIndexOrThrow("normalized_date");
            } catch (IllegalArgumentException e) {
                Loger.w("colsMap", e.getMessage());
            }
            if (Build.VERSION.SDK_INT >= 5) {
                try {
                    this.lockedIndex = cursor.getColumnIndexOrThrow("locked");
                } catch (IllegalArgumentException e) {
                    Loger.w("colsMap", e.getMessage());
                }
            }
            try {
                this.statusCodeColumn = cursor.getColumnIndexOrThrow("st");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            // The sub id column is only looked up when the dual-SIM helper reports one.
            if (DualSimUtil.isSubIdSupported() && DualSimUtil.getInstance().getSubIdColumn() != null) {
                try {
                    this.extraColumn = cursor.getColumnIndexOrThrow(DualSimUtil.getInstance().getSubIdColumn());
                } catch (IllegalArgumentException e) {
                    Loger.w("colsMap", e.getMessage());
                }
            }
        }
    }

    /**
     * Lets the owner react when the underlying content changes and after each
     * notifyDataSetChanged.
     */
    public interface DataChangeListener {
        void onContentChanged(MessageListAdapter messageListAdapter);

        void onDataSetChanged(MessageListAdapter messageListAdapter);
    }

    /**
     * Resolves a contact photo through chained async queries keyed by token: 101 or 102 leads to
     * 201 on the contact URI, 201 reads a contact id and queries token 301, and 301 decodes the
     * photo. Any step that finds no row falls back to the shared default photo.
     */
    class ContactPhotoLoader {
        private final int photoQueryToken;
        private final String[] labelColumns;
        private final String[] queryColumns;
        HashMap photoCache;
        Drawable defaultPhoto;
        AsyncQueryHandler queryHandler;

        /**
         * One lookup in flight; it is passed as the cookie of every query so each completion step
         * can pick it up.
         */
        public class ContactPhotoRequest {
            private Uri contactUri;
            private String displayName;
            private Drawable photo;
            ContactPhotoLoader loader;

            public ContactPhotoRequest(Uri contactUri, String displayName) {
                this.contactUri = contactUri;
                this.displayName = displayName;
                this.loader = ContactPhotoLoader.this;
            }

            /**
             * Decodes the first row's blob in column 0; any failure, such as a null blob, gives
             * false and the default photo. The cursor is closed either way.
             */
            private boolean loadPhoto(Cursor cursor) {
                boolean ret = false;
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        byte[] data = cursor.getBlob(0);
                        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                        this.photo = new BitmapDrawable(this.loader.getAdapter().context.getResources(), b);
                        ret = true;
                    } catch (Exception e) {
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return ret;
            }

            /**
             * Reads the contact id from column 1 and queries its "person" column under token 301.
             * Below SDK 4 it still returns true, so no default photo is set and no further query
             * runs.
             */
            private boolean queryPersonId(Cursor cursor) {
                boolean ret = false;
                if (cursor != null && cursor.moveToFirst()) {
                    ret = true;
                    long contactId = cursor.getLong(1);
                    if (Build.VERSION.SDK_INT >= 4) {
                        this.loader.queryHandler.startQuery(301, this, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), new String[]{"person"}, null, null, null);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return ret;
            }

            /**
             * Only checks that a row exists, then queries the request's contact URI under token
             * 201; both index parameters are not used.
             */
            private boolean queryContact(Cursor cursor, int photoColumn, int personIdColumn) {
                boolean ret = false;
                if (cursor != null && cursor.moveToFirst()) {
                    ret = true;
                    this.loader.queryHandler.startQuery(201, this, this.contactUri, this.loader.queryColumns, null, null, null);
                }
                if (cursor != null) {
                    cursor.close();
                }
                return ret;
            }

            /**
             * The default bitmap is decoded once and shared by every request of this loader.
             */
            private void setDefaultPhoto() {
                if (this.loader.defaultPhoto == null) {
                    Bitmap bmp = BitmapFactory.decodeResource(this.loader.getAdapter().context.getResources(), R.drawable.cooltheme_default_head);
                    this.loader.defaultPhoto = new BitmapDrawable(this.loader.getAdapter().context.getResources(), bmp);
                }
                this.photo = this.loader.defaultPhoto;
            }
        }

        public ContactPhotoLoader() {
            this.queryColumns = new String[]{"_id", "_id"};
            this.photoQueryToken = 1;
            this.labelColumns = new String[]{"_id", "label"};
            this.photoCache = new HashMap();
            this.defaultPhoto = null;
            // Each handler step closes the cursor it is given, and a false result ends the chain
            // with the default photo.
            this.queryHandler = new AsyncQueryHandler(MessageListAdapter.this.context.getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    super.onQueryComplete(token, cookie, cursor);
                    ContactPhotoRequest request = (ContactPhotoRequest) cookie;
                    switch (token) {
                        case 101:
                            if (!request.queryContact(cursor, 0, 1)) {
                                request.setDefaultPhoto();
                                return;
                            }
                            return;
                        case 102:
                            if (!request.queryContact(cursor, 0, 1)) {
                                request.setDefaultPhoto();
                                return;
                            }
                            return;
                        case 201:
                            if (!request.queryPersonId(cursor)) {
                                request.setDefaultPhoto();
                                return;
                            }
                            return;
                        case 301:
                            if (!request.loadPhoto(cursor)) {
                                request.setDefaultPhoto();
                                return;
                            } else {
                                // After a photo loads, views keyed by the request's display name
                                // are re-bound; other tokens end the chain without a rebind.
                                MessageListAdapter.this.rebindAddress(request.displayName);
                                return;
                            }
                        default:
                            return;
                    }
                }
            };
        }

        final MessageListAdapter getAdapter() {
            return MessageListAdapter.this;
        }
    }
}
