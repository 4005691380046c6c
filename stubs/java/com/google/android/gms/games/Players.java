/*
 * Stand-in (stubs/) for Google Play games services' Players API: players are looked up in
 * PlayServicesStandIn.players, the current one by PlayServicesStandIn.account.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class Players {
	/** Status code of a call made on a client that is not connected. */
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;

	public interface LoadPlayersResult extends Result {
		PlayerBuffer getPlayers();
	}

	Players() {
	}

	/** The signed-in player, or null when not connected or the account is not a known player. */
	public Player getCurrentPlayer(GoogleApiClient client) {
		return client.isConnected() ? find(PlayServicesStandIn.account) : null;
	}

	public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
		final List<Player> found = new ArrayList<Player>();
		final Status status;
		if (!client.isConnected()) {
			status = new Status(STATUS_CLIENT_RECONNECT_REQUIRED, "client not connected");
		} else {
			Player p = find(playerId);
			if (p == null) {
				status = new Status(ConnectionResult.NETWORK_ERROR, "player not found: " + playerId);
			} else {
				found.add(p);
				status = new Status(0);
			}
		}
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult() {
			private final PlayerBuffer mBuffer = new PlayerBuffer(found);

			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public PlayerBuffer getPlayers() {
				return mBuffer;
			}
		});
	}

	private static Player find(String playerId) {
		String name = playerId == null ? null : PlayServicesStandIn.players.get(playerId);
		return name == null ? null : new Player(playerId, name);
	}
}
