/*
 * Checks GooglePlusPlugin sign-in, sharing and profile loading. PlayServicesStandIn.account
 * decides whether a connect succeeds, while people and visiblePeople supply the profiles. Each
 * call answers Unity on the "GPlus" object with a _PluginCB_ method. The answer is read with take
 * from PlayGamesTest, which also checks the object name and clears the queue. Screens started for
 * a result, such as share and sign-in resolution, are found with started. They are answered
 * through the activity's shadow, so each result reaches the plugin by way of the activity.
 */
package com.norvevan.bijunityplugin.social;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.google.android.gms.common.PlayServicesStandIn.people;
import static com.norvevan.bijunityplugin.social.PlayGamesTest.started;
import static com.norvevan.bijunityplugin.social.PlayGamesTest.take;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;
import com.google.android.gms.plus.PlusShare;
import com.google.example.games.basegameutils.GameHelper;
import com.norvevan.bijunityplugin.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class GooglePlusTest extends AppTestBase {
	/**
	 * The Unity object and callback method names the plugin answers with; take checks that every
	 * message for a method went to OBJ.
	 */
	private static final String OBJ = "GPlus", IN = "_PluginCB_onSignInSucceeded",
			POSTED = "_PluginCB_onInteractivePostSucceeded", PERSON = "_PluginCB_onLoadPersonSucceeded",
			IMAGE = "_PluginCB_onGetUserImageURL", NO_PERSON = "_PluginCB_onLoadPersonFailed";
	private GooglePlusPlugin gp;

	/**
	 * setup takes the object name, the client ID and whether to connect on start; idle lets the
	 * UI-thread work it queues finish first.
	 */
	private void setUp(boolean connectOnStart) {
		gp = GooglePlusPlugin.getInstance(activity);
		gp.setup(OBJ, "42.apps.googleusercontent.com", connectOnStart);
		idle();
	}

	/**
	 * Signs in as "me1" and drains the success callback, so later takes see only the answers that
	 * follow.
	 */
	private void signIn() {
		PlayServicesStandIn.account = "me1";
		setUp(false);
		gp.authenticate();
		take(OBJ, IN);
	}

	private Intent shareScreen() {
		Intent share = started(shadowOf(activity), GooglePlusPlugin.REQUEST_SHARE, Intent.ACTION_SEND);
		// The share intent is aimed at the Plus package, so only that app can take it.
		assertEquals(PlusShare.PLUS_PACKAGE, share.getPackage());
		return share;
	}

	private void answer(Intent screen, int result) {
		// receiveResult goes through the activity's onActivityResult with no data intent, which is
		// how the plugin learns the screen's result.
		shadowOf(activity).receiveResult(screen, result, null);
	}

	@Test
	public void userSignsInAndOut() {
		PlayServicesStandIn.account = "me1";
		setUp(false);
		assertFalse(gp.isSignedIn());
		gp.authenticate();
		assertEquals("", take(OBJ, IN));
		assertTrue(gp.isSignedIn());
		gp.signOut();
		assertFalse(gp.isSignedIn());
	}

	@Test
	public void activityLifecycleAndResultsReachPlus() {
		PlayServicesStandIn.account = "me1";
		setUp(true);
		take(OBJ, IN);
		// Stopping the activity disconnects. Restarting and resuming with connect-on-start
		// reconnects and answers Unity again.
		controller.pause().stop();
		assertFalse(gp.isSignedIn());
		controller.restart().resume();
		take(OBJ, IN);
		assertTrue(gp.isSignedIn());
		// Signed out and no account: the sign-in screen's result 9001 comes back through the activity.
		gp.signOut();
		PlayServicesStandIn.account = null;
		gp.authenticate();
		idle();
		// Setting the account before answering OK lets the reconnect after the sign-in screen
		// succeed.
		Intent resolve = started(shadowOf(activity), GameHelper.RC_RESOLVE, ConnectionResult.ACTION_SIGN_IN);
		PlayServicesStandIn.account = "me1";
		answer(resolve, RESULT_OK);
		take(OBJ, IN);
	}

	@Test
	public void interactivePostSharesText() {
		setUp(false);
		// interactivePost returns true once the share screen starts; the second argument is the
		// text and the third the content URL.
		assertTrue(gp.interactivePost("", "Join me!", "https://example.com/game", "", "", "", "", "", "", ""));
		Intent share = shareScreen();
		assertEquals("Join me!", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", share.getType());
		assertEquals(Uri.parse("https://example.com/game"), share.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));
		// RESULT_OK from the share screen answers POSTED.
		answer(share, RESULT_OK);
		take(OBJ, POSTED);
	}

	@Test
	public void interactivePostWithAttachmentAndCallToAction() {
		setUp(false);
		gp.interactivePost("Stage 1", "Beat it", "https://example.com/s1", "content://media/external/images/1",
				"image/png", "PLAY", "https://example.com/play", "/stage/1", "", "");
		Intent share = shareScreen();
		assertEquals("image/png", share.getType());
		assertEquals(Uri.parse("content://media/external/images/1"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("PLAY", share.getStringExtra(PlusShare.EXTRA_CALL_TO_ACTION_LABEL));
		assertEquals("/stage/1", share.getStringExtra(PlusShare.EXTRA_CONTENT_DEEP_LINK_ID));
		assertEquals("Stage 1", share.getStringExtra(PlusShare.EXTRA_CONTENT_TITLE));
		// A result code that is neither OK nor cancel, here 10004, answers the failure callback.
		answer(share, 10004);
		take(OBJ, "_PluginCB_onInteractivePostFailed");
		// Closing the dialog with back counts as success.
		gp.interactivePost("", "Beat it", "", "", "", "", "", "", "", "");
		answer(shareScreen(), RESULT_CANCELED);
		take(OBJ, POSTED);
	}

	@Test
	public void peopleAnswerJson() throws Exception {
		// Each entry maps an ID to a name, a gender code and an image URL. Codes 0, 1 and 2 come
		// out as male, female and unknown, and an empty code as an empty gender.
		people.put("me1", new String[] {"Alice", "1", "https://img.example.com/alice.png"});
		people.put("p2", new String[] {"Bob", "0", ""});
		people.put("p3", new String[] {"Cy", "2", ""});
		PlayServicesStandIn.visiblePeople.add("p2");
		PlayServicesStandIn.visiblePeople.add("p3");
		signIn();
		// An empty ID loads the signed-in person, here me1.
		assertTrue(gp.loadPerson(""));
		assertEquals("{\"id\":\"me1\",\"name\":\"Alice\",\"gender\":\"female\"}", take(OBJ, PERSON));
		assertTrue(gp.loadVisiblePeople(""));
		// count is the number of visible people and data lists them, here p2 then p3.
		assertEquals("{\"count\":2,\"data\":[{\"id\":\"p2\",\"name\":\"Bob\",\"gender\":\"male\"},"
				+ "{\"id\":\"p3\",\"name\":\"Cy\",\"gender\":\"unknown\"}]}", take(OBJ, "_PluginCB_onLoadVisiblePeopleSucceeded"));
		assertTrue(gp.getUserImageURL("me1"));
		JSONObject image = new JSONObject(take(OBJ, IMAGE));
		assertEquals("me1", image.getString("id"));
		assertEquals("https://img.example.com/alice.png", image.getString("url"));
		// error is empty when the URL was found.
		assertEquals("", image.getString("error"));
	}

	@Test
	public void peopleFailures() {
		people.put("me1", new String[] {"Alice", "", ""});
		people.put("p2", new String[] {"Bob", "0", ""});
		// Before setup nothing is asked and nothing thrown.
		gp = GooglePlusPlugin.getInstance(activity);
		// getInstance without setup yields a plugin whose people calls return false and send
		// nothing.
		assertFalse(gp.loadPerson(""));
		assertFalse(gp.loadVisiblePeople(""));
		assertFalse(gp.getUserImageURL(""));
		signIn();
		// An unknown ID still returns true, since the lookup is started, and then answers
		// NO_PERSON.
		assertTrue(gp.loadPerson("ghost"));
		take(OBJ, NO_PERSON);
		assertTrue(gp.loadPerson("me1"));
		assertEquals("{\"id\":\"me1\",\"name\":\"Alice\",\"gender\":\"\"}", take(OBJ, PERSON));
		assertTrue(gp.getUserImageURL(""));
		// The answer keeps the empty ID as given, with empty url and error fields.
		assertEquals("{\"id\":\"\",\"url\":\"\",\"error\":\"\"}", take(OBJ, IMAGE));
		assertFalse(gp.loadVisiblePeople("p2")); // only the current person's
		gp.signOut();
		assertFalse(gp.loadVisiblePeople(""));
		// loadPerson still returns true after sign-out but answers failure. The final idle checks
		// that no late callback follows.
		assertTrue(gp.loadPerson("p2"));
		take(OBJ, NO_PERSON);
		idle();
		assertTrue(unityMessages().isEmpty());
	}
}
