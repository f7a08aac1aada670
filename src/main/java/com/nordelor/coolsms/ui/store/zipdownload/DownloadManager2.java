/*
 * Process-wide singleton that starts and tracks theme and sticker zip downloads. State and
 * progress are keyed by a ThemeDetail's author string; SegmentedDownloader instances are keyed by
 * the download URL taken from getLanguage. startDownload runs a DownloadTask2, which gets its
 * downloader from getDownloader. Downloaders post to the main-looper handler, which reports
 * progress or, on completion, finishes the file: it renames a free theme or unzips a sticker, then
 * notifies DownloadTarget listeners whose key matches. A missing state reads as 1, a started
 * download is 2 and one that has reported progress is 3.
 */
package com.nordelor.coolsms.ui.store.zipdownload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.sticker.StickerUtils;
import com.nordelor.coolsms.util.FileUtils2;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class DownloadManager2 {

	private static DownloadManager2 instance;// 单例模式
	/**
	 * Download URL to SegmentedDownloader; getDownloader reuses an entry, so each URL has at most
	 * one downloader.
	 */
	private Map downloadThreads = new HashMap();
	/**
	 * Author key to last reported percentage, 0 to 100.
	 */
	private Map progress = new HashMap();
	private HashSet listeners = new HashSet();
	private Context context;
	private Map states = new HashMap();

	/**
	 * what 1 carries a progress report (type, downloadUrl, compeleteSize, fileSize,
	 * contentInfoBO); what 2 carries a ThemeDetail whose download is removed and reported
	 * complete.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				int type = data.getInt("type");

				String downUrl = data.getString("downloadUrl");
				data.getString("localFile");
				int compeleteSize = data.getInt("compeleteSize");
				int fileSize = data.getInt("fileSize");
				ThemeDetail contentInfo = (ThemeDetail) data
						.getSerializable("contentInfoBO");
				// The author is the key for state, progress and listeners, so a report without
				// one, or with an unknown size, is dropped.
				if (fileSize <= 0 || TextUtils.isEmpty(contentInfo.getAuthor())) {
					break;
				}
				// Completion. The downloader is reset and dropped and 100 is sent to the listeners
				// before they are removed, so each receives the final value.
				if (compeleteSize >= fileSize) {
					if (downloadThreads.get(downUrl) != null) {
						((SegmentedDownloader) downloadThreads.get(downUrl))
								.reset();
					}
					downloadThreads.remove(downUrl);
					notifyProgress(contentInfo.getAuthor(), 100);
					removeListeners(contentInfo.getAuthor());
					registerFinishNotifier(context, contentInfo);

					progress.put(contentInfo.getAuthor(), 100);
					states.remove(contentInfo.getAuthor());

					String apkFile;
					String newPath;

					// Free themes were saved under the temporary name from startDownload and are
					// renamed to author + ".coolsmstheme".
					if (contentInfo.isFree()) {
						// 命名好。
						apkFile = ImageStorage.getThemeDirPath()
								+ contentInfo.getAuthor() + ".coolsmstheme";
						newPath = ImageStorage.getThemeDirPath()
								+ "coolsmstheme" + contentInfo.getPackageName();
						new File(newPath).renameTo(new File(apkFile));
					} else {
						// 解压缩文件
						newPath = ImageStorage.getStickerDirPath()
								+ "coolsmssticker"
								+ contentInfo.getPackageName();
						try {
							String zipFile = contentInfo.getAuthor()
									+ ".coolsmssticker";
							FileUtils2.unzip(newPath,
									ImageStorage.getStickerDirPath() + "unzip", zipFile);
							// 更新表情的状态，下载完成
							StickerUtils.updateStickerState();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Removes the file under the download name; for a renamed theme nothing is
					// left under that path any more.
					FileUtils2.deleteFile(newPath);
				} else {
					// Not finished yet, so only the percentage and state are updated.
					updateProgress(fileSize, compeleteSize, contentInfo
							.getAuthor(), type);
				}
				break;
			case 2:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					ThemeDetail info = (ThemeDetail) bundle
							.getSerializable("contentInfoBO");
					if (info != null) {
						// Downloader lookup uses getLanguage because that field is the URL key
						// used in startDownload.
						removeDownload(info.getAuthor(), info.getLanguage());
						notifyComplete(info.getAuthor());
					}
				}

				break;
			}
		}
	};

	private DownloadManager2() {
		context = MmsApp.getApplication();
	}

	public static synchronized DownloadManager2 getInstance() {
		if (instance == null) {
			instance = new DownloadManager2();
		}
		return instance;
	}

	/**
	 * Only a download in state 1 (never started or since removed) is started, so repeated taps do
	 * not launch a second task. The local path must match the one rebuilt in the handler, or the
	 * rename or unzip finds no file.
	 */
	public synchronized void startDownload(ThemeDetail content, int threadCount) {
		if (ImageStorage.isExternalStorageMounted()) {
			if (getState(content.getAuthor()) == 1) {

				final String localPath;
				final String downLoadUrl = content.getLanguage();

				states.put(content.getAuthor(), 2);
				progress.put(content.getAuthor(), 0);
				notifyProgress(content.getAuthor(), 0);

				if (content.isFree()) {
					// 预先设置好文件名
					localPath = ImageStorage.getThemeDirPath()
							+ "coolsmstheme" + content.getPackageName();
				} else {
					localPath = ImageStorage.getStickerDirPath()
							+ "coolsmssticker"
							+ content.getPackageName();
				}

				DownloadTask2 task = new DownloadTask2(content, threadCount);
				task.execute(new String[] { downLoadUrl, localPath, "1" });
				
			}
		} else {
			Toast.makeText(context, "sdcard error ", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only updates themes already tracked, so a late progress report cannot bring back a removed
	 * or cancelled download.
	 */
	public synchronized void setState(String theme, int state) {
		if (states.get(theme) != null) {
			states.put(theme, state);
		}
	}

	/**
	 * Pauses every downloader and forgets all state, progress and listeners, so later reports for
	 * these downloads change no state.
	 */
	public synchronized void cancelAll() {
		this.clearListeners();
		states.clear();
		clearProgress();
		Iterator iterator = downloadThreads.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			SegmentedDownloader downloader = (SegmentedDownloader) entry
					.getValue();
			downloader.pause();

		}
		downloadThreads.clear();
	}

	public synchronized void removeDownload(String theme, String mUrl) {
		states.remove(theme);
		progress.remove(theme);
		if (downloadThreads.get(mUrl) != null) {
			((SegmentedDownloader) downloadThreads.get(mUrl)).pause();
		}
		downloadThreads.remove(mUrl);
	}

	/**
	 * A null or unknown key reads as 1, the idle state that startDownload requires.
	 */
	public synchronized int getState(String downloadingTheme) {
		int state = 1;// 状态
		if (downloadingTheme != null) {
			Integer state2 = (Integer) states.get(downloadingTheme);
			state = state2 == null ? 1
					: state2.intValue();
		}
		return state;
	}

	public synchronized void registerFinishNotifier(Context context,
			ThemeDetail item) {
		DownloadFinishNotifier.notifyFinished(context, item.getAuthor());
	}

	private synchronized void dismissNotification(Context context) {

	}

	/**
	 * Rounds to two decimals, then to a whole percent. Example: 1 of 3 bytes gives "0.33" and
	 * p=33. US symbols keep the decimal point a dot, so parseDouble works in locales that use a
	 * comma. The progress entry is only updated if startDownload created it.
	 */
	public synchronized void updateProgress(int fileSize, int completeSize,
			String theme, int type) {
		double compe = (double) completeSize / (double) fileSize;
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(
				new Locale("en", "US")));
		String external = df.format(compe);
		int p = (int) Math.round(Double.parseDouble(external) * 100);
		// 全局进度
		notifyProgress(theme, p);
		// 设置每个theme下载的进度
		if (progress.get(theme) != null) {
			progress.put(theme, p);
		}
		// 更改下载的状态
		setState(theme, 3);

		if (type == 2) {
			dismissNotification(context);
		}
	}

	// 这个时候就要给外面的imageview更新进度条了
	public synchronized void notifyProgress(String theme, int progress) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			DownloadTarget downloadTarget = (DownloadTarget) iterator.next();
			String targetKey = downloadTarget.getTargetKey();

			if (targetKey != null && targetKey.equals(theme)) {
				downloadTarget.onProgress(theme, progress);
			}
		}
	}

	public synchronized void notifyComplete(String theme) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			DownloadTarget downloadTarget = (DownloadTarget) iterator.next();
			String targetKey = downloadTarget.getTargetKey();

			if (targetKey != null && targetKey.equals(theme)) {
				downloadTarget.onComplete(theme);
			}
		}
	}

	public synchronized void clearProgress() {
		if (progress != null) {
			progress.clear();
		}
	}

	public synchronized void addListener(DownloadTarget downloadTarget) {
		listeners.add(downloadTarget);
	}

	public synchronized void removeListener(DownloadTarget downloadTarget) {
		listeners.remove(downloadTarget);
	}

	/**
	 * Matches are collected first and removed afterwards, because removing from the set while
	 * iterating it would throw ConcurrentModificationException.
	 */
	public synchronized void removeListeners(String targetKey) {
		HashSet temp = new HashSet();
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			DownloadTarget downloadTarget = (DownloadTarget) iterator.next();
			String targetKeyTemp = downloadTarget.getTargetKey();

			if (targetKeyTemp != null && targetKeyTemp.equals(targetKey)) {
				temp.add(downloadTarget);
			}
		}
		Iterator innerIterator = temp.iterator();
		while (innerIterator.hasNext()) {
			removeListener((DownloadTarget) innerIterator.next());
		}
	}

	public synchronized void clearListeners() {
		listeners.clear();
	}

	/**
	 * Returns the existing downloader for a URL when one is tracked; the other arguments only
	 * matter when a new one is created.
	 */
	public synchronized SegmentedDownloader getDownloader(String downLoadUrl,
			String localPath, int type, ThemeDetail contentInfoBO, int threadCount) {
		SegmentedDownloader downloader;
		if (downloadThreads.containsKey(downLoadUrl)) {
			downloader = (SegmentedDownloader) downloadThreads.get(downLoadUrl);
		} else {
			downloader = new SegmentedDownloader(downLoadUrl, localPath, type,
					context, handler, contentInfoBO, threadCount);
			downloadThreads.put(downLoadUrl, downloader);
		}
		return downloader;
	}
}
