/*
 * A statistics record in the G layout that can be turned into ContentValues and rebuilt from them,
 * so it can be passed between processes through a content provider. The field-by-field constructor
 * maps its loosely named arguments onto the record fields. The ContentValues constructor reads the
 * keys that toContentValues writes and passes them back through that same constructor. The module
 * doubles as the option code, so only module is stored and the option code is restored from it.
 */
package com.nordelor.coolsms.background.pro;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A statistics record in the G layout (queue 6): like the H layout, with an int position,
 * ending with remark. The queue key is id + module (the option code).
 */
public class OldStatRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String module;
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
	public int position;
	public String relatedObject;
	public String adId;
	public String remark;

	/**
	 * Arguments map onto fields by position, not by name: times becomes optionResult, uid becomes
	 * channel, res becomes entrance, subValue becomes tabCategory, type becomes position, j
	 * becomes relatedObject, t becomes adId, funId becomes logId and bypass becomes remark.
	 */
	public OldStatRecord(long id, String date, int point, String clicked, String module, int times, int uid,
			String versionCode, String versionName, int res, int subValue, int type, String j, String t,
			int funId, String bypass) {
		this.id = id;
		this.time = date;
		this.functionId = point;
		this.sender = clicked;
		this.module = module;
		this.optionCode = module;
		this.optionResult = times;
		this.channel = uid;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.entrance = res;
		this.tabCategory = subValue;
		this.position = type;
		this.relatedObject = j;
		this.adId = t;
		this.logId = funId;
		this.remark = bypass;
	}

	/** Rebuilds a record from {@link #toContentValues()}. */
	public OldStatRecord(ContentValues v) {
		// Every key must be present, because a null from getAsLong or getAsInteger fails when it
		// is unboxed into a primitive parameter.
		this(v.getAsLong("id"), v.getAsString("time"), v.getAsInteger("functionId"), v.getAsString("sender"),
				v.getAsString("module"), v.getAsInteger("optionResult"), v.getAsInteger("channel"),
				v.getAsString("versionCode"), v.getAsString("versionName"), v.getAsInteger("entrance"),
				v.getAsInteger("tabCategory"), v.getAsInteger("position"), v.getAsString("relatedObject"),
				v.getAsString("adId"), v.getAsInteger("logId"), v.getAsString("remark"));
		// Set after the delegated constructor, which leaves enabled at its default of true.
		enabled = v.getAsBoolean("enabled");
	}

	/**
	 * No optionCode key is written; the ContentValues constructor restores it from module, so the
	 * two must stay equal.
	 */
	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("module", module);
		v.put("enabled", enabled);
		v.put("logId", logId);
		v.put("time", time);
		v.put("functionId", functionId);
		v.put("sender", sender);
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
		return v;
	}
}
