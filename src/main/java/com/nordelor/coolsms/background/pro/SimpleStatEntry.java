package com.nordelor.coolsms.background.pro;

import java.io.Serializable;

/**
 * A counter record (queue 3), sent in the J layout: category (the function id), action (the
 * key), label (the channel), value, remark (the info), result (the version code) and extra (the
 * version name). The queue key is id + key.
 */
public class SimpleStatEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String key;
	public String time;
	public String category;
	public String action;
	public String label;
	public String value;
	public String remark;
	public String result;
	public String extra;

	public SimpleStatEntry(long id, String date, int uid, String versionCode, String versionName,
			int functionId, String key, String value, String info) {
		this.id = id;
		this.time = date;
		this.key = key;
		this.category = String.valueOf(functionId);
		this.action = key;
		this.label = String.valueOf(uid);
		this.value = value;
		this.remark = info;
		this.result = versionCode;
		this.extra = versionName;
	}
}
