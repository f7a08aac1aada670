/*
 * Keeps a cached update-check JSON and its bookkeeping in one process-wide instance. The JSON
 * lives in a file in the app's files directory. The last server-access time, the download-success
 * flag and a package number live in shared preferences. getLocalVersionBean loads the preference
 * values on the calling thread, then reads and parses the file on the executor, and posts results
 * back through the caller's Handler as numeric messages. updateLocalDataModel writes a new JSON to
 * the same file on the executor and re-parses it into memory.
 */
package com.evrotia.commerce.ftpupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.jb.ga0.commerce.util.LogUtils;
import com.jb.ga0.commerce.util.io.MultiprocessSharedPreferences;
import com.evrotia.commerce.ftpupdate.entity.VersionBean;
import com.evrotia.commerce.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;

/**
 * <p/>
 * 本地配置数据模型
 */
public class LocalDataModel {
	public static final String TAG = "LocalDataModel";

	/**
	 * 记录服务器上一次返回的json的同时，mJsonStr也记录了这个json数据
	 */
	private VersionBean mVersonBean;

	/**
	 * 记录上一次从服务器获取json的时间
	 */
	private long mLastUpdateTime;

	/**
	 * 控制只有解析并且保存了一个json正常本地文件才可以实例化这个model，保证了本地json的可用性
	 */
	private boolean mCanInitLocalVersionInfo = false;

	/**
	 * Name of the shared preferences store opened in the constructor; every preference key below
	 * lives in it.
	 */
	private static final String LOCALINFOSP = "localVersionInfoSp";

	private static final String LASTUPDATETIME = "updatetime";

	/**
	 * Used as a file name in the files directory, not as a preference key; reading and writing
	 * both go through this one file.
	 */
	private static final String LOCALVERSIONINFO = "localVersionJson";

	private final long validDuration = 86400000; // 一天时间 1000*60*60*24 毫秒

	/**
	 * Filled from PACKAGENUMBER only in readFile; saveAppVersionCode writes the preference but
	 * leaves this field unchanged.
	 */
	private int mLastPackgeNumber;

	private static final String PACKAGENUMBER = "packageNumber";

	private static final String ISDOWNLOADSUCCESS = "isDownloadSuccess";

	/**
	 * In-memory copy of ISDOWNLOADSUCCESS; only changeSpDownloadState also persists it,
	 * setIsFtpDownloadSuccess alone does not.
	 */
	private boolean mIsFtpDownloadSuccess;

	private static LocalDataModel sLocalDataModel;

	/**
	 * Supplied on the first getInstance call; runs the file read in readFile and the file write in
	 * updateLocalDataModel.
	 */
	private ExecutorService mExecutorService;

	private SharedPreferences mSharedPreferences;

	public int getLastPackgeNumber() {
		return mLastPackgeNumber ;
	}

	public boolean isFtpDownloadSuccess() {
		return mIsFtpDownloadSuccess;
	}

	public void setIsFtpDownloadSuccess(boolean isFtpDownloadSuccess) {
		mIsFtpDownloadSuccess = isFtpDownloadSuccess;
	}

	/**
	 * When the file is missing, only message 2 is sent, synchronously, and preferences are not
	 * loaded, so the time, flag and package number keep their prior in-memory values.
	 */
	public void getLocalVersionBean(final Handler handler,
			final Context context) {
		final File filesDir = context.getFilesDir();
		final File localFile = new File(filesDir, LOCALVERSIONINFO);
		if (FileUtils.isFileExist(localFile.getAbsolutePath())) {
			// 保证只有目标文件存在的情况下才会进行读取
			LogUtils.i("FtpUpdateApi", LocalDataModel.TAG
						+ " 缓存文件存在,开始读取");
			final long currentTimeMillis = System.currentTimeMillis();
			readFile(localFile, handler, currentTimeMillis);
		} else {
			LogUtils.i("FtpUpdateApi", LocalDataModel.TAG
						+ " 缓存文件不存在,无法读取");
			handler.sendEmptyMessage(2);
		}
	}

	private void readFile(final File targetFile, final Handler handler, final long currentTimeMillis) {
		// 这里是初始化的时候从sp中获取的上次服务器访问的毫秒数,这里的currentTimeMillis是当前值
		setLastUpdateTime(mSharedPreferences.getLong(LASTUPDATETIME, 0));

		setIsFtpDownloadSuccess(mSharedPreferences.getBoolean(ISDOWNLOADSUCCESS, false));
		// Validity is fixed here on the calling thread, before the background read starts; with no
		// saved time the stored 0 makes the gap roughly the current epoch millis, far beyond a
		// day, so the result is false.
		final boolean valid = getIsValid(currentTimeMillis, mLastUpdateTime);
		setLastPackgeNumber(mSharedPreferences.getInt(PACKAGENUMBER, 0));

		LogUtils.i("FtpUpdateApi", LocalDataModel.TAG
                  + " readFile 现apk下载情况"
                  + isFtpDownloadSuccess());

		// The handler gets 2 first, then 1 only when valid, then exactly one of 4 or 3.
		Runnable ftpFileReadRunnable = new Runnable() {
			@Override
			public void run() {
				String jsonStr = FtpFileUtils.readFile(targetFile);
				// This may leave mVersonBean null when the file doesn't hold a JSON object; the
				// messages below are sent either way.
				initOrUpdateVersionBean(jsonStr);
				Runnable updateUiRunnable = new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(2);
						LogUtils.i("FtpUpdateApi", TAG
									+ " readFile 上次是否已经下载完成: "
									+ isFtpDownloadSuccess());
						if (valid) {
							handler.sendEmptyMessage(1);
						}
						// The flag is read when this runnable runs on the handler's thread, so a
						// changeSpDownloadState call made after readFile started is reflected
						// here.
						if (isFtpDownloadSuccess()) {
							handler.sendEmptyMessage(4);
						} else {
							handler.sendEmptyMessage(3);
						}
					}
				};
				handler.post(updateUiRunnable);
			}
		};

		mExecutorService.execute(ftpFileReadRunnable);
	}

	/**
	 * Replaces the in-memory bean each time, even with null, while mCanInitLocalVersionInfo only
	 * ever changes from false to true; once one usable JSON has been parsed, it stays true even if
	 * a later parse yields null or "{}".
	 */
	private void initOrUpdateVersionBean(String jsonStr) {
		setVersonBean(VersionBean.parseJsonStr(jsonStr));
		// parseJsonStr 在内容不是合法json时返回null
		if (mVersonBean != null && !mVersonBean.isEmptyJson()) {
				mCanInitLocalVersionInfo = true;
		}
	}

	@SuppressWarnings("unused")
	private boolean checkLocalFile(Context context, File targetFile) {
		boolean exist = true;
		if (!targetFile.exists()) {
			exist = false;
			LogUtils.i(
					"FtpUpdateApi",
					TAG + " checkLocalFile cann't find "
							+ targetFile.getName() + " in"
							+ targetFile.getParentFile().getAbsolutePath());
		}
		return exist;
	}

	/**
	 * 更新LocalDataModel中数据以及对于持久化数据
	 */
	public void updateLocalDataModel(final Context context,
			final VersionBean versionBean) {
		// A null bean and an empty JSON string are handled alike: nothing is written and no task
		// is submitted.
		final String jsonStr = versionBean != null ? versionBean.getJsonStr()
				: null;
		if (TextUtils.isEmpty(jsonStr)) {
			LogUtils.i("FtpUpdateApi",
					TAG + " updateLocalDataModel "
							+ "cann't update LocalDataModel,"
							+ "the version bean is null jsonstr");
		} else {

			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					File fileDir = context.getFilesDir();
					File targetFile = new File(fileDir, LOCALVERSIONINFO);
					try {
						// The file is written before the bean is replaced; if the output stream
						// cannot be opened, the FileNotFoundException skips the in-memory update.
						// The update time in preferences is not touched here; setSpLastUpdateTime
						// persists it separately.
						writeFile(targetFile, jsonStr);
						initOrUpdateVersionBean(jsonStr);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						LogUtils.e("FtpUpdateApi",
								TAG
										+ " updateLocalDataModel file write is fail");
					}
				}
			};
			mExecutorService.execute(runnable);
		}
	}

	private void writeFile(File targetFile, String jsonStr)
			throws FileNotFoundException {
		if (!targetFile.exists()) {
			try {
				targetFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Opening the stream truncates any previous contents, so the file holds only the new JSON,
		// encoded with the platform default charset.
		FileOutputStream stream = new FileOutputStream(targetFile);
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
		BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
		// An IOException while writing is logged here and not rethrown, so the caller still goes
		// on to parse and store the same string in memory.
		try {
			bufferedWriter.write(jsonStr);
			bufferedWriter.flush();
			LogUtils.i("FtpUpdateApi",
					TAG
							+ " updateLocalDataModel writeFile 完成新json数据写入");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				outputStreamWriter.close();
				bufferedWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param updateTime
	 *            上次访问服务器的时间
	 */
	private long calculateElapsTime(long updateTime) {
		// The absolute value keeps the result positive when the clock is behind updateTime, e.g.
		// now 1000 and updateTime 4000 gives 3000.
		return Math.abs(System.currentTimeMillis() - updateTime);
	}

	protected boolean getIsValid(long currentTimeMillis, long lastUpdateTime) {
		// Together with the next line, the window is effectively 86,398,000 ms, a day less 2
		// seconds: a gap of 86,399,000 passes this check but fails the next one (86,401,000 >=
		// 86,400,000), so the result is false.
		boolean boolean1 = Math.abs(currentTimeMillis - lastUpdateTime) < getValidDuration() ? true : false;
		boolean boolean2 = Math.abs(currentTimeMillis - lastUpdateTime) + 2000 >= getValidDuration() ? false : true;
		boolean isValidInThisMoment = boolean1 ? boolean2 : false;
		LogUtils.i("FtpUpdateApi",
					"上次访问 "
							+ lastUpdateTime
							+ " 与本次访问 "
							+ currentTimeMillis
							+ " 的时间差,currentTimeMillis-updateTime = "
							+ (currentTimeMillis - lastUpdateTime)
							+ " ,getIsValid 是否在有效期内,误差2秒计算为 "
							+ isValidInThisMoment);

		return isValidInThisMoment;
	}

	public long getElapsTime() {
		return calculateElapsTime(mLastUpdateTime);
	}

	public long getValidDuration() {
		return validDuration;
	}

	public VersionBean getVersonBean() {
		return mVersonBean;
	}

	public LocalDataModel setVersonBean(VersionBean vb) {
		mVersonBean = vb;
		return this;
	}

	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		mLastUpdateTime = lastUpdateTime;
		LogUtils.i("FtpUpdateApi", TAG
					+ " updateLocalDataModel 设置最后成功访问时间 "
					+ mLastUpdateTime);
	}

	public boolean canInitLocalVersionInfo() {
		if (mCanInitLocalVersionInfo)
			LogUtils.d("FtpUpdateApi",
					TAG + " canInitLocalVersionInfo "
							+ mCanInitLocalVersionInfo + " 成功初始化本地配置缓存");
		else
			LogUtils.d("FtpUpdateApi",
					TAG + " canInitLocalVersionInfo "
							+ mCanInitLocalVersionInfo + " 无法初始化本地配置缓存");
		return mCanInitLocalVersionInfo;
	}

	@Override
	public String toString() {
		return "LocalDataModel{" + "mCanInitLocalVersionInfo="
				+ mCanInitLocalVersionInfo + ", mVersonBean=" + mVersonBean
				+ ", mLastUpdateTime=" + mLastUpdateTime + '}';
	}

	public void changeSpDownloadState(boolean isDownloadSuccess) {
		setIsFtpDownloadSuccess(isDownloadSuccess);
		// apply writes asynchronously; the in-memory flag is already set on the line above, so
		// isFtpDownloadSuccess reflects the new value at once.
		mSharedPreferences.edit().putBoolean(ISDOWNLOADSUCCESS, isDownloadSuccess).apply();
		boolean booleanValue = mSharedPreferences.getBoolean(ISDOWNLOADSUCCESS, false);
		LogUtils.d("FtpUpdateApi", LocalDataModel.TAG + " changeSpDownloadState 设置SP中ISDOWNLOADSUCCESS为 " + isDownloadSuccess + "操作结果" + booleanValue);
	}

	public void setSpLastUpdateTime() {
		// Persists whatever mLastUpdateTime holds, so setLastUpdateTime must be called first for
		// the saved value to be the new access time.
		mSharedPreferences.edit().putLong(LASTUPDATETIME, mLastUpdateTime).apply();
	}

	private LocalDataModel(ExecutorService executorService, Context context) {
		mExecutorService = executorService;
		mSharedPreferences = MultiprocessSharedPreferences.getSharedPreferences(context, LOCALINFOSP, Context.MODE_PRIVATE);
	}

	/**
	 * The arguments are used only when the instance is first created; later calls return the
	 * existing instance and ignore them.
	 */
	public static LocalDataModel getInstance(ExecutorService executorService, Context context) {
		if (sLocalDataModel == null) {
			synchronized (LocalDataModel.class) {
				if (sLocalDataModel == null) {
					sLocalDataModel = new LocalDataModel(executorService, context);
				}
			}
		}
		return sLocalDataModel;
	}

    public void onDestory(){
    }

    public void setLastPackgeNumber(int packgeNumber){
		mLastPackgeNumber = packgeNumber;
    }

	/**
	 * Only persists the value; getLastPackgeNumber returns it after the next readFile loads it
	 * from preferences.
	 */
	public void saveAppVersionCode(int versionCode) {
		mSharedPreferences.edit().putInt(PACKAGENUMBER,versionCode).apply();
		LogUtils.d("FtpUpdateApi", LocalDataModel.TAG + " saveAppVersionCode 记录本次版本号:" + versionCode);
	}
}
