/*
 * Offers one entry point per SDK event: config requested, config issued, APK downloaded, dialog
 * shown, closed or clicked, notification shown, closed or clicked, and install succeeded. Each
 * method logs a debug line, looks up the function id and forwards its operation code to
 * BaseSeq103perationStatistic.upload103OperationStatisticData. Every method sends an empty sender,
 * operation result 1 and the caller's entrance. Only uploadIssuedConfig fills a further field. The
 * upload runs on its own thread, so each method returns before the record is built or sent.
 */
package com.evrotia.commerce.statistics;

import android.content.Context;

import com.jb.ga0.commerce.util.LogUtils;

/**
 * Holds no state, since every member is static.
 */
public class FtpSdkOperationStatistic {
	
	/**
	 * With entrance "home" and no timestamp prefix, the worker builds
	 * 870||||req_config||1||home||||||||||. The empty sender leaves the double separator after
	 * 870, and five empty fields trail the entrance. A null entrance would appear as "null".
	 */
	public static void uploadRequesConfig(Context context, String entrance) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadRequesConfig 开始上传请求配置统计");
		// getFunctionId ignores its argument, so funId is 870 here. Being positive, it is written
		// into the record unchanged.
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_REQUEST_CONFIG);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_REQUEST_CONFIG, 1, entrance, "", "", "", "", "");
	}

	/**
	 * finalMatchValue goes through String.valueOf, so 0 is sent as "0" and never as an empty
	 * field.
	 */
	public static void uploadIssuedConfig(Context context, String entrance, int finalMatchValue) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadIssuedConfig 开始上传下发配置统计");
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_ISSUED_CONFIG);
		// The match value fills the tab-category slot. For example, entrance "home" and value 3
		// give 870||||send_config||1||home||3||||||||.
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_ISSUED_CONFIG, 1, entrance, String.valueOf(finalMatchValue), "", "", "", "");
	}
	
	/**
	 * The record differs from the config ones only in the operation code down_apk.
	 */
	public static void uploadDownloadApk(Context context, String entrance) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadDownloadConfig 开始上传下载apk包统计");
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_DOWNLOAD_APK);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_DOWNLOAD_APK, 1, entrance, "", "", "", "", "");
	}

	/**
	 * The dialog show, close and click records share fid 870 and result 1, and differ only in the
	 * operation-code field.
	 */
	public static void uploadDialogShow(Context context, String entrance) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadDialogShowConfig 开始上传弹框展示统计");
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_DIALOG_SHOW);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_DIALOG_SHOW, 1, entrance, "", "", "", "", "");
	}
	
	public static void uploadDialogDismiss(Context context, String entrance){
		LogUtils.d("FtpUpdateApi", "FtpSdkOperationStatistic uploadDialogDismissConfig 开始上传弹框关闭统计");
		int functionId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_DIALOG_DISMISS);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context, functionId, "", 
				BaseSeq103perationStatistic.SDK_DIALOG_DISMISS, 1, entrance, "", "", "", "", "");
	}
	public static void uploadDialogClick(Context context, String entrance){
		LogUtils.d("FtpUpdateApi", "FtpSdkOperationStatistic uploadDialogClickConfig 开始上传弹框点击统计");
		int functionId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_DIALOG_CLICK);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context, functionId, "", 
				BaseSeq103perationStatistic.SDK_DIALOG_CLICK, 1, entrance, "", "", "", "", "");
	}
	
	/**
	 * The notification show, close and click records follow the same pattern as the dialog events,
	 * under the codes noti_f000, noti_close and noti_a000.
	 */
	public static void uploadNotifyShow(Context context, String entrance) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadNotifyShowConfig 开始上传通知栏展示统计");
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_NOTIFY_SHOW);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_NOTIFY_SHOW, 1, entrance, "", "", "", "", "");
	}
	
	public static void uploadNotifyCannel(Context context, String entrance) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadNotifyCannelConfig 开始上传通知栏关闭统计");
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_NOTIFY_CANNEL);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_NOTIFY_CANNEL, 1, entrance, "", "", "", "", "");
	}
	
	public static void uploadNotifyClick(Context context, String entrance) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadNotifyClick 开始上传通知栏点击统计");
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_NOTIFY_CLICK);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_NOTIFY_CLICK, 1, entrance, "", "", "", "", "");
	}
	
	/**
	 * The install-success record uses the code install_succ, with the same fid, sender and result
	 * as the other events.
	 */
	public static void uploadFtpInstall(Context context, String entrance) {
		LogUtils.d("FtpUpdateApi","FtpSdkOperationStatistic uploadFtpInstall 开始上传安装成功统计");
		int funId = BaseSeq103perationStatistic.getFunctionId(BaseSeq103perationStatistic.SDK_FTP_INSTALL);
		BaseSeq103perationStatistic.upload103OperationStatisticData(context,funId, "", 
				BaseSeq103perationStatistic.SDK_FTP_INSTALL, 1, entrance, "", "", "", "", "");
	}
}
