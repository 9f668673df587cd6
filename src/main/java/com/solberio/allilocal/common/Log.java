/*
 * Forwards info and error messages, with their tag, to android.util.Log at the matching level.
 */
package com.solberio.allilocal.common;

/**
 * Thin wrapper over android.util.Log. A null message is logged as "null" instead of throwing.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
