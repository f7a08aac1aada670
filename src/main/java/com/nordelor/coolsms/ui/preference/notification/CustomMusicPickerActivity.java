/*
 * Shows every audio item in external media storage, sorted by title, as a list with radio buttons
 * inside a music picker view whose context is cast to an Activity. Tapping a row previews and
 * plays it and records its content URI, title and position in the base view's state. When the
 * INTENT_ACTION_LOCAL_SAVE broadcast arrives, the receiver saves the preference, also stores tab
 * and position for the received-message ringtone, then returns the result and finishes the
 * activity. destroy closes the media cursor and unregisters that receiver.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.R;

import java.util.HashMap;

/**
 * 系统铃声界面
 */
public class CustomMusicPickerActivity extends NewMusicPickerBaseView  {
    /**
     * Broadcast action that saveReceiver listens for; receiving it saves the picked ringtone and
     * finishes the activity.
     */
    public static final String INTENT_ACTION_LOCAL_SAVE = AppConstants.basePackage + ".ui.preference.notification.LOCAL.SAVE";

    private ListView listView = null;
    /**
     * Row whose radio button is currently checked, kept so the next selection can uncheck it; null
     * before any row is checked.
     */
    private View checkedView = null;
    private Cursor cursor = null;
    /**
     * True until a bound row matches currentRingtone; after that, bindTitle checks rows by
     * selectedUri instead.
     */
    private boolean selectionPending = true;
    /**
     * Both maps are keyed by media _ID and filled in bindTitle as rows are bound, so a tapped
     * row's id can be looked up for its title.
     */
    private HashMap pathById = new HashMap();
    private HashMap titleById = new HashMap();
    

    public CustomMusicPickerActivity(Context context) {
        super(context);
        activity = (Activity)context;
        loadArguments();
    }

    public CustomMusicPickerActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity)context;
        loadArguments();
    }

    public CustomMusicPickerActivity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (Activity)context;
        loadArguments();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        activity = (Activity)getContext();
        loadArguments();
    }
    
    /**
     * Inflates the picker layout into this view, builds the list and registers saveReceiver with
     * the activity; destroy is where that receiver is unregistered.
     */
    private void loadArguments() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.music_picker_sys_ringtone_view, this, true);

        stopPlayback();
        activity.registerReceiver(saveReceiver, new IntentFilter(INTENT_ACTION_LOCAL_SAVE));
    }

    /**
     * listView must be found before loadRingtones sets its adapter and before setListeners
     * attaches the click handler.
     */
    private void stopPlayback() {
        listView = (ListView) findViewById(R.id.sys_ringtone_listview);
        loadRingtones();
        setListeners();
    }

    private void setListeners() {
        // When an item is clicked, update the radio button and save it as a preference
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The row is checked even if its id is not in pathById; only preview, playback and
                // the stored selection are skipped then.
                setCheckedView(view);
                Long longId = id;
                if (pathById.containsKey(longId)) {
                    // The URI is the external audio collection with the id appended, e.g. id 42
                    // gives ".../audio/media/42", the same form bindTitle compares against.
                    Uri contentUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + longId);
                    previewUri(contentUri.toString());
                    playRingtone(contentUri);
                    setSelectedUri(contentUri.toString());
                    setSelectedName((String)titleById.get(longId));
                }
                selectedPosition = position;
                NewMusicPickerActivity.pickerType = 1;
            }
        });
    }

    /**
     * Unchecks the previous row's radio before checking the new one; passing null only clears the
     * old check.
     */
    private void setCheckedView(View view) {
        if (checkedView != null) {
            RadioButton radio = (RadioButton) checkedView.findViewById(R.id.check);
            radio.setChecked(false);
        }
        if (view != null) {
            RadioButton radio = (RadioButton) view.findViewById(R.id.check);
            radio.setChecked(true);
        }
        checkedView = view;
    }

    private void loadRingtones() {
        int[] viewIds = new int[]{R.id.mid};
        String[] columns = new String[]{MediaStore.Audio.Media.TITLE};
        // A null projection returns all columns, which bindTitle needs for DATA and _ID besides
        // the TITLE shown in R.id.mid.
        cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        listView.setAdapter(new TitleCursorAdapter(activity, R.layout.music_picker_activity_list_item, cursor, columns, viewIds));

        SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(activity);
        int position = mPreference.getInt("pref_key_musicpicker_select_POSITION", 0);
        int tab = mPreference.getInt("pref_key_musicpicker_select_tab", 0);
        // The saved scroll position, default 0, is restored only when the last save came from tab
        // 1 and this picker is neither for the private-box ringtone nor opened from privacy.
        if (tab == 1 && !"pref_key_private_box_ringtone".equals(keyName) && !fromPrivacy) {
            listView.setSelection(position);
        }
    }
    
    /*
     * 接收广播，将系统默认铃声存入SharedPreferences
     */
    private BroadcastReceiver saveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action) && action.equals(INTENT_ACTION_LOCAL_SAVE)) {
                    if (keyName != null) {                        
                        savePreference();
                        // Tab and position are kept only for the received-message ringtone.
                        if (keyName.equals("pref_key_receive_msg_ringtone")) {
                            SharedPreferences mPreference = PreferenceManager
                                    .getDefaultSharedPreferences(activity);
                            SharedPreferences.Editor editor = mPreference.edit();

                            editor.putInt("pref_key_musicpicker_select_tab", 1);// 记录当前列表中所在的tab
                            editor.commit();

                            // The tab is committed first; the position is written only when a row
                            // was tapped, otherwise the previously stored position stays.
                            if (selectedPosition >= 0) {
                                editor.putInt("pref_key_musicpicker_select_POSITION", selectedPosition);// 记录当前列表中所在的位置
                                editor.commit();
                            }

                        }
                    }
                    // Runs, and the activity finishes, even when keyName is null.
                    returnResult();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }

        }
    };   
    /**
     * Binds each audio row, records its path and title by id, and sets its radio button, because
     * recycled row views can carry a stale check.
     */
    private class TitleCursorAdapter extends SimpleCursorAdapter {
        public TitleCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            bindTitle(view, cursor);
        }

        private void bindTitle(View view, Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            Uri contentUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

            pathById.put(id, path);
            titleById.put(id, title);

            // The first row whose path or content URI equals currentRingtone becomes the initial
            // selection and is previewed; later binds check rows matching selectedUri and uncheck
            // all others.
            if (selectionPending && currentRingtone != null && (currentRingtone.equals(path) || currentRingtone.equals(contentUri.toString()))) {
                previewUri(currentRingtone);
                setCheckedView(view);
                setSelectedName(title);
                selectionPending = false;
            } else if (!selectionPending && selectedUri != null && (selectedUri.equals(path) || selectedUri.equals(contentUri.toString()))) {
                setCheckedView(view);
            } else {
                RadioButton radio = (RadioButton) view.findViewById(R.id.check);
                radio.setChecked(false);
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
    }

    /**
     * Closes the media cursor and unregisters saveReceiver; without this call the receiver stays
     * registered with the activity.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (cursor != null) {
            cursor.close();
        }
        if (activity != null) {
            activity.unregisterReceiver(saveReceiver);
        }
    }
}
