/*
 * Stand-in (stubs/) for Google Play services' ConnectionResult: the outcome of a failed
 * GoogleApiClient connection. Any resolution is the stand-in's sign-in screen (ACTION_SIGN_IN).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;

	/** Action of the sign-in screen that startResolutionForResult starts. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		// Also true for SIGN_IN_REQUIRED with no intent; the library's hasResolution needs a
		// non-null resolution.
		return mResolution != null || mErrorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!hasResolution()) {
			return;
		}
		try {
			// The stored resolution is ignored; the library sends that PendingIntent through
			// startIntentSenderForResult.
			activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
		} catch (ActivityNotFoundException e) {
			throw new IntentSender.SendIntentException(e);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mErrorCode + ", resolution=" + mResolution + "}";
	}
}
