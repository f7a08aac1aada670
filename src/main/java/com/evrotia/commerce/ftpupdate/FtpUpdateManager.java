/*
 * Runs an in-app update flow: it restores cached version info and schedules a repeating alarm.
 * Each alarm either reuses cached info still inside its validity window or fetches fresh info over
 * the network on a thread pool, then decides whether to download the package. A main-looper
 * handler turns numbered messages (local cache loaded, set alarm, resume download, check install)
 * into follow-up steps on the UI thread; the handler is also passed to the data model when local
 * info is loaded. Once a download is recorded as successful and its version number exceeds the
 * installed one, callers can show the update as a dialog or a notification whose install intent
 * opens the downloaded file.
 */
package com.evrotia.commerce.ftpupdate;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.jb.ga0.commerce.util.CustomAlarm;
import com.jb.ga0.commerce.util.LogUtils;
import com.jb.ga0.commerce.util.io.ResourcesProvider;
import com.evrotia.commerce.ad.R;
import com.evrotia.commerce.ftpupdate.entity.VersionBean;
import com.evrotia.commerce.ftpupdate.entity.VersionSuggest;
import com.evrotia.commerce.ftpupdate.entity.VersionUrlType;
import com.evrotia.commerce.statistics.FtpSdkOperationStatistic;
import com.evrotia.commerce.utils.AlarmProxy;
import com.evrotia.commerce.utils.AppUtils;
import com.evrotia.commerce.utils.ImageUtils;
import com.evrotia.commerce.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * Ftp下载更新管理类
 *
 *               <br>
 *               注意:外部使用的时候,下载成功后[要判断版本号是否大于高于原先版本号]通过FtpUpdateManager的boolean
 *               isFtpDownloadSuccess()来判断
 *
 */
public class FtpUpdateManager implements FtpDownloader.IFtpDownloadListener {
	/**
	 * 是否已向用户展示过更新信息
	 * */
	public boolean mDisplayResult;

	/**
	 * Keeps only the application context, so the singleton never holds an Activity. The pool runs
	 * 5 core threads, grows to 10, and queues at most 4 tasks, so with 10 busy threads and 4
	 * queued a further execute call is rejected by the default policy with
	 * RejectedExecutionException.
	 */
	private FtpUpdateManager(Context context, int channel, InitSuccessListener initSuccessListener) {
		mContext = context.getApplicationContext();
		mExecutorService = new ThreadPoolExecutor(5, 10, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(4));
		mLocalDataModel = LocalDataModel.getInstance(mExecutorService, context);
		mFtpGetVersionInfoFromNetTask = new FtpGetVersionInfoFromNetTask(channel);
		mEntrance = String.valueOf(ResourcesProvider.getInstance(mContext).getInteger("cfg_commerce_statistic_id_105"));
		mInitSuccessListener = initSuccessListener;
		// Bound to the main looper, so every case below runs on the UI thread. The handler is
		// static but assigned here, so it exists only after the singleton is built.
		sHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case INITLOCALSUCCESS:
						LogUtils.i("FtpUpdateApi", "FtpUpdateManager handleMessage,已经完成本地缓存读取,尝试加载监听任务");
						// Fires the init listener only when the download is recorded and its
						// version is strictly newer than the installed app; otherwise loading the
						// cache alone notifies no one.
						if (isFtpDownloadSuccess()) {
							callBackOnSuccessListener();
						} else {
							LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 下载未完成,不加载监听任务");
						}
						break;
					case SETALARM:
						LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 设置闹钟");
						setAlarm();
						break;
					case CONTINUTEDOWNFILE:
						LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 上次没下载完,继续下载");
						downloadFtpFile(mLocalDataModel.getVersonBean());
						break;

					// Detects the first launch after an update was installed by comparing the
					// running version code with the one saved earlier. For example, saved 12 and
					// running 13 uploads the install statistic and saves 13, and the next launch
					// compares 13 with 13 and uploads nothing.
					case CHECK2UPDATEINSTALL:
						// 在新版本第一次启动时，如果安装成功，需要记录该版本，下次不再记录，通过保存备份号值来判断
						int versionCode = AppUtils.getAppVersionCode(mContext, mContext.getPackageName());
						LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 获得当前app版本号: "
								+ versionCode);
						LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 获得上一次打开时候的app版本号: "
								+ mLocalDataModel.getLastPackgeNumber());
						if (mLocalDataModel.getLastPackgeNumber() != 0) {
							if (versionCode > mLocalDataModel.getLastPackgeNumber()) {
								FtpSdkOperationStatistic.uploadFtpInstall(mContext, mEntrance);
								LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 安装成功后上传统计");
								mLocalDataModel.saveAppVersionCode(versionCode);
							} else {
								LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 小于或等于原来版本号,不上传");
							}
						} else {
							// A saved value of 0 means no version was ever stored, so the current
							// code is saved and the launch is counted as an install.
							LogUtils.d("FtpUpdateApi", "FtpUpdateManager sHandler 版本号为0");
							mLocalDataModel.saveAppVersionCode(versionCode);
							FtpSdkOperationStatistic.uploadFtpInstall(mContext, mEntrance);
						}
						break;
						
					default:
					break;
				}
			}

		};
	}

	/**
	 * Called from the handler once cached info loads and a finished download is present; it may be
	 * null, in which case nothing is called.
	 */
	private InitSuccessListener mInitSuccessListener; // 升级模块初始化监听

	private void callBackOnSuccessListener() {
		if (mInitSuccessListener != null) {
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager handleMessage 监听任务不为空,开始执行");
			mInitSuccessListener.onInitSuccess();
		}
	}

	/**
	 * Replaces the listener passed to getInstance, which is the only way to change it after the
	 * singleton exists.
	 */
	public void setInitSuccessListener(InitSuccessListener initSuccessListener) {
		this.mInitSuccessListener = initSuccessListener;
	}

	public InitSuccessListener getInitSuccessListener() {
		return mInitSuccessListener;
	}

	/**
	 * The first trigger waits out whatever is left of the validity window, and later triggers
	 * repeat every full window. For example, a window of 8 hours with 3 hours already elapsed
	 * gives a first trigger in 5 hours, then every 8 hours; anything past the window triggers at
	 * once.
	 */
	private void setAlarm() {
		long triggerDelay = 0;
		long elapseTime = mLocalDataModel.getElapsTime();
		if (elapseTime < mLocalDataModel.getValidDuration()) {
			triggerDelay = mLocalDataModel.getValidDuration() - elapseTime;
		}
		if (triggerDelay <= 0) {
			triggerDelay = 0;
		}

		LogUtils.d("FtpUpdateApi", "FtpUpdateManager setAlarm triggerDelay : " + triggerDelay);
		mOnAlarmListener = new CustomAlarm.OnAlarmListener() {
			@Override
			public void onAlarm(int which) {
				LogUtils.d("FtpUpdateApi", "FtpUpdateManager setAlarm onAlarm 时间到了,闹钟吊起");
				check2GetVersionOrDownload();
			}
		};
		// Cancels any alarm with the same id first, so repeated calls replace the schedule instead
		// of adding a second one.
		AlarmProxy.getAlarm(mContext).cancelAarm(FtpUpdateManager.sCHECKALARMID);
		AlarmProxy.getAlarm(mContext).alarmRepeat(FtpUpdateManager.sCHECKALARMID, triggerDelay,
				mLocalDataModel.getValidDuration(), true, mOnAlarmListener);
	}

	/**
	 * Loading is asynchronous; results come back as messages on sHandler, which is why the handler
	 * is passed in.
	 */
	public void getLocalVersionBean(Context context) {
		LogUtils.i("FtpUpdateApi", "FtpUpdateManager初始化完成,开始获取本地缓存配置");
		mLocalDataModel.getLocalVersionBean(sHandler, context);
	}

	/**
	 * <br>
	 * 功能简述:检查本地缓存的版本信息,有效则下载,否则从网络请求最新版本信息
	 * */
	public void check2GetVersionOrDownload() {
		LogUtils.i("FtpUpdateApi", "FtpUpdateManager checkAndDownload 检查本地的版本信息");
		// The same timestamp is used for the validity check and is kept for the network task,
		// which saves it as the last update time only if the fetch succeeds.
		long lastUpdateTime = System.currentTimeMillis();
		// A valid cache skips the network and goes straight to the download decision, which may
		// resume an unfinished file.
		if (checkInitAndValid(mLocalDataModel, lastUpdateTime)) {
			downloadFtpFile(mLocalDataModel.getVersonBean());
		} else {
			getVersionInfoFromNet(lastUpdateTime);
		}
	}

	private void getVersionInfoFromNet(long lastUpdateTime) {
		// The request statistic is uploaded before the network check, so it is counted even when
		// no request is made.
		FtpSdkOperationStatistic.uploadRequesConfig(mContext, mEntrance);
		if (NetworkUtils.isNetworkOK(mContext)) {
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager getVersionInfoFromNet 开始访问网络请求最新版本信息");
			// The shared task instance carries the timestamp to onFinish; it must be set before
			// execute, or onFinish would save a stale or zero value.
			mFtpGetVersionInfoFromNetTask.setLastUpdateTime(lastUpdateTime);
			mExecutorService.execute(mFtpGetVersionInfoFromNetTask);
		} else {
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager getVersionInfoFromNet 无网络,不请求最新版本信息");
		}
	}

	public LocalDataModel getLocalDataModel() {
		return mLocalDataModel;
	}

	/**
	 * The second argument is the current time from the caller, not an elapsed span. When the cache
	 * is valid it also posts INITLOCALSUCCESS, so a finished download can notify the listener from
	 * this path too.
	 */
	private boolean checkInitAndValid(LocalDataModel localDataModel, long elapseTime) {
		if (localDataModel.canInitLocalVersionInfo()) {
			boolean isValid = localDataModel.getIsValid(elapseTime, mLocalDataModel.getLastUpdateTime());
			if (isValid) {
				LogUtils.i("FtpUpdateApi", "FtpUpdateManager checkInitAndValid Ftp升级检测完成,数据有效 "
						+ mLocalDataModel.getVersonBean().toString());
				sHandler.sendEmptyMessage(FtpUpdateManager.INITLOCALSUCCESS);
				return true;
			} else {
				LogUtils.i("FtpUpdateApi", "FtpUpdateManager checkInitAndValid 本地缓存实例化缓存过期");
			}
		} else {
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager checkInitAndValid 本地缓存实例化失败");
		}
		return false;
	}

	/**
	 * Message codes handled by sHandler; the data model receives the handler and may send these
	 * codes as well.
	 */
	public static final int INITLOCALSUCCESS = 1;
	public static final int SETALARM = 2;
	public static final int CONTINUTEDOWNFILE = 3;
	public static final int CHECK2UPDATEINSTALL = 4; // 检测是否刚刚安装成功

	/**
	 * Fixed ids mean a later alarm or notification replaces the earlier one instead of adding
	 * another.
	 */
	public static final int sCHECKALARMID = 152;
	private static final int sDefaultNotificationId = 153;
	private static final String UPDATE_CHANNEL_ID = "app_update";

	private static FtpUpdateManager mFtpUpdateManager;
	private final Context mContext;
	private CustomAlarm.OnAlarmListener mOnAlarmListener;

	private LocalDataModel mLocalDataModel;
	private final FtpGetVersionInfoFromNetTask mFtpGetVersionInfoFromNetTask;
	private Timer mTimer;
	private ExecutorService mExecutorService;
	private CustomFtpDialog[] mCustomFtpDialog;
	private CustomFtpDialog.Builder builder;
	private static Handler sHandler;
	private String mEntrance;

	/**
	 * <br>
	 * 功能简述:FtpUpdate 单例入口
	 * 
	 * */
	public static FtpUpdateManager getInstance(Context context, int channel,
											   InitSuccessListener initSuccessListener) {
		// Double-checked locking creates the instance once; the context, channel and listener
		// passed on later calls are ignored.
		if (mFtpUpdateManager == null) {
			synchronized (FtpUpdateManager.class) {
				if (mFtpUpdateManager == null) {
					mFtpUpdateManager = new FtpUpdateManager(context, channel, initSuccessListener);
				}
			}
		}
		return mFtpUpdateManager;
	}

	/**
	 * A dialog passed by the caller is shown as is; otherwise the built-in dialog is built from
	 * the cached version info after its preview images load on the pool.
	 */
	public void showDialog(final Activity context, Dialog dialog) {
		mCustomFtpDialog = new CustomFtpDialog[1];
		if (dialog == null) {
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager showUpdateInfo 展示sdk的dialog");
			final boolean suggestIsForced = mLocalDataModel.getVersonBean().getSuggestIsForced();
			String previews = mLocalDataModel.getVersonBean().getPreviews();
			// 预览图片加载; 没有预览图时弹窗不带图片
			final String[] splitPicUrl = TextUtils.isEmpty(previews) ? new String[0] : previews.split("#");
			final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			LogUtils.d("FtpUpdateApi", "FtpUpdateManager showUpdateInfo splitPicUrl长度为 " + splitPicUrl.length);
			Runnable loadPictures = new Runnable() {
				@Override
				public void run() {
					// 开启线程下载图片，下载成功后开启队列Handler更新UI
					int length = 3;
					if (splitPicUrl.length <= 3) {
						length = splitPicUrl.length;
					}
					for (int i = 0; i < length; i++) {
						// Each image is cached in the cache directory under the hash code of its
						// URL, so the same URL maps to the same file on later calls.
						Bitmap bitmap = ImageUtils.loadImage(mContext, splitPicUrl[i], mContext.getCacheDir().getAbsolutePath() + File.separator + splitPicUrl[i].hashCode());
						LogUtils.d("FtpUpdateApi", "FtpUpdateManager showUpdateInfo splitPicUrl链接为 " + splitPicUrl[i] + "---" + mContext.getCacheDir().getAbsolutePath() + File.separator + splitPicUrl[i].hashCode());
						bitmaps.add(bitmap);
					}
					LogUtils.d("FtpUpdateApi", "FtpUpdateManager showUpdateInfo bitmaps.size()为 " + bitmaps.size());
					Runnable showDialog = new Runnable() {
						@Override
						public void run() {
							// If the validity window has passed since the last successful fetch,
							// any kept dialog is dropped so it is rebuilt from the current info.
							if ((System.currentTimeMillis() - mLocalDataModel.getLastUpdateTime()) > mLocalDataModel.getValidDuration()) {
								mCustomFtpDialog[0] = null;
							}
							if (mCustomFtpDialog[0] == null) {
								builder = new CustomFtpDialog.Builder(context);
								builder.setMessage(
										mLocalDataModel.getVersonBean().getDetail()).setmCanCancelByImg(
										suggestIsForced);
								builder.setUpdateButton(context.getString(R.string.ftp_update));
								builder.setBitmapList(bitmaps);
								mCustomFtpDialog[0] = builder.create(mLocalDataModel.getVersonBean());
							} else {
								mCustomFtpDialog[0].show();
							}
						}
					};
					// Image loading runs on a pool thread, but the dialog must be built on the UI
					// thread, so it is posted to the main-looper handler.
					sHandler.post(showDialog);
				}
			};
			// If the pool is missing or shut down, the built-in dialog is never shown.
			if (mExecutorService != null && !mExecutorService.isShutdown()) {
				mExecutorService.execute(loadPictures);
			} else {
				LogUtils.i("FtpUpdateApi", "FtpUpdateManager showUpdateInfo mExecutorService isShutdown or null,无法进一步操作线程池");
			}
		} else {
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager showUpdateInfo 展示客户端的dialog");
			dialog.show();
		}
	}

	public void showNotification() {
		final Notification[] notification = new Notification[1];
		final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26 and above a notification channel must exist before posting; it is created only
		// once, when it is absent.
		if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(UPDATE_CHANNEL_ID) == null) {
			notificationManager.createNotificationChannel(new android.app.NotificationChannel(UPDATE_CHANNEL_ID,
					mContext.getString(R.string.ftp_update), android.app.NotificationManager.IMPORTANCE_DEFAULT));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, UPDATE_CHANNEL_ID);
		Intent install = getInstallIntentAndUploadStatistic(mContext, mLocalDataModel.getVersonBean().getDownloadFilePath(mContext));
		Intent dismiss = getDismissIntentAndUploadStatistic(mContext);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per type, and each
		// call replaces its contents.
		PendingIntent installIntent = PendingIntent.getActivity(mContext, 0, install, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent dismissIntent = PendingIntent.getBroadcast(mContext, 0, dismiss, PendingIntent.FLAG_UPDATE_CURRENT);
		String previews = mLocalDataModel.getVersonBean().getPreviews();
		builder.setContentIntent(installIntent).setDeleteIntent(dismissIntent).setTicker(
				mLocalDataModel.getVersonBean().getDetail()).setAutoCancel(true).setSmallIcon(
				R.drawable.default_icon);
		// With previews, the first image is fetched on the pool and the notification is built on
		// the UI thread; without previews it is built and posted right here.
		if (!TextUtils.isEmpty(previews)) {
			final Bitmap[] bitmap = new Bitmap[1];
			final String[] splitPicUrl = previews.split("#");
			Runnable downloadPicture = new Runnable() {
				@Override
				public void run() {
					bitmap[0] = ImageUtils.downloadNetworkImageToSdcard(mContext, splitPicUrl[0], mContext.getCacheDir().getAbsolutePath());
					Runnable setViews = new Runnable() {
						@Override
						public void run() {
							// 这是接收通知的部分，整个布局都可以点击，点击就是安装
							RemoteViews smallView = new RemoteViews(mContext.getPackageName(), R.layout.ftp_notification_layout);
							smallView.setTextViewText(R.id.tv_notification_content, mLocalDataModel.getVersonBean().getDetail());
							smallView.setTextViewText(R.id.btn_notification_update, mContext.getString(R.string.ftp_update));
							builder.setStyle(new NotificationCompat.BigPictureStyle());
							notification[0] = builder.build();
							// Assigning the flags replaces every flag the builder set with
							// FLAG_AUTO_CANCEL alone.
							notification[0].flags = Notification.FLAG_AUTO_CANCEL;
							notification[0].contentView = smallView;
							// The expanded layout with the picture is set only on API 16 and
							// above.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								RemoteViews bigView = new RemoteViews(mContext.getPackageName(), R.layout.ftp_big_notification_layout);
								bigView.setImageViewBitmap(R.id.iv_pic, bitmap[0]);
								bigView.setTextViewText(R.id.tv_notification_content, mLocalDataModel.getVersonBean().getDetail());
								bigView.setTextViewText(R.id.btn_notification_update, "Update");
								notification[0].bigContentView = bigView;
								LogUtils.i("FtpUpdateApi", "FtpUpdateManager showUpdateInfo 版本大于等于API16,可以展示大图片通知栏");
							}
							// Posting under the fixed id replaces any update notification already
							// shown.
							notificationManager.notify(sDefaultNotificationId, notification[0]);
						}
					};
					sHandler.post(setViews);
				}
			};
			mExecutorService.execute(downloadPicture);
		} else {
			// 这是接收通知的部分，整个布局都可以点击，点击就是安装
			RemoteViews smallView = new RemoteViews(mContext.getPackageName(), R.layout.ftp_notification_layout);
			smallView.setTextViewText(R.id.tv_notification_content, mLocalDataModel.getVersonBean().getDetail());
			smallView.setTextViewText(R.id.btn_notification_update, "Update");
			// The small layout becomes the whole content view, so a tap anywhere on it fires the
			// install intent.
			builder.setContent(smallView);
			notification[0] = builder.build();
			notification[0].flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(sDefaultNotificationId, builder.build());
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager showUpdateInfo 版本小于API16,不能展示大图片通知栏");
		}
	}

	/**
	 * Returns an empty intent for the delete action. The cancel statistic is uploaded each time
	 * the intent is built, not when the user dismisses the notification.
	 */
	private Intent getDismissIntentAndUploadStatistic(Context context) {
		Intent dismiss = new Intent();
		FtpSdkOperationStatistic.uploadNotifyCannel(context, mEntrance);
		return dismiss;
	}

	/**
	 * The file is first made world-readable with chmod 644 so the package installer can read it.
	 * The call waits for the process, and on interruption it restores the thread's interrupt flag.
	 */
	private Intent getInstallIntentAndUploadStatistic(Context context, String fileStr) {
		String packageName = null;
		Intent install = new Intent(Intent.ACTION_VIEW);
		String command[] = {"chmod", "644", fileStr};
		ProcessBuilder builder = new ProcessBuilder(command);
		try {
			Process process = builder.start();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file = new File(fileStr);
		// From API 24 a file URI may not be passed to another app, so a content URI is made
		// through the FileProvider declared in this app's manifest. The authority is found by
		// matching the provider class name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// 查找应用中声明的FileProvider的authority
			if (TextUtils.isEmpty(packageName)) {
				PackageInfo packageInfo = null;
				try {
					packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
							PackageManager.GET_PROVIDERS);
				} catch (PackageManager.NameNotFoundException e) {
				}
				if (packageInfo != null && packageInfo.providers != null) {
					for (ProviderInfo providerInfo : packageInfo.providers) {
						if (providerInfo.name.equals(FileProvider.class.getName())) {
							packageName = providerInfo.authority;
							break;
						}
					}
				}
			}
			LogUtils.d("FtpUpdateApi", "FtpUpdateApi getInstallIntent: " + packageName);
			Uri uri = FileProvider.getUriForFile(context, packageName, file);
			install.setDataAndType(uri, "application/vnd.android.package-archive");
			// NEW_TASK is needed because the activity is started from outside an Activity context.
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Grants the installer temporary read access to the content URI.
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// The click statistic is uploaded whenever the install intent is built, not when it is
		// tapped.
		FtpSdkOperationStatistic.uploadNotifyClick(context, mEntrance);
		return install;
	}

	/**
	 * The suggest value on the cached info picks a dialog or a notification. Any other value shows
	 * nothing, but mDisplayResult is still set to true.
	 */
	public void display2user(Activity activity, Dialog dialog) {
		VersionSuggest versionSuggest = VersionSuggest
				.getVersionSuggest(mFtpUpdateManager.getLocalDataModel().getVersonBean().getSuggest());
		switch (versionSuggest) {
			case FTPDIALOG:
				mFtpUpdateManager.showDialog(activity, dialog);
				FtpSdkOperationStatistic.uploadDialogShow(mContext, mEntrance);
				break;
			case FTPNOTIFICATION:
				mFtpUpdateManager.showNotification();
				FtpSdkOperationStatistic.uploadNotifyShow(mContext, mEntrance);
				break;
		}
		mDisplayResult = true;
	}

	/**
	 * Needs both a recorded successful download and a version strictly above the installed one.
	 * For example, cached 20 and installed 20 gives false, even though downloadFtpFile accepts an
	 * equal version.
	 */
	public boolean isFtpDownloadSuccess() {
		return mLocalDataModel.isFtpDownloadSuccess()
				&& (mLocalDataModel.getVersonBean().getVersionNumber() > AppUtils
						.getAppVersionCode(mContext, mContext.getPackageName()));
	}

	/**
	 * Removing every callback and message also drops any pending dialog or notification runnables
	 * that were posted after images loaded.
	 */
	public void onDestory() {
		if (mLocalDataModel != null) {
			mLocalDataModel.onDestory();
		}
		if (mCustomFtpDialog != null && mCustomFtpDialog[0] != null) {
			if (mCustomFtpDialog[0].isShowing()) {
				mCustomFtpDialog[0].cancel();
			}
			mCustomFtpDialog[0] = null;
		}
		if (sHandler != null) {
			sHandler.removeCallbacksAndMessages(null);
		}
	}

	public interface InitSuccessListener {
		void onInitSuccess();
	}

	/**
	 * Returns true only when display was attempted, which requires isFtpDownloadSuccess.
	 */
	public boolean displayByDownLoadSuccess(Activity activity, Dialog dialog) {
		boolean result = false;
		if (mFtpUpdateManager.isFtpDownloadSuccess()) {
			LogUtils.d("FtpUpdateApi", "文件下载成功,可以展示");
			mFtpUpdateManager.display2user(activity, dialog);
			result = true;
		} else {
			LogUtils.d("FtpUpdateApi", "文件未下载成功,还不能展示");
		}
		return result;
	}

	private void updateLocalDataModel(VersionBean versonBean) {
		mLocalDataModel.updateLocalDataModel(mContext, versonBean);
	}

	/**
	 * One instance is reused for every fetch; it passes itself as the listener, so results come
	 * back to onFinish.
	 */
	private class FtpGetVersionInfoFromNetTask implements FtpVersionInfoHandler.IFtpUpdateVersionInfoGetListener,
			Runnable {
		private final int channel;
		private long lastUpdateTime = 0;

		public void setLastUpdateTime(long lastUpdateTime) {
			this.lastUpdateTime = lastUpdateTime;
		}

		public FtpGetVersionInfoFromNetTask(int channel) {
			this.channel = channel;
		}

		@Override
		public void run() {
			new FtpVersionInfoHandler(mContext, mFtpGetVersionInfoFromNetTask, channel).startTask();
		}

		@Override
		public void onFinish(VersionBean versionBean) {
			// Time is persisted only on success, so after a failed fetch the cache stays expired
			// and the next alarm tries the network again.
			if (versionBean != null) {
				LogUtils.d("FtpUpdateApi", "访问成功,记录最后一次成功访问的时间");
				mLocalDataModel.setLastUpdateTime(lastUpdateTime);
				mLocalDataModel.setSpLastUpdateTime();
				// Resets to 0 so a later run without setLastUpdateTime does not save an old time.
				lastUpdateTime = 0;
				downloadFtpFile(versionBean);
			} else {
				LogUtils.d("FtpUpdateApi", "网络访问失败, 服务器上获取出现异常,获取不到版本信息,不更新本地信息");
			}
		}
	}

	/**
	 * Downloads only APK-type info whose version is at least the installed one. If there is no
	 * cached info, it saves and downloads. If the URL changed, it deletes the old file, saves and
	 * downloads. Otherwise it saves when the info differs and downloads only if no finished
	 * download is recorded.
	 */
	private void downloadFtpFile(VersionBean versionBean) {
		if (versionBean != null) {
			LogUtils.i("FtpUpdateApi", "FtpUpdateManager downloadFtpFile 准备从网络下载文件");
			int versionCode = AppUtils.getAppVersionCode(mContext, mContext.getPackageName());
			if (versionBean.getVersionNumber() >= versionCode) {
				if (versionBean.getUrl_type() == VersionUrlType.APK.getValue()) {
					VersionBean versonBean = mLocalDataModel.getVersonBean();
					if (versonBean != null) {
						LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 本地版本信息不为空,说明之前已经有访问过网络缓存本地");
						if (!versionBean.equals(versonBean)) {
							LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本信息跟本地版本不同");
							LogUtils.d("FtpUpdateApi", "判断是版本信息不同,还是url文件变了,哪个变了都要更新本地信息");
							// Must run before updateLocalDataModel, because deleteOldVersionAPK
							// takes the file path from the cached info; after the update it would
							// point at the new file.
							if (!versionBean.getUrl().equals(versonBean.getUrl())) {
								deleteOldVersionAPK();
							}
							updateLocalDataModel(versionBean);
							// Repeats the URL comparison to choose between resuming the same file
							// and starting a fresh download.
							if (versionBean.getUrl().equals(versonBean.getUrl())) {
								LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本信息跟本地版本的url相同");
								if (mLocalDataModel.isFtpDownloadSuccess()) {
									LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本已经下载了,该版本apk不需下载");
								} else {
									LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 原先服务器版本未下载成功,该版本apk开启下载,若满足条件可断点下载");
									startDownload(versionBean);
								}
							} else {
								LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本信息跟本地版本的url不同");
								LogUtils.d("FtpUpdateApi", "文件不同,需要删除原先下载好的文件");
								startDownload(versionBean);
							}
						} else {
							LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本信息跟本地版本相同");
							if (mLocalDataModel.isFtpDownloadSuccess()) {
								LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本已经下载了,该版本apk不需下载");
							} else {
								LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本未下载成功,该版本apk开启下载,若满足条件可断点下载");
								startDownload(versionBean);
							}
						}
					} else {
						LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 本地版本信息为空,第一次进来");
						updateLocalDataModel(versionBean);
						startDownload(versionBean);
					}
				} else {
					// Any type other than APK is logged only: nothing is saved and no download
					// starts.
					LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本信息是GP路径,走GP流程");

				}
			} else {
				LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器版本信息小于本地版本信息,忽略该版本信息");
			}
		} else {
			LogUtils.d("FtpUpdateApi", "FtpUpdateManager downloadOrUseFtpFile 服务器上获取出现异常,获取不到版本信息");
		}
	}

	/**
	 * Deletes the file at the path of the currently cached version; a failed delete is only
	 * logged.
	 */
	private void deleteOldVersionAPK() {
		if (mLocalDataModel.getVersonBean() != null) {
			File oldApk = new File(mLocalDataModel.getVersonBean().getDownloadFilePath(mContext));
			if (oldApk.exists()) {
				if (oldApk.delete()) {
					LogUtils.i("FtpUpdateApi", "FtpUpdateManager downloadFtpFile 检测到服务器上版本文件比现在已下载的版本新或者版本高,已删除低版本或旧apk文件");
				} else {
					LogUtils.i("FtpUpdateApi", "FtpUpdateManager downloadFtpFile 检测到服务器上版本文件比现在已下载的版本新或者版本高,低版本或旧apk文件删除失败");
				}
			} else {
				LogUtils.i("FtpUpdateApi", "FtpUpdateManager downloadFtpFile 文件不存在");
			}
		}
	}

	private void startDownload(VersionBean versionBean) {
		LogUtils.i("FtpUpdateApi", "FtpUpdateManager startDownload 开始下载任务,交由FtpDownloader处理更新,url: " + versionBean.getUrl());
		FtpSdkOperationStatistic.uploadDownloadApk(mContext, mEntrance);
		// The singleton is passed as the listener, so download results come back to
		// onPluginDownloadSucc.
		FtpDownloader.getInstance(mContext, mFtpUpdateManager).download(versionBean);
	}

	@Override
	public void onPluginDownloadSucc(VersionBean downloadEntity) {
		LogUtils.i("FtpUpdateApi", "FtpDownloader onPluginDownloadSucc: 更新本地下载情况");
		int versionCode = AppUtils.getAppVersionCode(mContext, mContext.getPackageName());
		mLocalDataModel.saveAppVersionCode(versionCode); // 先计录上一次打开时候的app版本号，当安装成功后，上报后需要更新该字段值
		changeFtpDownloadState(true);
	}

	/**
	 * The success flag written here is what isFtpDownloadSuccess reads on the data model.
	 */
	private void changeFtpDownloadState(boolean downloadSuccess) {
		mLocalDataModel.changeSpDownloadState(downloadSuccess);
	}

}
