/*
 * Recovers a private-box password by getting a validation code for the user's mailbox and checking
 * what the user types against it. retrieve reads the account address for the current mode from the
 * SD card. startFetch then runs a SendCodeTask, which shows a progress dialog, masks the address
 * and asks PrivateBoxSecurity for the code off the UI thread. handleResult either offers a retry
 * or swaps the progress dialog for an answer dialog. A matching answer in mode 111 hands to_reset
 * back to the calling activity and finishes it. fetchTask and progressDialog are shared between
 * the task and the dialog buttons.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.FileUtils2;

public class PasswordRetrieveDialog {

	private Activity activity;
	/**
	 * Selects the account file: 111 reads mailboxAccountFile and 110 reads appMailboxAccountFile.
	 * Only 111 lets finishWithReset end the activity.
	 */
	private int mode;
	private SendCodeTask fetchTask = null;
	TimedProgressDialog progressDialog = null;
	private CustomAlertDialog questionDialog = null;
	private TextView timerText = null;
	private TextView resendText = null;
	private Button resendButton = null;
	private CodeCountdownTimer countDownTimer = null;
	private CustomAlertDialog answerDialog = null;
	
	public PasswordRetrieveDialog(Activity activity, int mode)
	{
		this.activity = activity;
		this.mode = mode;
	}
	
	/**
	 * With no SD card an error dialog is shown. With a card but no readable address, or a mode
	 * other than 110 or 111, nothing happens.
	 */
	public void retrieve()
	{
		String email = null;
		if(FileUtils2.isSdcardAvailable()){
			if(mode==111)
			{
				email = PrivateBoxSecurity.readMailboxAccount(PrivateBoxPaths.mailboxAccountFile);
			}
			else if(mode==110)
			{
				email = PrivateBoxSecurity.readMailboxAccount(PrivateBoxPaths.appMailboxAccountFile);
			}
			if(!TextUtils.isEmpty(email))
				startFetch(email);
		}else{
			showMessageDialog(R.string.error, R.string.no_sdcard, activity.getString(R.string.back));
		}
	}

	private void startFetch(String email)
	{
		// An address without "@" is ignored. Any running task is cancelled first, so only the
		// newest request reaches onPostExecute.
		if(!TextUtils.isEmpty(email) && email.contains("@"))
		{
			if(fetchTask != null && !fetchTask.isCancelled())
				fetchTask.cancel(true);
			fetchTask = new SendCodeTask();
			fetchTask.execute(email);
		}
	}

	private void showLoadingDialog()
	{
		progressDialog = new TimedProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.retrieve_pwd_dialog_title));
		progressDialog.setMessage(activity.getString(R.string.getting_validation_from_server));
		progressDialog.setCancelable(true);
		progressDialog.setNegativeButton(activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling drops the reference, so a later retry builds a fresh task.
						if(fetchTask!=null && !fetchTask.isCancelled()){
							fetchTask.cancel(true);
							fetchTask = null;
						}
					}

				});
		progressDialog.show();
	}

	public void showMessageDialog(int title, int content, String buttonText)
	{
		CustomAlertDialog messageDialog = new CustomAlertDialog(activity);
		messageDialog.setTitle(title);
		messageDialog.setMessage(activity.getString(content));
		messageDialog.setPositiveButton(buttonText, null);
		messageDialog.setCancelable(false);
		messageDialog.show();
	}

	/**
	 * Builds the code-entry dialog with the question views hidden. tipText goes above the field
	 * and message becomes its hint. OK stays disabled until the field holds non-blank text, and
	 * setDismissOnPositive(false) leaves closing to positiveListener.
	 */
	private void showAnswerDialog(String tipText, String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, final String validStatus, final int inputType)
	{
		answerDialog = new CustomAlertDialog(activity);
		answerDialog.setTitle(activity.getString(R.string.retrieve_pwd_dialog_title));
		View sv = LayoutInflater.from(activity).inflate(R.layout.answer_security_question, null);
		// set tip text
		TextView textView = (TextView) sv.findViewById(R.id.tip_text);
		textView.setText(tipText);
		textView = (TextView) sv.findViewById(R.id.question_textview);
		textView.setVisibility(View.GONE);
		textView = (TextView) sv.findViewById(R.id.question_content);
		textView.setVisibility(View.GONE);
		textView = (TextView) sv.findViewById(R.id.answer_textview);
		textView.setVisibility(View.GONE);
		final TextView notMatchTip = (TextView) sv.findViewById(R.id.not_match_tip);
		notMatchTip.setText(activity.getString(R.string.validation_code_not_match));
		notMatchTip.setVisibility(View.INVISIBLE);
		final EditText answerEditText = (EditText) sv.findViewById(R.id.input_answer);
		answerEditText.setSingleLine(true);
		// set input type
		answerEditText.setInputType(inputType);
		answerEditText.setHint(message);
		answerEditText.setGravity(Gravity.CENTER_VERTICAL);
		answerDialog.setCustomView(sv);
		answerDialog.setDismissOnPositive(false);
		answerDialog.setPositiveButton(
				activity.getString(R.string.ok), positiveListener);
		final Button positiveButton = answerDialog.getPositiveButton();
		positiveButton.setEnabled(false);
		answerDialog.setDismissOnPositive(false);
		answerDialog.setNegativeButton(
				activity.getString(R.string.try_again), negativeListener);
		// set text edit
		answerEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!TextUtils.isEmpty(s.toString().trim()))
				{
					if(positiveButton != null)
						positiveButton.setEnabled(true);
				}
				else
				{
					if(positiveButton != null)
						positiveButton.setEnabled(false);
				}
				// Any edit hides the mismatch tip again.
				notMatchTip.setVisibility(View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		answerDialog.show();
		answerEditText.setFocusable(true);
		answerEditText.setFocusableInTouchMode(true);
		answerEditText.requestFocus();
		AppUtil.showKeyboard(activity, answerEditText);
	}
	
	/**
	 * Only mode 111 returns a result, RESULT_OK with to_reset true, and finishes the activity.
	 * Mode 110 leaves the activity open.
	 */
	private void finishWithReset()
	{
		if(mode==111)
		{
			Intent data = new Intent();
			data.putExtra("to_reset", true);
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
	}
	
	/**
	 * The answer dialog is closed only inside the question-dialog branch, so with no question
	 * dialog showing nothing is dismissed.
	 */
	public void dismissDialogs(){
		if (questionDialog != null && questionDialog.isShowing()) {
			questionDialog.dismiss();
			questionDialog = null;
			if(answerDialog!=null && answerDialog.isShowing()){
				answerDialog.dismiss();
			}
		}
	}

	// The code dialog stays over a stop (the user reads the code elsewhere); it goes at destroy.
	public void release(){
		if(answerDialog!=null && answerDialog.isShowing()){
			answerDialog.dismiss();
		}
	}

	/**
	 * Does nothing unless the question dialog is showing. It then stops the timer and puts the
	 * label back to 10:00.
	 */
	public void resetCountdown(){
		if (questionDialog != null && questionDialog.isShowing()) {
			if(countDownTimer!=null){
				countDownTimer.cancel();
				countDownTimer = null;
			}
			if(timerText!=null){
				timerText.setText("10:00");
			}
		}
	}
	
	/**
	 * Drives the countdown label and, at the end, enables resend and shows a new code from
	 * VerifyCode. The super call sets a zero-length countdown with a zero interval.
	 */
	class CodeCountdownTimer extends CountDownTimer{

		protected CodeCountdownTimer(){
			super(0L, 0L);
		}
		
		@Override
		public void onFinish() {
			// Callbacks that arrive after the question dialog has gone change no views.
			if (questionDialog == null || !questionDialog.isShowing()) {
				return;
			}
			if (resendButton != null) {
				resendButton.setEnabled(true);
			}

			if (timerText != null) {
				timerText.setVisibility(View.GONE);
			}
			if (resendText != null) {
				resendText.setVisibility(View.VISIBLE);
				// A new code is generated before it is shown, replacing the previous one in the
				// shared VerifyCode instance.
				VerifyCode.getInstance().generateCode();
				resendText.setText(VerifyCode.getInstance().getCode()+"");
			}
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Milliseconds become whole seconds, then minutes and seconds padded to two digits.
			// For example, 125000 ms gives 125 s, 2 min 5 s, shown as 02:05.
			int leftSeconds = Integer.parseInt(millisUntilFinished/1000+"");
			int minute = leftSeconds/60;
			int second = leftSeconds%60;
			
			String minuteStr = String.format("%02d", minute);
			String secondStr = String.format("%02d", second);

			if (questionDialog != null && questionDialog.isShowing()) {
				if (timerText != null) {
					timerText.setText(minuteStr+":"+secondStr);
				}
			}
		}
	}
	
	/**
	 * Runs one code request. onPreExecute shows the progress dialog on the UI thread, and
	 * doInBackground masks the address and calls the server. onPostExecute passes the code, or
	 * null or empty on failure, to handleResult.
	 */
	private class SendCodeTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Set in the background step and read by handleResult for the tip text.
		 */
		String maskedEmail;

		@Override
		protected String doInBackground(String... params)
		{
			return fetchFromServer(params);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected void onPostExecute(String result)
		{
			handleResult(result);
		}

		protected void handleResult(final String result)
		{
			super.onPostExecute(result);
			// An empty result leaves the progress dialog open, turns its text red and hides the
			// bar.
			if(TextUtils.isEmpty(result))
			{
				if(progressDialog != null)
				{
					TextView tv = progressDialog.getProgressTextView();
					if(tv != null)
					{
						tv.setTextColor(Color.RED);
						tv.setText(activity.getString(R.string.getting_validation_from_server_fail));
					}
					progressDialog.hideProgressBar();
					// let the user retry
					if(FileUtils2.isSdcardAvailable()){
						String accountFile = PrivateBoxPaths.mailboxAccountFile;
						if(mode==110){
							accountFile = PrivateBoxPaths.appMailboxAccountFile;
						}
						final String account = PrivateBoxSecurity.readMailboxAccount(accountFile);
						if(!TextUtils.isEmpty(account)){
							progressDialog.setDismissOnPositive(true);
							progressDialog.setPositiveButton(
									activity.getString(R.string.lockpattern_retry_button_text),
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(fetchTask!=null && !fetchTask.isCancelled()){
												fetchTask.cancel(true);
											}
											fetchTask = new SendCodeTask();
											fetchTask.execute(account);
										}
										
									});
							progressDialog.getPositiveButton().setEnabled(true);
						}
					}
				}
			}
			else
			{
				// store result
				PrivateBoxSecurity.storeResult(activity, mode, result);
				//display logic
				if(progressDialog != null)
				{
					TextView tv = progressDialog.getProgressTextView();
					if(tv != null)
					{
						tv.setTextColor(activity.getResources().getColor(R.color.dialog_title_colr));
						tv.setText(activity.getString(R.string.getting_validation_from_server_success));
					}
					progressDialog.hideProgressBar();
					progressDialog.dismiss();
					showAnswerDialog(activity.getString(R.string.get_pwd_from_mailbox_input_tip, maskedEmail),
							"", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									CustomAlertDialog dlg = (CustomAlertDialog)dialog;
									EditText editText = (EditText) dlg.findViewById(R.id.input_answer);
									if(editText != null)
									{
										String answer = editText.getText().toString().trim();
										// The typed text is trimmed and must equal the server
										// result exactly.
										if(!TextUtils.isEmpty(answer) && answer.equals(result))
										{
											finishWithReset();
											dlg.dismiss();
										}
										else
										{
											// A wrong answer clears the field and shows a toast.
											// The dialog stays open because it does not dismiss on
											// positive.
											editText.setText(null);
											Toast.makeText(activity,
													activity.getString(R.string.validation_code_not_match),
													Toast.LENGTH_SHORT).show();
											if(mode==110)
											{
												// nothing to do yet.
											}
											else if(mode==111)
											{
												// nothing to do yet.
											}
										}
									}
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
									// Try again restarts from the account file, so a new code is
									// requested and the next answer dialog compares against that
									// one.
									retrieve();
									dlg.dismiss();
								}
							},
							result, InputType.TYPE_CLASS_NUMBER);
					// The dismissed progress dialog is dropped; the next task creates its own in
					// onPreExecute.
					progressDialog = null;
				}
			}
		}

		/**
		 * Sets maskedEmail, then requests the code. An empty address returns null without a
		 * request.
		 */
		protected String fetchFromServer(String... params)
		{
			String result = null;
			if(!TextUtils.isEmpty(params[0]))
			{
				// security: mask partial of email with '*'
				String emailAddress = params[0];
				int start = 4;
				int end = emailAddress.indexOf("@");
				if(end > start)
				{
					String tmp = "";
					for(int i = start; i < end; i++)
					{
						tmp += "*";
					}
					maskedEmail = emailAddress.substring(0, start) + tmp + emailAddress.substring(end);
				}
				else
					maskedEmail = emailAddress;
				// end security
				result = PrivateBoxSecurity.requestFromServer(activity,
						params[0], mode);
			}
			return result;
		}
	}
}
