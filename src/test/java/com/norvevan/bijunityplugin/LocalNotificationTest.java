package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

public class LocalNotificationTest extends AppTestBase {
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager manager() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	private boolean isAlarmed(int id) {
		AlarmDatabase db = new AlarmDatabase(activity);
		try {
			return db.isAlarmed(id);
		} finally {
			db.close();
		}
	}

	@Test
	public void scheduledAlarmPostsItsNotificationOnce() throws Exception {
		long now = System.currentTimeMillis();
		plugin.scheduleLocalNotification(7, "Stamina is full", "Game", 60);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The expected trigger is now + 60 × 1000 ms; 2 s of slack covers the time between reading
		// the clock and scheduling.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60000)) < 2000);
		assertTrue(isAlarmed(7));

		alarms().fireAlarm(alarm);
		idle();
		Notification n = notifications().getNotification(7);
		assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Stamina is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("bij://local_notification/7", tap.getDataString());
		assertFalse(isAlarmed(7));

		// A second delivery of the same alarm shows nothing.
		manager().cancelAll();
		// Sending the PendingIntent directly delivers the same broadcast again without the alarm
		// manager.
		alarm.operation.send();
		idle();
		assertEquals(0, notifications().size());

		// Scheduling id 0 again shows the newer message.
		plugin.scheduleLocalNotification(0, "old", "Game", 30);
		plugin.scheduleLocalNotification(0, "new", "Game", 30);
		// Whichever alarm fires for id 0, the notification must carry the later text.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		assertEquals("new", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void cancelledNotificationsAreGoneAndShowNothing() throws Exception {
		plugin.scheduleLocalNotification(1, "one", "Game", 30);
		plugin.scheduleLocalNotification(2, "two", "Game", 30);
		plugin.scheduleLocalNotification(3, "three", "Game", 30);
		ShadowAlarmManager.ScheduledAlarm first = alarms().getScheduledAlarms().get(0);
		assertEquals(3, alarms().getScheduledAlarms().size());

		plugin.cancelLocalNotification(1);
		assertFalse(isAlarmed(1));
		assertEquals(2, alarms().getScheduledAlarms().size());
		// An alarm already in flight when it was cancelled shows nothing.
		activity.sendBroadcast(shadowOf(first.operation).getSavedIntent());
		idle();
		assertEquals(0, notifications().size());

		plugin.cancelAllLocalNotification();
		assertEquals(0, alarms().getScheduledAlarms().size());
		AlarmDatabase db = new AlarmDatabase(activity);
		// Cancelling all also empties the table.
		assertEquals("[]", Arrays.toString(db.queryAllAlarm()));
		db.close();
	}

	@Test
	public void rescheduledIdReplacesItsRow() {
		AlarmDatabase db = new AlarmDatabase(activity);
		try {
			// insertAlarm with an existing id replaces the row and returns true; the form with
			// false refuses an existing id and returns false. One row for 5 remains, and
			// deleteAlarm returns the rows removed: 1, then 0.
			assertTrue(db.insertAlarm(5, 1000L));
			assertTrue(db.insertAlarm(5, 2000L));
			assertFalse(db.insertAlarm(5, 3000L, false));
			assertEquals("[5]", Arrays.toString(db.queryAllAlarm()));
			assertEquals(1, db.deleteAlarm(5));
			assertEquals(0, db.deleteAlarm(5));
		} finally {
			db.close();
		}
	}
}
