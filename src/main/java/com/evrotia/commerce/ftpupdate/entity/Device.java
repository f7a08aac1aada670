package com.evrotia.commerce.ftpupdate.entity;

/**
 * The device facts sent with a version request. The field names are the JSON keys (JsonUtil
 * writes them by reflection; the caller renames versionNumber to version_number).
 */
public class Device {
	private final String local;
	private final int cid;
	private final int versionNumber;
	private final String lang;
	private final String aid;
	private final int platform;
	private final boolean gp;

	public Device(String local, int cid, int versionNumber, String lang, String aid, int platform, boolean gp) {
		this.local = local;
		this.cid = cid;
		this.versionNumber = versionNumber;
		this.lang = lang;
		this.aid = aid;
		this.platform = platform;
		this.gp = gp;
	}
}
