package com.syvato.notification.util;

/**
 * 时间工具类
 */
public class DateUtils {
	/**
	 * 某日期到某日期相差多少天
	 * 
	 * @param beforeDate
	 *            之前的日期
	 * @param afterDate
	 *            之后的日期
	 * @return
	 */
	public static long diffDays(long beforeDate, long afterDate) {
		// Integer division drops partial days before abs, so argument order does not matter; 25
		// hours gives 1.
		return Math.abs((afterDate - beforeDate) / (24 * 60 * 60 * 1000));
	}
}
