/*
 * Reads wall-clock milliseconds and converts a gap between two readings to seconds.
 */
package com.lc.ibps.base.framework.id;

/**
 * 系统时钟
 */
public class SystemClock {

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * @return 两个毫秒时间之差，单位秒
	 */
	public static double diff(long now, long then) {
		// Example: now 5500 and then 1000 give 4.5.
		return (now - then) / 1000d;
	}
}
