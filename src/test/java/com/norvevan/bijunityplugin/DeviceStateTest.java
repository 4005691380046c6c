/*
 * Checks the plugin's device-state calls: clipboard, input gating, rotation and orientation locks,
 * vibration, and copying a file into the public Pictures folder. The test thread is the main
 * looper's thread, so plugin calls made directly from it run inline. To cover the game-thread
 * path, a test starts its own thread and uses idleUntilDone, because Robolectric's main looper
 * runs queued work only when idled; a blocked caller would otherwise never be released.
 * awaitInputEnabled polls because a timed enableInput restores the earlier state later, from
 * another thread.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceStateTest extends AppTestBase {
	private ClipboardManager clipboard() {
		return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * The destination writeToPhotoAlbumAsync is expected to copy into, under the source file's
	 * name.
	 */
	private static File pictures(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}

	/** Runs the UI thread until t ends (at most 5 s). */
	private static void idleUntilDone(Thread t) throws InterruptedException {
		// Each of up to 500 rounds drains the looper and then joins for 10 ms, about 5 s in all;
		// the assert fails if the thread is still alive.
		for (int i = 0; i < 500 && t.isAlive(); i++) {
			idle();
			t.join(10);
		}
		assertFalse(t.isAlive());
	}

	private static void awaitInputEnabled(boolean expected) throws InterruptedException {
		// Up to 300 polls of 10 ms, about 3 s, for the delayed restore to happen.
		for (int i = 0; i < 300 && BIJUnity.isInputEnabled() != expected; i++) {
			Thread.sleep(10);
		}
		assertEquals(expected, BIJUnity.isInputEnabled());
	}

	@Test
	public void clipboardTextRoundTrips() throws Exception {
		plugin.setClipboardText("gift code 42");
		assertEquals("gift code 42", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("gift code 42", plugin.getClipboardText());
		// From the UI thread the timed overload runs inline, so the 500 ms limit is never reached.
		assertEquals("gift code 42", plugin.getClipboardText(500));
	}

	@Test
	public void clipboardFromGameThreadRunsOnUiThreadAndTimesOut() throws Exception {
		final AtomicReference<String> got = new AtomicReference<String>();
		// The game thread blocks until the looper runs the work it posted, so idleUntilDone must
		// drain the looper or the thread would never finish.
		Thread set = new Thread(() -> plugin.setClipboardText("from game", 0));
		set.start();
		idleUntilDone(set);
		Thread get = new Thread(() -> got.set(plugin.getClipboardText(3000)));
		get.start();
		idleUntilDone(get);
		assertEquals("from game", got.get());

		// The UI thread does not run: the call gives up after the wait and returns "".
		Thread late = new Thread(() -> got.set(plugin.getClipboardText(200)));
		late.start();
		// The looper is not drained here, so the 200 ms wait lapses and got holds the empty
		// result.
		late.join(5000);
		assertEquals("", got.get());
		// Runs the work left queued by the timed-out call so it does not spill into later steps.
		idle();
	}

	@Test
	public void clipboardWithoutTextGivesEmptyString() {
		// An empty clipboard, a cleared clip and a URI-only clip each give "", never null.
		assertEquals("", plugin.getClipboardText());
		plugin.setClipboardText("old");
		assertEquals("old", plugin.getClipboardText());
		clipboard().clearPrimaryClip();
		assertEquals("", plugin.getClipboardText());
		clipboard().setPrimaryClip(ClipData.newRawUri("img", Uri.parse("content://x/1")));
		assertEquals("", plugin.getClipboardText());
		// Setting null stores an empty text item rather than leaving the old clip.
		plugin.setClipboardText(null);
		assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void disabledInputNeverReachesTheGame() throws Exception {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 10, 10, 0);
		// Each pass sends a key down, a key up, a touch and a scroll. Disabled, every dispatch
		// returns false and nothing is recorded. Enabled, all four return true and inputEvents
		// reaches exactly 4, since the disabled pass ran first and added none.
		for (boolean on : new boolean[] {false, true}) {
			BIJUnity.enableInput(on);
			assertEquals(on, activity.dispatchKeyEvent(down));
			assertEquals(on, activity.dispatchKeyEvent(up));
			assertEquals(on, activity.dispatchTouchEvent(touch));
			assertEquals(on, activity.dispatchGenericMotionEvent(scroll));
			assertEquals(on ? 4 : 0, UnityPlayer.inputEvents.size());
		}
	}

	@Test
	public void delayedEnableInputRestoresThePreviousState() throws Exception {
		// The timed overload applies false now and restores the earlier true (set by AppTestBase)
		// after 300 ms.
		BIJUnity.enableInput(false, 300);
		assertFalse(BIJUnity.isInputEnabled());
		awaitInputEnabled(true);

		// The earlier state comes back whatever was set: enabling for a while ends disabled.
		BIJUnity.enableInput(false);
		BIJUnity.enableInput(true, 200);
		assertTrue(BIJUnity.isInputEnabled());
		awaitInputEnabled(false);
	}

	@Test
	public void rotationFollowsAutoRotateAndLocksSetOrientation() {
		String rotation = Settings.System.ACCELEROMETER_ROTATION;
		// ACCELEROMETER_ROTATION 1 means auto-rotate is on; 0 means it is off.
		Settings.System.putInt(activity.getContentResolver(), rotation, 1);
		assertTrue(plugin.isAvailableRotation());
		Settings.System.putInt(activity.getContentResolver(), rotation, 0);
		assertFalse(plugin.isAvailableRotation(500));

		OrientationUtils.lockOrientationLandscape(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		OrientationUtils.lockOrientationPortrait(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		OrientationUtils.unlockOrientation(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
		OrientationUtils.lockOrientation(activity);
		// At the default rotation 0 in a portrait configuration, lockOrientation locks PORTRAIT.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void unsetAutoRotateIsLockedAndUpsideDownLocksReversed() {
		// No ACCELEROMETER_ROTATION setting at all counts as locked.
		assertFalse(plugin.isAvailableRotation());

		// Rotation 180 in portrait maps to REVERSE_PORTRAIT; after the switch to landscape,
		// rotation 270 maps to REVERSE_LANDSCAPE.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		OrientationUtils.lockOrientation(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		OrientationUtils.lockOrientation(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void vibrateRunsForTheGivenTime() {
		plugin.vibrate(350);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(350, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void photoIsCopiedToPicturesAndScanned() throws Exception {
		byte[] bytes = new byte[10000];
		// The seed makes the 10000 bytes the same on every run, and the byte-for-byte compare
		// shows an exact copy.
		new Random(7).nextBytes(bytes);
		File src = new File(activity.getFilesDir(), "shot.png");
		Files.write(src.toPath(), bytes);

		assertTrue(plugin.writeToPhotoAlbumAsync(src.getPath(), "Album", "OnSaved"));
		File dst = pictures("shot.png");
		assertArrayEquals(bytes, Files.readAllBytes(dst.toPath()));
		// The copy's absolute path is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dst.getAbsolutePath()));
		// Robolectric's scanner never calls back, so Unity's callback is not seen here.
	}

	@Test
	public void fileSchemeIsStrippedAndMissingFilesAreRefused() throws Exception {
		File src = new File(activity.getCacheDir(), "small.jpg");
		Files.write(src.toPath(), new byte[] {1, 2, 3});
		File dst = pictures("small.jpg");
		// A 100-byte file already at the destination must be overwritten, as the three-byte
		// compare below shows.
		Files.write(dst.toPath(), new byte[100]);
		assertTrue(plugin.writeToPhotoAlbumAsync("file://" + src.getPath(), "Album", "OnSaved"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dst.toPath()));

		// A missing file, a directory and null are each refused with false.
		for (String bad : new String[] {src.getPath() + ".none", src.getParent(), null}) {
			assertFalse(plugin.writeToPhotoAlbumAsync(bad, "Album", "OnSaved"));
		}
		// Only the one good copy reached the scanner, so refused paths trigger no scan.
		assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
	}
}
