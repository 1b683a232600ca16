package com.pelrero.iptv.zappa.common;

import android.os.Debug;

/**
 * The app's logging, over android.util.Log. Messages below LEVEL are dropped.
 */
public class Log {

	private static final String TAG = "com.pelrero.iptv.zappa.common.Log";

	/**
	 * Lowest level that is written; DEBUG keeps debug logging on.
	 */
	private static final int LEVEL = android.util.Log.DEBUG;

	public static boolean isLoggable(int level) {
		return level >= LEVEL;
	}

	public static boolean debugOn() {
		return isLoggable(android.util.Log.DEBUG);
	}

	public static void v(String tag, String msg) {
		if (isLoggable(android.util.Log.VERBOSE)) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isLoggable(android.util.Log.DEBUG)) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}

	/**
	 * Writes the native and Java heap use to the debug log.
	 */
	public static void logHeap() {
		Runtime runtime = Runtime.getRuntime();
		d(TAG, "heap native=" + Debug.getNativeHeapAllocatedSize() / 1024 + "k java="
				+ (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "k of " + runtime.maxMemory() / 1024 + "k");
	}
}
