/*
 * Keeps pending statistics records in one Properties map per kind, each saved to its own file
 * under filesDir/stat_store with Java serialization. All four maps are read once, when the first
 * getInstance call builds the singleton. Each add writes the whole map for that kind back to its
 * file. A take call returns a snapshot of the map, and the matching clear empties the map and
 * saves it. Each map is locked on its own, so different kinds never wait on each other.
 */
package com.nordelor.coolsms.background.pro;

import android.content.Context;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.Loger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * The statistics records that wait to be sent, by kind (H, G, E and F), kept in files under
 * filesDir/stat_store so that records survive a restart. StatUploader adds records here and,
 * once the server took a kind, clears it.
 */
public class StatStore {

	private static final String TAG = "StatStore";
	private static final String DIR = "stat_store";
	private static StatStore instance;

	private final Properties hRecords;
	private final Properties gRecords;
	private final Properties eRecords;
	private final Properties fRecords;

	private StatStore() {
		hRecords = load("h");
		gRecords = load("g");
		eRecords = load("e");
		fRecords = load("f");
	}

	public static synchronized StatStore getInstance() {
		if (instance == null) {
			instance = new StatStore();
		}
		return instance;
	}

	public void addRecord(StatEntryH r) {
		// The key is the long id concatenated with the string, so id 7 and feature "send" give
		// "7send"; a second record with the same key replaces the first.
		add(hRecords, "h", r.id + r.feature, r);
	}

	public void addRecord(OldStatRecord r) {
		add(gRecords, "g", r.id + r.module, r);
	}

	public void addRecord(EventRecord r) {
		add(eRecords, "e", r.id + r.feature, r);
	}

	public void addRecord(ActionRecord r) {
		add(fRecords, "f", r.id + "" + r.functionId, r);
	}

	/** A copy of the waiting H records; they stay stored until clearHRecords. */
	public Properties takeHRecords() {
		return copy(hRecords);
	}

	public Properties takeGRecords() {
		return copy(gRecords);
	}

	public Properties takeERecords() {
		return copy(eRecords);
	}

	public void clearHRecords() {
		clear(hRecords, "h");
	}

	public void clearGRecords() {
		clear(gRecords, "g");
	}

	public void clearERecords() {
		clear(eRecords, "e");
	}

	/**
	 * Saving inside the lock keeps the file in step with the map when two threads add at the same
	 * time.
	 */
	private void add(Properties p, String name, String key, Object record) {
		synchronized (p) {
			p.put(key, record);
			save(p, name);
		}
	}

	/**
	 * The clone is taken under the lock, so a sender iterates over a stable snapshot while new
	 * records are still being added.
	 */
	private Properties copy(Properties p) {
		synchronized (p) {
			return (Properties) p.clone();
		}
	}

	private void clear(Properties p, String name) {
		synchronized (p) {
			p.clear();
			save(p, name);
		}
	}

	private static File file(String name) {
		Context ctx = MmsApp.getApplication();
		// Before the application exists there is no files directory, so load returns an empty map
		// and save does nothing.
		if (ctx == null) {
			return null;
		}
		File dir = new File(ctx.getFilesDir(), DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	private static Properties load(String name) {
		File f = file(name);
		if (f != null && f.isFile()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
				try {
					return (Properties) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Loger.w(TAG, "cannot read " + f + ": " + e);
			}
		}
		return new Properties();
	}

	private static void save(Properties p, String name) {
		File f = file(name);
		if (f == null) {
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
			try {
				out.writeObject(p);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Loger.w(TAG, "cannot write " + f + ": " + e);
		}
	}
}
