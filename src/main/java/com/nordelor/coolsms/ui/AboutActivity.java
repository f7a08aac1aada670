package com.nordelor.coolsms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.RegionUtil;
import com.nordelor.coolsms.util.VersionUpdater;

public class AboutActivity extends BasicActivity {
    public static final String TAG = "ACTIVE_CODE";

    /**
     * Holds the running update-check worker; the handler sets it back to null when a result
     * arrives.
     */
    private static Thread updateThread;
    /**
     * Created on first use by showUpdateDialog and reused afterwards; updateHandler acts on a
     * result only while this dialog is still showing.
     */
    com.nordelor.coolsms.ui.dialog.TimedProgressDialog checkUpdateDialog;

    private TextView versionText;
    private View checkUpdate;
    private TextView sharecoolsms;
    private ImageView checkUpdateRedPoint;
    public static final String PREF_KEY_ABOUT_SHOW_REDPOINT = "pref_key_about_show_redpoint";

    private View rateView;

    private View facebookView;

    private View googlePlusView;

    private View adChoiceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews and bindCopyright, because both look up views in
        // it.
        setContentView(R.layout.about_activity);

        initViews();
        bindCopyright();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume so a subscription or region change applies on return; this only
        // hides the row and never shows it again.
        updateAdVisibility();
    }

    private void initViews() {
        versionText = (TextView) this.findViewById(R.id.app_version);
        versionText.setText(buildVersionString());

        rateView = findViewById(R.id.rate_ly);
        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsUploader.logEvent("pref_key_mark", null);
                // Targets the Play store app by package; if that app is absent, startActivity
                // throws ActivityNotFoundException and a toast is shown instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.setPackage("com.android.vending");
                try {
                    startActivity(it);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(AboutActivity.this, R.string.google_market_not_found,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        rateView.setVisibility(View.VISIBLE);

        facebookView = findViewById(R.id.facebook_ly);
        facebookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://facebook.example/app-page");
                StatisticsUploader.logEvent("about_facebook", null);
            }
        });
        facebookView.setVisibility(View.GONE);

        googlePlusView = findViewById(R.id.googleplus_ly);
        googlePlusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://community.example/app-community");
                StatisticsUploader.logEvent("about_google", null);
            }
        });

        checkUpdate = findViewById(R.id.check_update_ly);
        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
                StatisticsUploader.logEvent("about_update", null);
            }
        });
        checkUpdate.setVisibility(View.GONE);

        sharecoolsms = (TextView) findViewById(R.id.share_coolsms);
        sharecoolsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
                StatisticsUploader.logEvent("about_share", null);
            }
        });
        adChoiceView = findViewById(R.id.adchoise_ly);
        adChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://m.facebook.com/ads/ad_choices");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                StatisticsUploader.logEvent("about_adchoices", null);
            }
        });
        bindAgreeText();
        checkUpdateRedPoint = (ImageView) findViewById(R.id.check_update_redpoint);
        SharedPreferences settings = SharedPrefsHelper.getCommonPreferences(this);
        boolean isShow = settings.getBoolean(PREF_KEY_ABOUT_SHOW_REDPOINT, false);
        checkUpdateRedPoint.setVisibility(View.GONE);
    }

    private void updateAdVisibility() {
        // Either condition hides the row; otherwise the row keeps the visibility from its layout.
        if (SvipUtils.querySvip(this, "com.nordelor.sms.svip.yearly") || RegionUtil.isChina()) {
            adChoiceView.setVisibility(View.GONE);
        }
    }

    private void shareApp() {
        Intent sharecoolsmsIntent = new Intent(Intent.ACTION_SEND);
        sharecoolsmsIntent.setType("text/plain");
        sharecoolsmsIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        sharecoolsmsIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_context));

        try {
            // The chooser lets the user pick the target app; any failure to start it is swallowed
            // without feedback.
            startActivity(Intent.createChooser(sharecoolsmsIntent,
                    getString(R.string.receivebox_share)));
        } catch (Exception e) {
        }
    }

    private void bindAgreeText() {
        TextView tv = (TextView) findViewById(R.id.agree_text);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.openServicePage(AboutActivity.this);
            }
        });
    }

    private String buildVersionString() {
        // Format is name(code-uid); for example, name 2.1, code 40 and uid abc give 2.1(40-abc).
        return com.nordelor.coolsms.settings.AppConfig.getAppVersionName() + "(" + com.nordelor.coolsms.settings.AppConfig.getAppVersionCode() + "-" + com.nordelor.coolsms.settings.AppConfig.getUid() + ")";
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // When no app handles the URL, the ActivityNotFoundException becomes a short toast.
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(this, R.string.feedback_tips_not_installed_email,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void bindCopyright() {
        super.bindCopyright();
        TextView copyright = (TextView) findViewById(R.id.copyright);
        copyright.setText(R.string.sms_copyright);
    }


    private void checkUpdate() {
        // The dialog is shown before the thread starts, so it is already showing when the handler
        // receives the result.
        showUpdateDialog();
        updateThread = new Thread() {
            @Override
            public void run() {
                // The message is taken before the check and sent from the worker thread;
                // updateHandler handles it on the thread that created it.
                Message message = updateHandler.obtainMessage();
                int size = VersionUpdater.checkUpdate(AboutActivity.this, com.nordelor.coolsms.settings.AppConfig.modeTwo);
                // Any result other than RESULT_OK is reported as what 2, the failure case.
                if (size == VersionUpdater.RESULT_OK) {
                    message.what = 1;
                    updateHandler.sendMessage(message);
                } else {
                    message.what = 2;
                    updateHandler.sendMessage(message);
                }
            }
        };
        updateThread.start();
    }

    private void showUpdateDialog() {
        if (checkUpdateDialog == null) {
            checkUpdateDialog = new com.nordelor.coolsms.ui.dialog.TimedProgressDialog(this);
        }
        checkUpdateDialog.setTitle(R.string.receivebox_check_update);
        checkUpdateDialog.setMessage(getResources().getString(R.string.new_version_update));
        checkUpdateDialog.show();
    }

    /**
     * Created with the default constructor while the activity is constructed on the main thread,
     * so it uses the main looper and can show dialogs directly.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateThread = null;
            // If the progress dialog was closed before the result arrived, the result is dropped
            // without any dialog.
            if (checkUpdateDialog.isShowing()) {
                checkUpdateDialog.dismiss();
                switch (msg.what) {
                    case 1:
                        // Branches on the static UpdateInfo.versionCode; values other than the
                        // three types show nothing.
                        if (VersionUpdater.UpdateInfo.versionCode == VersionUpdater.UpdateInfo.TYPE_3) {
                            // 当前版本已是最新版本
                            showUpToDate();
                        } else if (VersionUpdater.UpdateInfo.versionCode == VersionUpdater.UpdateInfo.TYPE_1) {
                            // 有可用更新
                            showUpdateAvailable();
                        } else if (VersionUpdater.UpdateInfo.versionCode == VersionUpdater.UpdateInfo.TYPE_2) {
                            // For this type, VersionUpdater shows its own dialog instead of one
                            // built here.
                            VersionUpdater.showUpdateDialog(AboutActivity.this);
                        }
                        break;
                    case 2:
                        // 更新失败
                        showUpdateFailed();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void showUpdateFailed() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.receivebox_check_update);
        dialog.setMessage(getResources().getString(R.string.update_failed));
        // A null listener means the button only closes the dialog.
        dialog.setPositiveButton(getResources().getString(R.string.ok), null);
        dialog.show();
    }

    private void showUpToDate() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.receivebox_check_update);
        dialog.setMessage(getResources().getString(R.string.update_normal));
        dialog.setPositiveButton(getResources().getString(R.string.ok), null);
        dialog.show();
    }

    private void showUpdateAvailable() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.receivebox_check_update);
        dialog.setMessage(VersionUpdater.UpdateInfo.updateContent);
        // Accepting opens the download address, saves the remind flag, closes this screen and sets
        // silentUpdate.
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //启动下载任务
                VersionUpdater.openDownloadUrl(VersionUpdater.UpdateInfo.downloadUrl, AboutActivity.this);
                VersionUpdater.saveRemindState(true,AboutActivity.this);
                AboutActivity.this.finish();
                VersionUpdater.UpdateInfo.silentUpdate=true;

            }
        });
        // Declining also closes this screen and sets silentUpdate, but starts no download.
        dialog.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AboutActivity.this.finish();
                VersionUpdater.UpdateInfo.silentUpdate=true;
            }
        });
        // Tied to dismissal rather than to a button, so it fires on any path that closes the
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MmsApp.stop(false);
            }
        });
        dialog.show();
    }

}
