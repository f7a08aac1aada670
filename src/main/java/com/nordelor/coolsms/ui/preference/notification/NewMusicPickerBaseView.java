/*
 * Holds the state and behavior shared by both picker pages. It reads the preference key and the
 * default and current ringtone from the hosting activity's intent, tracks the chosen URI and
 * display name, previews sounds and writes the choice out. Subclasses call setSelectedUri and
 * setSelectedName on clicks and playMedia or previewUri to preview; on save they call
 * savePreference and then returnResult. pause and destroy only stop playback.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.Loger;

public class NewMusicPickerBaseView extends FrameLayout {

    /**
     * Preference key named by the key_name extra; it is null when the picker is launched with only
     * RingtoneManager extras.
     */
    String keyName = null;
    String selectedUri = null;
    String selectedName = null;
    Activity activity = null;
    private MediaPlayer mediaPlayer = null;
    private Ringtone ringtone = null;
    String defaultRingtone = null;
    /**
     * Value stored under keyName or, without a key, the existing-URI extra; an empty string means
     * Silent.
     */
    String currentRingtone = null;
    /**
     * Stays -1 until a row is clicked; the system view saves it only when it is 0 or more.
     */
    protected int selectedPosition = -1;
    boolean fromPrivacy = false;
    public static final String KEY_INTENT_NAME = "key_name";
    public static final String KEY_PREF_RINGTONE_SAVE_NAME = "key_pref_ringtone_save_name";
    public static final String PRIVATE_KEY_PREF_RINGTONE_SAVE_NAME = "private_key_pref_ringtone_save_name";

    public NewMusicPickerBaseView(Context context) {
        super(context);
        // The context must be an Activity: its intent supplies the arguments, and it later
        // receives the result.
        activity = (Activity) context;
        loadArguments();
    }

    public NewMusicPickerBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        loadArguments();
    }

    public NewMusicPickerBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (Activity) context;
        loadArguments();
    }

    private void loadArguments() {
        keyName = activity.getIntent().getStringExtra(KEY_INTENT_NAME);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        defaultRingtone = activity.getIntent().getStringExtra("default_ringstone");
        fromPrivacy = activity.getIntent().getBooleanExtra("from_privacy", false);
        // The private box key always uses the resource default and ignores any default_ringstone
        // extra.
        if (defaultRingtone == null || "pref_key_private_box_ringtone".equals(keyName)) {
            defaultRingtone = activity.getString(R.string.pref_key_notif_repeat_custom_sound_default);
        }
        if (keyName != null) {
            // With no stored value, currentRingtone equals defaultRingtone, which the system view
            // shows as the Default row.
            currentRingtone = pref.getString(keyName, defaultRingtone);
        } else {
            Uri currentRingtoneObject = activity.getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
            if (currentRingtoneObject != null) {
                currentRingtone = currentRingtoneObject.toString();
            }
        }

        setSelectedUri(currentRingtone);

        mediaPlayer = new MediaPlayer();
        Loger.i("jdoe", keyName);

    }

    void pause() {
        stopPlayback();
    }

    void destroy() {
        stopPlayback();
    }

    void returnResult() {
        Intent intent = new Intent();
        Uri pickUri = null;
        // A null or empty selectedUri (Silent) becomes a null picked URI; anything else is parsed,
        // for example an internal audio content URI string.
        if (selectedUri != null && !selectedUri.equals(""))
            pickUri = Uri.parse(selectedUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, pickUri);
        Loger.i("jdoe", selectedUri);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    void setSelectedUri(String uri) {
        selectedUri = uri;
    }

    void setSelectedName(String rname) {
        selectedName = rname;
    }

    /**
     * Needs a non-null keyName, or the equals call throws; the system view checks this before
     * calling. The display name is stored only for the incoming message and private box keys, and
     * the method returns commit's success flag.
     */
    boolean savePreference() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(keyName, selectedUri);
        if (keyName.equals("pref_key_receive_msg_ringtone")) {
            edit.putString(KEY_PREF_RINGTONE_SAVE_NAME, selectedName);
        } else if (keyName.equals("pref_key_private_box_ringtone")) {
            edit.putString(PRIVATE_KEY_PREF_RINGTONE_SAVE_NAME, selectedName);
        }
        return edit.commit();
    }

    void previewUri(String uriString) {
        if (uriString != null) {
            playMedia(Uri.parse(uriString));
        }
    }

    void playMedia(Uri uri) {
        if (uri != null) {
            try {
                // Stopping first keeps previews from overlapping; an empty URI only stops
                // playback, which is how Silent previews.
                stopPlayback();
                String path = uri.toString();
                if (path.length() > 0) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(activity.getApplicationContext(), uri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            } catch (Exception ex) {
                Loger.i("jdoe", "", ex);
                // Any failure to set up MediaPlayer, such as an unsupported source, falls back to
                // RingtoneManager.
                playRingtone(uri);
            }
        }
    }

    void playRingtone(Uri uri) {
        if (uri != null) {
            try {
                stopPlayback();
                // If getRingtone returns null, the resulting exception is caught and logged, and
                // nothing plays.
                ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), uri);
                ringtone.play();
            } catch (Exception ex) {
                Loger.i("jdoe", "", ex);
            }
        }
    }

    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
