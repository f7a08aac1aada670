/*
 * Shows a full-screen translucent overlay with two numbered tip boxes above the system app
 * chooser, and removes it once the chooser leaves the front. The constructor inflates the overlay
 * and sets default texts, updateTexts can swap the numbering, and showAtAnchor lays out the boxes
 * and adds the window. A main-looper handler then checks one second later, and every 100 ms after
 * that, whether com.android.internal.app.ResolverActivity is still the top activity. If it is not,
 * the overlay is removed.
 */
package com.nordelor.coolsms.ui.coollaucher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.DensityUtil;

import java.util.List;

public class ResolverHighlight {

    private Context context;

    private WindowManager windowManager;

    private LayoutInflater inflater;

    /**
     * Drives the foreground check; message what 0 is its only case.
     */
    private Handler handler;

    /**
     * Overlay root that carries the window LayoutParams from initViews, which showView passes to
     * addView.
     */
    private View rootView;

    private LinearLayout topPopupLayout;

    private TextView chooseNumText;

    private LinearLayout alwaysPopupLayout;

    private TextView alwaysNumText;

    private TextView alwaysTipsText;
    private int anchorOffset = 0; // 箭头向上偏移量

    /**
     * anchorOffset is only read by showAtAnchor, so storing it after initViews is harmless.
     */
    public ResolverHighlight(Context context, int anchorOffset) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(context);
        createHandler();
        initViews();
        this.anchorOffset = anchorOffset;
    }

    private void createHandler() {
        // Bound to the main looper so the view changes in hideView run on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: {
                        ActivityManager activityManager = (ActivityManager) context
                                .getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> runTaskInfos = activityManager
                                .getRunningTasks(1);
                        if (runTaskInfos != null && runTaskInfos.size() > 0) {
                            String activityName = runTaskInfos.get(0).topActivity
                                    .getClassName();
                            if (activityName != null
                                    && activityName
                                    .equals("com.android.internal.app.ResolverActivity")) {
                                // Re-posting keeps polling while the chooser is in front: if the
                                // overlay is shown at 0 ms, checks run at 1000, 1100, 1200 ms and
                                // onward.
                                handler.sendEmptyMessageDelayed(0, 100);
                            } else {
                                hideView();
                            }
                        } else {
                            // A null or empty task list counts as the chooser having left.
                            hideView();
                        }
                        break;
                    }
                }
            }
        };
    }

    private void initViews() {
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        // Touches pass through to the chooser beneath, and key input stays with it.
        wl.flags = wl.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.height = WindowManager.LayoutParams.FILL_PARENT;
        wl.format = PixelFormat.TRANSLUCENT;
        wl.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        rootView = inflater.inflate(R.layout.default_top_popupwindow, null);
        rootView.setLayoutParams(wl);
        topPopupLayout = (LinearLayout) rootView.findViewById(R.id.tops_popup);
        chooseNumText = (TextView) topPopupLayout.findViewById(R.id.tips_choose_num);
        TextView chooseTips = (TextView) rootView.findViewById(R.id.tips_choose);
        // updateTexts appends the same four-space padding to its replacement text.
        chooseTips.setText(context.getApplicationContext().getResources()
                .getText(R.string.default_tips_cool)
                + "    ");
        chooseNumText.setText(context.getApplicationContext().getResources()
                .getText(R.string.default_tips_cool_num_one));
        alwaysPopupLayout = (LinearLayout) rootView.findViewById(R.id.tips_popup);
        alwaysNumText = (TextView) alwaysPopupLayout.findViewById(R.id.tips_always_num);
        alwaysNumText.setText(context.getApplicationContext().getResources()
                .getText(R.string.default_tips_cool_num_two));
        alwaysTipsText = (TextView) rootView.findViewById(R.id.tips_always);
        alwaysTipsText.setText(context.getApplicationContext().getResources()
                .getText(R.string.default_tips_button)
                + "    ");
    }

    /**
     * false changes nothing; true swaps the two step-number resources and sets the second label to
     * default_tips_4. It only sets text, so it may run before or after showAtAnchor.
     */
    public void updateTexts(boolean bSetAlways) {

        if (bSetAlways) {
            // swap the step numbers
            chooseNumText.setText(context.getApplicationContext().getResources()
                    .getText(R.string.default_tips_cool_num_two));
            alwaysNumText.setText(context.getApplicationContext().getResources()
                    .getText(R.string.default_tips_cool_num_one));
            alwaysTipsText.setText(context.getApplicationContext().getResources()
                    .getText(R.string.default_tips_4) + "    ");
        }
    }

    @SuppressLint("NewApi")
    public void showAtAnchor(int anchorLeft, int anchorTop, int anchorHeight,
                             int arrowWidth, int arrowTop, int arrowHeight) {
        // Above API 19 the arguments are ignored: tip_bg is shown, the box backgrounds are
        // cleared, and the boxes sit 24 dp from the left, at 24 dp and 74 dp from the top.
        if (Build.VERSION.SDK_INT > 19) {
            rootView.findViewById(R.id.tip_bg).setVisibility(View.VISIBLE);
            topPopupLayout.setBackground(null);
            alwaysPopupLayout.setBackground(null);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topPopupLayout.getLayoutParams();
            params.topMargin = DensityUtil.dpToPx(MmsApp.getApplication(), 24);
            params.leftMargin = DensityUtil.dpToPx(MmsApp.getApplication(), 24);

            topPopupLayout.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) alwaysPopupLayout.getLayoutParams();
            params2.topMargin = DensityUtil.dpToPx(MmsApp.getApplication(), 24 + 50);
            params2.leftMargin = DensityUtil.dpToPx(MmsApp.getApplication(), 24);
            alwaysPopupLayout.setLayoutParams(params2);

            showView();
        } else {
            int navOffset = getNavOffset();

            int offset = anchorOffset;

            // Each box is raised by posHeight and grown by it, which keeps its bottom fixed:
            // anchorTop 500, offset 20, posHeight 90 px and navOffset 0 give topMargin 390 and a
            // bottom edge at 480 plus anchorHeight.
            int posHeight = DensityUtil.dpToPx(MmsApp.getApplication(), 30);
            int arrowXOffset = 0; // platforms before API 16 need a horizontal shift
            // Below API 16 the constructor's anchorOffset is replaced by 10 dp.
            if (Build.VERSION.SDK_INT < 16) {
                offset = DensityUtil.dpToPx(MmsApp.getApplication(), 10);
                arrowXOffset = DensityUtil.dpToPx(MmsApp.getApplication(), -15);
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topPopupLayout
                    .getLayoutParams();
            params.topMargin = anchorTop - offset - posHeight + navOffset;
            params.leftMargin = anchorLeft;
            params.height = posHeight + anchorHeight;
            topPopupLayout.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) alwaysPopupLayout
                    .getLayoutParams();
            params2.topMargin = arrowTop - offset - posHeight + navOffset;

            // On a 1080 px wide screen an arrowWidth of 600 exceeds 540, so the box is
            // right-aligned 6 dp from the edge.
            if (arrowWidth > context.getResources().getDisplayMetrics().widthPixels * 0.5f) {
                params2.gravity = Gravity.RIGHT;
                params2.rightMargin = DensityUtil.dpToPx(MmsApp.getApplication(), 6);
            } else {
                // A sum of zero or less, such as 10 plus -20, falls back to 6 dp.
                params2.leftMargin = arrowWidth + arrowXOffset <= 0 ? DensityUtil.dpToPx(MmsApp.getApplication(), 6)
                        : arrowWidth + arrowXOffset;
            }
            // An arrowHeight of 0 is read as 30 dp.
            params2.height = posHeight + (arrowHeight == 0 ? DensityUtil.dpToPx(MmsApp.getApplication(), 30) : arrowHeight);

            alwaysPopupLayout.setLayoutParams(params2);

            showView();
        }
    }

    /**
     * Returns -80 dp, which lifts both boxes, only on API 19 devices that DeviceUtils flags;
     * otherwise it returns 0.
     */
    private int getNavOffset() {
        if (DeviceUtils.needsNavOffset()
                && Build.VERSION.SDK_INT == 19) {
            return DensityUtil.dpToPx(MmsApp.getApplication(), -80);
        }
        return 0;
    }

    /**
     * Adds the overlay, then schedules the first foreground check one second later.
     */
    private void showView() {
        windowManager.addView(rootView, rootView.getLayoutParams());
        if (handler != null) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * The handler does not re-post after calling this, so polling ends with the window's removal.
     */
    private void hideView() {
        topPopupLayout.setVisibility(View.GONE);
        alwaysPopupLayout.setVisibility(View.GONE);
        windowManager.removeView(rootView);
    }
}
