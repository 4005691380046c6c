/*
 * Stand-in (stubs/) for the Google+ Plus entry point.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final People PeopleApi = new People();

	private Plus() {
	}
}
