/*
 * Stand-in (stubs/) for Google Play services' Status: a status code, success when <= 0.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
	/**
	 * The library offers getStatusCode(); here only isSuccess and toString read this code.
	 */
	private final int mStatusCode;
	private final String mStatusMessage;

	public Status(int statusCode) {
		this(statusCode, null);
	}

	public Status(int statusCode, String statusMessage) {
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + ", statusMessage=" + mStatusMessage + "}";
	}
}
