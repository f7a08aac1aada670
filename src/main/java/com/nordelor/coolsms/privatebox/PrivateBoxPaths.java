/*
 * Fixed file locations under a hidden folder on external storage, resolved once when the class
 * loads. baseDir ends in "/", so each file name is appended directly.
 */
package com.nordelor.coolsms.privatebox;

import android.os.Environment;

public class PrivateBoxPaths {

	public static final String baseDir =
			Environment.getExternalStorageDirectory() + "/COOLSMS/.privateboxsecurity/";
	public static final String mailboxAccountFile = baseDir + "mailbox_account.txt";
	public static final String securityQuestionFile = baseDir + "security_question.txt";
	public static final String appMailboxAccountFile = baseDir + "app_mailbox_account.txt";
	public static final String appSecurityQuestionFile = baseDir + "app_security_question.txt";

}
