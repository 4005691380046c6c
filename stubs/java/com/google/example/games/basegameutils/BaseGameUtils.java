/*
 * Stand-in (stubs/) for the BaseGameUtils helper of Google's game samples library.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {
	private BaseGameUtils() {
	}

	/**
	 * Starts the result's resolution and returns true. Without a resolution an error dialog is
	 * shown and false returned; if starting it fails, the client connects again and false is
	 * returned.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				client.connect();
				return false;
			}
		}
		int code = result.getErrorCode();
		Dialog dialog = GooglePlayServicesUtil.isUserRecoverableError(code)
				? GooglePlayServicesUtil.getErrorDialog(code, activity, requestCode)
				: null;
		if (dialog == null) {
			dialog = new AlertDialog.Builder(activity)
					.setMessage(fallbackErrorMessage)
					.setNeutralButton(android.R.string.ok, null)
					.create();
		}
		dialog.show();
		return false;
	}
}
