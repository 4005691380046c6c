/*
 * Stand-in (stubs/): the state of the Google Play services stand-in. Google Play services is not
 * served in a form that runs here, so the stand-in classes under com.google.android.gms keep what
 * the service would know in memory here: the caller (a test or the start example) sets it up as
 * input, and the stand-in API computes its answers from it.
 */
package com.google.android.gms.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayServicesStandIn {
	/** What GooglePlayServicesUtil.isGooglePlayServicesAvailable answers. */
	public static volatile int availability = ConnectionResult.SUCCESS;
	/** Player id of the signed-in account; null while nobody is signed in. */
	public static volatile String account = null;
	/** Players the Games service knows: player id to display name. */
	public static final Map<String, String> players = new ConcurrentHashMap<String, String>();
	/** People the Plus service knows: person id to {display name, gender ("0" male, "1" female, "2" other, "" none), image url}. */
	public static final Map<String, String[]> people = new ConcurrentHashMap<String, String[]>();
	/** Person ids visible to the signed-in account, in order. */
	public static final List<String> visiblePeople = new ArrayList<String>();
	/** Unlocked achievement ids. */
	public static final Set<String> unlocked = ConcurrentHashMap.newKeySet();
	/** Steps of incremental achievements: achievement id to steps. */
	public static final Map<String, Integer> steps = new ConcurrentHashMap<String, Integer>();
	/** Server auth codes issued by Games.getGamesServerAuthCode: code to server client id. */
	public static final Map<String, String> authCodes = new ConcurrentHashMap<String, String>();
	/** GCM registration ids made by GoogleCloudMessaging.register: sender id to registration id. */
	public static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	/** Advertising id, made once on the first request and kept. */
	public static volatile String advertisingId = null;
	public static volatile boolean limitAdTracking = false;

	private PlayServicesStandIn() {
	}

	/** Forgets everything, as a new device would. */
	public static synchronized void reset() {
		availability = ConnectionResult.SUCCESS;
		account = null;
		players.clear();
		people.clear();
		visiblePeople.clear();
		unlocked.clear();
		steps.clear();
		authCodes.clear();
		registrations.clear();
		advertisingId = null;
		limitAdTracking = false;
	}
}
