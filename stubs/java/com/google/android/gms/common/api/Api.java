/*
 * Stand-in (stubs/) for Google Play services' Api: a named service that a GoogleApiClient can use
 * (Games.API, Plus.API).
 */
package com.google.android.gms.common.api;

public final class Api {
	private final String mName;

	public Api(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return "Api{" + mName + "}";
	}
}
