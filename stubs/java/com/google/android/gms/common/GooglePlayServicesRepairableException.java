/*
 * Stand-in (stubs/) for Google Play services' GooglePlayServicesRepairableException.
 */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mConnectionStatusCode;

	public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
		super(msg);
		// Drops the intent, which the library keeps for getIntent().
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}
