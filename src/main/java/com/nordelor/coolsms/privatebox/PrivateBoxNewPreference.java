/*
 * Settings screen for the private box: it loads a preference layout, relabels its entries, and
 * wires each entry to a sub-screen, a dialog or a background job. Backup and restore run on worker
 * threads that post state codes to a Handler built in initHandler. That Handler runs on the UI
 * thread and drives one shared progress dialog and the result alerts. The last backup time lives
 * in the common shared preferences under "pref_key_private_box_backup_time": a finished backup
 * writes it, and showResultDialog reads it back into the backup entry's summary. The destroyed
 * flag, set in onDestroy, keeps the handler from touching the UI once the screen is gone.
 */
package com.nordelor.coolsms.privatebox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicPreferenceActivity;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.util.PackageUtil;

public class PrivateBoxNewPreference extends BasicPreferenceActivity {
	/**
	 * Last backup time as stored text, or the private_time_none string when no time was recorded;
	 * the summary code compares against that string to pick which summary to show.
	 */
	private String backupTime;
	
	private Activity activity;
	
	/**
	 * Created on the first showProgress call and reused by later ones; onDestroy dismisses it and
	 * drops the reference.
	 */
	private TimedProgressDialog progressDialog = null;
	
	/**
	 * Request code for the password-change screen; onActivityResult acts only on results that
	 * carry this code.
	 */
	private final int requestCode = 111;
	
	private Handler handler = null;

	/**
	 * Set in onDestroy and read by the handler on the UI thread; worker threads are not stopped,
	 * so their late messages are filtered with this flag.
	 */
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.private_box_main_setting);
		setContentView(R.layout.custom_preference_screen);
		applyListStyle();
		initTitleBar();
		// backupTime must be loaded before setPreferenceTitles, which calls equals on it to pick
		// the backup summary; in the other order that call would throw inside its try block.
		SharedPreferences preferences = SharedPrefsHelper.getCommonPreferences(getApplicationContext());
		String defaultString = getString(R.string.private_time_none);
		backupTime = preferences.getString("pref_key_private_box_backup_time", defaultString);
		activity = this;
		setPreferenceTitles();
		// The handler must exist before any listener can start a job, because the worker threads
		// post nothing while it is null.
		initHandler();
		bindPreferenceListeners();
	}

	private void initTitleBar() {
		CommonTopPanel topPanel = (CommonTopPanel) findViewById(R.id.title_bar);
		topPanel.setTitle(getString(R.string.pref_title_private_box_setting).toString());
	}

	private void bindPreferenceListeners() {
		// Every listener returns true so the click counts as handled; all of them share one try
		// block, so a throw while wiring one entry skips the entries after it.
		try {
			// 修改密绸
			Preference privateBoxPassword = findPreference("pref_key_private_box_psw");
			privateBoxPassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(PrivateBoxNewPreference.this, SetPrivateBoxEntryView.class);
					intent.putExtra("is_start_by_user", true);
					intent.putExtra("mode", 2);
					// The result comes back through onActivityResult with requestCode, where the
					// new password is stored.
					startActivityForResult(intent, requestCode);
					StatisticsUploader.logEvent("pb_change_pwd", null);
					return true;
				}
			});

			// 修改邮箱
			Preference modifyEmailAccount = findPreference("pref_key_modify_email_account");
			modifyEmailAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showModifyEmailDialog();

					StatisticsUploader.logEvent("pb_change_mailbox", null);

					return true;
				}
			});

			// 私密联系人
			Preference privacyCatch = findPreference("pref_key_privacy_contact_preference");
			privacyCatch.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(PrivateBoxNewPreference.this, PrivateBoxContactActivity.class);
					startActivity(intent);
					StatisticsUploader.logEvent("pb_status_bar_list", null);
					return true;
				}
			});

			// 私密箱入口
			Preference privateBoxEntry = findPreference("pref_key_private_box_entry");
			privateBoxEntry.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(PrivateBoxNewPreference.this, ChangePrivacyEntryActivity.class);
					startActivity(intent);
					return true;
				}
			});
			
			// 私密箱备份
			Preference privacyBackup = findPreference("pref_key_private_box_backup");
			privacyBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					startBackup();
					
					StatisticsUploader.logEvent("pb_backup", null);

					return true;
				}
			});
			
			// 私密箱恢复备份
			Preference privacyRecover = findPreference("pref_key_private_box_recover");
			privacyRecover.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Restore is offered only when ContactBackup reports stored data; otherwise an
					// alert is shown and no thread starts, while the event is logged either way.
					if (ContactBackup.hasSecurityData()) {
						startRecover();
					} else {
						DialogUtil.showAlert(PrivateBoxNewPreference.this, R.string.private_box_restore_invalid);
					}
					
					StatisticsUploader.logEvent("pb_restore", null);
					
					return true;
				}
			});
			
		} catch (Throwable e) {
		}
	}

	@Override
	protected void setPreferenceTitles() {
		super.setPreferenceTitles();

		try {
			// 安全设置
			PreferenceCategory securitySet = (PreferenceCategory) findPreference("pref_key_security_set_category");
			securitySet.setTitle(R.string.security_set);
			// 修改密绸
			Preference privacyPassword = findPreference("pref_key_private_box_psw");
			privacyPassword.setTitle(R.string.menu_modifypwd);
			// 修改邮箱
			Preference modifyEmailAccount = findPreference("pref_key_modify_email_account");
			// Null-checked so that a layout without this entry still gets the titles that follow.
			if (modifyEmailAccount != null) {
				modifyEmailAccount.setTitle(R.string.preference_modify_email_account);
				modifyEmailAccount.setSummary(R.string.preference_summary_modify_email_account);
			}
			// 私密箱入口
			Preference privateBoxEntry = findPreference("pref_key_private_box_entry");
			privateBoxEntry.setTitle(R.string.pref_title_private_box_entry);
			// 通知设置
			PreferenceCategory notificationSet = (PreferenceCategory) findPreference("pref_key_notification_category");
			notificationSet.setTitle(R.string.pref_title_notify_advanced);
			// 备份恢复
			PreferenceCategory privacyBackup = (PreferenceCategory) findPreference("pref_key_category_privatebox_backup");
			privacyBackup.setTitle(R.string.pref_title_private_box_br);
			// 私密箱备份
			Preference privateBoxBackupRecover = findPreference("pref_key_private_box_backup");
			privateBoxBackupRecover.setTitle(R.string.backup);
			// Example: with no stored time, backupTime equals private_time_none and the plain
			// summary is shown; with a stored stamp, that stamp is formatted into
			// pref_summary_modify_private_box_br.
			if (backupTime.equals(getString(R.string.private_time_none))) {
				privateBoxBackupRecover.setSummary(R.string.pref_summary_privatebox_bacup);
			} else {
				privateBoxBackupRecover.setSummary(getString(R.string.pref_summary_modify_private_box_br, backupTime));
			}
			//私密箱恢复备份
			Preference privateBoxRecover = findPreference("pref_key_private_box_recover");
			privateBoxRecover.setTitle(R.string.recovery);
			privateBoxRecover.setSummary(R.string.pref_summary_private_box_recover);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@SuppressLint("InflateParams")
	private void showModifyEmailDialog() {
		final CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(getString(R.string.preference_modify_email_account));
		final View view = LayoutInflater.from(this).inflate(R.layout.normal_one_mid_editbox_32_2, null);
		TextView noteText = (TextView) view.findViewById(R.id.note_text);
		noteText.setText(getString(R.string.protection_mailbox_tips));
		noteText.setVisibility(View.VISIBLE);
		final EditText input = (EditText) view.findViewById(R.id.mid_editbox);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint(getString(R.string.protection_mailbox_hints));
		input.setGravity(Gravity.CENTER_VERTICAL);
		// The field is prefilled only when the SD card is available and the account file exists
		// and holds a non-empty address, with the cursor placed at its end.
		if (FileUtils2.isSdCardAvailable()) {
			if (FileUtils2.fileExists(PrivateBoxPaths.mailboxAccountFile)) {
				String email = PrivateBoxSecurity.readEmail(PrivateBoxPaths.mailboxAccountFile);
				if (!TextUtils.isEmpty(email)) {
					input.setText(email);
					input.setSelection(email.length());
				}
			}
		}
		dialog.setCustomView(view);
		// The dialog stays open after a positive click so that an invalid address can be
		// corrected; it is dismissed by hand only after a valid address is saved.
		dialog.setDismissOnPositive(false);
		dialog.setPositiveButton(getString(R.string.confirm), new OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				if (FileUtils2.isSdCardAvailable()) {
					// Input is trimmed first, so surrounding spaces do not fail the e-mail check.
					String inputEmail = input.getText().toString().trim();
					boolean matches = PackageUtil.isValidEmail(inputEmail);
					if (matches) {
						PrivateBoxSecurity.saveEmail(inputEmail, PrivateBoxPaths.mailboxAccountFile);
						dialog.dismiss();
						// Rereads the file just written so that the title loses its not-set
						// marker.
						updateEmailSummary();
					} else {
						Toast.makeText(PrivateBoxNewPreference.this, 
								getString(R.string.bad_email), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PrivateBoxNewPreference.this,
							getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
		// Focus and keyboard are requested after show() so the input is already on screen when the
		// keyboard opens.
		input.requestFocus();
		AppUtil.showKeyboard(activity, input);
	}

	/**
	 * Reads the saved address back from the account file and sets the entry title: the plain label
	 * when an address exists, otherwise the label followed by the not-set tip with its bracketed
	 * part in red.
	 */
	private void updateEmailSummary() {
		String email = PrivateBoxSecurity.readEmail(PrivateBoxPaths.mailboxAccountFile);
		Preference modifyEmailAccount = findPreference("pref_key_modify_email_account");
		if (modifyEmailAccount != null) {
			if (TextUtils.isEmpty(email)) {
		        String lable = getString(R.string.preference_modify_email_account);
		        String tip = getString(R.string.preference_security_not_setting);
		        StringBuilder builder = new StringBuilder();
		        builder.append(lable);
		        builder.append(tip);
		        // The red span runs from the first "(" through the first ")" inclusive, hence end
		        // + 1. Example: for the combined text "Email(unset)", begin is 5 and end is 11, so
		        // characters 5 to 11 are coloured. A "(" at index 0, or a missing bracket, leaves
		        // the title uncoloured.
		        int begin = builder.indexOf("(");
		        int end = builder.indexOf(")");
				SpannableStringBuilder style = new SpannableStringBuilder(builder);
				if (begin > 0 && end > 0) {
					style.setSpan(new ForegroundColorSpan(Color.RED),
							begin, end + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				modifyEmailAccount.setTitle(style);
			} else {
				modifyEmailAccount.setTitle(R.string.preference_modify_email_account);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_OK with the launching intent before the default handling closes the
		// screen, so the caller gets OK whenever the user leaves by the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK, getIntent());
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// msg.obj is the preference key, msg.arg1 the state:
	// 8 = started, 9 = finished, 6 = nothing to back up, 4 and 15 = failed
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Once the screen is gone only a finished backup is still handled, to store its time.
				if (destroyed && !(msg.arg1 == 9 && "pref_key_private_box_backup".equals(msg.obj))) {
					return;
				}
				Object tag = msg.obj;
				if(tag != null) {
					String keyString = tag.toString();
					if (keyString != null) {
						if (keyString.equals("pref_key_private_box_backup")) {
							switch (msg.arg1) {
							case 4:
								dismissProgress();
								showResultDialog(R.string.coolsms_backup_fail);
								break;
							case 8:
								showProgress(R.string.backuping);
								break;
							// The stamp is taken when the message is handled, not when the job
							// ended, and it is committed synchronously before showResultDialog
							// reads it back; that is how the new time reaches the summary.
							case 9:
								dismissProgress();
								long current = System.currentTimeMillis();
								String stamp = AddressHelper.formatTimestamp(
										PrivateBoxNewPreference.this, current);

								// A null stamp leaves the previously stored time in place.
								if (stamp != null) {
									SharedPreferences common = SharedPrefsHelper
											.getCommonPreferences(getApplicationContext());
									common.edit()
											.putString(
													"pref_key_private_box_backup_time",
													stamp).commit();
								}
								// After destroy only the time is stored, and no dialog is opened
								// on the finished activity.
								if (!destroyed) {
									showResultDialog(R.string.backup_finish);
								}
								break;
							// Uses a plain alert rather than showResultDialog, so the backup
							// summary is not refreshed in this case.
							case 6:
								dismissProgress();
								DialogUtil.showAlert(PrivateBoxNewPreference.this, R.string.none_sms2);
								break;
							}
						} else if (keyString.equals("pref_key_private_box_recover")) {
							switch(msg.arg1) {
							case 4:
								dismissProgress();
								showResultDialog(R.string.recovery_error);
								break;
							case 8:
								showProgress(R.string.recoverying);
								break;
							case 9:
								dismissProgress();
								showResultDialog(R.string.recovery_finish);
								break;
							// State 15 ends in the same error dialog as state 4.
							case 15:
								dismissProgress();
								showResultDialog(R.string.recovery_error);
								break;
							}
						}
					}
				}
			}
		};
	}
	
	/**
	 * Runs the backup off the UI thread: it posts state 8 so the progress dialog shows, calls
	 * ContactBackup.getBackupStatus, then maps that return value onto a handler state.
	 */
	private void startBackup() {
		new Thread(){
			@Override
			public void run() {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.obj = "pref_key_private_box_backup";
					msg.arg1 = 8;
					handler.sendMessage(msg);
				}
				
				int ret = ContactBackup.getBackupStatus();
				
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.obj = "pref_key_private_box_backup";
					// Mapping traced: a return of 8 becomes state 9, a return of 3 becomes state
					// 6, and any other value becomes state 4.
					if (ret == 8) {
						msg.arg1 = 9;
					} else if (ret == 3) {
						msg.arg1 = 6;
					} else {
						msg.arg1 = 4;
					}
					
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts the restore thread, and cancel
	 * starts nothing.
	 */
	private void startRecover() {
		final CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(R.string.confirm);
		dialog.setMessage(getString(R.string.alert_private_box_conver));
		dialog.setPositiveButton(getString(R.string.ok), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface di, int which) {
				new Thread() {
					@Override
					public void run() {
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.obj = "pref_key_private_box_recover";
							msg.arg1 = 8;
							handler.sendMessage(msg);
						}
						
						int state = ContactBackup.getRestoreStatus();
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.obj = "pref_key_private_box_recover";
							// Return 11 becomes state 9, return 51 becomes state 15, and anything
							// else becomes state 4.
							if (state == 11) {
								msg.arg1 = 9;
							} else if (state == 51) {
								msg.arg1 = 15;
							} else {
								msg.arg1 = 4;
							}
							handler.sendMessage(msg);
						}
					}
				}.start();
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}
	
	/**
	 * One non-cancelable dialog is reused, so a later job only retitles and reshows it instead of
	 * stacking a second dialog.
	 */
	private void showProgress(int resId) {
		if (progressDialog == null) {
			progressDialog = new TimedProgressDialog(this);
	        progressDialog.setTitle(getResources().getString(resId));
	        progressDialog.setCancelable(false);
		}
		
		progressDialog.setTitle(resId);
		progressDialog.show();
	}
	
	private void dismissProgress() {
		// Does nothing when no dialog was created or it is already hidden, so every end state can
		// call it unconditionally.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Besides the alert, rereads the stored backup time and refreshes the backup summary; restore
	 * end states pass through here too, so their summary is redrawn with the unchanged time.
	 */
	private void showResultDialog(int strId) {
		DialogUtil.showAlert(this, null, null,0, R.string.confirm, strId, 0, R.string.confirm);
		SharedPreferences preferences = SharedPrefsHelper.getCommonPreferences(getApplicationContext());
		String defaultString = getString(R.string.private_time_none);
		backupTime = preferences.getString("pref_key_private_box_backup_time", defaultString);
		Preference privacyBackup = findPreference("pref_key_private_box_backup");
		if (backupTime.equals(getString(R.string.private_time_none))) {
			privacyBackup.setSummary(R.string.pref_summary_privatebox_bacup);
		} else {
			privacyBackup.setSummary(getString(R.string.pref_summary_modify_private_box_br, backupTime));
		}
 	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Handler messages that arrive after this point skip the UI, except a finished backup,
		// which still stores its time.
		destroyed = true;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the password screen is handled, so a cancelled one leaves
		// the stored password untouched; after storing, PrivateBoxActivity.mTagInfo is reloaded
		// from MessageBoxEng.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			String password = data.getStringExtra("password");
			SetPrivateBoxEntryView.storePassword(password, this);
			PrivateBoxActivity.mTagInfo = MessageBoxEng.getInstance().getBoxByType(8);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
