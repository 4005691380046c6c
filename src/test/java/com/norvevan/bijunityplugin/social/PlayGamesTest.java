/*
 * Checks GooglePlayGameServicesPlugin: sign-in, auto-connect across the activity lifecycle,
 * achievements, player loading and access tokens. PlayServicesStandIn.account decides whether a
 * connect succeeds. unlocked and steps record achievement changes, and players holds the known
 * names. GoogleApisStandIn answers token requests for one client ID and secret. take waits for a
 * Unity callback and started pops the next screen started for a result. Screens are answered
 * through the activity shadow, and the achievement screen's sign-out result depends on the elapsed
 * time since mAchievementTime.
 */
package com.norvevan.bijunityplugin.social;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.google.android.gms.common.PlayServicesStandIn.players;
import static com.google.android.gms.common.PlayServicesStandIn.steps;
import static com.google.android.gms.common.PlayServicesStandIn.unlocked;
import static com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin.REQUEST_ACHIEVEMENTS;
import static com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin.REQUEST_SIGN_IN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;
import com.google.android.gms.games.Achievements;
import com.google.android.gms.standin.GoogleApisStandIn;
import com.norvevan.bijunityplugin.AppTestBase;
import com.norvevan.bijunityplugin.BaseActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashSet;

public class PlayGamesTest extends AppTestBase {
	/**
	 * Callback names are spelled exactly as the plugin sends them; SRV is the server client ID and
	 * SCOPE the games OAuth scope.
	 */
	private static final String OBJ = "GPGS", IN = "_PluginCB_onSignInSucceeded", FAIL = "_PluginCB_onSignInFailed",
			ACH = "_PluginCB_onAchievemtnsSucceeded", ACH_FAIL = "_PluginCB_onAchievemtnsFailed",
			PLAYER = "_PluginCB_onLoadPlayerSucceeded", SRV = "srv.apps.googleusercontent.com", SCOPE = "https://www.googleapis.com/auth/games";
	private GooglePlayGameServicesPlugin gpgs;

	/**
	 * Waits for the callback, checks that every queued message for that method went to object,
	 * then clears the queue. An interrupt becomes an AssertionError, so callers need no throws
	 * clause.
	 */
	static String take(String object, String method) {
		String m;
		try {
			m = awaitUnity(method);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		for (String[] u : unityMessages()) {
			if (u[1].equals(method)) assertEquals(object, u[0]);
		}
		// Clearing also drops messages for other methods, so a later check that unityMessages() is
		// empty sees only sends made after this take.
		UnityPlayer.messages.clear();
		return m;
	}

	/**
	 * Pops the next activity started for a result and checks its request code and action; null
	 * fails at once, meaning nothing was started.
	 */
	static Intent started(ShadowActivity a, int requestCode, String action) {
		ShadowActivity.IntentForResult r = a.getNextStartedActivityForResult();
		assertNotNull(r);
		assertEquals(requestCode, r.requestCode);
		assertEquals(action, r.intent.getAction());
		return r.intent;
	}

	/**
	 * The five-argument setup takes the object name and the auto-connect flag third; idle lets the
	 * UI-thread work it queues finish.
	 */
	private void setUp(boolean auto) {
		gpgs = BaseActivity.getGooglePlayGameServicesPlugin();
		gpgs.setup(OBJ, "", auto, null, null);
		idle();
	}

	private void signIn() {
		PlayServicesStandIn.account = "p1";
		setUp(false);
		gpgs.authenticate();
		take(OBJ, IN);
	}

	private Intent signInScreen() {
		return started(shadowOf(activity), REQUEST_SIGN_IN, ConnectionResult.ACTION_SIGN_IN);
	}

	private Intent achScreen() {
		return started(shadowOf(activity), REQUEST_ACHIEVEMENTS, Achievements.ACTION_VIEW_ACHIEVEMENTS);
	}

	private void answer(Intent screen, int result) {
		shadowOf(activity).receiveResult(screen, result, null);
	}

	@Test
	public void playerSignsInAndOut() {
		PlayServicesStandIn.account = "p1";
		setUp(false);
		assertFalse(gpgs.isSignedIn());
		gpgs.authenticate();
		assertEquals("", take(OBJ, IN));
		assertTrue(gpgs.isSignedIn());
		gpgs.signOut();
		idle();
		assertFalse(gpgs.isSignedIn());
	}

	@Test
	public void signInResolutionAnswersThroughActivity() {
		setUp(false);
		gpgs.authenticate();
		idle();
		// With no account, the connect needs the sign-in screen; cancelling it answers "Sign in
		// failed.".
		answer(signInScreen(), RESULT_CANCELED);
		assertEquals("Sign in failed.", take(OBJ, FAIL));
		// A new attempt may resolve again: the user signs in on the screen.
		gpgs.authenticate();
		idle();
		Intent signIn = signInScreen();
		// The account is set before the OK result, so the reconnect after the screen succeeds.
		PlayServicesStandIn.account = "p1";
		answer(signIn, RESULT_OK);
		take(OBJ, IN);
		assertTrue(gpgs.isSignedIn());
	}

	@Test
	public void earlyAuthenticateAndUnresolvedSignInFailOnce() throws Exception {
		gpgs = BaseActivity.getGooglePlayGameServicesPlugin();
		// Unity's thread calls setup, then authenticate before the UI thread has built the client.
		Thread unity = new Thread(() -> {
			gpgs.setup(OBJ, "", false, null, null);
			gpgs.authenticate();
		});
		// Running setup and authenticate on another thread and joining makes authenticate arrive
		// before the UI thread has built the client. That answers "Must be initialized at first.".
		unity.start();
		unity.join();
		assertEquals("Must be initialized at first.", take(OBJ, FAIL));
		// The screen closes with OK but nobody signed in: one failure, no second screen.
		gpgs.authenticate();
		idle();
		// OK with still no account makes the reconnect fail: "Connection failed." is sent once and
		// no second screen starts.
		answer(signInScreen(), RESULT_OK);
		assertEquals("Connection failed.", take(OBJ, FAIL));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(gpgs.isSignedIn());
	}

	@Test
	public void autoConnectFollowsActivityLifecycle() {
		PlayServicesStandIn.account = "p1";
		setUp(true);
		take(OBJ, IN);
		// Stopping disconnects. Restarting reconnects, and that reconnect sends Unity nothing.
		controller.pause().stop();
		assertFalse(gpgs.isSignedIn());
		controller.restart().resume();
		idle();
		assertTrue(gpgs.isSignedIn());
		assertTrue(unityMessages().isEmpty()); // the background reconnect is silent
	}

	@Test
	public void cancelledAutoSignInIsNotRetriedOnRestart() {
		setUp(true);
		// Auto-connect with no account opens the sign-in screen by itself. Once cancelled,
		// restarting the activity opens no new screen and sends nothing.
		answer(signInScreen(), RESULT_CANCELED);
		take(OBJ, FAIL);
		controller.pause().stop();
		controller.restart().resume();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void achievementsAreRecorded() {
		signIn();
		// When signed in, both calls return true and their changes land in unlocked and steps.
		assertTrue(gpgs.unlockAchievement("first_win"));
		assertTrue(gpgs.incrementAchievement("ten_wins", 3));
		assertEquals(Collections.singleton("first_win"), new HashSet<String>(unlocked));
		assertEquals(Integer.valueOf(3), steps.get("ten_wins"));
	}

	@Test
	public void achievementCallsNeedSignInAndId() {
		signIn();
		// An empty or null ID returns false and records nothing.
		assertFalse(gpgs.unlockAchievement(""));
		assertFalse(gpgs.incrementAchievement(null, 1));
		gpgs.signOut();
		idle();
		assertFalse(gpgs.unlockAchievement("first_win"));
		assertFalse(gpgs.incrementAchievement("ten_wins", 1));
		// After sign-out all three return false, and nothing reaches unlocked or steps.
		assertFalse(gpgs.showAchievements());
		assertTrue(unlocked.isEmpty() && steps.isEmpty());
	}

	@Test
	public void achievementsScreenAnswersUnity() {
		signIn();
		assertTrue(gpgs.showAchievements());
		answer(achScreen(), RESULT_OK);
		assertEquals("{\"logout\":false}", take(OBJ, ACH));
	}

	@Test
	public void achievementsScreenResultCodes() {
		signIn();
		gpgs.showAchievements();
		// RESULT_CANCELED also counts as success without logout, while 10002 answers the failure
		// callback with an empty message.
		answer(achScreen(), RESULT_CANCELED);
		assertEquals("{\"logout\":false}", take(OBJ, ACH));
		gpgs.showAchievements();
		answer(achScreen(), 10002);
		assertEquals("", take(OBJ, ACH_FAIL));
		// Signed out on the screen after more than 2 s: a logout, reported as success.
		gpgs.showAchievements();
		Intent shown = achScreen();
		// Moving mAchievementTime back 2500 ms makes the screen seem open for longer than 2 s, so
		// 10001 counts as a sign-out. It answers success with logout true and leaves the plugin
		// signed out.
		gpgs.mAchievementTime -= 2500;
		answer(shown, 10001);
		assertEquals("{\"logout\":true}", take(OBJ, ACH));
		assertFalse(gpgs.isSignedIn());
	}

	@Test
	public void earlyReconnectOnAchievementsScreenReshowsTwiceThenFails() {
		signIn();
		gpgs.showAchievements();
		// A 10001 soon after opening makes the plugin reopen the screen without telling Unity, and
		// it does so twice.
		for (int i = 0; i < 2; i++) {
			answer(achScreen(), 10001);
			idle();
			assertTrue(unityMessages().isEmpty());
		}
		// The third early 10001 answers failure and opens no further screen.
		answer(achScreen(), 10001);
		take(OBJ, ACH_FAIL);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void loadPlayerAnswersJson() {
		players.put("p1", "Alice");
		players.put("p2", "Bob");
		signIn();
		// An empty ID loads the signed-in player; players' gender comes out as "unknown" in each
		// answer.
		assertTrue(gpgs.loadPlayer(""));
		assertEquals("{\"id\":\"p1\",\"name\":\"Alice\",\"gender\":\"unknown\"}", take(OBJ, PLAYER));
		assertTrue(gpgs.loadPlayer("p2"));
		assertEquals("{\"id\":\"p2\",\"name\":\"Bob\",\"gender\":\"unknown\"}", take(OBJ, PLAYER));
	}

	@Test
	public void loadPlayerFailures() {
		signIn(); // p1 is no known player
		// With p1 missing from players, an empty ID returns false at once. An unknown explicit ID
		// returns true and then answers the failure callback.
		assertFalse(gpgs.loadPlayer(""));
		assertTrue(gpgs.loadPlayer("ghost"));
		take(OBJ, "_PluginCB_onLoadPlayerFailed");
		gpgs.signOut();
		idle();
		// After sign-out loadPlayer returns false, and after idle nothing has been sent.
		assertFalse(gpgs.loadPlayer("p1"));
		idle();
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void accessTokenResetsAchievements() {
		PlayServicesStandIn.account = "p1";
		gpgs = BaseActivity.getGooglePlayGameServicesPlugin();
		// The six-argument setup also takes the server client ID and the secret that
		// getAccessToken uses.
		gpgs.setup(OBJ, "123456", "", false, SRV, "s3cret");
		idle();
		gpgs.authenticate();
		take(OBJ, IN);
		gpgs.unlockAchievement("a1");
		gpgs.unlockAchievement("a2");
		GoogleApisStandIn api = GoogleApisStandIn.start(SRV, "s3cret");
		try {
			// The token comes from GoogleApisStandIn, started with the same ID and secret;
			// resetAchievement then clears only the named achievement.
			assertFalse(gpgs.getAccessToken(SCOPE).isEmpty());
			assertTrue(gpgs.resetAchievement("a1"));
			assertEquals(Collections.singleton("a2"), new HashSet<String>(unlocked));
			gpgs.incrementAchievement("i1", 2);
			// resetAchievementAll clears both the unlocked achievements and the incremented steps.
			assertTrue(gpgs.resetAchievementAll());
			assertTrue(unlocked.isEmpty() && steps.isEmpty());
		} finally {
			// Stopping in finally frees the server even when an assert fails.
			api.stop();
		}
	}

	@Test
	public void noTokenWithoutSignInOrWithWrongSecret() {
		gpgs = BaseActivity.getGooglePlayGameServicesPlugin();
		gpgs.setup(OBJ, "", false, SRV, "s3cret");
		idle();
		GoogleApisStandIn api = GoogleApisStandIn.start(SRV, "other");
		try {
			// Before sign-in getAccessToken gives an empty string rather than throwing.
			assertEquals("", gpgs.getAccessToken(SCOPE)); // not signed in
			PlayServicesStandIn.account = "p1";
			gpgs.authenticate();
			take(OBJ, IN);
			gpgs.unlockAchievement("a1");
			// A secret the server does not accept also yields an empty token, and both resets then
			// return false, leaving a1 unlocked.
			assertEquals("", gpgs.getAccessToken(SCOPE));
			assertFalse(gpgs.resetAchievement("a1"));
			assertFalse(gpgs.resetAchievementAll());
			assertTrue(unlocked.contains("a1"));
		} finally {
			api.stop();
		}
	}
}
