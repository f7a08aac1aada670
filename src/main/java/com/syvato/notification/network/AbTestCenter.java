/*
 * Supplies a fixed A/B test service base location through a static getter.
 */
package com.syvato.notification.network;

public class AbTestCenter {

	private static String url = "http://abtest.example/abtestcenter/";

	public static String getUrl() {
		return url;
	}
}
