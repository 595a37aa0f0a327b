package io.selrerix.android.log;

import android.util.Log;

import io.selrerix.android.core.SelreRixService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Static wrapper that routes SDK messages to android.util.Log.
 */
public final class LogUtil {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM.dd_HH:mm:ss_SSS");
	private static ArrayList<String> logBuffer = new ArrayList<String>();
	private static boolean pendingFlush = false;
	private static boolean initialized = false;

	public static void init() {
	}

	public static void release() {
	}

	public static void reset() {
	}

	public static void start() {
	}

	public static void stop() {
	}

	public static void pause() {
	}

	public static void resume() {
	}

	public static void flush() {
	}

	public static void error(String module, String message) {
		// Output needs both the service-wide switch and the level threshold; every line goes under
		// the "SelreRix" tag with the module in brackets.
		if (SelreRixService.logEnabled && isLoggable(Log.ERROR))
			Log.e("SelreRix", "[" + module + "] " + message);
	}

	public static void error(String module, String message, Throwable excp) {
		if (SelreRixService.logEnabled && isLoggable(Log.ERROR))
			Log.e("SelreRix", "[" + module + "] " + message, excp);
	}

	public static void warn(String module, String message, Throwable excp) {
		if (SelreRixService.logEnabled && isLoggable(Log.WARN))
			Log.w("SelreRix", "[" + module + "] " + message, excp);
	}

	public static void debug(String module, String message) {
		if (SelreRixService.logEnabled && isLoggable(Log.DEBUG))
			Log.d("SelreRix", "[" + module + "] " + message);
	}

	// A message is logged when its level is at or above the service's threshold.
	private static boolean isLoggable(int level) {
		// Levels are android.util.Log constants, so with logLevel set to Log.WARN (5), ERROR (6)
		// and WARN pass while DEBUG (3) is dropped.
		if (level >= SelreRixService.logLevel) {
			return true;
		}
		return false;
	}
}
