/*
 * Shows the system ringtone tab of the picker: a list of internal-storage audio flagged as
 * notification or ringtone sounds, topped by a header that holds fixed Default and Silent rows.
 * Construction inflates the layout and wires the header and list clicks. It then registers a
 * receiver for the save broadcast, pre-checks a header row from the stored ringtone, and queries
 * the sounds; as rows bind, the adapter checks the one that matches. Each click updates the
 * inherited selectedUri and selectedName, starts a preview and sets
 * NewMusicPickerActivity.pickerType to this tab. When the save broadcast arrives, the receiver
 * stores the choice, sets the activity result and finishes the activity; destroy() closes the
 * cursor and unregisters the receiver.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;

import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.customcontrols.CustomizedTextView;

import java.util.HashMap;

public class MusicPickerSysRingtoneView extends NewMusicPickerBaseView implements OnItemClickListener {

    /**
     * Broadcast action that NewMusicPickerActivity's OK button sends while pickerType is the
     * system tab; ringtoneReceiver is registered for it.
     */
    public static final String INTENT_ACTION_SYS_SAVE = AppConfig.PACKAGE_NAME + ".ui.preference.notification.SYS.SAVE";

    private LinearLayout defaultItemView = null;
    private LinearLayout silentItemView = null;
    /**
     * Row whose radio button is currently checked; setCheckedView unchecks it before checking
     * another row, so the previous choice is cleared.
     */
    private View checkedView = null;
    private ListView ringtoneList;
    private LinearLayout headView = null;
    private Cursor cursor = null;

    /**
     * Stays true until a list row matching the stored ringtone has been bound. While it is true,
     * bindItem looks for that row to select; afterwards bindItem only restores the check mark on
     * the row matching selectedUri.
     */
    private boolean selectionPending = true;

    /**
     * Both maps are keyed by the MediaStore _id of each bound row and filled by bindItem;
     * onItemClick uses them to tell whether a clicked id is a ringtone row and to get its title.
     */
    private HashMap titleMap = new HashMap();
    private HashMap pathMap = new HashMap();

    /**
     * Each constructor relies on the base constructor having already loaded keyName,
     * defaultRingtone and currentRingtone from the activity intent, since initViews reads them;
     * the context must be an Activity or the cast fails.
     */
    public MusicPickerSysRingtoneView(Context context) {
        super(context);
        activity = (Activity) context;
        initViews();
    }

    public MusicPickerSysRingtoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initViews();
    }

    public MusicPickerSysRingtoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (Activity) context;
        initViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        activity = (Activity) getContext();
        initViews();
    }

    private void initViews() {
        // The header is inflated separately and added with addHeaderView before queryRingtones
        // sets the adapter, an order older Android releases require for list headers.
        LayoutInflater.from(activity).inflate(R.layout.music_picker_sys_ringtone_view, this, true);
        headView = (LinearLayout) LayoutInflater.from(activity)
                .inflate(R.layout.music_picker_sys_ringtone_headview, null, false);
        defaultItemView = (LinearLayout) headView.findViewById(R.id.default_ringtong_item);
        ((CustomizedTextView) defaultItemView.findViewById(R.id.mid)).setText(R.string.music_default);
        silentItemView = (LinearLayout) headView.findViewById(R.id.slient_item);
        ((CustomizedTextView) silentItemView.findViewById(R.id.mid)).setText(R.string.music_silent);
        ringtoneList = (ListView) findViewById(R.id.sys_ringtone_listview);
        ringtoneList.addHeaderView(headView);
        ringtoneList.setOnItemClickListener(this);
        setupHeaderListeners();
        // The receiver is registered on the activity, so destroy() must unregister it; this
        // broadcast is the only way the OK button reaches this view.
        activity.registerReceiver(ringtoneReceiver, new IntentFilter(INTENT_ACTION_SYS_SAVE));
        // Pre-checks a header row from the stored value. For the incoming message key the saved
        // list position decides, and 0 means Default was last saved; for other keys, Default is
        // checked when the stored value equals defaultRingtone. An empty value means Silent, and
        // the resource default string also maps to Default. For example, with the incoming message
        // key, saved position 5 and a content URI stored, no header row is checked and bindItem
        // may check a list row instead.
        if (selectionPending && currentRingtone != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            int pickerselect_location = pref.getInt(NewMusicPickerActivity.PREF_KEY_MUSICPICKER_SELECT_POSITION, 0);
            boolean needchecked = false;
            if ("pref_key_receive_msg_ringtone".equals(keyName)) {
                needchecked = pickerselect_location == 0 ? true : false;
            } else {
                if (currentRingtone.equals(defaultRingtone)) {
                    needchecked = true;
                } else {
                    needchecked = false;
                }
            }
            if (needchecked) {
                // Only the name is set here: selectedUri already holds currentRingtone from the
                // base constructor, so saving without a new click writes the stored value back
                // unchanged.
                setCheckedView(defaultItemView);
                setSelectedName(activity.getString(R.string.music_default));
                ((RadioButton) silentItemView.findViewById(R.id.check)).setChecked(false);
                NewMusicPickerActivity.pickerType = NewMusicPickerActivity.TAB_SYSTEM_RINGTONE;
            } else if (currentRingtone.equals("")) {
                setCheckedView(silentItemView);
                setSelectedName(activity.getString(R.string.music_silent));
                ((RadioButton) defaultItemView.findViewById(R.id.check)).setChecked(false);
                NewMusicPickerActivity.pickerType = NewMusicPickerActivity.TAB_SYSTEM_RINGTONE;
            } else if (currentRingtone.equals(activity
                    .getString(R.string.pref_key_notif_repeat_custom_sound_default))) {
                setCheckedView(defaultItemView);
                ((RadioButton) silentItemView.findViewById(R.id.check)).setChecked(false);
                NewMusicPickerActivity.pickerType = NewMusicPickerActivity.TAB_SYSTEM_RINGTONE;
                setSelectedName(activity.getString(R.string.music_default));
            }
        }
        // Runs last so the adapter's bind pass sees selectionPending and the header choices made
        // above.
        reloadList();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // For a ringtone row, id is the cursor's _id, which SimpleCursorAdapter reports as the
        // item id. Once bindItem has put it in pathMap, the selection becomes the internal audio
        // content URI with that id appended. An id not in pathMap still moves the check mark and
        // the position but leaves the URI and name unchanged.
        setCheckedView(view);
        if (pathMap.containsKey(id)) {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "" + id);
            setSelectedUri(uri.toString());
            playMedia(uri);
            setSelectedName((String) titleMap.get(id));
        }
        // The position counts the header view as a list item; the receiver persists it for the
        // incoming message key, and initViews and queryRingtones read it back.
        selectedPosition = position;
        NewMusicPickerActivity.pickerType = NewMusicPickerActivity.TAB_SYSTEM_RINGTONE;
    }

    private void setupHeaderListeners() {
        if (defaultItemView != null) {
            defaultItemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setCheckedView(defaultItemView);
                    // Default selects defaultRingtone itself, which may be the resource default
                    // string rather than a media URI; playMedia tries it with MediaPlayer and
                    // falls back to RingtoneManager.
                    String uriString = defaultRingtone;
                    setSelectedUri(uriString);
                    setSelectedName(activity.getString(R.string.music_default));
                    previewUri(uriString);
                    // 0 and 1 are the positions stored for Default and Silent; for the incoming
                    // message key, initViews treats a stored 0 as Default.
                    selectedPosition = 0;
                    NewMusicPickerActivity.pickerType = NewMusicPickerActivity.TAB_SYSTEM_RINGTONE;
                }
            });
        }

        if (silentItemView != null) {
            silentItemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setCheckedView(silentItemView);
                    // An empty string stands for Silent: returnResult turns it into a null picked
                    // URI, and playMedia only stops the current preview.
                    String uriString = "";
                    setSelectedUri(uriString);
                    setSelectedName(activity.getString(R.string.music_silent));
                    previewUri(uriString);
                    selectedPosition = 1;
                    NewMusicPickerActivity.pickerType = NewMusicPickerActivity.TAB_SYSTEM_RINGTONE;
                }
            });
        }
    }

    private void reloadList() {

        queryRingtones();
    }

    class SysRingtoneAdapter extends android.widget.SimpleCursorAdapter {
        /**
         * Read once, when the adapter is created: the saved list position, which bindItem uses to
         * decide whether the stored ringtone may select a list row.
         */
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        int selectedPositionInList = pref.getInt(NewMusicPickerActivity.PREF_KEY_MUSICPICKER_SELECT_POSITION, 0);

        public SysRingtoneAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            bindItem(view, cursor);
        }

        private void bindItem(View view, Cursor cursor) {

            // Columns are looked up by name because the query passes a null projection and so
            // returns every column.
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String path = cursor.getString(cursor.getColumnIndex("_data"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "" + id);
            // The maps fill only as rows are bound, so ids of rows never scrolled into view are
            // absent.
            titleMap.put(id, title);
            pathMap.put(id, path);
            // The first bound row whose file path or internal content URI equals the stored
            // ringtone is selected, but only if the saved position is above 0 or the key is the
            // private box one. For the incoming message key a saved 0 means Default, so no list
            // row is auto-selected. Clearing selectionPending stops later rows from taking over.
            if ((selectionPending) && (currentRingtone != null)
                    && ((path.toString().equals(currentRingtone)) || (currentRingtone.equals(uri.toString())))
                    && ((selectedPositionInList > 0) || ("pref_key_private_box_ringtone".equals(keyName)))) {
                setSelectedUri(currentRingtone);
                setSelectedName(title);
                setCheckedView(view);
                selectionPending = false;
            } else if ((!selectionPending)
                    && ((selectedUri != null) && ((selectedUri.equals(path)) || (selectedUri.equals(uri
                            .toString()))))) {
                setCheckedView(view);
            } else {
                RadioButton rb = (RadioButton) view.findViewById(R.id.check);
                rb.setChecked(false);
            }
        }
    }

    private BroadcastReceiver ringtoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context cxt, Intent it) {
            // Handles the OK button's save broadcast. With a keyName, it writes the selection
            // through savePreference; for the incoming message key it also stores this tab and,
            // once a row has been clicked (selectedPosition is -1 until then), that row's
            // position. It sets the result and finishes the activity even when keyName is null.
            if (it != null) {
                String action = it.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals(INTENT_ACTION_SYS_SAVE)) {
                        if (keyName != null) {
                            savePreference();
                            if (keyName.equals("pref_key_receive_msg_ringtone")) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                        activity).edit();
                                editor.putInt(NewMusicPickerActivity.PREF_KEY_MUSICPICKER_SELECT_TAB,
                                        NewMusicPickerActivity.TAB_SYSTEM_RINGTONE);
                                editor.commit();
                                if (selectedPosition >= 0) {
                                    editor.putInt(NewMusicPickerActivity.PREF_KEY_MUSICPICKER_SELECT_POSITION,
                                            selectedPosition);
                                    editor.commit();
                                }
                            }
                        }
                        returnResult();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            }

        }
    };

    private void queryRingtones() {
        int[] to = new int[] {
            R.id.mid
        };
        String[] from = new String[] {
            MediaStore.Audio.Media.TITLE
        };
        // Queries internal storage only, with all columns, keeping rows flagged as notification or
        // ringtone and sorting them by title; the cursor is kept in a field so destroy() can close
        // it.
        cursor = activity.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
                "is_notification = 1 or is_ringtone = 1", null, "title ASC");
        // Maps only the title column onto R.id.mid; the radio buttons are handled in bindItem.
        SysRingtoneAdapter adapter = new SysRingtoneAdapter(activity, R.layout.music_picker_activity_list_item, cursor,
                from, to);
        ringtoneList.setAdapter(adapter);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        int pickerselect_tab = pref.getInt(NewMusicPickerActivity.PREF_KEY_MUSICPICKER_SELECT_TAB,
                NewMusicPickerActivity.TAB_SYSTEM_RINGTONE);
        int pickerselect_location = pref.getInt(NewMusicPickerActivity.PREF_KEY_MUSICPICKER_SELECT_POSITION, 0);
        // Scroll to the last saved position when it is beyond the first rows
        if (pickerselect_tab == NewMusicPickerActivity.TAB_SYSTEM_RINGTONE
                && !"pref_key_private_box_ringtone"
                        .equals(keyName)
                && pickerselect_location > 3 && !fromPrivacy) {
            ringtoneList.setSelection(pickerselect_location);
        }
    }

    private void setCheckedView(View v) {
        // Passing null only clears the current check. checkedView is a row view that the ListView
        // may recycle for another item, which is why bindItem resets radios on every bind.
        if (checkedView != null) {
            RadioButton rb = (RadioButton) checkedView.findViewById(R.id.check);
            rb.setChecked(false);
        }
        if (v != null) {
            RadioButton selectedRradioButton = (RadioButton) v.findViewById(R.id.check);
            selectedRradioButton.setChecked(true);
        }
        checkedView = v;
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The cursor is closed here, not by the adapter, and the receiver registered in initViews
        // is removed.
        if (cursor != null) {
            cursor.close();
        }
        if (activity != null) {
            activity.unregisterReceiver(ringtoneReceiver);
        }
    }

}
