/*
 * Stand-in (stubs/) for Google Play games services' Games entry point. Sign-out only drops this
 * app's session (the caller disconnects on success); PlayServicesStandIn.account stays as it is.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Achievements Achievements = new Achievements();
	public static final Players Players = new Players();

	public interface GetServerAuthCodeResult extends Result {
		String getCode();
	}

	private Games() {
	}

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		return new PendingResult<Status>(client.isConnected()
				? new Status(0)
				: new Status(ConnectionResult.SIGN_IN_REQUIRED, "client not connected"));
	}

	/** A new code each call, recorded in PlayServicesStandIn.authCodes with its server client id. */
	public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
		final Status status;
		String code = null;
		if (!client.isConnected()) {
			status = new Status(ConnectionResult.SIGN_IN_REQUIRED, "client not connected");
		} else if (serverClientId == null || serverClientId.length() == 0) {
			status = new Status(10, "invalid server client id");
		} else {
			code = "4/" + UUID.randomUUID().toString().replace("-", "");
			PlayServicesStandIn.authCodes.put(code, serverClientId);
			status = new Status(0);
		}
		final String result = code;
		return new PendingResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public String getCode() {
				return result;
			}
		});
	}
}
