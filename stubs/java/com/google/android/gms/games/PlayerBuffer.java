/*
 * Stand-in (stubs/) for Google Play games services' PlayerBuffer: a list of players.
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public class PlayerBuffer {
	private final List<Player> mPlayers;

	public PlayerBuffer(List<Player> players) {
		mPlayers = new ArrayList<Player>(players);
	}

	public int getCount() {
		return mPlayers.size();
	}

	public Player get(int position) {
		return mPlayers.get(position);
	}

	public void close() {
		mPlayers.clear();
	}
}
