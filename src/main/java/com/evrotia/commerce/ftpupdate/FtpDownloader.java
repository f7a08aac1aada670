/*
 * Downloads update packages over Wi-Fi only and checks each finished file against its MD5 before
 * telling a listener. A single process-wide instance subscribes to network changes. download()
 * either starts a task right away or holds it in a retry list when Wi-Fi is off. When Wi-Fi comes
 * back, the list is drained and restarted. Failed tasks re-enter the list only if Wi-Fi is off at
 * failure time.
 */
package com.evrotia.commerce.ftpupdate;

import android.content.Context;

import com.jb.ga0.commerce.util.LogUtils;
import com.jb.ga0.commerce.util.NetUtil;
import com.jb.ga0.commerce.util.observer.NetStateObserver;
import com.evrotia.commerce.dyload.download.DownloadManager;
import com.evrotia.commerce.dyload.download.DownloadTask;
import com.evrotia.commerce.dyload.download.IDownloadListener;
import com.evrotia.commerce.ftpupdate.entity.VersionBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FtpDownloader extends IDownloadListener.SimpleDownloadListener implements NetStateObserver.OnNetStateChangeListener {

	private IFtpDownloadListener mIFtpDownloadListener;
	private final Context mContext;
	/**
	 * Guarded by its own monitor because it is touched from download calls, network callbacks and
	 * download callbacks.
	 */
	private List<DownloadTask> mRetryTasks = new ArrayList<>();
	private static FtpDownloader mFtpDownloader;

	private FtpDownloader(Context context, IFtpDownloadListener ftpDownloadListener) {
		mContext = context.getApplicationContext();
		mIFtpDownloadListener = ftpDownloadListener;
		LogUtils.d("FtpUpdateApi", "FtpDownloader mIFtpDownloadListener被实例化 : " + mIFtpDownloadListener);
		NetStateObserver.getInstance(context).registerListener(this);
	}

	@Override public void onNetStateChanged(boolean b) {
		LogUtils.i("FtpUpdateApi", "FtpDownloader#onNetStateChanged() called with: " + "b = [" + b + "]" + NetUtil.isNetWorkAvailable(mContext));
	}

	@Override public void onWifiStateChanged(boolean b) {
		LogUtils.i("FtpUpdateApi", "FtpDownloader#onWifiStateChanged() called with: " + "b = [" + b + "], " + NetUtil.isWifiEnable(mContext));
		// Drains the list under its lock and then starts the tasks outside it, so a task that
		// fails quickly and re-queues itself does not contend with this loop.
		if (NetUtil.isWifiEnable(mContext)) {
			for (DownloadTask task : clearRetryTasks()) {
				task.start(mContext);
				LogUtils.d("FtpUpdateApi", "FtpDownloader#onWifiStateChanged 重试列表任务开启");
			}
		}
	}

	/**
	 * Only the first call's context and listener are used; later callers must use setListener to
	 * replace the listener.
	 */
	public static FtpDownloader getInstance(Context context, IFtpDownloadListener ftpDownloadListener) {
		if (mFtpDownloader == null) {
			synchronized (FtpUpdateManager.class) {
				if (mFtpDownloader == null) {
					mFtpDownloader = new FtpDownloader(context, ftpDownloadListener);
				}
			}
		}
		return mFtpDownloader;
	}

	public void setListener(IFtpDownloadListener ftpDownloadListener) {
		mIFtpDownloadListener = ftpDownloadListener;

	}

	public void download(VersionBean versionBean) {
		if (versionBean == null) {
			return;
		}

		DownloadTask task = DownloadManager.getsInstance(mContext).create(versionBean.getUrl()).setFilePath(versionBean.getDownloadFilePath(mContext));
		// Each task carries its VersionBean under the tag key so the callbacks can recover it, and
		// allows up to 3 retries inside the download manager.
		task.setNotifyOnUIThread(false).setOnlyWifi(true).setTag("VERSIONBEAN", versionBean).setMaxRetryTimes(3).addListener(this);
		if (!NetUtil.isWifiEnable(mContext)) {
			addRetryTask(task);
		} else {
			task.start(mContext);
		}
	}

	private void addRetryTask(DownloadTask task) {
		synchronized (mRetryTasks) {
			mRetryTasks.add(task);
		}
	}

	private List<DownloadTask> clearRetryTasks() {
		List<DownloadTask> result = new ArrayList<>();
		synchronized (mRetryTasks) {
			result.addAll(mRetryTasks);
			mRetryTasks.clear();
		}
		return result;
	}

	/**
	 * Tasks that fail while Wi-Fi is still on are not re-queued here.
	 */
	@Override public void onDownloadFail(DownloadTask task, int status, String msg) {
		super.onDownloadFail(task, status, msg);
		LogUtils.d("FtpUpdateApi", "FtpDownloader onDownloadFail FTP升级下载失败");
		VersionBean versionBean = (VersionBean) task.getTag("VERSIONBEAN");
		if (!NetUtil.isWifiEnable(mContext)) {
			addRetryTask(task);
		}
	}

	@Override public void onDownloadProgress(DownloadTask task, float progress) {
		super.onDownloadProgress(task, progress);
		VersionBean versionBean = (VersionBean) task.getTag("VERSIONBEAN");
		LogUtils.i("FtpUpdateApi", "FtpDownloader onDownloadProgress FTP升级下载进度改变" + versionBean.getVersionName() + "_" + versionBean
				.getVersionNumber() + ", 进度百分比: " + (progress * 100) + "%," + "已下载内容为: " + task.getDownloadedBytes() + " / " + task.getFileSize() + "--" + task.getDownloadProgress());

	}

	public void onDownloadComplete(DownloadTask task) {
		VersionBean versionBean = (VersionBean) task.getTag("VERSIONBEAN");
		LogUtils.i("FtpUpdateApi", "FtpDownloader onDownloadComplete FTP升级下载完成" + versionBean.getVersionName() + "_" + versionBean.getVersionNumber());

		final File file = new File(task.getFilePath());
		// On a mismatch the file is deleted and the listener is not called, so nothing is offered
		// for install.
		final boolean md5Ok = checkMd5(file, versionBean.getMd5());
		LogUtils.d("FtpUpdateApi", "FtpDownloader onDownloadComplete md5Ok: " + md5Ok);
		if (md5Ok) {
			if (mIFtpDownloadListener != null) {
				mIFtpDownloadListener.onPluginDownloadSucc(versionBean);
			}
		} else {
			file.delete();
		}
	}

	/**
	 * A null or blank expected hash counts as a match. A read error counts as a mismatch.
	 * Otherwise the expected string must equal the computed one exactly, including letter case.
	 */
	private boolean checkMd5(File file, String md5) {
		if (md5 == null || md5.trim().equals("")) {
			return true;
		}
		try {
			return md5.equals(MD5Util.getFileMD5String(file));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public interface IFtpDownloadListener {
		void onPluginDownloadSucc(VersionBean versionBean);
	}

}
