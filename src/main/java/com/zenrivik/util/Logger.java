/*
 * Builds tags by prefixing the class name, so "Camera2Api" becomes "zr_Camera2Api", and passes
 * each message unchanged to android.util.Log at info, debug or error level.
 */
package com.zenrivik.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log so every class logs under a tag of the library.
 */
public final class Logger {

	private static final String PREFIX = "zr_";

	public static String makeLogTag(String name) {
		return PREFIX + name;
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
