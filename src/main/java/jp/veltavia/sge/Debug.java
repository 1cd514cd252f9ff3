package jp.veltavia.sge;

import android.util.Log;

/**
 * Debug log output; everything goes to android.util.Log under one tag while the switch given to
 * SGE's constructor is on.
 */
public final class Debug {
	private static final String TAG = "SGE";
	/**
	 * Only SGE's constructor writes this; until an SGE exists it is false, so nothing is logged.
	 */
	static boolean debug;

	private Debug() {
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void logV(String msg) {
		if (debug) Log.v(TAG, msg);
	}

	public static void logD(String msg) {
		if (debug) Log.d(TAG, msg);
	}

	public static void logI(String msg) {
		if (debug) Log.i(TAG, msg);
	}

	public static void logE(String msg) {
		if (debug) Log.e(TAG, msg);
	}

	public static void printStackTrace(Exception e) {
		if (debug) Log.e(TAG, Log.getStackTraceString(e));
	}
}
