/*
 * Builds statistics records from many public entry points and either queues them in memory for
 * batched upload or hands them to a content provider. Each builder stamps a record with the
 * current millisecond as its id, a formatted date, the uid and app version, then checks the
 * channel. If the channel equals ChannelConfig.channelName, the record goes into one of the static
 * Properties queues and a 30 s per-queue timer is started. That timer later calls the matching
 * StatUploader upload method, and drainPending hands out a queue's contents while emptying it.
 * Otherwise the record is inserted through BgDataProviderPro URIs, and a few paths skip both
 * routes and send a formatted line straight to StatisticsManager.
 */
package com.nordelor.coolsms.background.pro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.util.ChannelConfig;
import com.nordelor.coolsms.util.DateFormatUtil;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.GmailAccountProvider;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.RegionUtil;
import com.gau.go.gostaticsdk.StatisticsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class StatisticsUploader {
	/**
	 * Each queue has one Timer and TimerTask pair; a non-null timer means a delayed flush is
	 * pending for that queue, and the cancel methods reset both to null.
	 */
	private static Timer flushRecordTimer;
	private static TimerTask flushRecordTask;
	private static Timer flushOldRecordTimer;
	private static TimerTask flushOldRecordTask;
	private static Timer flushEventTimer;
	private static TimerTask flushEventTask;
	private static Timer flushActionTimer;
	private static TimerTask flushActionTask;
	private static Timer flushPostTimer;
	private static TimerTask flushPostTask;
	private static Timer flushFlagTimer;
	private static TimerTask flushFlagTask;

	public static int defaultType = 4;

	/**
	 * Maps "id + feature" to a StatEntry, so two records made in the same millisecond with the
	 * same feature share a key and the later one replaces the earlier.
	 */
	private static Properties pendingRecords = new Properties();

	/**
	 * Holds OldStatRecord values keyed by "id + module", filled by logRecordShort on the queued
	 * channel.
	 */
	private static Properties pendingOldRecords = new Properties();

	private static Properties pendingEvents = new Properties();

	/**
	 * Actions and flags are keyed by "id + functionId", events and post records by "id + feature";
	 * each is guarded by synchronizing on the Properties itself.
	 */
	private static Properties pendingActions = new Properties();
	/**
	 * Filled by logSimpleRecord and logCount; unlike the other queues, adding to it starts no
	 * timer and flushStats does not check it, so its entries leave only through drainPending type
	 * 3.
	 */
	private static Properties pendingSimpleEntries = new Properties();
	private static Properties pendingPostRecords = new Properties();
	private static Properties pendingFlags = new Properties();
	/**
	 * Each lock guards one queue's timer fields and its flushAgain flag. The flag is set when a
	 * record arrives while a flush is already pending, so the pending run restarts the wait
	 * instead of uploading.
	 */
	private static final Object lockRecords = new Object();
	private static boolean flushAgainRecords = false;
	private static final Object lockOldRecords = new Object();
	private static boolean flushAgainOldRecords = false;
	private static final Object lockEvents = new Object();
	private static boolean flushAgainEvents = false;
	private static final Object lockActions = new Object();
	private static boolean flushAgainActions = false;
	private static final Object lockPostRecords = new Object();
	private static boolean flushAgainPostRecords = false;
	private static final Object lockFlags = new Object();
	private static boolean flushAgainFlags = false;
	
	/**
	 * Returns a copy of one queue and empties it: 0 records, 1 events, 2 actions, 3 simple
	 * entries, 4 post records, 5 flags, 6 old records. Any other type returns a new empty
	 * Properties.
	 */
	public static Properties drainPending(int type) {
		Properties temp = new Properties();
		switch (type) {
		case 0:
			synchronized (pendingRecords) {
				// Cloning and clearing under the same lock means a record added by another thread
				// lands either in the returned copy or in the emptied queue, never lost between
				// them.
				temp = (Properties) pendingRecords.clone();
				pendingRecords.clear();
			}
			break;
		case 1:
			synchronized (pendingEvents) {
				temp = (Properties) pendingEvents.clone();
				pendingEvents.clear();
			}
			break;
		case 2:
			synchronized (pendingActions) {
				temp = (Properties) pendingActions.clone();
				pendingActions.clear();
			}
			break;
		case 3:
			synchronized (pendingSimpleEntries) {
				temp = (Properties) pendingSimpleEntries.clone();
				pendingSimpleEntries.clear();
			}
			break;
		case 4:
			synchronized (pendingPostRecords) {
				temp = (Properties) pendingPostRecords.clone();
				pendingPostRecords.clear();
			}
			break;
		case 5:
			synchronized (pendingFlags) {
				temp = (Properties) pendingFlags.clone();
				pendingFlags.clear();
			}
			break;
		case 6:
			synchronized (pendingOldRecords) {
				temp = (Properties) pendingOldRecords.clone();
				pendingOldRecords.clear();
			}
			break;
		}
		return temp;
	}
	

	
	/** The tab value of the theme store in store statistics. */
	public static final int TAB_THEME = 1;

	/**
	 * Shorthand for logEvent, which records point 620 with the tag and a count of 1.
	 */
	public static void upload(String event, String tag) {
		logEvent(event, tag);
	}

	/**
	 * Shorthand for logEventWithValue, which records point 619 with value in the result slot.
	 */
	public static void upload(String event, int value, String tag) {
		logEventWithValue(event, value, tag);
	}

	/** A push message statistic: message id, event, position, display type, action type, pid. */
	public static void upload(String messageId, String event, String position, String dType,
			String actionType, String pid) {
		// The three numeric strings are parsed by toInt, so "3" becomes 3 while a null or
		// non-numeric string such as "top" becomes -1; pid fills the p6 slot and p7 is null.
		logCountEvent(messageId, event, toInt(position), toInt(dType), toInt(actionType), pid, null);
	}

	/**
	 * These wrappers differ only in name: every one passes straight to logEvent(event, tag) or
	 * logEvent(event).
	 */
	public static void recordEvent(String event, String tag) {
		logEvent(event, tag);
	}

	public static void uploadEvent(String event, String tag) {
		logEvent(event, tag);
	}

	public static void logErrorEvent(String event, String tag) {
		logEvent(event, tag);
	}

	public static void logSubjectMatch(String event, String tag) {
		logEvent(event, tag);
	}

	public static void logWithVersion(String event, String tag) {
		logEvent(event, tag);
	}

	public static void logClickEvent(String event) {
		logEvent(event);
	}

	public static void logClick(String event) {
		logEvent(event);
	}

	/**
	 * Both entrance wrappers log point 619 with the entrance number in the value slot.
	 */
	public static void logEntrance(String event, int entrance, String tag) {
		logEventWithValue(event, entrance, tag);
	}

	public static void reportEntrance(String event, int entrance, String tag) {
		logEventWithValue(event, entrance, tag);
	}

	/**
	 * These seven-argument wrappers all forward unchanged to logCountEvent, which posts a point
	 * 647 record with a count of 1.
	 */
	public static void recordEvent(String action, String feature, int p3, int p4, int p5, String p6, String p7) {
		logCountEvent(action, feature, p3, p4, p5, p6, p7);
	}

	public static void logDetailedEvent(String action, String feature, int p3, int p4, int p5, String p6, String p7) {
		logCountEvent(action, feature, p3, p4, p5, p6, p7);
	}

	public static void logStickerEvent(String action, String feature, int p3, int p4, int p5, String p6, String p7) {
		logCountEvent(action, feature, p3, p4, p5, p6, p7);
	}

	public static void reportEvent(String action, String feature, int p3, int p4, int p5, String p6, String p7) {
		logCountEvent(action, feature, p3, p4, p5, p6, p7);
	}

	public static void logRecord(String action, String feature, int p3, int p4, int p5, String p6, String p7) {
		logCountEvent(action, feature, p3, p4, p5, p6, p7);
	}

	public static void reportDataRecord(String action, String feature, int p3, int p4, int p5, String p6, String p7) {
		logCountEvent(action, feature, p3, p4, p5, p6, p7);
	}

	public static void reportThemeClick(String action, String feature, int p3, int p4, int p5, String p6, String p7) {
		logCountEvent(action, feature, p3, p4, p5, p6, p7);
	}

	/**
	 * A purchase: the product, the operation code (j005), the result (1 bought, 0 not), the
	 * entrance and the order reference.
	 */
	public static void reportEvent(String product, String code, int result, int entrance, String order) {
		// Unlike logCountEvent, the result goes into the count slot, entrance into the next int,
		// -1 and "-1" fill the two slots after it, and the order reference lands where
		// logCountEvent puts p6.
		postRecord(647, product, code, result, entrance, -1, "-1", order, null, 103, null, null,
				PackageUtil.getVersionTag(MmsApp.getApplication()));
	}

	/**
	 * Every five-argument purchase wrapper below just calls reportEvent(product, code, result,
	 * entrance, order).
	 */
	public static void reportDataRecord(String product, String code, int result, int entrance, String order) {
		reportEvent(product, code, result, entrance, order);
	}

	public static void logPurchaseEvent(String product, String code, int result, int entrance, String order) {
		reportEvent(product, code, result, entrance, order);
	}

	public static void reportPurchaseEvent(String product, String code, int result, int entrance, String order) {
		reportEvent(product, code, result, entrance, order);
	}

	public static void reportPurchaseRecord(String product, String code, int result, int entrance, String order) {
		reportEvent(product, code, result, entrance, order);
	}

	/**
	 * Any parse failure, including a null argument, which Integer.parseInt rejects with
	 * NumberFormatException, yields -1 rather than an exception.
	 */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Hands every timed queue that holds records to StatUploader now instead of after its 30 s
	 * wait.
	 */
	public static void flushStats() {
		boolean any;
		// For each queue, emptiness is read under the queue lock, the pending timer is cancelled
		// (which also clears its flushAgain flag), and only a non-empty queue triggers an upload.
		synchronized (pendingRecords) {
			any = !pendingRecords.isEmpty();
		}
		cancelFlushRecords();
		if (any)
			StatUploader.getInstance().uploadHRecords();
		// The same three steps repeat for old records, events, actions, post records and flags,
		// each calling its own StatUploader upload method.
		synchronized (pendingOldRecords) {
			any = !pendingOldRecords.isEmpty();
		}
		cancelFlushOldRecords();
		if (any)
			StatUploader.getInstance().uploadGRecords();
		synchronized (pendingEvents) {
			any = !pendingEvents.isEmpty();
		}
		cancelFlushEvents();
		if (any)
			StatUploader.getInstance().uploadERecords();
		synchronized (pendingActions) {
			any = !pendingActions.isEmpty();
		}
		cancelFlushActions();
		if (any)
			StatUploader.getInstance().uploadFRecords();
		synchronized (pendingPostRecords) {
			any = !pendingPostRecords.isEmpty();
		}
		cancelFlushPostRecords();
		if (any)
			StatUploader.getInstance().uploadType4Records();
		synchronized (pendingFlags) {
			any = !pendingFlags.isEmpty();
		}
		cancelFlushFlags();
		if (any)
			StatUploader.getInstance().uploadType5Records();
	}

	/**
	 *
	 * 注释: 写log<br>
	 */
	public static void logEvent(String str, String tag) {
		// Sends point 620 through logRecordShort with the event name as module, times 1, no value,
		// the tag in the t slot and function id 20.
		logRecordShort(620, null, str, 1, -1, -1, -1,
				null, tag, 20, null);
	}

	public static void logEvent(String str) {
		logEvent(str, null);
	}

	/**
	 *
	 * 注释: 记录事件 <br>
	 */
	public static void logEventWithTag(String record, String tag) {
		// Produces exactly the same record as logEvent(record, tag).
		logRecordShort(620, null, record, 1, -1, -1, -1,
				null, tag, 20, null);
	}

	/**
	 *
	 * 注释: 记录事件，标签和值 <br>
	 */
	public static void logEventWithValue(String record, int value, String tag) {
		// Point 619 differs from 620 by carrying the given value in the res slot.
		logRecordShort(619, null, record, 1, value,
				-1, -1, null, tag, 20, null);
	}

	/**
	 *
	 * 注释: 纯粹记录事件 <br>
	 */
	public static void logSimpleEvent(String record) {
		// Same point 619 record as logEventWithValue, but with no value and no tag.
		logRecordShort(619, null, record, 1, -1,
				-1, -1, null, null, 20, null);
	}

	public static void logNotice(String notice) {
		// Point 622 with the notice text in the tab9 slot and type 41.
		logRecord(622, null, null, 1, -1, -1, -1,
				null, notice, 41, null, null, null);
	}

	/**
	 * Builds a StatEntry and routes it by channel. On the queued channel it goes to
	 * pendingRecords; otherwise it is inserted at UPLOAD_URI.
	 */
	public static void logRecord(int functionId, String tab2, String tab3,
			int tab4, int tab5, int tab6, int tab7, String tab8, String tab9,
			int type, String tab10, String tab11, String tab12) {
		long id = System.currentTimeMillis();
		// The pattern writes zeros in the time part, so these records carry only the day while the
		// id keeps the exact millisecond.
		String date = DateFormatUtil.formatNow("yyyy-MM-dd 00:00:00");
		// tab7 is turned into its decimal string, so -1 becomes "-1".
		StatEntry record = new StatEntry(id, date, functionId,
				tab2, tab3, tab4, AppConfig.getUid(),
				AppConfig.getAppVersionCodeString(),
				AppConfig.getAppVersionName(), tab5, tab6, tab7 + "", tab8,
				tab9, type, tab10, tab11, tab12);
		// The channel comparison is the single switch between batching in memory and writing
		// through the content provider.
		if (ChannelConfig.channelName.equals(ChannelConfig.getInstance()
				.getChannel())) {
			enqueueRecord(record);
		} else {
			Context ctx = MmsApp.getApplication();
			// Without an application context the record is dropped; an exception from the insert
			// is swallowed, so a failed write is silent.
			if (ctx != null) {
				ContentValues values = record.toContentValues();
				try {
					ContentResolver resolver = ctx.getContentResolver();
					resolver.insert(BgDataProviderPro.UPLOAD_URI, values);
				} catch (Exception e) {
				}
			}
		}
	}

	public static void enqueueRecord(StatEntry rec) {
		synchronized (pendingRecords) {
			// Example: id 1234 with feature "send" gives key "1234send"; a null feature gives
			// "1234null".
			String key = rec.id + rec.feature;
			pendingRecords.put(key, rec);
		}

		// Scheduled after the lock is released so the queue lock and the timer lock are never held
		// together here.
		scheduleFlushRecords();
	}

	/**
	 * 注释: 写log<br>
	 */
	public static void logRecordShort(int point, String clicked, String module,
			int times, int res, int subValue, int type, String j,
			String t, int funId, String bypass) {
		// Mirrors logRecord but builds an OldStatRecord and targets OLD_URI or pendingOldRecords;
		// its date is also day-only.
		long id = System.currentTimeMillis();
		String date = DateFormatUtil.formatNow("yyyy-MM-dd 00:00:00");
		OldStatRecord record = new OldStatRecord(id, date, point,
				clicked, module, times, AppConfig.getUid(),
				AppConfig.getAppVersionCodeString(),
				AppConfig.getAppVersionName(), res, subValue, type, j, t,
				funId, bypass);
		if (ChannelConfig.channelName.equals(ChannelConfig.getInstance()
				.getChannel())) {
			enqueueRecord(record);
		} else {
			Context ctx = MmsApp.getApplication();
			if (ctx != null) {
				ContentValues values = record.toContentValues();
				try {
					ContentResolver resolver = ctx.getContentResolver();
					resolver.insert(BgDataProviderPro.OLD_URI, values);
				} catch (Exception e) {
				}
			}
		}
	}

	public static void enqueueRecord(OldStatRecord rec) {
		synchronized (pendingOldRecords) {
			// Keyed by module rather than feature, since OldStatRecord is what logEvent fills.
			String key = rec.id + rec.module;
			pendingOldRecords.put(key, rec);
		}
		scheduleFlushOldRecords();
	}

	/**
	 * Events are queued only through this overload; no builder in this class creates an
	 * EventRecord.
	 */
	public static void enqueueRecord(EventRecord rec) {
		synchronized (pendingEvents) {
			String key = rec.id + rec.feature;
			pendingEvents.put(key, rec);
		}

		scheduleFlushEvents();
	}

	public static void logTaggedEvent(String featureCode, String feature) {
		// Passes an empty action object, so the record carries "" in that slot.
		reportDataRecord(featureCode, feature, "");
	}

	/**
	 * Sends one point 617 record immediately, ignoring the channel and the queues. The count goes
	 * in the third int slot, p3 in the next, and the Gmail account from GmailAccountProvider fills
	 * the tab9 slot.
	 */
	public static void reportRecord(String action, String feature, int count,
			int p3, String p4) {
		long id = System.currentTimeMillis();
		String date = DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss");
		StatEntry record = new StatEntry(id, date, 617, action,
				feature, count, AppConfig.getUid(),
				AppConfig.getAppVersionCodeString(),
				AppConfig.getAppVersionName(), p3, 0, p4, null,
				GmailAccountProvider.getGmailAccount(MmsApp.getApplication()), 59,
				null, null, PackageUtil.getVersionInfo());
		// StatUploader formats the record into a line that is handed straight to
		// StatisticsManager.
		StringBuffer sb = new StringBuffer();
		StatUploader.getInstance().appendHFullLine(record, sb);
		StatisticsManager.getInstance(MmsApp.getMmsApp()).upLoadStaticData(sb.toString());
	}

	public static void reportFeatureData(String featureCode, String feature,
			String actionObject) {
		reportDataRecord(featureCode, feature, actionObject);
	}

	public static void reportDataRecord(String featureCode, String feature,
			String actionObject) {

		long id = System.currentTimeMillis();
		String date = DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss");
		// Point 618, type 45: feature is placed before featureCode in the constructor, the count
		// is fixed at 1 and the time uses the full clock pattern.
		StatEntry record = new StatEntry(id, date, 618, feature,
				featureCode, 1, AppConfig.getUid(),
				AppConfig.getAppVersionCodeString(),
				AppConfig.getAppVersionName(), 0, 0, "0", null, actionObject,
				45, null, null, PackageUtil.getVersionInfo());
		StringBuffer sb = new StringBuffer();
		StatUploader.getInstance().appendHFullLine(record, sb);
		// This overload also passes type 45 and point 618 alongside the line.
		StatisticsManager.getInstance(MmsApp.getMmsApp())
				.upLoadStaticData(45, 618, sb.toString());
	}

	public static void logCountEvent(String action, String feature,
			int p3, int p4, int p5, String p6, String p7) {
		// The caller's p3, p4 and p5 move one slot over into postRecord's p4, p5 and p6, with p5
		// turned into a string; the count is fixed at 1 and the action object is the version tag.
		postRecord(647, action, feature, 1, p3, p4, p5 + "",
				p6, p7, 103, null, null, PackageUtil.getVersionTag(MmsApp
						.getApplication()));
	}

	public static void postRecord(int statId, String action, String feature,
			int p3, int p4, int p5, String p6, String p7, String p8,
			int statActId, String bypass, String momId, String actionObj) {
		// Builds a StatEntry with full clock time and routes it by channel, either to
		// pendingPostRecords or to POST_URI. A null p6 becomes the string "null" through the + ""
		// concatenation.
		long id = System.currentTimeMillis();
		String date = DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss");
		StatEntry record = new StatEntry(id, date, statId, action,
				feature, p3, AppConfig.getUid(),
				AppConfig.getAppVersionCodeString(),
				AppConfig.getAppVersionName(), p4, p5, p6 + "", p7, p8,
				statActId, bypass, momId, actionObj);

		if (ChannelConfig.channelName.equals(ChannelConfig.getInstance()
				.getChannel())) {
			enqueuePostRecord(record);
		}
		else {
			Context ctx = MmsApp.getApplication();
			// As in logRecord, a missing context drops the record and insert errors are swallowed.
			if (ctx != null) {
				ContentValues values = record.toContentValues();
				try {
					ContentResolver resolver = ctx.getContentResolver();
					resolver.insert(BgDataProviderPro.POST_URI, values);
				} catch (Exception e) {
				}
			}
		}
	}

	public static void enqueuePostRecord(StatEntry rec) {
		synchronized (pendingPostRecords) {
			// Post records are kept apart from pendingRecords and flushed by their own timer
			// through uploadType4Records.
			String key = rec.id + rec.feature;
			pendingPostRecords.put(key, rec);
		}

		scheduleFlushPostRecords();
	}

	public static void enqueueRecord(FlagRecord rec) {
		synchronized (pendingFlags) {
			// Flag records key on functionId and are flushed through uploadType5Records.
			String key = rec.id + rec.functionId;
			pendingFlags.put(key, rec);
		}

		scheduleFlushFlags();
	}

	public static void enqueueRecord(ActionRecord rec) {
		synchronized (pendingActions) {
			// Action records key on functionId and are flushed through uploadFRecords.
			String key = rec.id + rec.functionId;
			pendingActions.put(key, rec);
		}

		scheduleFlushActions();
	}

	public static void logCount(String key, String value) {
		// Records point 621 as a key/value pair with no extra info.
		logSimpleRecord(621, key, value, null);
	}

	public static void logSimpleRecord(int functionId, String key,
			String value, String info) {
		long id = System.currentTimeMillis();
		String date = DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss");
		// Uses the full clock pattern; there is no channel check, so these entries are always
		// queued.
		SimpleStatEntry entry = new SimpleStatEntry(id, date,
				AppConfig.getUid(), AppConfig.getAppVersionCodeString(),
				AppConfig.getAppVersionName(), functionId, key, value, info);
		// Resolves to the SimpleStatEntry overload, which queues without scheduling a flush.
		enqueueRecord(entry);
	}

	public static void enqueueRecord(SimpleStatEntry rec) {
		synchronized (pendingSimpleEntries) {
			// Key is "id + key", for example "1234count".
			String key = rec.id + rec.key;
			pendingSimpleEntries.put(key, rec);
		}
	}

	/**
	 * Clears the flushAgain flag and stops both timer and task, nulling them so the next schedule
	 * call creates a fresh Timer. It is also called from inside the running task, where
	 * Timer.cancel lets the current run finish.
	 */
	private static void cancelFlushRecords() {
		synchronized (lockRecords) {
			flushAgainRecords = false;
			if (flushRecordTimer != null) {
				flushRecordTimer.cancel();
				flushRecordTimer = null;
			}

			if (flushRecordTask != null) {
				flushRecordTask.cancel();
				flushRecordTask = null;
			}
		}
	}

	/**
	 * Debounces uploads: the queue is uploaded only at the end of a 30 s window in which no record
	 * arrived. Example: a record at 0 s schedules a run at 30 s, and a record at 10 s sets the
	 * flag. At 30 s the run restarts the wait to 60 s, and with nothing new it uploads at 60 s.
	 */
	private static void scheduleFlushRecords() {
		synchronized (lockRecords) {
			if (flushRecordTimer != null) {
				// A flush is already pending, so this record only asks that pending run to wait
				// again.
				flushAgainRecords = true;
			} else {
				flushRecordTimer = new Timer();
				flushRecordTask = new TimerTask() {
					public void run() {
						boolean empty = false;
						synchronized (pendingRecords) {
							empty = pendingRecords.isEmpty();
						}
						// A record arrived during the window, so the wait is restarted and nothing
						// is uploaded yet.
						if (flushAgainRecords) {
							cancelFlushRecords();
							scheduleFlushRecords();
						} else {
							// An empty queue skips the upload but still falls through to clear the
							// timer.
							if (!empty)
								StatUploader.getInstance().uploadHRecords();
							synchronized (lockRecords) {
								// Records that arrived while the upload ran set the flag; reading
								// it under the lock before cancelling ensures they get a new 30 s
								// window rather than being stranded.
								boolean again = flushAgainRecords;
								cancelFlushRecords();
								if (again)
									scheduleFlushRecords();
							}
						}
					}
				};
				// A single delayed run, not a repeating one; the task itself decides whether to
				// reschedule.
				flushRecordTimer.schedule(flushRecordTask,
						30000L);
			}
		}
	}

	/**
	 * Same reset as cancelFlushRecords, for the old-record queue.
	 */
	private static void cancelFlushOldRecords() {
		synchronized (lockOldRecords) {
			flushAgainOldRecords = false;
			if (flushOldRecordTimer != null) {
				flushOldRecordTimer.cancel();
				flushOldRecordTimer = null;
			}

			if (flushOldRecordTask != null) {
				flushOldRecordTask.cancel();
				flushOldRecordTask = null;
			}
		}
	}

	/**
	 * Same 30 s debounce as scheduleFlushRecords, uploading old records through uploadGRecords.
	 */
	private static void scheduleFlushOldRecords() {
		synchronized (lockOldRecords) {
			if (flushOldRecordTimer != null) {
				flushAgainOldRecords = true;
			} else {
				flushOldRecordTimer = new Timer();
				flushOldRecordTask = new TimerTask() {
					public void run() {
						boolean empty = false;
						synchronized (pendingOldRecords) {
							empty = pendingOldRecords.isEmpty();
						}
						if (flushAgainOldRecords) {
							cancelFlushOldRecords();
							scheduleFlushOldRecords();
						} else {
							if (!empty)
								StatUploader.getInstance().uploadGRecords();
							synchronized (lockOldRecords) {
								boolean again = flushAgainOldRecords;
								cancelFlushOldRecords();
								if (again)
									scheduleFlushOldRecords();
							}
						}
					}
				};
				flushOldRecordTimer.schedule(flushOldRecordTask,
						30000L);
			}
		}
	}

	/**
	 * Same reset, for the event queue.
	 */
	private static void cancelFlushEvents() {
		synchronized (lockEvents) {
			flushAgainEvents = false;
			if (flushEventTimer != null) {
				flushEventTimer.cancel();
				flushEventTimer = null;
			}

			if (flushEventTask != null) {
				flushEventTask.cancel();
				flushEventTask = null;
			}
		}
	}

	/**
	 * Same debounce, uploading events through uploadERecords.
	 */
	private static void scheduleFlushEvents() {
		synchronized (lockEvents) {
			if (flushEventTimer != null) {
				flushAgainEvents = true;
			} else {
				flushEventTimer = new Timer();
				flushEventTask = new TimerTask() {
					public void run() {
						boolean empty = false;
						synchronized (pendingEvents) {
							empty = pendingEvents.isEmpty();
						}
						if (flushAgainEvents) {
							cancelFlushEvents();
							scheduleFlushEvents();
						} else {
							if (!empty)
								StatUploader.getInstance().uploadERecords();
							synchronized (lockEvents) {
								boolean again = flushAgainEvents;
								cancelFlushEvents();
								if (again)
									scheduleFlushEvents();
							}
						}
					}
				};
				flushEventTimer.schedule(flushEventTask,
						30000L);
			}
		}
	}

	/**
	 * Same reset, for the action queue.
	 */
	private static void cancelFlushActions() {
		synchronized (lockActions) {
			flushAgainActions = false;
			if (flushActionTimer != null) {
				flushActionTimer.cancel();
				flushActionTimer = null;
			}

			if (flushActionTask != null) {
				flushActionTask.cancel();
				flushActionTask = null;
			}
		}
	}

	/**
	 * Same debounce, uploading actions through uploadFRecords.
	 */
	private static void scheduleFlushActions() {
		synchronized (lockActions) {
			if (flushActionTimer != null) {
				flushAgainActions = true;
			} else {
				flushActionTimer = new Timer();
				flushActionTask = new TimerTask() {
					public void run() {
						boolean empty = false;
						synchronized (pendingActions) {
							empty = pendingActions.isEmpty();
						}
						if (flushAgainActions) {
							cancelFlushActions();
							scheduleFlushActions();
						} else {
							if (!empty)
								StatUploader.getInstance().uploadFRecords();
							synchronized (lockActions) {
								boolean again = flushAgainActions;
								cancelFlushActions();
								if (again)
									scheduleFlushActions();
							}
						}
					}
				};
				flushActionTimer.schedule(flushActionTask,
						30000L);
			}
		}
	}

	/**
	 * Same reset, for the post-record queue.
	 */
	private static void cancelFlushPostRecords() {
		synchronized (lockPostRecords) {
			flushAgainPostRecords = false;
			if (flushPostTimer != null) {
				flushPostTimer.cancel();
				flushPostTimer = null;
			}

			if (flushPostTask != null) {
				flushPostTask.cancel();
				flushPostTask = null;
			}
		}
	}

	/**
	 * Same debounce, uploading post records through uploadType4Records.
	 */
	private static void scheduleFlushPostRecords() {
		synchronized (lockPostRecords) {
			if (flushPostTimer != null) {
				flushAgainPostRecords = true;
			} else {
				flushPostTimer = new Timer();
				flushPostTask = new TimerTask() {
					public void run() {
						boolean empty = false;
						synchronized (pendingPostRecords) {
							empty = pendingPostRecords.isEmpty();
						}
						if (flushAgainPostRecords) {
							cancelFlushPostRecords();
							scheduleFlushPostRecords();
						} else {
							if (!empty)
								StatUploader.getInstance().uploadType4Records();
							synchronized (lockPostRecords) {
								boolean again = flushAgainPostRecords;
								cancelFlushPostRecords();
								if (again)
									scheduleFlushPostRecords();
							}
						}
					}
				};
				flushPostTimer.schedule(flushPostTask,
						30000L);
			}
		}
	}

	/**
	 * Same reset, for the flag queue.
	 */
	private static void cancelFlushFlags() {
		synchronized (lockFlags) {
			flushAgainFlags = false;
			if (flushFlagTimer != null) {
				flushFlagTimer.cancel();
				flushFlagTimer = null;
			}

			if (flushFlagTask != null) {
				flushFlagTask.cancel();
				flushFlagTask = null;
			}
		}
	}

	/**
	 * Same debounce, uploading flags through uploadType5Records.
	 */
	private static void scheduleFlushFlags() {
		synchronized (lockFlags) {
			if (flushFlagTimer != null) {
				flushAgainFlags = true;
			} else {
				flushFlagTimer = new Timer();
				flushFlagTask = new TimerTask() {
					public void run() {
						boolean empty = false;
						synchronized (pendingFlags) {
							empty = pendingFlags.isEmpty();
						}
						if (flushAgainFlags) {
							cancelFlushFlags();
							scheduleFlushFlags();
						} else {
							if (!empty)
								StatUploader.getInstance().uploadType5Records();
							synchronized (lockFlags) {
								boolean again = flushAgainFlags;
								cancelFlushFlags();
								if (again)
									scheduleFlushFlags();
							}
						}
					}
				};
				flushFlagTimer.schedule(flushFlagTask,
						30000L);
			}
		}
	}

	/**
	 * 注释:抽查用户使用 <br>
	 */
	public static void reportStartupCounts() {
		// Every value below goes through logCount into pendingSimpleEntries; each section catches
		// its own Throwable, so a failure skips only that section.
		MmsApp app = MmsApp.getMmsApp();
		// 1.抽查用户数数值为1
		logCount("count", "1");
		// 2.双卡统计
		try {
			// The slot number is padded to two digits when below 10, so 3 becomes "03" while 12
			// stays "12"; "00" is logged when the column check is false.
			if (DualSimUtil.getSubIdColumn()) {
				int slot = DualSimUtil.getSimIdColumn();
				if (slot < 10) {
					StatisticsUploader.logCount("dual_sim_nn",
							"0" + String.valueOf(slot));
				} else {
					StatisticsUploader.logCount("dual_sim_nn",
							String.valueOf(slot));
				}
			} else {
				StatisticsUploader.logCount("dual_sim_nn", "00");
			}
		} catch (Throwable tb) {
		}
		// 3.群发功能开启统计
		try {
			// Nothing is logged when group messaging is off. Otherwise "1" or "2" is logged for
			// the US country code and "11" or "22" for others, with the lower code used when no
			// own number is found.
			boolean isGroupOn = MmsConfig.isGroupMessageEnabled(app);
			if (isGroupOn) {
				String phoneNumber = AddressHelper.getAddress();
				boolean isUsCountry = "us".equals(DeviceUtils
						.getCountryCode());
				if (TextUtils.isEmpty(phoneNumber)) {
					if (isUsCountry) {
						StatisticsUploader.logCount("group_message", "1");
					} else {
						StatisticsUploader.logCount("group_message", "11");
					}
				} else {
					if (isUsCountry) {
						StatisticsUploader.logCount("group_message", "2");
					} else {
						StatisticsUploader.logCount("group_message", "22");
					}
				}
			}
		} catch (Throwable tb) {
		}
		// 4.上传通知栏常驻使用手机的联系人数量
		CustomPreference mcustompre = CustomPreference.getInstance(app);
		// The preference is set and committed before the contacts are counted, so this section
		// runs at most once per stored preference, even if counting fails afterwards.
		boolean isUploadContacts = mcustompre.getBoolean("pref_key_notify_contact_upload", false);
		if (!isUploadContacts) {
			mcustompre.putBoolean("pref_key_notify_contact_upload", true);
			mcustompre.commit(app);
			int contactCount = PackageUtil.getContactCount();
			// Buckets: 0 or less gives "00", 1–5 "01", 6–10 "02", 11–15 "03", 16 and above "04";
			// for example 7 contacts gives "02".
			if (contactCount <= 0) {// 异常数量记为"00"
				StatisticsUploader.logCount("notify_contacts", "00");
			} else if (contactCount >= 1 && contactCount <= 5) {
				StatisticsUploader.logCount("notify_contacts", "01");
			} else if (contactCount >= 6 && contactCount <= 10) {
				StatisticsUploader.logCount("notify_contacts", "02");
			} else if (contactCount >= 11 && contactCount <= 15) {
				StatisticsUploader.logCount("notify_contacts", "03");
			} else {
				StatisticsUploader.logCount("notify_contacts", "04");
			}
		}
	}
	
	
	/**
	 * Joins 17 values into one line, separated by "||" and ended by CRLF; a null value is written
	 * as the text "null".
	 */
	public static String buildRecordLine(int type, String deviceId,
			String deviceName, String goid,
			String localRegion, String userId,
			String version, String package_type,
			String time,
			String dayTime, String sdkVersion,
			String countryCode, String gpsCountryCode,
			String gpsCity, String isoCountry,
			String simCountry, String result) {
		StringBuffer sb = new StringBuffer();
		sb.append(type).append("||");
		sb.append(deviceId).append("||");
		sb.append(deviceName).append("||");
		sb.append(goid).append("||");
		sb.append(localRegion).append("||");
		sb.append(userId).append("||");
		sb.append(version).append("||");
		sb.append(package_type).append("||");
		sb.append(time).append("||");
		sb.append(dayTime).append("||");
		sb.append(sdkVersion).append("||");
		sb.append(countryCode).append("||");
		sb.append(gpsCountryCode).append("||");
		sb.append(gpsCity).append("||");
		sb.append(isoCountry).append("||");
		sb.append(simCountry).append("||");
		// The last field ends with CRLF instead of a separator, so lines can be concatenated one
		// per record.
		sb.append(result).append("\r\n");
		return sb.toString();
	}
	
	public static void uploadReport(String description, String phoneNumber,
			String threadId, String stage, String threadType,
			String updateTime) {
		try {
			// Type 27 with package type "6". Description fills the sdkVersion slot and the
			// country-code slot is null. Phone number, thread id, stage, update time and thread
			// type then fill the gpsCountryCode, gpsCity, isoCountry, simCountry and result slots
			// in that order.
			String contentLine = buildRecordLine(27, DeviceUtils.getDeviceId(MmsApp.getApplication()), DeviceUtils.getDeviceModel(), StatisticsManager
					.getGOID(MmsApp.getApplication()),
					RegionUtil.getCountryCode(), AppConfig.getUidString(), AppConfig.getAppVersionName(),
					"6", DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss"),
					formatTimestamp(System.currentTimeMillis()), description, null, phoneNumber,
					threadId, stage, updateTime, threadType);
			if (!TextUtils.isEmpty(contentLine)) {
				StatisticsManager.getInstance(MmsApp.getApplication())
						.upLoadStaticData(contentLine);
			}
		} catch (Throwable tb) {
		}
	}
	
	/**
	 * Produces eight date digits, an underscore and six time digits in the default locale.
	 */
	private static String formatTimestamp(long time) {
		Date currentTime = new Date(time);
		// A new formatter per call keeps concurrent callers from sharing one SimpleDateFormat,
		// which is not safe for shared use across threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		return format.format(currentTime);
	}
}
