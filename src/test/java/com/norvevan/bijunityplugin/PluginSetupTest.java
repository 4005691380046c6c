/*
 * Checks plugin setup, the crash test, and the device identifiers. setup makes the plugin the
 * default uncaught-exception handler and answers Unity with an empty message.
 * throwRuntimeException sets the dummyCrash flag, leaves no default handler, throws on the calling
 * thread and queues a second throw on the UI thread. After that the handler rethrows instead of
 * logging. The installation UUID stays the same until deleted, and the SIM ID reads the telephony
 * serial.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;

public class PluginSetupTest extends AppTestBase {
	@After
	public void forgetCrash() {
		// Both values are static and outlive a test, so each test resets them; otherwise a crash
		// test would make later handlers rethrow.
		BIJUnity.dummyCrash = false;
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void setupRunsNativeSetupAndAnswersUnity() throws Exception {
		assertTrue(plugin.setup("Obj", "OnSetup"));
		assertSame(plugin, Thread.getDefaultUncaughtExceptionHandler());
		assertEquals("", awaitUnity("OnSetup"));
		assertEquals("Obj", unityMessages().get(0)[0]);
	}

	@Test
	public void crashTestThrowsOnCallerAndUiThread() throws Exception {
		plugin.setup("Obj", "OnSetup");
		// Before the crash test the handler only logs.
		plugin.uncaughtException(Thread.currentThread(), new IllegalStateException("logged"));
		// Unity calls from its own thread, which throws at once; the UI thread throws next.
		final Exception[] thrown = new Exception[1];
		// The one-element array gives the anonymous Runnable a final slot for handing the
		// exception back to the test thread.
		Thread unity = new Thread(new Runnable() {
			public void run() {
				try {
					plugin.throwRuntimeException();
				} catch (Exception e) {
					thrown[0] = e;
				}
			}
		});
		unity.start();
		// Joining before the asserts ensures the throw and the flag change have already happened.
		unity.join();
		assertEquals("BIJUnity_throwRuntimeException", thrown[0].getMessage());
		assertTrue(BIJUnity.dummyCrash);
		assertEquals(null, Thread.getDefaultUncaughtExceptionHandler());
		try {
			// Running the looper executes the queued UI-thread throw, whose message adds " @
			// UiThread".
			idle();
			fail();
		} catch (RuntimeException e) {
			assertEquals("BIJUnity_throwRuntimeException @ UiThread", e.getMessage());
		}
		try {
			// Once dummyCrash is set, the handler rethrows as a RuntimeException whose cause is
			// the reported throwable.
			plugin.uncaughtException(Thread.currentThread(), new IllegalStateException("real"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("real", e.getCause().getMessage());
		}
	}

	@Test
	public void installationIdIsStableUntilDeleted() {
		String id = plugin.getInstallationUUID();
		assertEquals(id, Identifier.getInstallationUUID(activity));
		// Deleting forces a new UUID on the next read, and the plugin returns that new one from
		// then on.
		Identifier.deleteInstallationUUID(activity);
		String next = Identifier.getInstallationUUID(activity);
		assertNotEquals(id, next);
		assertEquals(next, plugin.getInstallationUUID());

		// With no SIM serial set, the ID is a run of zeros; once a serial is set, it is returned
		// as is.
		assertEquals("0000000000000000000", Identifier.getSimID(activity));
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8981");
		assertEquals("8981", Identifier.getSimID(activity));
	}
}
