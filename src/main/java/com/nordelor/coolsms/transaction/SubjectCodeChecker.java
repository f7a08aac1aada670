/*
 * Decides whether the current ROM counts as a subject-code ROM and keeps the answer in common
 * preferences. isSubjectCodeRom caches, in a static Boolean, whether the stored display string
 * equals Build.DISPLAY. checkSubjectCode acts only when a preference flag requests it and clears
 * that flag. It then either matches the ROM through RomUtil and stores Build.DISPLAY, or, while
 * nothing is stored yet, scans recent MMS subjects for an encoding mismatch.
 */
package com.nordelor.coolsms.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.rom.RomUtil;
import com.nordelor.coolsms.tag.TagConstants;
import com.nordelor.coolsms.ui.MessageListAdapter;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.PduPersister;

public class SubjectCodeChecker {
	/**
	 * Null until first read; afterwards holds the cached answer, which checkSubjectCode may
	 * overwrite.
	 */
	private static Boolean subjectCodeRom = null;
	
	public static synchronized boolean isSubjectCodeRom() {
		if (subjectCodeRom == null) {
			SharedPreferences sp = SharedPrefsHelper.getCommonPreferences(MmsApp.getApplication());
			String displayInPref = sp.getString("pref_key_subject_code_rom", "undefined");
			// True only when the stored string equals this build's display string, so after a
			// build change the answer is false until rechecked.
			subjectCodeRom = Build.DISPLAY.equals(displayInPref);
		}
		return subjectCodeRom;
	}
	
	/**
	 * Runs once when the check is requested by preference: decides whether the
	 * current ROM is known to handle the mms subject encoding, and otherwise
	 * scans the subjects of recent mms.
	 */
	public static void checkSubjectCode() {
		
		Context context = MmsApp.getApplication();
		SharedPreferences sp = SharedPrefsHelper.getCommonPreferences(context);
		boolean checked = sp.getBoolean("pref_key_need_to_check_subject_code", false);
		
		if(checked) {
			
			// The flag is cleared before any checking so that each request runs the check once.
			sp.edit().putBoolean("pref_key_need_to_check_subject_code", false).commit();
			
			if(!isSubjectCodeRom()) {
				// Overwrites the cached value, so later isSubjectCodeRom calls return the RomUtil
				// result.
				subjectCodeRom = RomUtil.matchRom(RomUtil.ROM_CODE);
				
				if(subjectCodeRom) {
					//save the pref
					sp.edit().putString("pref_key_subject_code_rom", Build.DISPLAY).commit();
				} else {
					
					String displayInPref = sp.getString("pref_key_subject_code_rom", "undefined");
				
					// Scans only while nothing is stored; a stored "dismatch" or display string
					// skips it.
					if("undefined".equals(displayInPref)) {
						scanRecentSubjects();
					}
				}
			}
		}
	}
	
	private static void scanRecentSubjects() {
		
		Context context = MmsApp.getApplication();
		SharedPreferences sp = SharedPrefsHelper.getCommonPreferences(context);
		
		Cursor cursor = null;
		try {
			Context application = MmsApp.getRealApplication();
			// Reads the 20 newest rows in boxes 1 to 4, ordered by date descending, from database
			// 0.
			cursor = SmsMmsDbManager.query(application, TagConstants.tagUri, MessageListAdapter.columnNames, 
					"(msg_box = 1 or msg_box = 2 or msg_box = 3 or msg_box = 4)", null, 
					"date DESC limit 20", 0);
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					int subIndex = cursor.getColumnIndex("sub");
					int subCsIndex = cursor.getColumnIndex("sub_cs");
					
					do {
						String subText = cursor.getString(subIndex);
						int subCs = cursor.getInt(subCsIndex);
						
						//stop at the first mismatching subject or after the last row
						if((!TextUtils.isEmpty(subText) && hasEncodingMismatch(subText, subCs)) || !cursor.moveToNext()) {
							
							sp.edit().putString("pref_key_subject_code_rom", "dismatch").commit();
							break;
						}
					} while(true);
				}
			}
			
		} catch (Throwable e) {
		} finally {
			// Errors are swallowed, and the cursor is closed in every case.
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Encodes the subject with getUtf8Bytes and getBytes, decodes both under the stored charset
	 * and reports a mismatch when the byte lengths differ but the decoded lengths match, for
	 * example 6 and 4 bytes that both decode to 2 characters give true and log a statistic. Any
	 * exception gives false.
	 */
	private static boolean hasEncodingMismatch(String subject, int cs) {
		try {
			byte[] encodedBytes1 = PduPersister.getUtf8Bytes(subject);
			byte[] encodedBytes2 = PduPersister.getBytes(subject);
			
			EncodedStringValue esv1 = new EncodedStringValue(cs, encodedBytes1);
			EncodedStringValue esv2 = new EncodedStringValue(cs, encodedBytes2);
			
			String str1 = esv1.getString();
			String str2 = esv2.getString();
			// byte encodings differ in length but decode to strings of equal length
			if(encodedBytes1.length != encodedBytes2.length && str1.length() == str2.length()) {
				
				StatisticsUploader.logSubjectMatch("mms_subject_utf", "(" + Build.MODEL + ")" + Build.DISPLAY);
				return true;
			}
			
		} catch(Throwable e) {
		}
		return false;
	}
}
