/*
 * Full-screen pager over every file of one category, taken from SelectionManager for the path
 * passed in the intent; the user marks images here and confirms with RESULT_OK. Each page is an
 * ImageFragment that decodes its file on a background HandlerThread owned by the activity. The
 * thread and its handler are created in onResume and torn down in onPause, and fragments post or
 * cancel their load task on that handler as they resume or lose their view. Selection toggles go
 * straight to the shared SelectionManager, capped at 8 files, and the check mark, label and
 * confirm button are refreshed after each change.
 */
package com.nordelor.coolsms.bigmms.media.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;
import com.nordelor.coolsms.bigmms.media.utils.BitmapDecoder;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.ui.ScaledBitmapDrawable;
import com.nordelor.coolsms.ui.pictureviewer.RotatableImageView;
import com.jb.gosms.gif.GifChecker;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaBigImageBrowserActivity extends BasicActivity {

    /**
     * Extra keys read in onCreate: CURRENT_PATH picks the category and CURRENT_INDEX the starting
     * page, defaulting to 0.
     */
    public static final String CURRENT_INDEX = "current_index";

    public static final String CURRENT_PATH = "current_path";

    public static final String CURRENT_SELECTED_LIST = "current_selected_count";

    protected String currentPath = MediaSelectActivity.ALL_CATEGORY_KEY;

    private ArrayList fileList;

    private ViewPager pager;

    private View checkView;

    private View checkViewWrapper;

    private TextView selectTv;

    private TextView sureTv;

    private int currentIndex;

    private ImagePagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.white));
        setContentView(R.layout.bigmms_fullscreen_imagebrowser_dialog);
        fileList = new ArrayList();
        Intent intent = getIntent();
        if (intent != null) {
            currentPath = intent.getStringExtra(CURRENT_PATH);
            // Without a path there is nothing to list, so setup stops before any view is wired.
            if (currentPath == null) {
                return;
            }
            currentIndex = intent.getIntExtra(CURRENT_INDEX, 0);
        }
        fileList.addAll(SelectionManager.getInstance().getFiles(currentPath));
        selectTv = (TextView) findViewById(R.id.selectTv);
        checkView = findViewById(R.id.check_view);
        checkViewWrapper = findViewById(R.id.checkView_wrapper);
        checkViewWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileInfo info = (FileInfo) fileList.get(currentIndex);
                onSelectClicked(info);
            }
        });

        sureTv = (TextView) findViewById(R.id.suretv);
        // The confirm button is enabled only while SelectionManager holds at least one selection;
        // getCount is asked without a path, so the count is not limited to this category.
        if (SelectionManager.getInstance().getCount() == 0) {
            sureTv.setEnabled(false);
        } else {
            sureTv.setEnabled(true);
        }

        sureTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        applyTextColors();

        pager = (ViewPager) findViewById(R.id.mPager);

        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The listener is attached only after setCurrentItem, so it does not report the starting
        // page; the check state for that page is therefore set by hand.
        pager.setCurrentItem(currentIndex);
        updateCheckState(currentIndex);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                currentIndex = arg0;
                updateCheckState(currentIndex);
            }
        });
    }

    /**
     * Builds a state list for the confirm text. ColorStateList picks the first spec that matches,
     * and a trailing 0 ends a spec. So an enabled button is white, a disabled but pressed or
     * selected one is also white, and every other state falls to the theme title color from the
     * last, catch-all spec.
     */
    private void applyTextColors() {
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
        colors[3] = MmsApp.getApplication().getResources()
                .getColor(R.color.cooltheme_title_text_color);
        ColorStateList cl = new ColorStateList(new int[][]{states_enabled, states_pressed, states_normal, states_default}, colors);
        sureTv.setTextColor(cl);
    }


    /**
     * Work posted to uiHandler runs on this thread's looper, not on the main thread; both fields
     * are null while the activity is paused.
     */
    HandlerThread bitmapThread;

    Handler uiHandler;

    @Override
    protected void onResume() {
        super.onResume();
        // A terminated thread cannot be started again, which is why onPause clears the field and a
        // new thread is built here; the isAlive check stops a second start on a live thread.
        if (bitmapThread == null)
            bitmapThread = new HandlerThread("getBitmap");
        if (bitmapThread != null && !bitmapThread.isAlive()) {
            bitmapThread.start();
            // The handler adds no message handling of its own; it only runs Runnables posted by
            // the fragments.
            uiHandler = new Handler(bitmapThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bitmapThread != null && bitmapThread.isAlive()) {
            // quit stops the looper and discards pending decode tasks; clearing both fields tells
            // fragments, through getuIhandler, that no loading is possible until the next
            // onResume.
            bitmapThread.quit();
            bitmapThread.interrupt();
            bitmapThread = null;
            uiHandler = null;
        }
    }

    /**
     * Mirrors the page's selected flag onto the check view and the label; called for the first
     * page and on every page change.
     */
    private void updateCheckState(int position) {
        FileInfo info = (FileInfo) fileList.get(position);
        if (info != null) {
            checkView.setSelected(info.selected);
            if (info.selected) {
                selectTv.setText(getString(R.string.big_mms_image_selected));
            } else {
                selectTv.setText(getString(R.string.big_mms_image_select));
            }

        }
    }

    private void onSelectClicked(FileInfo info) {
        // With 8 files already selected, tapping an unselected page only shows the limit toast and
        // leaves the state unchanged, while tapping a selected page still removes it and drops the
        // count to 7.
        if (!info.selected && SelectionManager.getInstance().getCount() >= 8) {
            Toast.makeText(this, getString(R.string.big_mms_selected_images_limitation, 8),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (!info.selected) {
                if (SelectionManager.getInstance().getCount() < 8) {
                    info.selected = !info.selected;
                    addSelected(info);
                    checkView.setSelected(info.selected);
                }
            } else {
                if (SelectionManager.getInstance().getCount() <= 8) {
                    info.selected = !info.selected;
                    removeSelected(info);
                    checkView.setSelected(info.selected);
                }
            }
        }

        // Refreshed after every tap so the button also follows removals that bring the count back
        // to zero.
        if (SelectionManager.getInstance().getCount() == 0) {
            sureTv.setEnabled(false);
        } else if (SelectionManager.getInstance().getCount() > 0) {
            sureTv.setEnabled(true);
        }

        if (info.selected) {
            selectTv.setText(getString(R.string.big_mms_image_selected));
        } else {
            selectTv.setText(getString(R.string.big_mms_image_select));
        }
    }


    /**
     * Returns the background handler, or null while the activity is paused; fragments check for
     * null before posting.
     */
    public Handler getuIhandler() {
        return uiHandler;
    }

    private void addSelected(FileInfo info) {
        if (info == null) {
            return;
        }
        SelectionManager.getInstance().add(info);
    }

    private void removeSelected(FileInfo info) {
        if (info == null) {
            return;
        }
        SelectionManager.getInstance().remove(info);
    }


    /**
     * Builds a new ImageFragment for each position from fileList; pages destroyed by
     * FragmentStatePagerAdapter free their bitmaps in onDestroyView.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImageFragment f = new ImageFragment();
            FileInfo info = (FileInfo) fileList.get(position);
            f.setInfo(info);
            return f;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        /**
         * Reporting every page as gone makes a data-set change rebuild all pages instead of
         * keeping the old fragments.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

    }


    /**
     * One page: shows a single file, decoding it off the main thread when the page resumes and
     * freeing the decoded data when its view is destroyed.
     */
    public static class ImageFragment extends Fragment {
        RotatableImageView imageView;

        private FileInfo info;

        private Bitmap bitmap;

        private byte[] gifBytes;

        private MediaBigImageBrowserActivity activity;

        /**
         * Set once a bitmap drawable is on the view, so onAttach and the load callback do not both
         * set it.
         */
        private volatile boolean imageSet = false;

        private Runnable loadTask;

        public void setInfo(FileInfo info) {
            this.info = info;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (MediaBigImageBrowserActivity) activity;
            // When the view already exists on reattach, the held bitmap is shown at once instead
            // of waiting for a new load.
            if (imageView != null && !imageSet) {
                imageView.setImageDrawable(new ScaledBitmapDrawable(getResources(), bitmap));
                imageSet = true;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            imageView = (RotatableImageView) inflater.inflate(R.layout.bigmms_image, container, false);
            imageView.setImageBitmap(null);
            loadTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (info.fullFilePath != null) {


                            // Only files that end in .gif and also pass GifChecker are kept as raw
                            // bytes for animated playback; a .gif that fails the check, and every
                            // other file, is decoded to a bitmap.
                            if (info.fullFilePath.toLowerCase().endsWith(".gif")) {
                                if (GifChecker.isGif(info.fullFilePath)) {

                                    gifBytes = readFileBytes(info.fullFilePath);
                                } else {
                                    bitmap = BitmapDecoder.decode(info.fullFilePath);
                                }
                            } else {
                                bitmap = BitmapDecoder.decode(info.fullFilePath);
                            }

                        }
                    } catch (Exception e) {
                        // A failed read or decode is only logged; the UI step below then finds no
                        // new result to show.
                        e.printStackTrace();
                    }
                    Activity host = getActivity();
                    // A detached fragment has no activity to post to, so the result is dropped.
                    if (host == null) {
                        return;
                    }
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // GIF bytes take precedence over a bitmap; if a GifDrawable cannot be
                            // built, the page stays empty.
                            if (gifBytes != null) {
                                try {
                                    GifDrawable gifDrawable = new GifDrawable(gifBytes);
                                    imageView.setImageDrawable(gifDrawable);

                                } catch (IOException e) {
                                }
                            } else if (bitmap != null && isAdded() && !imageSet) {
                                // Only a fragment that is still attached may resolve resources,
                                // hence the isAdded check before the bitmap is wrapped.
                                imageView.setImageDrawable(new ScaledBitmapDrawable(getResources(), bitmap));
                                imageSet = true;
                            }

                        }
                    });
                }
            };
            return imageView;
        }

        /**
         * Reads the whole file into an array sized by the file's length. A missing file gives
         * null, and any exception or OutOfMemoryError during allocation or reading also gives
         * null.
         */
        private byte[] readFileBytes(String path) {
            File file = new File(path);
            byte[] data = null;
            try {
                if (file.exists()) {
                    data = new byte[(int) file.length()];
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(data);
                    fis.close();
                }
            } catch (OutOfMemoryError | Exception e) {
                data = null;
            }
            return data;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Because it posts only when the activity's handler exists, a page resumed while the
            // thread is down does not load.
            if (activity.getuIhandler() != null && loadTask != null)
                activity.getuIhandler().post(loadTask);
        }


        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Cancels a load that has not started yet, then recycles the bitmap and drops the GIF
            // bytes so a destroyed page no longer holds decoded data.
            if (activity.getuIhandler() != null && loadTask != null)
                activity.getuIhandler().removeCallbacks(loadTask);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (gifBytes != null) {
                gifBytes = null;
            }
        }
    }
}
