package com.nordelor.coolsms.background.pro;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A statistics record in the H layout (queues 0 and 4). StatUploader writes its fields in this
 * order: logId, device id, time, functionId, sender, optionCode, optionResult, region, channel,
 * versionCode, versionName, entrance, tabCategory, position, GOID, relatedObject, adId, remark,
 * extra, detail. The queue key is id + feature.
 */
public class StatEntryH implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String feature;
	public boolean enabled = true;
	public int logId;
	public String time;
	public int functionId;
	public String sender;
	public String optionCode;
	public int optionResult;
	public int channel;
	public String versionCode;
	public String versionName;
	public int entrance;
	public int tabCategory;
	public String position;
	public String relatedObject;
	public String adId;
	public String remark;
	public String extra;
	public String detail;

	public StatEntryH() {
	}

	/** Rebuilds a record from {@link #toContentValues()}. */
	public StatEntryH(ContentValues v) {
		id = v.getAsLong("id");
		feature = v.getAsString("feature");
		enabled = v.getAsBoolean("enabled");
		logId = v.getAsInteger("logId");
		time = v.getAsString("time");
		functionId = v.getAsInteger("functionId");
		sender = v.getAsString("sender");
		optionCode = v.getAsString("optionCode");
		optionResult = v.getAsInteger("optionResult");
		channel = v.getAsInteger("channel");
		versionCode = v.getAsString("versionCode");
		versionName = v.getAsString("versionName");
		entrance = v.getAsInteger("entrance");
		tabCategory = v.getAsInteger("tabCategory");
		position = v.getAsString("position");
		relatedObject = v.getAsString("relatedObject");
		adId = v.getAsString("adId");
		remark = v.getAsString("remark");
		extra = v.getAsString("extra");
		detail = v.getAsString("detail");
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("feature", feature);
		v.put("enabled", enabled);
		v.put("logId", logId);
		v.put("time", time);
		v.put("functionId", functionId);
		v.put("sender", sender);
		v.put("optionCode", optionCode);
		v.put("optionResult", optionResult);
		v.put("channel", channel);
		v.put("versionCode", versionCode);
		v.put("versionName", versionName);
		v.put("entrance", entrance);
		v.put("tabCategory", tabCategory);
		v.put("position", position);
		v.put("relatedObject", relatedObject);
		v.put("adId", adId);
		v.put("remark", remark);
		v.put("extra", extra);
		v.put("detail", detail);
		return v;
	}
}
