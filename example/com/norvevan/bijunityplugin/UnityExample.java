/*
 * Drives the plugin under Robolectric the way a Unity game would. After MainActivity is launched,
 * it calls BIJUnity's setup, clipboard, app name, push token, local notification and advertising
 * calls in order, and prints what each returns. printUnity is called after calls whose answers
 * reach Unity later: it prints only the UnityPlayer messages not yet printed. The local
 * notification only appears once the fake clock is advanced, the alarm is fired by hand and the
 * looper is drained.
 */
package com.norvevan.bijunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The README's start: Robolectric launches MainActivity as Android does, then this does Unity's
 * part with the values given on the command line (-Dobject, -Dmessage, -Dseconds) and prints each
 * message that Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Index of the first UnityPlayer message not yet printed, so each message is printed once
	 * across printUnity calls.
	 */
	private int printed = 0;

	private void printUnity() throws InterruptedException {
		// The sleep gives background work time to post its result to the main looper before idle()
		// runs it; anything posted later is printed by the next call.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		while (printed < UnityPlayer.messages.size()) {
			String[] m = UnityPlayer.messages.get(printed++);
			System.out.println("Unity <- " + m[0] + "." + m[1] + "(" + m[2] + ")");
		}
	}

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		String object = System.getProperty("object", "BIJUnity");
		String message = System.getProperty("message", "Hello from Unity");
		// A non-numeric -Dseconds throws NumberFormatException before any plugin call is made.
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));

		BIJUnity bij = BIJUnity.getInstance(UnityPlayer.currentActivity);
		System.out.println("setup = " + bij.setup(object, "OnSetup"));
		printUnity();
		bij.setClipboardText(message);
		System.out.println("getClipboardText = " + bij.getClipboardText());
		System.out.println("getApplicationName = " + bij.getApplicationName());
		System.out.println("getRemoteNotificationToken = " + bij.getRemoteNotificationToken());
		// Android's part: the alarm fires when the clock reaches it.
		bij.scheduleLocalNotification(1, message, "Example", seconds);
		// Moves Robolectric's clock forward by the given seconds; the next scheduled alarm is then
		// fired explicitly, and the looper is drained so AlarmReceiver's work runs before
		// notifications are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("notifications posted = " + shadowOf((NotificationManager)
				UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		System.out.println("acquireAdvertisingInfo = " + bij.acquireAdvertisingInfo(object));
		printUnity();
	}
}
