/*
 * Shows one intercepted SMS or MMS handed over through TagHolder.item, and lets the user call the
 * sender, forward it, copy it, view its details, delete it or move it back into the system SMS
 * store. onCreate loads the item, then binds views, status icons, title and content, and wires the
 * buttons; if no item with an address is waiting, it finishes at once. Message text is built as
 * spans and linkified, and its URL spans later feed the link chooser. For MMS the activity is also
 * the MediaView2 target of a thumbnail presenter. Its view stubs are inflated lazily, and the
 * ensure methods must run before those views are used.
 */
package com.nordelor.coolsms.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.android.text.style.LeadingMarginSpan;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.tag.TagHolder;
import com.nordelor.coolsms.transaction.TransactionService;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.store.material.widget.ProgressView;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.DownloadStatusManager;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.SmileyHelper;
import com.nordelor.coolsms.util.SpanUtil;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.pdu.SendReq;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信详情界面
 */
public class MessageDisplayActivity extends BasicActivity implements
		Recipient.ContactListener, MediaView2 {
	/**
	 * Contact for message.address; onUpdate replaces it when that contact changes, and it supplies
	 * the title and the call dialog text.
	 */
	private Recipient conversation;
	private MessageItem message;

	/**
	 * Message code that makes handler show an attachment again; a message with this code must
	 * carry a BasePresenter in obj.
	 */
	private static int refreshWhat = 1;
	private TextView timeInfoView;
	private ImageButton phoneButton;
	private TextView titleView;
	private Button midButton;
	private Button rightButton;
	private LinearLayout contentLayout;
	private ImageView deliveredIndicator;
	private ProgressView sendingIndicator;
	private ImageView lockedIndicator;
	private TextView textView;

	// MMS view items
	private View mmsView;
	/**
	 * Thumbnail view inside the MMS stub; it stays null until ensureMmsViews runs, which is why
	 * reset checks it.
	 */
	private ImageView imageView;

	// Download views
	private ImageView downloadButton;

	// Slideshow button
	private ImageView slideshowButton;

	/**
	 * Set over the whole built text at the end of buildMessageText.
	 */
	private LeadingMarginSpan leadingMarginSpan = new LeadingMarginSpan.Standard() {
	};

	/**
	 * Ascent is negative, so subtracting 3 moves the line top up by 3 pixels and adds that much
	 * space above each line the span covers.
	 */
	private LineHeightSpan lineHeightSpan = new LineHeightSpan() {
		@Override
		public void chooseHeight(CharSequence text, int start, int end,
				int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
			fm.ascent -= 3;
		}
	};

	/**
	 * Created while the activity is constructed, so it runs on the main thread; onUpdate posts its
	 * title refreshes here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == refreshWhat) {
				// The cast is unchecked, so any other object in obj throws ClassCastException.
				BasePresenter presenter = (BasePresenter) msg.obj;
				showAttachment(presenter);
			}
			super.handleMessage(msg);
		}
	};

	private Button moveOutButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgdisplayview);

		// loadMessage consumes the handed-over item, so a recreated activity finds nothing and
		// closes.
		if (!loadMessage()) {
			finish();
		} else {
			// The update methods below use the views that bindViews looks up, so it must run
			// first.
			bindViews();
			updateStatusIcons();
			updateTitle();
			updateContent();
			setupMoveOutButton(); 
			setupClickListeners();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onStart, so contact updates arrive only between start and stop.
		Recipient.removeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Recipient.addListener((Recipient.ContactListener) this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean loadMessage() {
		// Single-use handoff: the static slot is cleared at once, so a later screen cannot pick up
		// the same item.
		message = TagHolder.item;
		TagHolder.item = null;

		// A null item or an empty address counts as a failed load, since the title, call and
		// move-out paths all need the address.
		boolean isloadsuccess = message != null && !TextUtils.isEmpty(message.address);
		if (isloadsuccess) {
			// Opening an unread message marks it read in the interception store.
			if (message.read == 0) {
				SmsInterceptionManager.getInstance().setRead(message.msgId, true);
			}
			conversation = Recipient.get(message.address, false);
		}
		return isloadsuccess;
	}

	private void bindViews() {
		phoneButton = (ImageButton) findViewById(R.id.phone);
		phoneButton.setImageDrawable(ThemeManager.getInstance().getDrawable(
				R.drawable.cooltheme_chatroom_phone));
		phoneButton
				.setBackgroundDrawable(ThemeManager
						.getInstance()
						.getDrawable(R.drawable.cooltheme_icon_background_selector));
		titleView = (TextView) findViewById(R.id.top_panel_title_name);
		midButton = (Button) findViewById(R.id.mid_btn);
		rightButton = (Button) findViewById(R.id.right_btn);
		contentLayout = (LinearLayout) findViewById(R.id.content);
		deliveredIndicator = (ImageView) findViewById(R.id.delivered_indicator);
		sendingIndicator = (ProgressView) findViewById(R.id.sending_indicator);
		lockedIndicator = (ImageView) findViewById(R.id.locked_indicator);
		textView = (TextView) findViewById(R.id.text_view);
		timeInfoView = (TextView) findViewById(R.id.time_info);
	}

	private void updateStatusIcons() {
		boolean msimIsEnabled = DualSimUtil.isDualSimEnabled();
		// The failure check runs first, so a failed message shows the failure icon whatever else
		// is true of it. With dual SIM enabled, the icon comes from getStatusIcon for the
		// message's subscription; otherwise a fixed drawable is used.
		if (message.deliveryStatus == MessageItem.Status.FAILED || message.isFailedMessage()) {
			int res = msimIsEnabled ? DualSimUtil.getInstance().getStatusIcon(
					769, message.subscription)
					: R.drawable.ic_list_alert_sms_failed;
			deliveredIndicator.setVisibility(View.VISIBLE);
			deliveredIndicator.setImageResource(res);
		} else if (message.deliveryStatus == MessageItem.Status.RECEIVED) {
			int res = msimIsEnabled ? DualSimUtil.getInstance().getStatusIcon(
					770, message.subscription)
					: R.drawable.cooltheme_ic_sms_mms_delivered;
			deliveredIndicator.setVisibility(View.VISIBLE);
			deliveredIndicator.setImageResource(res);
		} else if (message.isOutgoingMessage()) {
			deliveredIndicator.setVisibility(View.GONE);
		} else {
			deliveredIndicator.setVisibility(View.GONE);
		}

		if (message.locked) {
			int res = msimIsEnabled ? DualSimUtil.getInstance().getStatusIcon(
					771, message.subscription)
					: R.drawable.cooltheme_ic_lock_message_sms;
			lockedIndicator.setVisibility(View.VISIBLE);
			lockedIndicator.setImageResource(res);
		} else {
			lockedIndicator.setVisibility(View.GONE);
		}

		// The progress view is started and stopped together with its visibility.
		if (message.isSending()) {
			sendingIndicator.setVisibility(View.VISIBLE);
			sendingIndicator.start();
		} else {
			sendingIndicator.setVisibility(View.GONE);
			sendingIndicator.stop();
		}
	}

	private void updateContent() {
		// 130: MMS notification whose content has not been downloaded yet
		if (message.mmsMessageType == 130) {
			bindMmsMessage(message);
		} else {
			bindTextMessage(message);
		}

		// The time line uses message.date, while the text builders format message.timestamp.
		String info = buildTimeText();
		timeInfoView.setText(info);
	}

	private void setupMoveOutButton() {
		moveOutButton = (Button) findViewById(R.id.move_out_btn);
		moveOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoveOutDialog();
			}
		});
	}

	/**
	 * Copies the message to the system store, then removes the intercepted record and clears
	 * caches, then closes; only the OK button of the move-out dialog calls it.
	 */
	private void deleteAndClose() {
		moveOutMessage();

		releaseResources();

		finish();
	}

	private void showMoveOutDialog() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(R.string.tip);
		View customView = LayoutInflater.from(this).inflate(
				R.layout.checkbox_view, null);
		dialog.setCustomView(customView);
		
		final CheckBox checkBox = (CheckBox) customView
				.findViewById(R.id.checkbox);
		checkBox.setText(R.string.sms_intercept_white_list);
		if (SmsInterceptionManager.getInstance().isInBlackList(message.address) || ISecurityAndPrivacy.getInstance().isBlocked(message.address)) { // 已经被拦截或者信任了，则不记录白名单
			checkBox.setVisibility(View.GONE);
		}
		TextView content = (TextView) customView.findViewById(R.id.content);
		content.setText(R.string.sms_intercept_restore);

		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The number is whitelisted only when the box is ticked, and the toast
						// appears only if addWhitelistNumber reports success; the move-out runs
						// either way.
						if (checkBox.isChecked()
								&& SmsInterceptionManager.getInstance().addWhitelistNumber(
										message.address, "Num")) {
							Toast.makeText(
									MessageDisplayActivity.this,
									R.string.sms_intercept_white_list_tips,
									Toast.LENGTH_SHORT).show();
						}
						deleteAndClose();
					}
				});

		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}

	private void moveOutMessage() {
		String tmpAddr = message.address;
		if (tmpAddr.contains("@chat.example")) { // 带有@chat.example后缀的地址，需要去掉后缀
			tmpAddr = tmpAddr.substring(0, tmpAddr.indexOf("@"));
		}
		long threadId = Conversation.getOrCreateThreadId(getApplication(),
				tmpAddr, 0);

		// Stored as an already-read inbox row of type 1 with status -1, unlocked, keeping the
		// original date and body.
		ContentValues values = new ContentValues();
		values.put("address", message.address);
		values.put("date", message.date);
		values.put("read", 1);
		values.put("body", message.body);
		values.put("status", -1);
		values.put("type", 1);
		values.put("locked", false);

		// A threadId of -1 leaves thread_id out of the row.
		if (threadId != -1) {
			values.put("thread_id", threadId);
		}

		// The subscription column is written only when dual SIM is on, a column name exists and
		// the message has a subscription other than -1.
		if (DualSimUtil.isDualSimEnabled()
				&& DualSimUtil.getInstance().getSubscriptionColumn() != null
				&& message.subscription != -1) {
			values.put(DualSimUtil.getInstance().getSubscriptionColumn(), message.subscription);
		}

		SmsMmsDbManager.insert(getApplication(), Telephony.Sms.CONTENT_URI, values, 0);
		insertTempMessage(message.address);
	}

	/**
	 * Inserts a throwaway read message for the same address and deletes the returned row straight
	 * away, so the store ends without it.
	 */
	private void insertTempMessage(String address) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("type", "1");
		values.put("read", "1");
		values.put("body", "Smsbackup Temp Message, delete it please");
		values.put("date", System.currentTimeMillis());

		Uri uri = Uri.parse("content://sms");
		SmsMmsDbManager.delete(MessageDisplayActivity.this,
				SmsMmsDbManager.insert(MessageDisplayActivity.this, uri, values, 0),
				null, null, 0);
	}

	private void bindSlideshowButton(MessageItem msgItem) {
		// Types 2, 3 and 4 get a slideshow button, and any other type hides it. The item travels
		// in the view tag, so the click reads the item that was bound.
		switch (msgItem.attachmentType) {
		case 2:
		case 3:
		case 4:
			slideshowButton.setTag(msgItem);
			slideshowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageItem msgItem = (MessageItem) v.getTag();
					// Types 2 and 3 always open with read type 2. Type 4 asks
					// getSlideModelReadType, which returns 2 only if a slide has audio or video.
					switch (msgItem.attachmentType) {
					case 2:
					case 3:
						AddressHelper.viewMmsMessageAttachment(MessageDisplayActivity.this,
								msgItem.messageUri, message.dbSrc, msgItem.slideshow, 2,
								false);
						break;
					case 4:
						int readType = getSlideModelReadType(msgItem);
						AddressHelper.viewMmsMessageAttachment(MessageDisplayActivity.this,
								msgItem.messageUri, message.dbSrc, msgItem.slideshow,
								readType, false);
						break;
					}
				}
			});
			slideshowButton.setVisibility(View.VISIBLE);
			break;
		default:
			slideshowButton.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Reads the URL spans that setTextContent added. With none it does nothing, with one it opens
	 * the link directly, and with several it shows a chooser.
	 */
	public void showUrlsDlg() {
		URLSpan[] urls = textView.getUrls();
		if (urls.length == 0) {
			return;
		}

		if (urls.length == 1) {
			Uri uri = Uri.parse(urls[0].getURL());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				// When no activity handles the link, only mailto links get a toast, and other
				// failures pass silently.
				if (urls[0].getURL().indexOf("mailto:") >= 0) {
					Toast.makeText(MessageDisplayActivity.this,
							R.string.no_setting_email_tip,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		final ArrayList<String> links = AddressHelper.extractUris(urls);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, links) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Let the Adapter set up the View.
				View view = super.getView(position, convertView, parent);

				// Each row shows the icon of the activity that would open the link, sized as a
				// square of its intrinsic height, and tel links show the formatted number instead
				// of the raw URL. Any exception here keeps the default row text.
				try {
					String url = getItem(position).toString();
					if (view instanceof TextView) {
						TextView tv = (TextView) view;
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						Drawable d = getPackageManager().getActivityIcon(intent);
						if (d != null) {
							d.setBounds(0, 0, d.getIntrinsicHeight(),
									d.getIntrinsicHeight());
							tv.setCompoundDrawablePadding(10);
							tv.setCompoundDrawables(d, null, null, null);
						}
						final String telPrefix = "tel:";
						if (url.startsWith(telPrefix)) {
							url = PhoneNumberUtils.formatNumber(url
									.substring(telPrefix.length()));
						}
						tv.setText(url);
					}
				} catch (Exception e) {
				}

				return view;
			}
		};

		AlertDialog.Builder b = new AlertDialog.Builder(this);

		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Only non-negative indices are list rows; a row follows the same open-or-toast
				// rules as the single-link case.
				if (which >= 0) {
					String url = links.get(which);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

					try {
						MessageDisplayActivity.this.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						if (url.indexOf("mailto:") >= 0) {
							Toast.makeText(MessageDisplayActivity.this,
									R.string.no_setting_email_tip,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};

		b.setTitle(R.string.select_link_title);
		b.setCancelable(true);
		b.setAdapter(adapter, click);

		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.show();
	}

	/**
	 * Defaults to 1. Types 2 and 3 give 2, and type 4 gives 2 as soon as one slide has audio or
	 * video, else 1. For example, a type 4 show with an image slide followed by a video slide
	 * returns 2 at the second slide.
	 */
	public int getSlideModelReadType(MessageItem msgItem) {
		int res = 1;
		switch (msgItem.attachmentType) {
		case 2:
		case 3:
			res = 2;
			break;
		case 4: {
			Object[] slides = msgItem.slideshow.toArray();
			int count = slides.length;
			for (int i = 0; i < count; ++i) {
				MessageSlide slide = (MessageSlide) slides[i];
				if (slide.hasAudio() || slide.hasVideo()) {
					res = 2;
					break;
				}
			}
			break;
		}
		}

		return res;
	}

	protected void updateTitle() {
		// For chatType 3 the title is the first recipient of the message's thread, loaded via
		// Conversation.get; otherwise it is the cached contact's name.
		if (message.chatType == 3) {
			Conversation con = Conversation.get(
					MessageDisplayActivity.this, message.threadId,
					message.dbSrc, false);
			Recipient recipient = con.getRecipients().get(0);
			titleView.setText(recipient.getName());
		} else {
			titleView.setText(conversation.getName());
		}
	}

	private String buildTimeText() {
		String timestamp = formatDate(message.date);
		return getString(R.string.in_msg_args, timestamp);
	}

	private String formatDate(long time) {
		String timestamp = AddressHelper.formatTimeStamp(this, time,
				Conversation.timeFormat);
		return timestamp;
	}

	/**
	 * Builds the subject, then the body. HTML bodies go on a new line and are parsed with
	 * Html.fromHtml, while plain bodies have smileys converted and get a " - " separator after a
	 * subject. For example, subject "Hi" with plain body "ok" gives the inline_subject text for
	 * "Hi", followed by " - ok".
	 */
	private CharSequence buildMessageText(MessageItem msgItem,
			String contact, String body, String subject,
			String timestamp, Pattern highlight, String contentType) {
		SpannableStringBuilder spanText = new SpannableStringBuilder();

		if (!TextUtils.isEmpty(subject)) {
			spanText.append(getResources().getString(R.string.inline_subject,
					subject));
		}

		if (!TextUtils.isEmpty(body)) {
			if (contentType != null && "text/html".equals(contentType)) {
				spanText.append("\n"); // HTML starts on a new line.
				Spanned text = Html.fromHtml(body);
				spanText.append(text);
			} else {
				if (!TextUtils.isEmpty(subject)) {
					spanText.append(" - ");
				}
				CharSequence smile = SmileyHelper.getInstance()
						.convert(body, 0);
				spanText.append(smile);
			}
		}
		int i = spanText.length();
		spanText.setSpan(lineHeightSpan, i, spanText.length(), 0);

		// Each match of highlight in the plain text gets its own bold span; a null pattern skips
		// this step.
		if (highlight != null) {
			Matcher m = highlight.matcher(spanText.toString());
			while (m.find()) {
				StyleSpan span = new StyleSpan(Typeface.BOLD);
				spanText.setSpan(span, m.start(), m.end(), 0);
			}
		}

		spanText.setSpan(leadingMarginSpan, 0, spanText.length(), 0);

		return spanText;
	}

	private void setupClickListeners() {
		phoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callSender();
			}
		});

		midButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forwardMessage(message);
			}
		});

		// A long press opens the detail/copy menu, and a tap opens links from the shown text.
		contentLayout.setOnLongClickListener(longClickListener);

		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUrlsDlg();
			}
		});
	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			showItemMenu();
			return true;
		}
	};

	/**
	 * Row 0 shows details and row 1 copies the body; the dialog closes after either choice.
	 */
	private void showItemMenu() {
		String[] itemNames = new String[] { getString(R.string.menu_detail),
				getString(R.string.menu_copy) };
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.slide_audiosellist_textitem, itemNames);
		final CustomListDialog listDialog = new CustomListDialog(this,
				R.layout.slide_audiosel_listview, adapter);
		listDialog.setTitle(getString(R.string.operation));
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					showDetails();
					break;
				case 1:
					PackageUtil.copyToClipboard(MessageDisplayActivity.this,
							message.body);
					break;
				}
				listDialog.dismiss();
			}
		});
		listDialog.show();
	}

	private void showDetails() {
		String details = AddressHelper.getMessageDetails(
				MessageDisplayActivity.this, message,
				message.messageSize, 0);
		DialogUtil.showInfoDialog(MessageDisplayActivity.this, null, null,
				getString(R.string.message_details_title), details,
				getString(R.string.ok));
	}

	/**
	 * The name is inserted by replacing a literal %s, not by format arguments. Confirming dials
	 * the contact's number.
	 */
	private void callSender() {
		String title = getString(R.string.phone_call);
		title = title.replace("%s", conversation.getName());
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PackageUtil.dial(MessageDisplayActivity.this,
						conversation.getNumber());
			}
		};
		DialogUtil.showConfirmDialog(MessageDisplayActivity.this, ok, null, title,
				getString(R.string.ok));
	}

	/**
	 * Locked messages get their own warning text. Confirming removes the intercepted record and
	 * clears caches, then closes, without writing to the system store.
	 */
	private void confirmDelete() {
		int resId = message.locked ? R.string.confirm_delete_this_locked_msg
				: R.string.confirm_delete_message;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				releaseResources();
				finish();
			}
		};

		DialogUtil.showDeleteDialog(this, R.string.delete, resId, listener);
	}

	/**
	 * Empties the app-wide PDU loader and thumbnail caches; it is static because it touches only
	 * MmsApp state.
	 */
	private static void clearCaches() {
		MmsApp app = MmsApp.getMmsApp();
		app.getPduLoaderManager().clear();
		app.getThumbnailManager().clear();
	}

	/**
	 * Shared by delete and move-out: it clears caches first, then removes the intercepted SMS by
	 * msgId.
	 */
	private void releaseResources() {
		clearCaches();

		SmsInterceptionManager.getInstance().removeInterceptedSms(message.msgId);
	}

	/**
	 * An SMS is forwarded as plain body text. Otherwise the slideshow is saved as an MMS draft,
	 * with the forward prefix placed before any subject, and its Uri is passed on. If saving
	 * throws MmsException, a toast shows and nothing is launched.
	 */
	private void forwardMessage(MessageItem msgItem) {
		Intent mIntent = new Intent(this, ComposeMessageActivity.class);
		mIntent.putExtra("from_inside", true);
		mIntent.putExtra("exit_on_sent", true);
		mIntent.putExtra("forwarded_message", true);

		if (msgItem.type.equals("sms")) {
			mIntent.putExtra("sms_body", msgItem.body);
		} else {
			SendReq sendReq = new SendReq();
			String subject = getString(R.string.forward_prefix);
			if (msgItem.subject != null) {
				subject = subject + msgItem.subject;
			}
			sendReq.setSubject(new EncodedStringValue(subject));
			sendReq.setBody(msgItem.slideshow.toPduBody(this));
			Uri msgUri = null;
			try {
				msgUri = PduPersister.getPduPersister(
						message.dbSrc).persist(sendReq,
						Telephony.Mms.Drafts.CONTENT_URI);
			} catch (MmsException e) {
				Toast.makeText(getApplicationContext(),
						R.string.cannot_save_message, Toast.LENGTH_SHORT).show();
				return;
			}

			mIntent.putExtra("msg_uri", msgUri);
			mIntent.putExtra("subject", subject);
			mIntent.putExtra("msgItem", msgItem.address);
		}
		// setClassName replaces the component given to the constructor, so the intent opens
		// ForwardMessageActivity.
		mIntent.setClassName(this, AppConstants.PACKAGE_NAME
				+ ".ui.ForwardMessageActivity");
		startActivity(mIntent);
	}

	@Override
	public void onUpdate(final Recipient updated) {
		if (TextUtils.equals(updated.getNumber(), message.address)) {
			conversation = updated;
			handler.post(new Runnable() {
				public void run() {
					updateTitle();
				}
			});
		}
	}

	/**
	 * mmsView doubles as the inflated flag: the stub is made visible once, and the image and
	 * slideshow views are looked up at that time.
	 */
	private void ensureMmsViews() {
		if (mmsView == null) {
			findViewById(R.id.mms_layout_view_stub).setVisibility(View.VISIBLE);

			mmsView = findViewById(R.id.mms_view);
			imageView = (ImageView) findViewById(R.id.image_view);
			slideshowButton = (ImageView) findViewById(R.id.play_slideshow_button);
		}
	}

	private void ensureDownloadViews() {
		// downloadButton doubles as the inflated flag for the download stub, so repeated calls
		// inflate it only once.
		if (downloadButton == null) {
			findViewById(R.id.mms_downloading_view_stub).setVisibility(
					View.VISIBLE);
			downloadButton = (ImageView) findViewById(R.id.btn_download_msg);
		}
	}

	/**
	 * Does nothing if the stub was never inflated, so text-only messages never inflate it.
	 */
	private void hideMmsView() {
		if (mmsView == null) {
			return;
		}

		mmsView.setVisibility(View.GONE);
	}

	private void bindMmsMessage(final MessageItem msgItem) {
		hideMmsView();

		// Rounds bytes up to whole kilobytes: 1500 gives (1500+1023)/1024 = 2, 1024 gives 1, and 0
		// gives 0.
		int messageSize = (msgItem.messageSize + 1023) / 1024;
		String messageSizeText = getString(R.string.message_size_label)
				+ String.valueOf(messageSize)
				+ getString(R.string.kilobyte)
				+ "\n"
				+ msgItem.expiryText;

		String formattedMessage = messageSizeText + "\n" + formatDate(msgItem.timestamp);
		// The size and expiry text is passed in the body position, so it is what the screen shows.
		CharSequence text = buildMessageText(msgItem, msgItem.contact,
				messageSizeText, msgItem.subject, formattedMessage,
				msgItem.highlight, msgItem.textContentType);

		setTextContent(text);

		// Figure out if this is an in-progress download or not.
		int status = DownloadStatusManager.getInstance().getState(msgItem.messageUri, message.dbSrc);
		// Status 129 hides the download button. Any other status shows it; a tap hides it and asks
		// TransactionService to fetch the message, adding the subscription extra when dual SIM is
		// on.
		switch (status) {
		case 129:
			ensureDownloadViews();
			downloadButton.setVisibility(View.GONE);
			break;
		default:
			ensureDownloadViews();
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					downloadButton.setVisibility(View.GONE);
					Intent it = new Intent(MessageDisplayActivity.this,
							TransactionService.class);
					it.putExtra("dbSrc", msgItem.dbSrc);
					it.putExtra("uri", msgItem.messageUri.toString());
					it.putExtra("type", 1);
					boolean isSimEnabled = DualSimUtil.isDualSimEnabled();
					if (isSimEnabled) {
						it.putExtra(DualSimUtil.getInstance().getSubscriptionExtra(),
								msgItem.subscription);
					}
					MessageDisplayActivity.this.startService(it);
				}
			});
			break;
		}

		// These indicators are hidden for notifications, overriding what updateStatusIcons set.
		lockedIndicator.setVisibility(View.GONE);
		deliveredIndicator.setVisibility(View.GONE);

	}

	/**
	 * A cached formatted text is used if present; otherwise the text is built from the message.
	 * SMS hides the MMS area, and other types go through the thumbnail presenter with this
	 * activity as its view.
	 */
	private void bindTextMessage(MessageItem mi) {
		if (downloadButton != null) {
			downloadButton.setVisibility(View.GONE);
		}

		textView.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());

		CharSequence spanned = message.getCachedFormattedMessage();
		if (spanned == null) { // 普通短信
			spanned = buildMessageText(message, message.contact, message.body,
					message.subject, formatDate(message.timestamp), message.highlight,
					message.textContentType);
		}
		setTextContent(spanned);

		if (message.isSms()) {
			hideMmsView();
		} else {
			presentAttachment(MediaPresenterFactory.getPresenter("MmsThumbnailPresenter", this, this, mi.slideshow));
		}
	}

	/**
	 * present runs before showAttachment lays out the attachment area.
	 */
	private void presentAttachment(BasePresenter presenter) {
		presenter.present();
		showAttachment(presenter);
	}

	/**
	 * Registers the presenter as a slideshow observer on every call, including handler refreshes.
	 * A nonzero attachment type inflates the MMS stub before the click and slideshow bindings,
	 * which need its views.
	 */
	private void showAttachment(BasePresenter refreshPresenter) {
		message.slideshow.addObserver(refreshPresenter);
		if (message.attachmentType != 0) {
			ensureMmsViews();
			if (mmsView != null) {
				mmsView.setVisibility(View.VISIBLE);
			}
			setupMediaClicks(message);

			bindSlideshowButton(message);
		} else {
			hideMmsView();
		}
	}

	/**
	 * Types 1 and 2 open the attachment viewer on a tap and show the context menu on a long press;
	 * other types clear the tap listener.
	 */
	private void setupMediaClicks(final MessageItem msgItem) {
		switch (msgItem.attachmentType) {
		case 1:
		case 2:
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddressHelper.viewMmsMessageAttachment(
							MessageDisplayActivity.this, null,
							message.dbSrc, msgItem.slideshow,
							2, false);
				}
			});
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return v.showContextMenu();
				}
			});
			break;
		default:
			imageView.setOnClickListener(null);
			break;
		}
	}

	/**
	 * Reports the content area size, which is 0 before layout.
	 */
	public int getWidth() {
		return contentLayout.getWidth();
	}

	public int getHeight() {
		return contentLayout.getHeight();
	}

	@Override
	public void reset() {
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}
	}

	public void setVisibility(boolean visible) {

	}

	@Override
	public void setImage(String name, Bitmap bitmap) {
		// If bitmap is null, the missing-picture drawable is decoded. An OutOfMemoryError there is
		// swallowed and the null bitmap is set, leaving the view empty.
		ensureMmsViews();
		try {
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_missing_thumbnail_picture);
			}
		} catch (OutOfMemoryError e) {
		}
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setImageRegionFit(String fit) {
	}

	@Override
	public void setImageVisibility(boolean bvl) {
	}

	public void setVideo(String name, Uri video) {
		ensureMmsViews();
		// A null thumbnail falls back to the missing-video drawable.
		Bitmap bitmap = VideoAttachmentView.createVideoThumbnail(this, video);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_missing_thumbnail_video);
		}

		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * The remaining playback, audio and text callbacks do nothing here; only the image, video and
	 * reset calls change this screen.
	 */
	@Override
	public void setVideoVisibility(boolean bvl) {
	}

	@Override
	public void startVideo() {
	}

	@Override
	public void stopVideo() {
	}

	@Override
	public void pauseVideo() {
	}

	@Override
	public void seekVideo(int seekTo) {
	}

	@Override
	public void setAudio(Uri audio, String name, Map info) {
	}

	@Override
	public void startAudio() {
	}

	@Override
	public void stopAudio() {
	}

	@Override
	public void pauseAudio() {
	}

	@Override
	public void seekAudio(int seekTo) {
	}

	@Override
	public void setText(String name, String text) {
	}

	@Override
	public void setTextVisibility(boolean bvl) {
	}

	/**
	 * The Map variants drop the extra map and reuse the two-argument forms.
	 */
	@Override
	public void setImage(String src, Bitmap bitmap, Map map) {
		setImage(src, bitmap);
	}

	@Override
	public void setVideo(String src, Uri video, Map map) {
		setVideo(src, video);
	}

	public void setFile(Uri file, String wmlsrc, Map map) {
	}

	@Override
	public void setVideoThumbnail(String name, Bitmap bitmap) {
	}

	@Override
	public void setMmsLoadingImage(int drawableId, int duration) {
	}

	@Override
	public void setImageSize(Map dimension) {
	}

	/**
	 * Wraps the text so that SpanUtil can add link spans; showUrlsDlg later reads them back
	 * through getUrls.
	 */
	private void setTextContent(CharSequence message) {
		SpannableString spannableString = SpannableString.valueOf(message);

		SpanUtil.addLinks(spannableString, 15);

		textView.setText(spannableString);
	}

}
