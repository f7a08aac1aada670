/*
 * Runs the screen where a user writes bug reports or suggestions, picks a bug category, attaches
 * pictures and an optional diagnostic log, and sends everything as one multi-attachment email
 * through a chooser. Unsent text and the chosen category are kept as drafts in the common shared
 * preferences, and they are restored on the next open. A static picture list and a static
 * diagnosing flag carry state across activity instances while the user leaves to reproduce a
 * problem. While diagnosis runs, an ongoing notification stays up. It can be ended from the log
 * dialog, which sets the log flag that the email step reads when it attaches the saved log.
 */
package com.nordelor.coolsms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.contact.PhoneNumberHelper;
import com.nordelor.coolsms.log.LogManager;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.modules.device.DeviceIdUtil;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.DeviceUtil;
import com.nordelor.coolsms.util.LogcatHelper;
import com.nordelor.report.TimeReporter;

import java.io.File;
import java.util.ArrayList;

public class FeedbackActivity extends BasicActivity {
	/**
	 * Preference keys for the stored category index and the two per-type drafts; the bug and
	 * suggestion drafts are stored separately so each form restores its own text.
	 */
	public static String PREF_KEY_FEEDBACK_TYPE_POSITION = "pref_key_feedback_type_position";
	public static String PREF_KEY_FEEDBACK_BUG = "pref_key_feedback_bug";
	public static String PREF_KEY_FEEDBACK_SUGGESTION = "pref_key_feedback_suggestion";
	/**
	 * Extra key under which the picture picker's result carries its list of URI strings, read in
	 * onActivityResult.
	 */
	public static String FEEDBACK_RESULT_URIS = "feedback_result_uris";
	public static String FEEDBACK_ADD_PICTURE = "feedback_add_picture";

	/**
	 * Intent extra selecting the form type; a missing extra opens the bug form.
	 */
	public static final String FEEDBACK_TYPE = "feedback_type";
	/**
	 * Request code whose result is handed to the picture view and rebuilds the static picture
	 * list.
	 */
	public static final int REQUEST_SELECT_PICTURE = 100;

	private static final String RECIPIENT = "feedback@mail.example";
	private EditText bodyEdit;

	private View titleView;

	private Button submitButton;
	private ImageView backView;
	private TextView titleNameView;
	private TextView feedbackTypeView;
	/**
	 * Holds FEEDBACK_BUG or FEEDBACK_SUGGESTION and drives hints, title, category visibility,
	 * which draft key is used and the email subject.
	 */
	private int feedbackType; // 区分是bug反馈还是建议

	/**
	 * Text of the chosen category; null until one is restored or picked, and compared by string
	 * against resource texts to gate the submit button and decide whether the index is saved.
	 */
	private String selectedType; // 所选的bug反馈类型
	/**
	 * Category array in use, chosen by whether the device is a known dual-SIM device; it must
	 * match the array typePosition indexes into.
	 */
	private int typeArrayRes;

	private CustomListDialog typeDialog; // bug 反馈选择类型对话框

	private AddPictureView addPictureView;
	/**
	 * Static so attached pictures survive leaving the screen for diagnosis and reopening it;
	 * replaced from the launch intent, rebuilt by the picker result and cleared or refreshed in
	 * onDestroy.
	 */
	private static ArrayList pictureUris;
	private ImageView moreView;
	private FeedbackPopupMenu popupMenu;

	private RelativeLayout feedbackTypeLayout;
	private RelativeLayout addLogLayout;
	private TextView addLogTitle;
	private ImageView addLogImage;
	private boolean hasLogs;
	public static final int FEEDBACK_BUG = 1;
	public static final int FEEDBACK_SUGGESTION = 2;
	private String typeText = null;
	/**
	 * Index into the category array; -1 in preferences means nothing was chosen.
	 */
	private int typePosition; // 用来保存选择的类别

	/**
	 * Static so a new instance opened later still knows a log capture is running; it switches the
	 * log row's text and the diagnosis dialog's buttons.
	 */
	private static boolean diagnosing = false;
	/**
	 * Set by the submit button and read in onDestroy to decide whether pending pictures are
	 * discarded or kept for the next open.
	 */
	private boolean submitted = false;
	/**
	 * Set only by sendFeedbackEmail; submit stops before clearing drafts when the mail app could
	 * not be started.
	 */
	private boolean emailStarted = false;
	private Handler handler = new Handler();
	private View addPictureLayout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Type must be read before initViews, which branches on it for hints, title and draft
		// keys.
		feedbackType = getIntent().getIntExtra(FEEDBACK_TYPE, FEEDBACK_BUG);
		// A true flag means this instance was reopened after diagnosis ended, so the log row shows
		// a log as added and the pictures taken earlier are restored from the intent.
		hasLogs = getIntent().getBooleanExtra("end_diagosis", false);
		if (hasLogs) {
			pictureUris = getIntent().getParcelableArrayListExtra(
					"add_img_uris");
			diagnosing = false;
		}
		// Views are built before onInit so the superclass hook sees a laid-out screen.
		initViews();
		onInit();
	}

	private void initViews() {
		setContentView(R.layout.feedback_activity);

		backView = (ImageView) findViewById(R.id.top_panel_back_view);
		titleNameView = (TextView) findViewById(R.id.top_panel_title_name);
		titleView = findViewById(R.id.title);

		feedbackTypeView = (TextView) findViewById(R.id.feedback_type);
		feedbackTypeView.setText(getString(R.string.feedback_type_unselect));

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty body drops only the current type's draft, while a non-empty one is
				// saved with its category index unless the category is the fallback "others" text;
				// the back key in onKeyDown repeats this logic.
				final String body = bodyEdit.getText().toString().trim();
				if (TextUtils.isEmpty(body)) {
					SharedPrefsHelper
							.getCommonPreferences(MmsApp.getApplication())
							.edit()
							.putString(feedbackType == FEEDBACK_SUGGESTION
									? FeedbackActivity.PREF_KEY_FEEDBACK_SUGGESTION
									: FeedbackActivity.PREF_KEY_FEEDBACK_BUG,
									null).commit();
					FeedbackActivity.this.finish();
				} else {
					String a = selectedType;
					SharedPreferences pref = SharedPrefsHelper
							.getCommonPreferences(MmsApp.getApplication());
					// The fallback "others" text is stored in selectedType when no index was
					// saved, so skipping it keeps -1 in preferences instead of a stale index.
					if (null != a
							&& a.length() > 0
							&& !a.equals(getResources()
									.getString(R.string.others_feedback_text))) {
						pref.edit()
								.putInt(PREF_KEY_FEEDBACK_TYPE_POSITION,
										typePosition).commit();
					}
					if (feedbackType == FEEDBACK_BUG) {
						pref.edit()
								.putString(
										FeedbackActivity.PREF_KEY_FEEDBACK_BUG,
										body).commit();
					} else if (feedbackType == FEEDBACK_SUGGESTION) {
						pref.edit()
								.putString(
										FeedbackActivity.PREF_KEY_FEEDBACK_SUGGESTION,
										body).commit();
					}
					FeedbackActivity.this.finish();
				}
			}
		});

		feedbackTypeView.setVisibility(View.VISIBLE);
		bodyEdit = (EditText) findViewById(R.id.body);
		if (feedbackType == FEEDBACK_BUG) {
			bodyEdit.setHint(R.string.feedback_tip);
			titleNameView.setText(R.string.feedback_bug_title);
		} else if (feedbackType == FEEDBACK_SUGGESTION) {
			bodyEdit.setHint(R.string.feedback_suggestion_texthint);
			titleNameView.setText(R.string.feedback_suggestion_title);
		}
		addLogTitle = (TextView) findViewById(R.id.feedback_add_log_title);
		// This listener calls submitButton, which is only assigned further down, so no text may be
		// set on the body before that assignment.
		bodyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String body = bodyEdit.getText().toString().trim();
				// For bugs, submit is enabled when there is text and a category other than the
				// unselected label, or whenever the dual-SIM device category is chosen even with
				// an empty body; for suggestions, text alone enables it.
				if (feedbackType == FEEDBACK_BUG) {
					if (!TextUtils.isEmpty(body)
							&& selectedType != null
							&& !selectedType
									.equals(getString(R.string.feedback_type_unselect))) {
						submitButton.setEnabled(true);
					} else if (selectedType != null
							&& selectedType
									.equals(getString(R.string.feedback_preference_dualsim_device_feedback))) {
						submitButton.setEnabled(true);
					} else {
						submitButton.setEnabled(false);
					}

				} else if (feedbackType == FEEDBACK_SUGGESTION) {
					if (!TextUtils.isEmpty(body)) {
						submitButton.setEnabled(true);
					} else {
						submitButton.setEnabled(false);
					}
				}

			}
		});

		addPictureView = (AddPictureView) findViewById(R.id.add_picture);
		// Pictures carried over in the static list from a previous instance or from the launch
		// intent are shown again.
		if (pictureUris != null && pictureUris.size() > 0) {
			addPictureView.addPictureFromUri(pictureUris);
		}
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setText(R.string.commit);
		// Starts disabled; the text listener and a restored draft are what enable it.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean skipMsg = false; // 跳过信息
				String badyData = bodyEdit.getText().toString().trim();
				// The dual-SIM device category may be sent with an empty body, so it bypasses the
				// empty-text toast.
				if (null != selectedType
						&& selectedType
								.equals(getString(R.string.feedback_preference_dualsim_device_feedback))) {
					skipMsg = true;
				}
				if (TextUtils.isEmpty(badyData) && !skipMsg) {
					Toast.makeText(FeedbackActivity.this,
							R.string.empty_feedback_msg, Toast.LENGTH_SHORT)
							.show();
				} else {
					sendFeedbackEmail(RECIPIENT);
					// If no app accepted the mail intent, drafts and category are left in place so
					// the user can try again.
					if (!emailStarted) {
						return;
					}
					// After a launched mail, both the current draft and the saved category index
					// are reset, so the next open starts blank.
					SharedPreferences spf = SharedPrefsHelper
							.getCommonPreferences(MmsApp.getApplication());
					if (feedbackType == FEEDBACK_BUG) {
						spf.edit()
								.putString(
										FeedbackActivity.PREF_KEY_FEEDBACK_BUG,
										null).commit();
					} else if (feedbackType == FEEDBACK_SUGGESTION) {
						spf.edit()
								.putString(
										FeedbackActivity.PREF_KEY_FEEDBACK_SUGGESTION,
										null).commit();
					}
					spf.edit()
							.putInt(FeedbackActivity.PREF_KEY_FEEDBACK_TYPE_POSITION,
									-1).commit();

				}
				// Reached after the empty-body toast too, so pictures are cleared and onDestroy
				// will not keep them.
				submitted = true;
				if (pictureUris != null) {
					pictureUris.clear();
				}
			}

		});

		feedbackTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTypeDialog();
			}
		});

		feedbackTypeLayout = (RelativeLayout) findViewById(R.id.feedback_type_layout);
		if (feedbackType == FEEDBACK_SUGGESTION) {
			feedbackTypeLayout.setVisibility(View.GONE);
		}
		SharedPreferences pref = SharedPrefsHelper
				.getCommonPreferences(MmsApp.getApplication());

		// 对feedbackType进行区别判断
		String features = null;
		// Only the bug form restores a category; the suggestion form hides the category row
		// entirely.
		if (feedbackType == FEEDBACK_BUG) {
			typePosition = pref.getInt(PREF_KEY_FEEDBACK_TYPE_POSITION, -1);
			if (typePosition == -1) {
				typeText = getString(R.string.feedback_type_unselect);
			} else {
				// Same array choice as showTypeDialog, so the saved index points at the same
				// entry.
				if (DualSimUtil.isKnownDualSimDevice(this)) {
					typeArrayRes = R.array.feedback_select_types_no_sim;
				} else {
					typeArrayRes = R.array.feedback_select_types;
				}
				String[] typesArray = getResources().getStringArray(
						typeArrayRes);
				// An index outside the current array leaves typeText null, so the view keeps the
				// unselected label and selectedType stays null.
				if (typePosition >= 0 && typePosition < typesArray.length) {
					typeText = typesArray[typePosition];

				}
			}
			if (typeText != null) {
				// With no saved index, selectedType becomes the "others" text while the view still
				// shows the unselected label; for example, a fresh bug form with a typed body can
				// be submitted without opening the category dialog.
				if (typeText.equals(getString(R.string.feedback_type_unselect))) {
					selectedType = getString(R.string.others_feedback_text);
				} else {
					selectedType = typeText;
				}
				feedbackTypeView.setText(typeText);
				feedbackTypeView.setVisibility(View.VISIBLE);
			}

			features = pref.getString(PREF_KEY_FEEDBACK_BUG, null);
		} else if (feedbackType == FEEDBACK_SUGGESTION) {
			features = pref.getString(PREF_KEY_FEEDBACK_SUGGESTION, null);
		}

		// Setting the draft fires the text listener, and the explicit enable afterwards makes any
		// restored draft submittable regardless of category.
		if (features != null) {
			bodyEdit.setText(features);
			submitButton.setEnabled(true);
		}
		addLogLayout = (RelativeLayout) findViewById(R.id.feedback_add_log_ly);
		addLogLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A visible log icon means a log is attached, so a tap offers deletion; otherwise
				// it opens the start or finish diagnosis dialog.
				if (addLogImage.getVisibility() == View.VISIBLE) {
					DialogUtil.showConfirmDialog(FeedbackActivity.this,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The path of the saved log is obtained and that file deleted;
									// the row is reset only when a path came back.
									String filepath = LogcatHelper.saveLog();
									if (filepath != null) {
										File file = new File(filepath);
										file.delete();
										addLogImage.setVisibility(View.GONE);
										addLogTitle
												.setText(R.string.feedback_preference_add_log);
									}
								}
							}, null, R.string.tip,
							R.string.feedback_preference_delete_log, R.string.ok,
							R.string.cancel);
					StatisticsUploader.upload("feedback_logs", null);
				} else {
					StatisticsUploader.upload("feedback_nologs", null);
					showDiagnosisDialog();
				}
			}
		});
		addLogImage = (ImageView) findViewById(R.id.add_logs_img);
		// When diagnosis is still running, the in-progress text replaces whatever the hasLogs
		// branch set.
		if (hasLogs) {
			addLogImage.setVisibility(View.VISIBLE);
			addLogTitle.setText(R.string.feedback_preference_added_log);
		} else {
			addLogImage.setVisibility(View.GONE);
			addLogTitle.setText(R.string.feedback_preference_add_log);
		}
		if (diagnosing) {
			addLogTitle.setText(R.string.feedback_preference_adding_log);
		} else if (!hasLogs) {
			addLogTitle.setText(R.string.feedback_preference_add_log);
		}
		moreView = (ImageView) findViewById(R.id.feedback_more);
		moreView.setImageResource(R.drawable.cooltheme_title_more);
		moreView.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
		moreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
		addPictureLayout = findViewById(R.id.feedback_add_picture_ly);
		addPictureLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPictureView.addPicture();
				StatisticsUploader.upload("feedback_picture", null);
			}
		});

		View other = findViewById(R.id.feedback_others_title);
		other.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogManager.getInstance().handleTap(FeedbackActivity.this, handler);
			}
		});
	}

	private void showDeviceIssueDialog() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		ColorStateList redColor = ColorStateList.valueOf(Color
				.parseColor("#ee3200"));
		String text1 = getString(R.string.feedback_device_issue_content_first);
		String text2 = getString(R.string.feedback_device_issue_content_second);
		// Bracket positions are taken before the brackets are removed; for "ab[cd]e", begin 2 and
		// end 5, the cleaned text is "abcde" and the span from 2 to 4 covers exactly "cd".
		int beginIndex = text1.indexOf("[");
		int endIndex = text1.indexOf("]");
		text1 = text1.replace("[", "").replace("]", "");
		SpannableStringBuilder ss1 = new SpannableStringBuilder(text1);
		SpannableStringBuilder ss2 = new SpannableStringBuilder(text2);
		// Highlighting happens only when a closing bracket exists and the opening one is not the
		// first character.
		if (beginIndex > 0 && endIndex > 0) {
			ss1.setSpan(new TextAppearanceSpan(null, 0, 0, redColor, null),
					beginIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		// The second paragraph is fixed at 16 density-independent pixels and appended after the
		// highlighted first part.
		AbsoluteSizeSpan size = new AbsoluteSizeSpan(16, true);
		ss2.setSpan(size, 0, text2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		DialogUtil.showMessageDialog(FeedbackActivity.this, okListener, cancelListener,
				getString(R.string.feedback_device_issue_title),
				ss1.append(ss2), getString(R.string.ok), getString(R.string.cancel));
	}

	private void showDiagnosisDialog() {
		String positiveButtonText = null;
		String negativeButtonText = null;
		// The button labels depend on the static flag: finish and continue while a log is being
		// captured, start and cancel otherwise.
		if (diagnosing) {
			positiveButtonText = getString(R.string.diagnosis_finish);
			negativeButtonText = getString(R.string.button_continue);
		} else {
			negativeButtonText = getString(R.string.cancel);
			positiveButtonText = getString(R.string.diagnosis_start);
		}
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishing marks a log as attached and removes the ongoing notification.
				if (diagnosing) {
					hasLogs = true;
					addLogImage.setVisibility(View.VISIBLE);
					addLogTitle.setText(R.string.feedback_preference_added_log);
					showDiagnosisNotification(false);
					diagnosing = false;
				} else {
					// Starting brings the main screen forward so the user can reproduce the
					// problem, and the draft is saved the same way as on back so it can be
					// restored on return.
					Intent intent = new Intent(FeedbackActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					final String body = bodyEdit.getText().toString().trim();
					String a = selectedType;
					SharedPreferences pref = SharedPrefsHelper
							.getCommonPreferences(MmsApp.getApplication());
					if (null != a
							&& a.length() > 0
							&& !a.equals(getResources()
									.getString(R.string.others_feedback_text))) {
						pref.edit()
								.putInt(PREF_KEY_FEEDBACK_TYPE_POSITION,
										typePosition).commit();
					}
					if (feedbackType == FEEDBACK_BUG) {
						pref.edit()
								.putString(
										FeedbackActivity.PREF_KEY_FEEDBACK_BUG,
										body).commit();
					} else if (feedbackType == FEEDBACK_SUGGESTION) {
						pref.edit()
								.putString(
										FeedbackActivity.PREF_KEY_FEEDBACK_SUGGESTION,
										body).commit();
					}
					// If capture cannot start, a toast is shown and the method returns before any
					// notification is posted, leaving diagnosing false.
					if (!LogcatHelper.start()) {
						Toast.makeText(FeedbackActivity.this,
								R.string.diagnosis_model_nosupport,
								Toast.LENGTH_LONG).show();
						return;
					} else {
						diagnosing = true;
					}
				}
				// After either branch the notification follows the new flag: posted when capture
				// just started, cancelled when it finished.
				showDiagnosisNotification(diagnosing);
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		ColorStateList redColor = ColorStateList.valueOf(Color
				.parseColor("#ee3200"));
		String text1 = getString(R.string.diagnosis_content_first);
		String text2 = getString(R.string.diagnosis_content_second);
		// Unlike the device dialog, the parentheses stay in the text; for "ab(cd)e", begin 2 and
		// end 5 give the span 2 to 6, which covers "(cd)".
		int beginIndex = text1.indexOf("(");
		int endIndex = text1.indexOf(")");
		SpannableStringBuilder ss1 = new SpannableStringBuilder(text1);
		SpannableStringBuilder ss2 = new SpannableStringBuilder(text2);
		if (beginIndex > 0 && endIndex > 0) {
			ss1.setSpan(new TextAppearanceSpan(null, 0, 0, redColor, null),
					beginIndex, endIndex + 1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		AbsoluteSizeSpan size = new AbsoluteSizeSpan(16, true);
		ss2.setSpan(size, 0, text2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		DialogUtil.showMessageDialog(FeedbackActivity.this, okListener, cancelListener,
				getString(R.string.menu_diagnosis), ss1.append(ss2),
				positiveButtonText, negativeButtonText);
	}

	private void showDiagnosisNotification(boolean act) {
		Context context = MmsApp.getApplication();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is used both to post and to cancel, so only one diagnosis notification
		// exists at a time.
		if (act) {
			long when = System.currentTimeMillis();
			String tickerText = context.getString(R.string.Diagnosis_notification_tips);

			Intent notificationIntent = new Intent(context,
					MainActivity.class);
			// The current pictures travel in the notification's intent so they can come back when
			// the user returns through it.
			notificationIntent.putParcelableArrayListExtra(
					"add_img_uris",
					addPictureView.getUris());
			notificationIntent.putExtra(
					"intent_from_notification", true);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT with the same request code replaces the extras of an earlier
			// pending intent, so a later post carries the newest picture list.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					101, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String contentTitle = context.getString(R.string.Diagnosis_notification_tips);
			String contentText = context.getString(R.string.Diagnosis_notification_close);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setSmallIcon(MessagingNotification.getSmallIconId())
					.setTicker(tickerText).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentText)
					.setContentIntent(contentIntent);
			Notification notification = null;
			notification = builder.build();
			// The no-clear and ongoing flags stop the user from swiping it away; cancel(1) below
			// is how it is removed.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			notificationManager.notify(1, notification);
		} else {
			notificationManager.cancel(1);
		}
	}

	private void sendFeedbackEmail(String toAddress) {
		// A null or empty address returns without touching emailStarted, so submit then acts on
		// whatever value it held before.
		if (null == toAddress || toAddress.length() == 0) {
			return;
		}
		int deviceSdk = DeviceUtil.getSdkVersion();
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toAddress });
		String id = PhoneNumberHelper
				.getSubscriberIdHash(MmsApp.getApplication());
		// The subject has the form "<subject> (v<name>--versionCode:<code>) " followed by the
		// feedback label and either the bug title and category or the form title in parentheses.
		String subject = getString(R.string.feedback_subject) + " (v"
				+ AppConfig.getAppVersionName() + "--versionCode:"
				+ AppConfig.getAppVersionCodeString() + ") ";
		if (feedbackType == FEEDBACK_BUG) {
			subject += getString(R.string.feedback) + "("
					+ getResources().getString(R.string.feedback_email_title_bugs) + ")" + "/"
					+ selectedType;
		} else if (feedbackType == FEEDBACK_SUGGESTION) {
			subject += getString(R.string.feedback) + "(" + titleNameView.getText() + ")";
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Body text is followed by product, a hashed subscriber id or "unknown", the app start
		// time and start memory, then the feedback time, current memory and device info.
		String details = getString(R.string.feedback_deatil) + ": "
				+ bodyEdit.getText().toString();
		details += "\n\nProduct=" + Build.PRODUCT;
		details += "\nID=" + (id == null ? "unknown" : id);
		details += "\nStartAppTime="
				+ TimeReporter.formatTime(TimeReporter.getInstance().getStartTime());
		// Memory is written as three totals joined by "-": total PSS, shared dirty and private
		// dirty, each summing the dalvik, native and other fields; PSS of 10, 20 and 5 yields
		// "35".
		if (deviceSdk >= 5) {
			Debug.MemoryInfo memoryInfo = TimeReporter.getInstance()
					.getStartMemoryInfo();
			if (memoryInfo != null) {
				details += "\nStartMem="
						+ (memoryInfo.dalvikPss + memoryInfo.nativePss + memoryInfo.otherPss);
				details += "-"
						+ (memoryInfo.dalvikSharedDirty + memoryInfo.nativeSharedDirty + memoryInfo.otherSharedDirty);
				details += "-"
						+ (memoryInfo.dalvikPrivateDirty + memoryInfo.nativePrivateDirty + memoryInfo.otherPrivateDirty);
			}
		}

		long curTime = System.currentTimeMillis();
		details += "\nFeedbackTime="
				+ TimeReporter.formatTime(curTime);
		if (deviceSdk >= 5) {
			Debug.MemoryInfo memoryInfo = DeviceUtil.getMemoryInfo();
			if (memoryInfo != null) {
				details += "\nFeekbackMem="
						+ (memoryInfo.dalvikPss + memoryInfo.nativePss + memoryInfo.otherPss);
				details += "-"
						+ (memoryInfo.dalvikSharedDirty + memoryInfo.nativeSharedDirty + memoryInfo.otherSharedDirty);
				details += "-"
						+ (memoryInfo.dalvikPrivateDirty + memoryInfo.nativePrivateDirty + memoryInfo.otherPrivateDirty);
			}
		}
		details += "\n" + DeviceIdUtil.getDeviceInfo();
		intent.putExtra(Intent.EXTRA_TEXT, details);
		// Pictures are attached first, and the saved log last, only when a log path came back.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri logUri = null;
		String logPath = LogcatHelper.saveLog();
		if (logPath != null) {
			File file = new File(logPath);
			logUri = Uri.fromFile(file);
		}
		// 添加图片
		uris.addAll(addPictureView.getUris());
		if (logUri != null) {
			uris.add(logUri); // 添加log
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("plain/text");
		try {
			// Request code 101 ties this to the finish in onActivityResult. If no app accepts the
			// intent, the draft is kept and the activity stays open.
			startActivityForResult(intent, 101);
			emailStarted = true;
		} catch (Exception e) {
			emailStarted = false;
		}
	}

	// collect the picture uris returned by the picker; finish after the mail was sent
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picker results go to the picture view, and the static list is rebuilt from the returned
		// URI strings.
		if (requestCode == REQUEST_SELECT_PICTURE) {
			addPictureView.handleActivityResult(requestCode, resultCode, data);
			if (data != null) {
				ArrayList<Uri> thisPictureUris = new ArrayList<Uri>();
				ArrayList<String> uris = data
						.getStringArrayListExtra(FEEDBACK_RESULT_URIS);
				if (uris != null) {

					pictureUris = new ArrayList<Uri>();
					for (String uri : uris) {
						Uri u = Uri.parse(uri);
						if (u != null) {
							pictureUris.add(u);
						} else {
							// A null parse ends the loop early and leaves the list holding only
							// the URIs parsed before it.
							return;
						}

					}
				}
			}
		} else if (requestCode == 101) {
			finish();
		}

	}

	@Override
	protected void onInit() {
		super.onInit();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Without a submit, the static list is refilled from the picture view so a later instance
		// shows the same pictures; this happens only when the list already exists.
		if (!submitted) {
			if (pictureUris != null) {
				pictureUris.clear();
				pictureUris = addPictureView.getUris();
			}
		} else {
			if (pictureUris != null) {
				pictureUris.clear();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The back key follows the same rules as the title back button: an empty body drops the
		// current type's draft, otherwise the draft and type are stored. Other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String body = bodyEdit.getText().toString().trim();
			if (TextUtils.isEmpty(body)) {
				SharedPrefsHelper
						.getCommonPreferences(MmsApp.getApplication())
						.edit()
						.putString(feedbackType == FEEDBACK_SUGGESTION
								? FeedbackActivity.PREF_KEY_FEEDBACK_SUGGESTION
								: FeedbackActivity.PREF_KEY_FEEDBACK_BUG, null)
						.commit();
				this.finish();
			} else {
				String a = selectedType;
				SharedPreferences pref = SharedPrefsHelper
						.getCommonPreferences(MmsApp.getApplication());
				if (null != a && a.length() > 0 && !a.equals(getResources().getString(R.string.others_feedback_text))) {
					pref.edit()
							.putInt(PREF_KEY_FEEDBACK_TYPE_POSITION,
									typePosition).commit();
				}
				if (feedbackType == FEEDBACK_BUG) {
					pref.edit()
							.putString(
									FeedbackActivity.PREF_KEY_FEEDBACK_BUG,
									body).commit();
				} else if (feedbackType == FEEDBACK_SUGGESTION) {
					pref.edit()
							.putString(
									FeedbackActivity.PREF_KEY_FEEDBACK_SUGGESTION,
									body).commit();
				}
				this.finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void showTypeDialog() {
		// The dialog and its array are created once per instance; later calls only re-check the
		// current selection and show it again.
		if (typeDialog == null) {
			if (DualSimUtil.isKnownDualSimDevice(this)) {
				typeArrayRes = R.array.feedback_select_types_no_sim;
			} else {
				typeArrayRes = R.array.feedback_select_types;
			}
			typeDialog = DialogUtil.createListDialog(
					this,
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							String[] typesArray = getResources()
									.getStringArray(typeArrayRes);
							selectedType = typesArray[position];
							typePosition = position;
							feedbackTypeView.setText(selectedType);
							if (typeDialog != null) {
								typeDialog.dismiss();
							}
						}
					}, typeArrayRes, R.layout.dialog_list_view, R.layout.item,
					getString(R.string.feedback_select_type));
			String[] typesArray = getResources().getStringArray(typeArrayRes);
			int selectedIndex = 0;
			// The preselected row defaults to 0 when selectedType matches no entry, as with null
			// or the "others" fallback.
			for (int i = 0; i < typesArray.length; i++) {
				if (typesArray[i].equals(selectedType)) {
					selectedIndex = i;
					break;
				}
			}
			ListView typesListView = typeDialog.getListView();
			typesListView.setItemsCanFocus(false);
			typesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Marks the current category as checked in single-choice mode before showing.
			typeDialog.setItemChecked(selectedIndex, true);
			typeDialog.setNegativeButton(getString(R.string.cancel), null);
			typeDialog.show();
		} else {
			String[] typesArray = getResources().getStringArray(typeArrayRes);
			int selectedIndex = 0;
			for (int i = 0; i < typesArray.length; i++) {
				if (typesArray[i].equals(selectedType)) {
					selectedIndex = i;
					break;
				}
			}
			ListView typesListView = typeDialog.getListView();
			typesListView.setItemsCanFocus(false);
			typesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			typeDialog.setItemChecked(selectedIndex, true);
			typeDialog.show();
		}
	}

	private void showMoreMenu() {
		// The menu and its listener are created lazily once and reused.
		if (popupMenu == null) {
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popupMenu.dismiss();
					int id = view.getId();
					if (id == R.id.feedback_model_issue) {
						showDeviceIssueDialog();
						StatisticsUploader.upload("feedback_issue", null);
					} 
				}
			};
			popupMenu = new FeedbackPopupMenu(this, clickListener);
		}
		if (!popupMenu.isShowing()) {
			// With left and top gravity, the menu's x offset is the title bar's right edge, at the
			// top of the window.
			final int width = titleView.getRight();
			popupMenu.showAt(width, 0);
		}
	}

	/**
	 * Menu dialog with one issue entry, placed by absolute window coordinates through showAt.
	 */
	private class FeedbackPopupMenu extends Dialog {
		private View issueButton;
		private View.OnClickListener clickListener = null;

		public FeedbackPopupMenu(Activity context,
				View.OnClickListener listener) {
			super(context, R.style.popupmenu);
			this.clickListener = listener;
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			setContentView(inflater.inflate(R.layout.feedback_popup_menu, null));
			setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean result = false;
					// Only key-up events for the menu or back keys dismiss the menu, and they are
					// consumed only when it is showing.
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_MENU) {
							if (isShowing()) {
								dismiss();
								result = true;
							}
						} else if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (isShowing()) {
								dismiss();
								result = true;
							}
						}
					}
					return result;
				}
			});
			configureWindow();
			initIssueButton();
		}

		/**
		 * Tapping outside cancels, the content sizes itself, and the background is dimmed by half.
		 */
		private void configureWindow() {
			setCanceledOnTouchOutside(true);
			WindowManager.LayoutParams windowParams = getWindow()
					.getAttributes();
			windowParams.gravity = Gravity.LEFT | Gravity.TOP;
			windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			windowParams.format = -2;
			windowParams.alpha = 1.0f;
			windowParams.dimAmount = 0.5f; // 半透明
			getWindow().setAttributes(windowParams);
		}

		/**
		 * Coordinates must be written into the window attributes before show for the position to
		 * apply.
		 */
		public void showAt(int x, int y) {
			WindowManager.LayoutParams windowParams = getWindow()
					.getAttributes();
			windowParams.x = x;
			windowParams.y = y;
			getWindow().setAttributes(windowParams);
			this.show();
		}

		private void initIssueButton() {
			issueButton = findViewById(R.id.feedback_model_issue);
			issueButton.setOnClickListener(clickListener);
		}
	}
}
