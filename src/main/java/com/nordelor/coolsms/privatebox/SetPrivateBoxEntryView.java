/*
 * Runs a two-page PIN entry used both to set a new private-box password and to change one.
 * PasswordEntryController receives the handler built in createHandler and sends it ADD_NUMBER,
 * DELETE_NUMBER and CONFIRM_PASSWORD messages. The handler reads the controller's whole input into
 * firstPassword or confirmPassword, depending on currentStep, and redraws that page's four-dot
 * indicator. Confirming on page 0 moves to page 1. Confirming on page 1 either returns the
 * password in a RESULT_OK intent when both entries match, or clears both entries and goes back to
 * page 0. The static storePassword hashes a password into a message box and turns the private box
 * on.
 */
package com.nordelor.coolsms.privatebox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.tag.TagInfo;
import com.nordelor.coolsms.ui.security.PasswordEntryController;
import com.nordelor.coolsms.ui.security.PasswordEntryKeyboardView;
import com.nordelor.coolsms.ui.security.PasswordHasher;
import com.nordelor.coolsms.ui.setupwizard.GuidePagerAdapter;
import com.nordelor.coolsms.util.DeviceUtil;
import com.nordelor.coolsms.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以用于修改密码 或者初次设置密码
 */
public class SetPrivateBoxEntryView extends BasicActivity implements View.OnTouchListener {
    /**
     * These values are both handler message codes and, for ADD_NUMBER and CONFIRM_PASSWORD, the
     * "mode" intent values that pick the title text.
     */
    public static final int ADD_NUMBER = 1;
    public static final int CONFIRM_PASSWORD = 2;
    public static final int DELETE_NUMBER = 4;

    private PasswordEntryController keyboardController;
    private PasswordEntryKeyboardView keyboard;

    private Handler handler;

    private TextView guideText1;
    private TextView guideText2;

    private GuidePagerAdapter pagerAdapter;
    /**
     * Holds the two inflated page views, page 0 for the first entry and page 1 for the
     * confirmation.
     */
    private List pages;
    private ViewPager pager;
    /**
     * Four indicator dots per page, with dots1 on page 0 and dots2 on page 1, each showing empty,
     * focused or filled.
     */
    private ImageView[] dots1;
    private ImageView[] dots2;
    private TextView titleView;

    /**
     * Page indices that are also the values currentStep takes; updateIndicator and clearIndicator
     * additionally accept -1 to mean both pages.
     */
    private final int firstIndex = 0;
    private final int secondIndex = 1;
    private int currentStep;

    private int mode;
    private String confirmPassword;
    private String firstPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag defaults to true for a fresh launch. It is cleared on the intent at the end of
        // onCreate, so a later onCreate that sees this same intent finishes.
        if (!getIntent().getBooleanExtra("is_start_by_user", true)) {
            finish();
        }
        readIntent();

        setupViews();

        Intent intent = getIntent();
        intent.putExtra("is_start_by_user", false);
        setIntent(intent);
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        titleView = (TextView) findViewById(R.id.top_panel_title_name);
        if (mode == ADD_NUMBER) {
            currentStep = 0;
            pager.setCurrentItem(0);
            titleView.setText(R.string.set_pwd);
            guideText1.setText(R.string.input_new_pwd);
            guideText2.setText(R.string.confirm_new_pwd);
        } else if (mode == CONFIRM_PASSWORD) {
            currentStep = 0;
            pager.setCurrentItem(0);
            titleView.setText(R.string.change_pwd);
            guideText1.setText(R.string.input_new_pwd);
            guideText2.setText(R.string.confirm_new_pwd);
        }
    }

    private void readIntent() {
        // A missing "mode" extra defaults to CONFIRM_PASSWORD. Both passwords start as empty
        // strings, so the equals comparison in the handler never sees null.
        mode = this.getIntent().getIntExtra("mode", CONFIRM_PASSWORD);
        confirmPassword = "";
        firstPassword = "";
    }

    private void setupViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int realHeight = dm.heightPixels;
        LayoutInflater inflater = getLayoutInflater();
        pages = new ArrayList();
        View child1;
        View child2;
        setContentView(R.layout.private_box_setting_view);
        pager = (ViewPager) findViewById(R.id.viewpager);

        // Screens taller than 480 pixels that are not tablets get the full page layout; all others
        // get the mini layout.
        if (realHeight > 480 && !DeviceUtils.isTablet()) {
            // The same layout is inflated twice, so both pages have views with identical ids. This
            // is why guide texts and dots are looked up through pages.get(i) rather than from the
            // activity.
            child1 = inflater.inflate(R.layout.private_box_center_view, null);
            child2 = inflater.inflate(R.layout.private_box_center_view, null);
            pages.add(child1);
            pages.add(child2);
        } else {
            child1 = inflater.inflate(R.layout.private_box_center_view_mini, null);
            child2 = inflater.inflate(R.layout.private_box_center_view_mini, null);
            pages.add(child1);
            pages.add(child2);
        }
		this.getWindow().setFlags(0x00020000, 0x00020000);
		this.getWindow().setSoftInputMode(0x0012);
		// The handler must exist before the controller is built, since the controller is given
		// this handler.
		createHandler();
		pagerAdapter = new GuidePagerAdapter(pages);
		pager.setAdapter(pagerAdapter);

		// onTouch consumes every touch on the pager, so the user cannot swipe, and pages change
		// only through goToStep and updateTitle.
		pager.setOnTouchListener(this);
		pager.setAnimationCacheEnabled(true);

		keyboard = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);
		keyboardController = new PasswordEntryController(this, keyboard, handler);

        ImageView backView = (ImageView) findViewById(R.id.top_panel_back_view);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Mirrors the back-key handling in onKeyDown: on page 0 it cancels the activity,
                // and on page 1 it clears the input and returns to page 0.
                if (currentStep == 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    keyboardController.clearInput();
                    goToStep(0);
                }
            }
        });

        guideText1 = (TextView) ((View) pages.get(0)).findViewById(R.id.guideText);
        guideText2 = (TextView) ((View) pages.get(1)).findViewById(R.id.guideText);

        dots1 = new ImageView[4];
        dots1[0] = (ImageView) ((View) pages.get(0)).findViewById(R.id.iv1);
        dots1[1] = (ImageView) ((View) pages.get(0)).findViewById(R.id.iv2);
        dots1[2] = (ImageView) ((View) pages.get(0)).findViewById(R.id.iv3);
        dots1[3] = (ImageView) ((View) pages.get(0)).findViewById(R.id.iv4);
        dots2 = new ImageView[4];
        dots2[0] = (ImageView) ((View) pages.get(1)).findViewById(R.id.iv1);
        dots2[1] = (ImageView) ((View) pages.get(1)).findViewById(R.id.iv2);
        dots2[2] = (ImageView) ((View) pages.get(1)).findViewById(R.id.iv3);
        dots2[3] = (ImageView) ((View) pages.get(1)).findViewById(R.id.iv4);
        updateTitle();
        // Marks the first dot of each page as the next position to fill.
        dots1[0].setImageResource(R.drawable.private_box_input_foucs);
        dots2[0].setImageResource(R.drawable.private_box_input_foucs);
    }

    /**
     * Going to page 0 restarts the whole flow: with step -1, both pages' dots are reset and both
     * passwords are cleared. Any other index goes to page 1, where only page 1's dots and
     * confirmPassword are reset, so firstPassword is kept for comparison.
     */
    private void goToStep(int pageIndex) {
        if (pageIndex == firstIndex) {
            pager.setCurrentItem(firstIndex);
            currentStep = firstIndex;
            updateIndicator(-1, -1);
            firstPassword = "";
            confirmPassword = "";
        } else {
            pager.setCurrentItem(secondIndex);
            currentStep = secondIndex;
            updateIndicator(-1, secondIndex);
            confirmPassword = "";
        }
    }

    /**
     * index is the zero-based position of the newest digit, passed as input length minus 1, and is
     * clamped to 3. For example, index 1 fills dot 1 and focuses dot 2, while index 3 fills the
     * last dot with nothing to focus after it. index -1 resets to dot 0 focused and the rest
     * empty. step picks page 0, page 1, or -1 for both.
     */
    private void updateIndicator(int index, int step) {
        if (index > 3) {
            index = 3;
        }

        if (step == firstIndex) {

            if (index == -1) {
                dots1[0].setImageResource(R.drawable.private_box_input_foucs);
                for (int i = 1; i < dots1.length; i++) {
                    dots1[i].setImageResource(R.drawable.private_box_input_empty);
                }
            } else {
                dots1[index].setImageResource(R.drawable.private_box_input_fill);
                if (index < dots1.length - 1) {
                    dots1[index + 1].setImageResource(R.drawable.private_box_input_foucs);
                }
            }

            return;
        }

        if (step == secondIndex) {
            if (index == -1) {
                dots2[0].setImageResource(R.drawable.private_box_input_foucs);
                for (int i = 1; i < dots2.length; i++) {
                    dots2[i].setImageResource(R.drawable.private_box_input_empty);
                }
            } else {
                dots2[index].setImageResource(R.drawable.private_box_input_fill);
                if (index < dots2.length - 1) {
                    dots2[index + 1].setImageResource(R.drawable.private_box_input_foucs);
                }

            }
            return;
        }

        if (step == -1) {// 初始化
            if (index == -1) {// 刚进入页面时
                dots1[0].setImageResource(R.drawable.private_box_input_foucs);
                dots2[0].setImageResource(R.drawable.private_box_input_foucs);
                // dots1 and dots2 both have four entries, so bounding the loop by dots2 also
                // covers dots1.
                for (int i = 1; i < dots2.length; i++) {
                    dots1[i].setImageResource(R.drawable.private_box_input_empty);
                    dots2[i].setImageResource(R.drawable.private_box_input_empty);
                }
            } else {
                dots1[index].setImageResource(R.drawable.private_box_input_fill);
                dots2[index].setImageResource(R.drawable.private_box_input_fill);
                if (index < dots1.length - 1) {
                    dots1[index + 1].setImageResource(R.drawable.private_box_input_foucs);
                    dots2[index + 1].setImageResource(R.drawable.private_box_input_foucs);
                }
            }
            return;
        }
    }

    /**
     * index is the input length after a deletion, clamped to 3. For example, going from 2 digits
     * to 1 passes index 1, which empties dot 2 and focuses dot 1. Index 3 has no following dot, so
     * only dot 3 is refocused.
     */
    private void clearIndicator(int index, int step) {
        if (index > 3) {
            index = 3;
        }
        if (step == firstIndex) {
            if (index < 3) {
                dots1[index + 1].setImageResource(R.drawable.private_box_input_empty);
            }
            dots1[index].setImageResource(R.drawable.private_box_input_foucs);
            return;
        }

        if (step == secondIndex) {
            if (index < 3) {
                dots2[index + 1].setImageResource(R.drawable.private_box_input_empty);
            }
            dots2[index].setImageResource(R.drawable.private_box_input_foucs);
            return;
        }

        if (step == -1) {// 初始化
            if (index < 3) {
                dots1[index + 1].setImageResource(R.drawable.private_box_input_empty);
                dots2[index + 1].setImageResource(R.drawable.private_box_input_empty);
            }
            dots1[index].setImageResource(R.drawable.private_box_input_foucs);
            dots2[index].setImageResource(R.drawable.private_box_input_foucs);
            return;
        }
    }

    private void createHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case CONFIRM_PASSWORD:
                        // On page 0, confirming clears the keyboard buffer and moves to page 1.
                        // firstPassword keeps the value stored by the last ADD_NUMBER or
                        // DELETE_NUMBER.
                        if (currentStep == firstIndex) {

                            keyboardController.clearInput();
                            goToStep(secondIndex);

                        } else {// 跳转完成
                            // On a match, the plain password is returned in the "password" extra.
                            // The activity does not store it here, and storePassword is the helper
                            // that hashes and saves it.
                            if (confirmPassword.equals(firstPassword)) {

                                Intent intent = new Intent();
                                intent.putExtra("password", firstPassword);

                                Toast.makeText(SetPrivateBoxEntryView.this,
                                        SetPrivateBoxEntryView.this.getString(R.string.private_password_setting_success),
                                        Toast.LENGTH_SHORT).show();
                                SetPrivateBoxEntryView.this.setResult(RESULT_OK, intent);

                                finish();
                            } else {

                                // On a mismatch, goToStep(firstIndex) clears both passwords, so
                                // the user has to enter the new PIN twice again.
                                keyboardController.clearInput();
                                goToStep(firstIndex);

                                Toast.makeText(SetPrivateBoxEntryView.this,
                                        SetPrivateBoxEntryView.this.getString(R.string.lockpassword_confirm_pins_dont_match),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;

                    case ADD_NUMBER:

                        if (currentStep == firstIndex) {

                            // The whole buffer is re-read from the controller instead of adding
                            // one digit, so the stored string always equals the controller's
                            // input. The dot position passed is the length minus 1.
                            firstPassword = keyboardController.getInput();
                            updateIndicator(firstPassword.length() - 1, 0);
                        } else {
                            confirmPassword = keyboardController.getInput();
                            updateIndicator(confirmPassword.length() - 1, 1);
                        }
                        break;

                    case DELETE_NUMBER:
                        if (currentStep == firstIndex) {
                            // After a deletion, the new length is exactly the index of the dot
                            // that should become focused again.
                            firstPassword = keyboardController.getInput();
                            clearIndicator(firstPassword.length(), 0);
                        } else {
                            confirmPassword = keyboardController.getInput();
                            clearIndicator(confirmPassword.length(), 1);
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Looks up the box of type 8, stores the hash of password in it, and marks the box locked when
     * that hash is non-null and non-empty. If the manager is either disabled or uninitialized,
     * both enable and initialize are called. When no box is found, nothing is stored, and any
     * Throwable is swallowed, so callers get no failure signal.
     */
    public static void storePassword(String password, Context context) {
        try {
            TagInfo tag = MessageBoxEng.getInstance().getBoxByType(8);
            if (tag != null) {
                tag.password = PasswordHasher.hash(password);
                tag.locked = !(tag.password == null || tag.password.length == 0);
                MessageBoxEng.getInstance().updateBox(tag);
                if (!PrivateBoxManager.getInstance().isEnabled() || !PrivateBoxManager.getInstance().isInitialized()) {
                    PrivateBoxManager.getInstance().enable();
                    PrivateBoxManager.getInstance().initialize();
                }
                MmsConfig.setPrivateBoxLockType(context, 3);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back is always consumed. On page 0 it cancels the activity, and on page 1 it clears the
        // input and returns to page 0 instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentStep == firstIndex) {
                setResult(RESULT_CANCELED);
                finish();
            } else {

                keyboardController.clearInput();
                goToStep(0);

            }
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * Returns true for every event so the pager never handles touches.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so the tip is shown again each time the activity comes to the
        // foreground while the helper reports true.
        if (DeviceUtil.isAlwaysFinishActivities()) {
            DevSettingsTip.showTip(this);
        }
    }
}
