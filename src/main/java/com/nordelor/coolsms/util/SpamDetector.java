/*
 * Tracks whether long SMS bodies in a thread alternate between ending with a space and not, and
 * keeps a per-number state in the "friends" table. detect() handles an incoming message: when the
 * number is unknown, or its stored state is not 0, checkThread looks for four alternations in
 * recent inbox bodies and records the number with state 0. When the state is already 0,
 * checkAlternating sets it to 1 once the two newest bodies break the pattern. adjustTrailingSpace
 * adds or removes a final space on outgoing text, judged against the newest long sent body.
 * FriendStore keeps table rows in a lazily loaded in-memory list and writes under
 * SyncDbHelper.lock.
 */
package com.nordelor.coolsms.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.data.SyncDbHelper;

import java.util.ArrayList;

public class SpamDetector {
	
	/**
	 * Shared by the Java length checks and the SQL filters, so messages shorter than this never
	 * count toward any pattern.
	 */
	private static int minBodyLength = 10;
	private static int segmentThreshold = 1;

	private static boolean isLongEnough(String body) {
		return body.length() >= minBodyLength;
	}

	public static boolean detect(Context context, String addr, String body, long threadId, int backendId) {
		
		// Short bodies are rejected before the address lookup, so a body under ten characters
		// never reaches the database.
		if (addr == null || !isLongEnough(body))
			return false;
		Recipient r = Recipient.get(addr, true);
		// Analysis only proceeds when the recipient's address differs from its normalized form;
		// otherwise the message is not flagged.
		if (r == null || r.getAddress() == null || r.getAddress().contentEquals(r.getNormalizedAddress()))
			return false;
		Friend f = findFriend(addr);

		if (f != null) {
			// A number already at state 0 is only rechecked and the call returns false, so detect
			// returns true only from checkThread, and only for a body ending in a space.
			if (f.state == 0) {
				checkAlternating(context, f, threadId, backendId);
				return false;
			} else {
				if (body.endsWith(" "))
					return checkThread(context, f, addr, threadId, backendId, 4);
				else
					return false;
			}
		} else {
			if (body.endsWith(" "))
				return checkThread(context, null, addr, threadId, backendId, 4);
			else
				return false;
		}

	}
	
	public static String adjustTrailingSpace(Context context, String addr, String body, long threadId, int backendId) {
		
		if (addr == null || !isLongEnough(body))
			return body;
		
		// check message segments
		int[] b = SmsMessage.calculateLength(body, false); 
		// The text is left unchanged unless at least two code units remain in the current segment,
		// so adding a space cannot spill into another segment.
		if (b[2] <= segmentThreshold) // int msgCount, int codeUnitCount, int codeUnitsRemaining
			return body;
		
		Recipient r = Recipient.get(addr, true);
		if (r == null || r.getAddress() == null || r.getAddress().contentEquals(r.getNormalizedAddress()))
			return body;
		
		Cursor cur = null;
		
		try {
			cur = SmsMmsDbManager.query
					(
							context, 
							Telephony.Sms.Sent.CONTENT_URI,
							new String[]{ "body" },
							"(length(body) >= " + minBodyLength + ") and " + "(thread_id = " + threadId + ")",
							null, 
							"date DESC limit 5",
							backendId
					);
			if (cur != null) {
				if (cur.moveToFirst()) {
					// Only the newest long sent body decides; every branch returns on that row.
					// The SQL filter already drops short bodies, so the Java length check is a
					// second guard.
					do {
						String olderBody = cur.getString(0);
						if (!isLongEnough(olderBody)) // skip short one
							continue;
						// The four cases are: previous spaced and new spaced, one space is
						// removed; previous spaced and new plain, unchanged; previous plain and
						// new spaced, unchanged; both plain, a space is appended.
						if (olderBody.endsWith(" ")) { // last sent char was space
							if (body.endsWith(" ")) // this message also ends with space. remove last char.
								body = body.substring(0, body.length() - 1);
							else
								return body; // no need to check further. Nothing to change.
						} else { // last sent char was NOT space.
							if (body.endsWith(" ")) // this message ends with space. Nothing to change.
								return body;
							else
								body += " "; // this message doesn't end with space. Add trailing space.
						}
						return body;
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			Loger.e("Detector", Loger.getStackTraceString(e));
		} finally {
			if (cur != null)
				cur.close();
		}
		
		// Also reached when the thread has no sent rows or the query fails, in which case the body
		// comes back unchanged.
		return body;
	}

	/**
	 * Walks inbox bodies from newest to oldest. Each pair must be a spaced body followed by an
	 * unspaced one, and two spaced or two unspaced in a row end the check with false. Newest-first
	 * S, N, S, N, S, N, S, N reaches count 4 on the eighth body. That marks the number with state
	 * 0, either updating f or inserting a new record flagged as reported.
	 */
	private static boolean checkThread(Context context, Friend f, String addr, long threadId, int backendId,
			int targetCount) {
		
		Cursor cur = null;
		try {
			cur = SmsMmsDbManager.query(context, Telephony.Sms.Inbox.CONTENT_URI,
					new String[] { "body" },
					"(length(body) >= " + minBodyLength + ") and " + "(thread_id = " + threadId + ")", null,
					"date DESC limit 15", backendId);
			if (cur != null) {
				int count = 0;
				boolean isLastSpaced = false;
				// At most 15 rows are read, so no more than seven full pairs can be counted.
				if (cur.moveToFirst()) {
					do {
						String s = cur.getString(0);
						if (!isLongEnough(s))
							continue;
						if (s.endsWith(" ")) {
							if (isLastSpaced)
								return false;
							else
								isLastSpaced = true;
						} else {
							if (!isLastSpaced)
								return false;
							else {
								count++;
								if (count >= targetCount) {
									if (f != null) {
										f.state = 0;
										FriendStore.getInstance().updateFriend(f);
									} else {
										ArrayList<Friend> list = new ArrayList<Friend>();
										Friend newF = new Friend();
										newF.number = addr;
										newF.reported = true;
										newF.state = 0;
										list.add(newF);
										FriendStore.getInstance().addFriends(list);
									}

									return true;
								}
								isLastSpaced = false;
							}
						}
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			Loger.e("Detector", Loger.getStackTraceString(e));
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	/**
	 * Compares only the two newest long inbox bodies. Matching endings (both spaced or both plain)
	 * set state 1 and return true; differing endings return false. The same happens when fewer
	 * than two long bodies exist. The caller ignores the result.
	 */
	private static boolean checkAlternating(Context context, Friend f, long threadId, int backendId) {
		
		Cursor cur = null;
		try {
			cur = SmsMmsDbManager.query(context, Telephony.Sms.Inbox.CONTENT_URI,
					new String[] { "body" },
					"(length(body) >= " + minBodyLength + ") and " + "(thread_id = " + threadId + ")", null,
					"date DESC limit 15", backendId);
			if (cur != null) {
				int count = 0;
				boolean[] isLastSpaced = new boolean[2];
				if (cur.moveToFirst()) {
					do {
						String s = cur.getString(0);
						if (!isLongEnough(s))
							continue;
						// count stays at 0 or 1 when indexing, because the check below returns as
						// soon as it reaches 2.
						isLastSpaced[count] = s.endsWith(" ");
						count++;
						if (count >= 2) {
							if (isLastSpaced[0] && isLastSpaced[1] || !isLastSpaced[0] && !isLastSpaced[1]) {
								f.state = 1;
								FriendStore.getInstance().updateFriend(f);
								return true;
							} else {
								return false;
							}
						}
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			Loger.e("Detector", Loger.getStackTraceString(e));
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	private static class Friend {
		public String number = "";
		public boolean reported = false;
		public long date = 0;
		public long times = 0;
		/**
		 * Set to 0 when an alternating pattern is found and to 1 when it is broken.
		 */
		public int state = 0;
	}

	/**
	 * Holds a single instance whose list is filled from the friends table on first use. Each write
	 * goes to the table and updates this list.
	 */
	private static class FriendStore {
		private ArrayList friends;

		private static FriendStore instance = null;

		public static FriendStore getInstance() {
			if (instance == null)
				instance = new FriendStore();
			return instance;
		}

		public class FriendIterator {
			private int index = 0;

			public SpamDetector.Friend next() {
				SpamDetector.Friend f;
				// Reads the live list by position and returns null once the end is passed, which
				// callers use to stop the loop.
				if (this.index < FriendStore.this.friends.size()) {
					f = (SpamDetector.Friend) FriendStore.this.friends.get(this.index);
					this.index += 1;
				} else {
					f = null;
				}
				return f;
			}
		}

		FriendStore() {
			this.friends = new ArrayList();

			synchronized (SyncDbHelper.lock) {
				SyncDbHelper instance = null;
				Cursor cur = null;
				try {
					instance = SyncDbHelper.getInstance();
					cur = instance.getReadableDatabase().query(
							"friends",
							new String[] { "number", "reported", "times", "date", "state" },
							null, null, null, null, null);
					if (cur != null) {
						if (cur.moveToFirst()) {
							do {
								Friend f = new Friend();
								f.number = cur.getString(0);
								// The column stores 0 for true and 2 for false, matching the
								// writes below; any value other than 2 loads as true.
								f.reported = cur.getInt(1) != 2;
								f.times = cur.getInt(2);
								f.date = cur.getLong(3);
								f.state = cur.getInt(4);
								this.friends.add(f);
							} while (cur.moveToNext());
						}
					}
				} catch (Exception e) {
					Loger.e("Detector", Loger.getStackTraceString(e));
				} finally {
					if (cur != null)
						cur.close();
					// The helper is closed after every operation, so each call reopens the
					// database.
					if (instance != null)
						instance.close();
				}
			}
		}

		public FriendIterator iterator() {
			return new FriendIterator();
		}

		public void addFriends(ArrayList<Friend> list) {
			synchronized (SyncDbHelper.lock) {
				SyncDbHelper instance = null;
				SQLiteDatabase db = null;
				try {
					instance = SyncDbHelper.getInstance();
					db = instance.getWritableDatabase();
					db.beginTransaction();
					boolean exists;
					// A number is skipped when PhoneNumberUtils.compare matches it to a cached
					// entry. Because the cache grows as rows are inserted, a repeated number later
					// in the same list is skipped too. All inserts share one transaction, which is
					// rolled back by endTransaction unless marked successful.
					for (int i = 0; i < list.size(); i++) {
						exists = false;
						for (int j = 0; j < this.friends.size(); j++) {
							if (PhoneNumberUtils.compare(list.get(i).number,
									((Friend) this.friends.get(j)).number)) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							ContentValues values = new ContentValues();
							values.put("number", list.get(i).number);
							values.put("state", list.get(i).state);
							values.put("times", list.get(i).times);
							values.put("date", list.get(i).date);
							values.put("reported", list.get(i).reported ? 0 : 2);
							db.insert("friends", null, values);
							this.friends.add(list.get(i));
						}

					}

					db.setTransactionSuccessful();
				} catch (Exception e) {
					Loger.e("Detector", Loger.getStackTraceString(e));
				} finally {
					if (db != null)
						db.endTransaction();
					if (instance != null)
						instance.close();
				}
			}
		}

		public void updateFriend(Friend f) {
			synchronized (SyncDbHelper.lock) {
				SyncDbHelper instance = null;
				try {
					instance = SyncDbHelper.getInstance();
					SQLiteDatabase db = instance.getWritableDatabase();
					String nOld = f.number;
					// contains uses Friend's inherited equals, which is reference identity. A
					// different object for the same number replaces the cached entry, and the
					// cached entry's stored number is used in the WHERE clause so the row is found
					// even when formatting differs.
					if (!this.friends.contains(f)) {
						boolean exists = false;
						int i;
						for (i = 0; i < this.friends.size(); i++) {
							if (PhoneNumberUtils.compare(f.number, ((Friend) this.friends.get(i)).number)) {
								nOld = ((Friend) this.friends.get(i)).number;
								this.friends.remove(i);
								this.friends.add(f);
								exists = true;
								break;
							}
						}
						if (!exists) {
							Loger.e("Detector", "updateFriend Not Exist");
							// An unmatched number is logged and nothing is written.
							return;
						}
					}
					ContentValues values = new ContentValues();
					values.put("number", f.number);
					values.put("state", f.state);
					values.put("times", f.times);
					values.put("date", f.date);
					values.put("reported", f.reported ? 0 : 2);
					db.update("friends", values, "number = ?", new String[] { nOld });
				} catch (Exception e) {
					Loger.e("Detector", Loger.getStackTraceString(e));
				} finally {
					if (instance != null)
						instance.close();
				}
			}
		}
	}

	private static Friend findFriend(String addr) {
		if (addr != null) {
			FriendStore.FriendIterator iter = FriendStore.getInstance().iterator();

			// Linear scan returning the first entry whose number PhoneNumberUtils.compare matches,
			// so differently formatted forms of one number are treated as the same.
			for (SpamDetector.Friend f = iter.next(); f != null; f = iter.next()) {
				if (PhoneNumberUtils.compare(addr, f.number)) {
					return f;
				}
			}
		}
		return null;
	}
}
