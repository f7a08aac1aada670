package com.evrotia.commerce.ftpupdate.entity;

/**
 * What the version's "url" points at: an APK to download, or a store page.
 */
public enum VersionUrlType {
	APK(1),
	MARKET(2);

	private final int mValue;

	VersionUrlType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
