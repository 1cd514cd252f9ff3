/*
 * Stand-in for the Metaps SDK (an analytics service not rebuilt here): keeps the app id it was
 * initialized with.
 */
package com.metaps.common;

import android.app.Activity;

public class Metaps {
	private static String appId;

	public static void initialize(Activity activity, String id) {
		appId = id;
	}

	public static String getAppId() {
		return appId;
	}
}
