/*
 * Stand-in (stubs/) for Google Play games services' Achievements API: unlocks and steps are kept
 * in PlayServicesStandIn. Like the real client, each call throws IllegalStateException on a
 * client that is not connected.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.PlayServicesStandIn;
import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	Achievements() {
	}

	public void unlock(GoogleApiClient client, String id) {
		client.checkConnected();
		PlayServicesStandIn.unlocked.add(id);
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		client.checkConnected();
		synchronized (PlayServicesStandIn.steps) {
			Integer old = PlayServicesStandIn.steps.get(id);
			PlayServicesStandIn.steps.put(id, (old == null ? 0 : old) + numSteps);
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		client.checkConnected();
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}
}
