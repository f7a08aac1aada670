package com.evrotia.commerce.ftpupdate.entity;

/**
 * The outcome of a version request, by the HTTP status or failure code it ended with.
 */
public enum VersionRequestResult {
	SUCCESS(200),
	PARAM_ERROR(400),
	SERVER_ERROR(500),
	UNKNOWN(-1);

	private final int mCode;

	VersionRequestResult(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	public static VersionRequestResult getVersionRequestResult(int code) {
		for (VersionRequestResult r : values()) {
			if (r.mCode == code) {
				return r;
			}
		}
		return UNKNOWN;
	}
}
