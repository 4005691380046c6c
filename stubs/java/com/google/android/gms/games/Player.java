/*
 * Stand-in (stubs/) for Google Play games services' Player: an id and a display name.
 */
package com.google.android.gms.games;

public class Player {
	private final String mPlayerId;
	private final String mDisplayName;

	public Player(String playerId, String displayName) {
		mPlayerId = playerId;
		mDisplayName = displayName;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String toString() {
		return "Player{playerId=" + mPlayerId + ", displayName=" + mDisplayName + "}";
	}
}
