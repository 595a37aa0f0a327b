package io.selrerix.android.core;

import android.util.Log;

/**
 * The SDK's service-wide settings that LogUtil reads.
 */
public final class SelreRixService {
	/** Whether the SDK writes any log at all. */
	public static boolean logEnabled = true;
	/** The lowest android.util.Log level that is written. */
	public static int logLevel = Log.WARN;
}
