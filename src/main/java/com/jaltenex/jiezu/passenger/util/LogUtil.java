package com.jaltenex.jiezu.passenger.util;

import android.util.Log;

import com.jaltenex.jiezu.passenger.ui.BuildConfig;

/**
 * Writes the app's log lines under one tag. Debug lines are written only while BuildConfig.DEBUG
 * is set; warnings and errors are always written. A null message is logged as "null", because
 * Log refuses a null message.
 */
public class LogUtil {
	/**
	 * Every line of the app shares this tag, so one logcat filter shows them all.
	 */
	private static final String TAG = "Passenger";

	public static void debug(String msg) {
		// When DEBUG is false, nothing is built or written apart from this check.
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void debug(String msg, Exception e) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(msg), e);
		}
	}

	public static void warn(String msg, InterruptedException e) {
		// Written whatever DEBUG is, unlike the debug lines.
		Log.w(TAG, String.valueOf(msg), e);
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void error(String msg, Throwable t) {
		Log.e(TAG, String.valueOf(msg), t);
	}
}
