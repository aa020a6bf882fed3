/*
 * Static wrapper over android.util.Log in which one process-wide flag gates debug and info output,
 * while warnings and errors are always written; AnalyzeAppDelegate sets the flag from manifest
 * meta-data.
 */
package com.drarania.unity.analytics;

import android.util.Log;

/**
 * Debug and info output is only written when verbose logging is enabled.
 */
public final class AnalyticsLogger {

	/**
	 * Starts off, so debug and info calls made before setVerbose(true) are dropped.
	 */
	private static boolean sEnableVerbose = false;

	public static void setVerbose(boolean enable) {
		sEnableVerbose = enable;
	}

	public static boolean getVerbose() {
		return sEnableVerbose;
	}

	public static void debug(String tag, String message) {
		if (!sEnableVerbose)
			return;
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		if (!sEnableVerbose)
			return;
		Log.i(tag, message);
	}

	public static void warning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
