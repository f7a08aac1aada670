/*
 * Static facade around one shared FtpUpdateManager, which init creates after checking the channel
 * and then loads the locally stored version bean into. Later calls all read that same instance:
 * showToUser asks it to show the upgrade dialog, and isDownloadSuccess, getFtpDownloadPath and
 * getVersionBean return false or null until init has run. getInstallIntent is independent of the
 * manager; it builds an installer intent for a downloaded APK, finding the FileProvider authority
 * once and caching it statically.
 */
package com.evrotia.commerce.ftpupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.jb.ga0.commerce.util.LogUtils;
import com.evrotia.commerce.ftpupdate.entity.VersionBean;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * ftpUpdate的门面,只初始化一次
 */
public class FtpUpdateApi {

	/**
	 * Null until init runs, so every accessor below checks it before use.
	 */
	private static FtpUpdateManager mFtpUpdateManager;

	public static final String TAG = "FtpUpdateApi";

	/**
	 * Cached FileProvider authority; while empty, getInstallIntent scans the package's providers
	 * again on each call.
	 */
	static String sAuthoriry = "";

	/**
	 * 初始化ftpupdate功能
	 * @param onInitSuccessListener 检测初始化完成后回调
	 */
	public static void init(Context context, int channel, FtpUpdateManager.InitSuccessListener onInitSuccessListener) {
		// Only positive channels pass; e.g. 0 or -1 throws before any manager exists.
		if(!channelIslegal(channel)) {
			throw new IllegalArgumentException("FtpUpdateApi init 初始化失败,传入非法渠道号");
		}
		// A repeated call is ignored entirely, including its new context, channel and listener.
		if (mFtpUpdateManager == null) {
			LogUtils.i(TAG ,"FtpUpdateApi init 选择配置24小时轮询 ");
			LogUtils.i(TAG ,"FtpUpdateApi init 初始化开始");
			mFtpUpdateManager = FtpUpdateManager.getInstance(context, channel, onInitSuccessListener);
			mFtpUpdateManager.getLocalVersionBean(context);
		} else {
			LogUtils.i(TAG ,"FtpUpdateApi init 初始化完成,不再重复初始化");
		}
	}


	/**
	 * 决定是否展示FtpUpdate弹窗。
	 * @param upgradeDialog 升级弹窗
	 * @return 当true时表示处于展示状态，false为不在展示
	 */
	public static boolean showToUser(Activity activity, Dialog upgradeDialog) {
		// Stays false unless a bean exists, mDisplayResult is false and the manager reports the
		// dialog shown.
		boolean[] mIsShowing = {false};

		/*如果之前已经展示过，不再尝试*/
		if(mFtpUpdateManager != null  ) {
			if( mFtpUpdateManager.getLocalDataModel().getVersonBean() != null) {
				if(!mFtpUpdateManager.mDisplayResult) {
					mIsShowing[0] = mFtpUpdateManager.displayByDownLoadSuccess(activity, upgradeDialog);
				} else {
					LogUtils.d(TAG, "之前已经展示过,故不再展示");
				}
			} else {
				LogUtils.d(TAG, "初始化未完成,故不展示");
			}

		}
		return mIsShowing[0];
	}


	private static boolean channelIslegal(int channel) {
		return channel > 0;
	}

	/**
	 * 获得启动安卓系统安装下载文件的intent
	 */
	public static Intent getInstallIntent(Context context, String filePath) {
		Intent intent=new Intent(Intent.ACTION_VIEW);
		// chmod 644 makes the file world-readable for the installer process; a failure only prints
		// a stack trace and the intent is still built.
		String[] command = {"chmod", "644", filePath};
		ProcessBuilder builder = new ProcessBuilder(command);
		Process process = null;
		try {
			process = builder.start();
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that waitFor cleared so callers can still see it.
			Thread.currentThread().interrupt();
		} finally {
			// Closing all three pipes and destroying the process frees its resources even when
			// waitFor was interrupted.
			if (process != null) {
				closeQuietly(process.getOutputStream());
				closeQuietly(process.getInputStream());
				closeQuietly(process.getErrorStream());
				process.destroy();
			}
		}
		File file=new File(filePath);


		// 由于没有在Activity环境下启动Activity,设置下面的标签
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (TextUtils.isEmpty(sAuthoriry)) {
				PackageInfo packageInfo = null;
				try {
					packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
				} catch (PackageManager.NameNotFoundException e) {
					// ignore
				}
				if (packageInfo != null && packageInfo.providers != null) {
					for (ProviderInfo p : packageInfo.providers) {
						// Matches the exact FileProvider class name, so a subclass declared in the
						// manifest is not found.
						if (p.name.equals(FileProvider.class.getName())) {
							sAuthoriry = p.authority;
							break;
						}
					}
				}
			}
			String authority = sAuthoriry;
			LogUtils.d(TAG, "FtpUpdateApi getInstallIntent: " + authority);
			intent.setDataAndType(FileProvider.getUriForFile( context, authority, file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The installer needs this grant to read the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * Close failures are swallowed so cleanup of the remaining streams continues.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}

	public static void onDestory() {
		LogUtils.d(TAG, "FtpUpdateApi onDestory: 生命周期方法准备调用");
		if(mFtpUpdateManager != null) {
			mFtpUpdateManager.onDestory();
			LogUtils.d(TAG, "FtpUpdateApi onDestory: 生命周期方法已经被调用");
		}
	}

	/**
	 * 判断是否下载成功
	 */
	public static boolean isDownloadSuccess() {
		return mFtpUpdateManager != null && mFtpUpdateManager.isFtpDownloadSuccess();
	}


	/**
	 * 返回ftp已经下载好的文件路径
	 */
	public static String getFtpDownloadPath(Context context) {
		// Null unless init ran and the manager reports the download finished.
		if(mFtpUpdateManager != null && mFtpUpdateManager.isFtpDownloadSuccess()) {
			return mFtpUpdateManager.getLocalDataModel().getVersonBean().getDownloadFilePath(context);
		}
		return null;
	}

	public static VersionBean getVersionBean() {
		if(mFtpUpdateManager != null) {
			return mFtpUpdateManager.getLocalDataModel().getVersonBean();
		}
		return null;
	}


}
