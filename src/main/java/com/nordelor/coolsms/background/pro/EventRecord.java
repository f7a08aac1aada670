package com.nordelor.coolsms.background.pro;

import java.io.Serializable;

/**
 * A statistics event (queue 1), written in the same layout as OldStatRecord. The queue key is
 * id + feature.
 */
public class EventRecord implements Serializable {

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
	public int position;
	public String relatedObject;
	public String adId;
	public String remark;
}
