/*
 * Stand-in (stubs/) for Google Play services' GooglePlayServicesNotAvailableException.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available: " + errorCode);
		this.errorCode = errorCode;
	}
}
