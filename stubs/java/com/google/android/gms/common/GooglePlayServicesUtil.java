/*
 * Stand-in (stubs/) for Google Play services' GooglePlayServicesUtil: availability comes from
 * PlayServicesStandIn.availability, and the error dialog is a plain AlertDialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 6587000;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return PlayServicesStandIn.availability;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/** A dialog for the recoverable codes; null for any other code. requestCode is not used. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
			message = "Google Play services is missing.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "Google Play services needs to be updated.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "Google Play services is disabled.";
			break;
		default:
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
