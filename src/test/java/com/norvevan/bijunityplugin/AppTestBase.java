package com.norvevan.bijunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.PlayServicesStandIn;
import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.GooglePlusPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts each test as a new app process would: the plugin's singletons are forgotten, the Play
 * services stand-in is fresh, Android launches MainActivity and Unity takes BIJUnity from
 * UnityPlayer.currentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected BIJUnity plugin;

	@Before
	public void launchApp() throws Exception {
		for (Class<?> c : new Class<?>[] {BIJUnity.class, PluginDefaults.class, DiagnosticMonitor.class,
				MemoryMonitor.class, GooglePlayGameServicesPlugin.class, GooglePlusPlugin.class}) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		PlayServicesStandIn.reset();
		UnityPlayer.messages.clear();
		UnityPlayer.inputEvents.clear();
		BIJUnity.enableInput(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		plugin = BIJUnity.getInstance(UnityPlayer.currentActivity);
	}

	/** Runs what is queued on the UI thread. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 5 s, running the UI thread, until Unity has received method's message. */
	protected static String awaitUnity(String method) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			for (String[] m : unityMessages()) {
				if (m[1].equals(method)) {
					return m[2];
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("Unity did not receive " + method);
	}

	protected static List<String[]> unityMessages() {
		synchronized (UnityPlayer.messages) {
			return new ArrayList<String[]>(UnityPlayer.messages);
		}
	}
}
