/*
 * Shows a PIN lock screen for the private box and returns RESULT_OK once the entered digits match
 * the password bytes from the "pwd" extra. PasswordEntryController feeds keypresses from the
 * on-screen keyboard to a Handler. The handler redraws four slot images as the input grows or
 * shrinks, and on message 2 checks the input with PasswordHasher.matches. Failed attempts are
 * counted in the common preferences. The fifth failure stores a deadline and starts a
 * CountDownTimer that disables the keyboard until resetAttempts runs. The "is_from_private_box"
 * extra decides whether leaving returns to the caller or brings MainActivity forward. A
 * forgot-password link opens a PasswordRetrieveDialog, which is reset, dismissed and released in
 * onStart, onStop and onDestroy.
 */
package com.nordelor.coolsms.privatebox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.security.PasswordEntryController;
import com.nordelor.coolsms.ui.security.PasswordEntryKeyboardView;
import com.nordelor.coolsms.ui.security.PasswordHasher;
import com.nordelor.coolsms.util.DeviceUtil;
import com.nordelor.coolsms.util.DeviceUtils;

public class ConfirmPrivateBoxEntryView extends BasicActivity {
    private PasswordEntryKeyboardView keyboard;
    private String input;
    private PasswordEntryController keyboardController;
    private Handler handler;
    private TextView titleText;
    /**
     * Mirrors "private_box_failed_attempts" in the common preferences. It is read in setupViews
     * and written back after every change.
     */
    private int failedAttempts;
    /**
     * Expected password bytes from the "pwd" extra, compared against the typed string. It stays
     * null when the extra is absent.
     */
    private byte[] password;
    private TextView guideText;
    private TextView forgetTip;
    private PasswordRetrieveDialog forgetPasswordDialog;
    /**
     * Four slots, index 0 to 3. Each slot shows one of three images: empty, focused or filled.
     */
    private ImageView[] pinImages;
    private CountDownTimer lockoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as true. An intent carrying false causes finish().
        if (!getIntent().getBooleanExtra("is_start_by_user", true)) {
            finish();
        }
        loadExtras();
        setupViews();
        Intent intent = getIntent();
        // Once setup is done, the flag is stored as false in this activity's intent, so later
        // reads of getIntent() in this instance see false.
        intent.putExtra("is_start_by_user", false);
        setIntent(intent);
    }
    /**
     * Sets the title from the "label" extra, or the private_box string when that extra is absent.
     * It also writes guideText, so it must run only after setupViews has found that view.
     */
    @Override
    protected void initTopPanel() {
        super.initTopPanel();
        titleText = (TextView) findViewById(R.id.top_panel_title_name);
        String label = getIntent().getStringExtra("label");
        if(label == null){
            label = getString(R.string.private_box);
        }
        titleText.setText(label);
        guideText.setText(R.string.input_password);
    }
    private void loadExtras() {
        Intent intent = getIntent();
        initParameter(intent);
    }

    private void initParameter(Intent intent){
        password = intent.getByteArrayExtra("pwd");
        // Input starts empty. It is replaced from the controller on every handler message 1 or 4.
        input = "";
    }

    private void setupViews() {
        // Loaded first, so the lockout check at the end of setupViews sees failures saved by an
        // earlier visit.
        failedAttempts = SharedPrefsHelper.getCommonPreferences(this).getInt("private_box_failed_attempts", 0);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The full layout needs more than 480 pixels of height and a screen that DeviceUtils does
        // not report as small. For example, a 480-pixel-tall display always gets the mini layout.
        if (dm.heightPixels > 480 && !DeviceUtils.isSmallScreen()) {
            setContentView(R.layout.private_box_deblocking);
        } else {
            setContentView(R.layout.private_box_deblocking_mini);
        }
        // These flags keep the system soft keyboard from showing, leaving input to the custom
        // keyboard view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The handler must exist before the controller is built, because the controller is given
        // it at construction.
        setupHandler();
        keyboard = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);
        keyboardController = new PasswordEntryController(this, keyboard,
                handler);
        ImageView backBtn = (ImageView) findViewById(R.id.top_panel_back_view);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opened from the private box: the screen finishes and clears "is_in_lock_view".
                // Otherwise MainActivity is brought forward and this screen is not finished.
                if (getIntent().getBooleanExtra("is_from_private_box", false)) {
                    ConfirmPrivateBoxEntryView.this.finish();
                    SharedPrefsHelper.getCommonPreferences(ConfirmPrivateBoxEntryView.this).edit().putBoolean("is_in_lock_view", false).commit();
                } else {
                    Intent i = new Intent(ConfirmPrivateBoxEntryView.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ConfirmPrivateBoxEntryView.this.startActivity(i);
                }
            }
        });
        guideText = (TextView) findViewById(R.id.guideText);
        forgetTip = (TextView) findViewById(R.id.forget_tip);
        String tipStr = getString(R.string.security_password_unlock_forget);
        SpannableStringBuilder style = new SpannableStringBuilder(tipStr);
        // The clickable span and the colour span cover the whole tip string, so any tap on the
        // text opens the dialog.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                forgetPasswordDialog = new PasswordRetrieveDialog(ConfirmPrivateBoxEntryView.this, 111);
                forgetPasswordDialog.retrieve();
                forgetTip.setVisibility(View.GONE);
                forgetTip.setVisibility(View.VISIBLE);
            }
        }, 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColor = new ForegroundColorSpan(Color.parseColor("#5D95EE"));
        style.setSpan(foregroundColor, 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        forgetTip.setText(style);
        // LinkMovementMethod is what delivers taps to the ClickableSpan. Without it, the span
        // would not respond.
        forgetTip.setMovementMethod(LinkMovementMethod.getInstance());
        // The tip stays hidden until a wrong attempt, and is shown then only if the mailbox
        // account file has content.
        forgetTip.setVisibility(View.GONE);
        pinImages = new ImageView[4];
        pinImages[0] = (ImageView) findViewById(R.id.iv1);
        pinImages[1] = (ImageView) findViewById(R.id.iv2);
        pinImages[2] = (ImageView) findViewById(R.id.iv3);
        pinImages[3] = (ImageView) findViewById(R.id.iv4);
        // At the start, only the first slot shows focus.
        pinImages[0].setImageResource(R.drawable.private_box_input_foucs);
        // This call must follow the guideText lookup above, because initTopPanel sets that view's
        // text.
        initTopPanel();
        // A lockout that was running when the screen was left goes on, for at most its full
        // length.
        if (failedAttempts >= 5) {
            startLockoutCountdown(Math.min(SharedPrefsHelper.getCommonPreferences(this)
                    .getLong("private_box_lockout_deadline", 0), PasswordHasher.getLockoutDeadline()));
        }
    }

    /**
     * Marks the slot at index as filled and moves focus to the next slot. An index of -1 resets
     * all slots. For example, input "12" gives index 1: slot 1 is filled and slot 2 is focused. A
     * fifth character gives index 4, which is clamped to 3, so slot 3 stays filled and focus moves
     * nowhere.
     */
    private void updatePinImages(int index){
        if(index > 3){
            index = 3;
        }
     // 重置成默认的界面
        if(index == -1){
            pinImages[0].setImageResource(R.drawable.private_box_input_foucs);
            for(int i = 1; i < pinImages.length; i++){
                pinImages[i].setImageResource(R.drawable.private_box_input_empty);
            }
            return;
        }
        pinImages[index].setImageResource(R.drawable.private_box_input_fill);
        if(index < 3){
            pinImages[index+1].setImageResource(R.drawable.private_box_input_foucs);
        }
    }
    
    /**
     * Puts focus on the slot at index and empties the slot after it. For example, input "1" gives
     * index 1: slot 1 is focused and slot 2 is emptied. Index 4 is clamped to 3, and no following
     * slot is touched.
     */
    private void focusPinImage(int index){
        if(index > 3){
            index = 3;
        }
        if(index < 3){
            pinImages[index+1].setImageResource(R.drawable.private_box_input_empty);
        }
        pinImages[index].setImageResource(R.drawable.private_box_input_foucs);
    }
    
    private void setupHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:// 密码输入改变
                    // The filled slot is the last typed character, so the length is reduced by
                    // one. Empty input gives -1, which redraws the default layout.
                    input = keyboardController.getInput();
                    updatePinImages(input.length() - 1);
                    break;
                case 4:
                    // Passes the length itself, not length minus one, so focus lands on the slot
                    // after the last remaining character.
                    input = keyboardController.getInput();
                    focusPinImage(input.length());
                    break;
                case 2:// 密码输入检查密码完成
                    // Compares against the input cached by message 1 or 4, not a fresh read from
                    // the controller.
                    if (PasswordHasher.matches(input, password)) {
                        setResult(RESULT_OK);
                        ConfirmPrivateBoxEntryView.this.finish();
                        SharedPreferences sp = SharedPrefsHelper
                                .getCommonPreferences(ConfirmPrivateBoxEntryView.this);
                        // A successful match clears the lock-view flag, the need-deblocking flag
                        // and the stored failure count, so the next open starts fresh.
                        sp.edit().putBoolean("is_in_lock_view", false).commit();
                        sp.edit().putBoolean("is_need_deblocking", false).commit();
                        sp.edit().putInt("private_box_failed_attempts", 0).commit();
                        
                    } else {
                        // The counter is kept in the common preferences, so leaving and
                        // reopening the screen does not reset it. It is reset in resetAttempts
                        // and on a match.
                        failedAttempts++;
                        SharedPreferences attempts = SharedPrefsHelper
                                .getCommonPreferences(ConfirmPrivateBoxEntryView.this);
                        attempts.edit().putInt("private_box_failed_attempts", failedAttempts).commit();
                        // At five failures the deadline is stored before the countdown starts.
                        // That lets setupViews resume the same lockout if the screen is reopened.
                        if (failedAttempts >= 5) {
                            long deadline = PasswordHasher.getLockoutDeadline();
                            attempts.edit().putLong("private_box_lockout_deadline", deadline).commit();
                            startLockoutCountdown(deadline);
                            keyboardController.clearInput();
                            updatePinImages(-1);
                            forgetTip.setVisibility(View.GONE);
                        } else {
                            // The forgot-password tip is offered only when the mailbox account
                            // file yields a non-empty string.
                            String info = PrivateBoxSecurity.readString(PrivateBoxPaths.mailboxAccountFile);
                            if (!TextUtils.isEmpty(info)) {
                                forgetTip.setVisibility(View.VISIBLE);
                            }
                            setGuideTextById(R.string.lockpassword_need_to_unlock_wrong);
                            // The input is cleared and the slots reset, so the next attempt starts
                            // from slot 0.
                            keyboardController.clearInput();
                            updatePinImages(-1);
                        }
                    }
                    break;
                }
            }

        };
    }

    private void setGuideTextById(int resId) {
        guideText.setText(resId);
    }

    private void setGuideText(String text) {
        guideText.setText(text);
    }

    /**
     * Undoes what startLockoutCountdown disables: the counter returns to zero in memory and in
     * preferences, and both the keyboard view and its controller are enabled again.
     */
    private void resetAttempts() {
        failedAttempts = 0;
        SharedPrefsHelper.getCommonPreferences(this).edit().putInt("private_box_failed_attempts", 0).commit();
        setGuideTextById(R.string.lockpassword_confirm_your_pin_header);
        keyboard.setEnabled(true);
        keyboardController.setEnabled(true);
    }

    /**
     * The keyboard is disabled before the deadline is checked, so input is blocked for the whole
     * countdown. A deadline already passed re-enables it at once through resetAttempts.
     */
    private void startLockoutCountdown(final long deadline) {
        keyboard.setEnabled(false);
        keyboardController.setEnabled(false);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The deadline is read on the SystemClock.elapsedRealtime time base. For example, a
        // deadline of 90,000 with elapsedRealtime at 60,000 leaves 30,000 ms.
        long millisLeft = deadline - elapsedRealtime;
        if (millisLeft <= 0) {
            resetAttempts();
        } else {
            lockoutTimer = new CountDownTimer(millisLeft, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the partial second. For example, 29,600 ms left
                    // displays as 29 seconds.
                    int secondsCountdown = (int) (millisUntilFinished / 1000);
                    setGuideText(getString(
                            R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                            secondsCountdown));
                }

                public void onFinish() {
                    resetAttempts();
                }
            }.start();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When not opened from the private box, Back brings MainActivity forward and leaves
            // this screen open. Otherwise the screen finishes with RESULT_CANCELED. Either way the
            // key is consumed.
            if (!getIntent().getBooleanExtra("is_from_private_box", false)) {
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is created only after the forgot-password link has been tapped, so it may
        // still be null here.
        if (forgetPasswordDialog != null) {
            forgetPasswordDialog.dismissDialogs();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick and onFinish calls from updating this screen's views
        // after it is destroyed.
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
            lockoutTimer = null;
        }
        if (forgetPasswordDialog != null) {
            forgetPasswordDialog.release();
        }
        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // DevSettingsTip is shown only when a password was supplied and
        // DeviceUtil.isAlwaysFinishActivities() reports true.
        if (password != null && DeviceUtil.isAlwaysFinishActivities()) {
            DevSettingsTip.show(this);
        }
        if (forgetPasswordDialog != null) {
            // On each return to the foreground, an existing retrieve dialog has its countdown
            // reset.
            forgetPasswordDialog.resetCountdown();
        }
    }
}
