package com.nordelor.coolsms.background.pro;

import android.content.ContentValues;

/**
 * The record that StatisticsUploader builds for queues 0 and 4; an H-layout record
 * ({@link StatEntryH}), so StatUploader sends it as one. Arguments in the H field order: the
 * feature (optionCode) is also the queue key, type is the log id and uid the channel.
 */
public class StatEntry extends StatEntryH {

	private static final long serialVersionUID = 1L;

	public StatEntry(long id, String date, int functionId, String sender, String feature, int optionResult,
			int uid, String versionCode, String versionName, int entrance, int tabCategory, String position,
			String relatedObject, String adId, int type, String remark, String extra, String detail) {
		this.id = id;
		this.time = date;
		this.functionId = functionId;
		this.sender = sender;
		this.feature = feature;
		this.optionCode = feature;
		this.optionResult = optionResult;
		this.channel = uid;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.entrance = entrance;
		this.tabCategory = tabCategory;
		this.position = position;
		this.relatedObject = relatedObject;
		this.adId = adId;
		this.logId = type;
		this.remark = remark;
		this.extra = extra;
		this.detail = detail;
	}

	public StatEntry(ContentValues values) {
		super(values);
	}
}
