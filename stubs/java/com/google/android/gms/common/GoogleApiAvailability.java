/*
 * Stand-in for Google Play services' GoogleApiAvailability (a service not rebuilt here): services
 * are available unless a test's own call sets another code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();
	private static int availability = ConnectionResult.SUCCESS;

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public static void setAvailability(int code) {
		availability = code;
	}

	/**
	 * The context is ignored; the code is whatever setAvailability last set.
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	public boolean isUserResolvableError(int code) {
		return code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| code == ConnectionResult.SERVICE_DISABLED;
	}

	public Dialog getErrorDialog(Activity activity, int code, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + code + ").")
				.create();
	}
}
