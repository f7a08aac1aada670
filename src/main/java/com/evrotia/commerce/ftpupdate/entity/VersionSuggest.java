package com.evrotia.commerce.ftpupdate.entity;

/**
 * How the server suggests showing an update: "suggest" 1 is a plain suggestion, shown as a
 * notification; any other value is forced (see VersionBean.getSuggestIsForced), shown as a dialog.
 */
public enum VersionSuggest {
	FTPNOTIFICATION(1),
	FTPDIALOG(2);

	private final int mValue;

	VersionSuggest(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static VersionSuggest getVersionSuggest(int suggest) {
		return suggest == FTPNOTIFICATION.mValue ? FTPNOTIFICATION : FTPDIALOG;
	}
}
