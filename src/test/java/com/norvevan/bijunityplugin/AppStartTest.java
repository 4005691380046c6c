package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;
import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.GooglePlusPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.lenovo.banner_2;

public class AppStartTest extends AppTestBase {
	@Test
	public void launchShowsUnityRegistersPushAndPlugins() throws Exception {
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
		assertSame(activity, banner_2.shownOn);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("HACKS:"));
		// getInstance(null) must hand back the instance created during launch, which is the one
		// BaseActivity holds.
		assertSame(GooglePlayGameServicesPlugin.getInstance(null), BaseActivity.getGooglePlayGameServicesPlugin());
		assertTrue(BaseActivity.PLUGINS.containsValue(GooglePlusPlugin.getInstance(null)));

		// GCM registration runs in the background and is stored through GCMUtil (job 5).
		String senderId = GCMUtil.getSenderId(activity);
		assertEquals("100000000001", senderId);
		awaitRegistration();
		String token = PlayServicesStandIn.registrations.get(senderId);
		assertTrue(token.startsWith("APA91"));
		assertEquals(token, plugin.getRemoteNotificationToken());
		assertTrue(GCMUtil.getAppRunning(activity));
		controller.pause();
		assertFalse(GCMUtil.getAppRunning(activity));
	}

	@Test
	public void launchWithoutPlayServicesShowsRepairDialogAndSkipsRegistration() throws Exception {
		// The first launch's registration is left to finish first, so a late write from it cannot
		// refill the id cleared just below.
		awaitRegistration();
		PlayServicesStandIn.registrations.clear();
		GCMUtil.storeRegistrationId(activity, "");
		PlayServicesStandIn.availability = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Gives the second launch's background check time to post its dialog before the looper is
		// drained.
		Thread.sleep(100);
		idle();
		AlertDialog repair = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ShadowAlertDialog.getShownDialogs().contains(repair));
		assertEquals("Google Play services needs to be updated.", shadowOf(repair).getMessage().toString());
		assertTrue(PlayServicesStandIn.registrations.isEmpty());
		assertEquals("", GCMUtil.getRegistrationId(second));
	}

	private void awaitRegistration() throws InterruptedException {
		// Up to 500 rounds of draining the UI thread and sleeping 10 ms, about 5 s; on timeout it
		// returns quietly and leaves the failure to the later asserts.
		for (int i = 0; i < 500 && GCMUtil.getRegistrationId(activity).isEmpty(); i++) {
			idle();
			Thread.sleep(10);
		}
	}
}
