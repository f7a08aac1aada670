/*
 * Hosts media selection. It chooses a picker strategy from the intent's KEY_FROM extra, starts a
 * MediaLoader query for the requested media type, and forwards loader results, activity results
 * and state saving to that picker, which does the actual work. Back always cancels the screen.
 * Destroying the activity empties the shared SelectionManager, so selections last only as long as
 * this activity.
 */
package com.nordelor.coolsms.bigmms.media.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.picker.AbstractMediaPicker;
import com.nordelor.coolsms.bigmms.media.picker.BigMmsSelectStrategy;
import com.nordelor.coolsms.bigmms.media.picker.ImagePicker;
import com.nordelor.coolsms.bigmms.media.picker.VideoPicker;
import com.nordelor.coolsms.bigmms.media.selection.MediaLoader;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.ui.FeedbackActivity;

public class MediaSelectActivity extends BasicActivity implements LoaderManager.LoaderCallbacks {

    public static final int DEFAULT_THUMBNAIL_ID = 999999;

    public static final int RETURN_RESULT_CODE_BROWSER_ACTIVITY = 551;

    public static final String ALL_CATEGORY_KEY = "recent_category_key";

    private AbstractMediaPicker mediaPicker;
    public static final int MEDIA_TYPE_IMAGE = 110;

    public static final int MEDIA_TYPE_VIDEO = 120;

    public static final int MEDIA_TYPE_AUDIO = 130;

    /**
     * Intent key for the media type; EXTRA_RETURN_MEDIA_TYPE uses the same string.
     */
    public static final String MEDIA_TYPE = "media_type";

    private int mediaType = MEDIA_TYPE_IMAGE;
    public static final int MMS_TYPE_BIG_MMS = 16386;
    public static final int MMS_TYPE_MMS = 16385;
    public static final String KEY_FROM = "key_from";
    public static final String EXTRA_MMS_TYPE = "mms_type";
    public static final String EXTRA_RETURN_MEDIA_TYPE = "media_type";
    public static final String EXTRA_MEDIA_INFO_ARRAYLIST = "info_arraylist";
    public static final String EXTRA_FILTER_IMAGE_RESULT_ARRAYLIST = "filter_image_result_arraylist";
    public static final String EXTRA_MEDIA_RESULT_ARRAYLIST = "result_arraylist";
    public static final String EXTRA_IS_FROM_SCHEDULE_SMS = "is_from_schedule_sms";
    public static final int DEFAULT_MAX_WIDTH = 640;
    public static final int DEFAULT_MAX_HEIGHT = 640;
    public static final int BIG_MMS_FILE_SIZE_NORMAL = 10;
    public static final int BIG_MMS_FILE_SIZE_SENOR = 20;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(
                getResources().getDrawable(R.color.transparent));
        hardwareAcceleratedByWindow();
        setContentView(R.layout.image_browser_activity);

        Intent intent = getIntent();
        if (intent != null) {

            // Defaults to images when the extra is absent; the value is handed to MediaLoader in
            // onCreateLoader.
            mediaType = intent.getIntExtra(MEDIA_TYPE, MEDIA_TYPE_IMAGE);
            String from = intent.getStringExtra(KEY_FROM);
            // The feedback screen gets ImagePicker, the value "composeMessage" gets VideoPicker,
            // and any other or missing source gets BigMmsSelectStrategy.
            if (from != null && from.equals(FeedbackActivity.FEEDBACK_ADD_PICTURE)) {
                mediaPicker = new ImagePicker(this);
            } else if (from != null && from.equals("composeMessage")) {
                mediaPicker = new VideoPicker(this);
            } else
                mediaPicker = new BigMmsSelectStrategy(this);

        }

        // The picker is initialized before the loader starts, since loader callbacks are forwarded
        // to it.
        mediaPicker.init();

        // Loader id 2 ties the callbacks to this activity's LoaderManager; on recreation an
        // existing loader with that id is reused instead of being queried again.
        getLoaderManager().initLoader(2, null, this);
        // The saved bundle, which is null on a first launch, is passed to the picker after the
        // loader has started.
        mediaPicker.onSaveInstanceState(savedInstanceState);

        View mTitleBar = findViewById(R.id.titleBar);
        View view = mTitleBar.findViewById(R.id.top_panel_title_name);
        view.setVisibility(View.GONE);
        applySureTextColor();
    }


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new MediaLoader(this, mediaType);
    }

    /**
     * The untyped callback casts the data to Cursor and routes it through the typed overload to
     * the picker.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadFinished(loader, (Cursor) data);
    }

    public void onLoadFinished(Loader loader, Cursor data) {
        mediaPicker.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        mediaPicker.onLoaderReset(loader);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_CANCELED and finishes, then still lets the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the picker, with the data first, then requestCode and resultCode.
        mediaPicker.onActivityResult(data, requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        // SelectionManager is a shared singleton that the image browser also reads, so it is
        // cleared before the activity goes away.
        SelectionManager.getInstance().clear();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The picker writes its own state into the bundle after the framework has saved its state.
        mediaPicker.saveState(outState);
    }

    /**
     * Same state list as the image browser's confirm text: white when enabled, or when pressed or
     * selected, and the theme title color otherwise; skipped when the layout has no confirm view.
     */
    private void applySureTextColor() {
        TextView tv = (TextView) findViewById(R.id.suretv);
        if (tv == null) {
            return;
        }
        int[] states_enabled = new int[2];
        states_enabled[0] = android.R.attr.state_enabled;
        states_enabled[1] = 0;

        int[] states_pressed = new int[2];
        states_pressed[0] = android.R.attr.state_pressed;
        states_pressed[1] = 0;

        int[] states_normal = new int[2];
        states_normal[0] = android.R.attr.state_selected;
        states_normal[1] = 0;
        int[] states_default = new int[1];
        states_default[0] = 0;

        int[] colors = new int[4];
        colors[0] = 0xFFFFFFFF;
        colors[1] = 0xFFFFFFFF;
        colors[2] = 0xFFFFFFFF;
        colors[3] = getResources().getColor(R.color.cooltheme_title_text_color);
        ColorStateList cl = new ColorStateList(new int[][]{states_enabled, states_pressed, states_normal, states_default}, colors);
        tv.setTextColor(cl);
    }
}
