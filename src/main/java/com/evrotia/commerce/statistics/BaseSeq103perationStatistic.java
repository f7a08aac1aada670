/*
 * Builds one operation-statistics record for scheme 103 and sends it off on a new background
 * thread. upload103OperationStatisticData returns at once if the operation code is empty.
 * Otherwise it reads the keyboard flag on the caller's thread, and the worker joins the fields
 * with "||" in a fixed order. The worker then passes the text, sequence 103 and the caller's funId
 * to the inherited uploadStatisticData. getFunctionId supplies the id written into the record when
 * the caller's funId is not positive.
 */
package com.evrotia.commerce.statistics;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.jb.ga0.commerce.util.LogUtils;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.thread.AdSdkThread;

/**
 * 广告SDK的103统计，基于AbsBaseStatistic类
 */
public class BaseSeq103perationStatistic extends AbsBaseStatistic {

	/** 统计方案序列号 */
	public static final int OPERATION_LOG_SEQ = 103;

	/**
	 * Function id that getFunctionId returns for every operation code.
	 */
	public static final int FUNCTION_ID_FTP = 870;

	//广告SDK自定义统计项
	public static final String	SDK_ISSUED_CONFIG           = "send_config";
	public static final String	SDK_REQUEST_CONFIG          = "req_config";
	public static final String	SDK_DOWNLOAD_APK	        = "down_apk";
	public static final String	SDK_DIALOG_SHOW		        = "pop_f000";
	public static final String	SDK_DIALOG_DISMISS		    = "pop_f000_close";
	public static final String	SDK_DIALOG_CLICK		    = "pop_a000";
	public static final String	SDK_NOTIFY_SHOW		        = "noti_f000";
	public static final String	SDK_NOTIFY_CANNEL		    = "noti_close";
	public static final String	SDK_NOTIFY_CLICK		    = "noti_a000";
	public static final String	SDK_FTP_INSTALL		        = "install_succ";
	
	public static int sPRODUCT_ID = -1;

	/********************** 统计相关函数 *********************************/
	protected static void upload103OperationStatisticData(final Context context,final int funId, final String sender,final String optionCode,
			final int optionResults, final String entrance, final String tabCategory, final String position, final String associatedObj, 
			final String adId, final String remark) {
		// A null or empty operation code produces no record and starts no thread.
		if(TextUtils.isEmpty(optionCode)){
			return;
		}
		// The flag is read before the thread starts, so the timestamp choice reflects the state at
		// call time.
		final boolean isGoKeyboard = AdSdkManager.isGoKeyboard();
		new AdSdkThread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				StringBuffer buffer = new StringBuffer();
				// When the flag is set, the record gains a leading timestamp field, which moves
				// every later field one place to the right.
				if (isGoKeyboard) {
					buffer.append(System.currentTimeMillis()); // 第一个参数为发生时间戳
					buffer.append("||");
				}
				// A positive funId is written as given. Zero or a negative value falls back to
				// getFunctionId, which yields 870.
				buffer.append(funId > 0 ? funId : getFunctionId(optionCode)); // fid
				buffer.append("||");
				// StringBuffer.append writes a null String as the text "null", so null arguments
				// show up as that word rather than as an empty field.
				buffer.append(sender); // 发送者
				buffer.append("||");
				buffer.append(optionCode); // 操作代码
				buffer.append("||");
				buffer.append(optionResults); // 操作结果

				buffer.append("||");
				buffer.append(entrance);      //入口
				
				buffer.append("||");
				buffer.append(tabCategory);   //tab分类

				buffer.append("||");
				buffer.append(position);      //位置
				
	            buffer.append("||");
	            buffer.append(associatedObj); //关联对象

	            
	            buffer.append("||");
	            buffer.append(adId);
	            buffer.append("||");
	            buffer.append(remark);
				
				LogUtils.d("FtpUpdateApi", "BaseSeq103perationStatistic upload" + OPERATION_LOG_SEQ + "OperationStatisticData buffer : "
						+ buffer.toString());
				// The caller's raw funId is passed here, not the fallback that may have been
				// written at the head of the record.
				uploadStatisticData(context, OPERATION_LOG_SEQ, funId,buffer);
			}
		}).start();
		
	}
	
	protected static synchronized int getFunctionId(String optionCode) {
		int functionId = -1;
		// optionCode is not consulted, so every call returns 870.
		functionId = FUNCTION_ID_FTP;
		return functionId;
	}
}
