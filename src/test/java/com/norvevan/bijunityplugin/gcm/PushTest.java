/*
 * Checks how a GCM push travels and what it shows. push broadcasts the receive intent and runs the
 * looper, which must start GCMIntentService. It then builds that service and hands it the started
 * intent directly. The posted notification and any started AlertDialogActivity are read back from
 * the shadows. The tests cover a picture notification downloaded from a local HTTP server while
 * the activity is paused, and the remote-notification flag kept by the plugin. They also cover
 * GCMMessage carrying its fields through intent extras.
 */
package com.norvevan.bijunityplugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norvevan.bijunityplugin.AppTestBase;
import com.norvevan.bijunityplugin.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PushTest extends AppTestBase {
	/**
	 * The shared application under Robolectric; broadcasts, started services, activities and
	 * notifications are all read through its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers a GCM message as the system does and lets the service that it starts handle it. */
	private void push(Intent gcm) {
		app.sendBroadcast(gcm.setAction("com.google.android.c2dm.intent.RECEIVE"));
		// The broadcast is delivered only when the looper runs, so idle must come before reading
		// the started service.
		idle();
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
		// The shadow only records the started service, so the test creates it and calls
		// onHandleIntent on the current thread.
		Robolectric.buildIntentService(GCMIntentService.class, handed).create().get().onHandleIntent(handed);
	}

	/**
	 * Returns the notification under the service's fixed ID, or null if none was posted. With one
	 * ID, each new post replaces the previous one.
	 */
	private Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GCMIntentService.NOTIFICATION_ID);
	}

	@Test
	public void pushWhileAppIsAwayShowsPictureNotificationAndDialog() throws Exception {
		// The app icon serves as a real PNG, so the service has a decodable picture to download.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
		// Port 0 lets the system pick a free port, read back through getAddress when building the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/news.png", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.sendResponseHeaders(200, png.length);
				OutputStream out = exchange.getResponseBody();
				out.write(png);
				out.close();
			}
		});
		server.start();
		try {
			// With the activity paused the app counts as away, and the push then also starts the
			// dialog activity.
			controller.pause();
			push(new Intent().putExtra("message", "New stage!").putExtra("title", "News")
					.putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/news.png"));
		} finally {
			// Stopping in finally frees the port even if push fails; onHandleIntent ran
			// synchronously, so the download is already done.
			server.stop(0);
		}
		Notification n = posted();
		assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// A picture in the extras shows the URL was fetched and decoded.
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));

		Intent dialogIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
		// Rotating the device re-creates the dialog with the same message.
		Robolectric.buildActivity(AlertDialogActivity.class, dialogIntent).setup().recreate();
		// Read after recreate, so this is the dialog rebuilt from the intent's extras, not the
		// first one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New stage!", shadowOf(dialog).getMessage().toString());
		assertEquals("News", shadowOf(dialog).getTitle().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button starts MainActivity, which shows up once the looper has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushFlagIsKeptAndHonoured() {
		assertTrue(plugin.isEnableRemoteNotification());
		// The flag is read back from the plugin. With it off, a push while paused posts nothing
		// and opens no dialog.
		plugin.enableRemoteNotification(false);
		assertFalse(plugin.isEnableRemoteNotification());
		controller.pause();
		push(new Intent().putExtra("message", "quiet"));
		assertNull(posted());
		assertNull(shadowOf(app).getNextStartedActivity());

		// A forced message shows anyway, also while the app runs; a plain one shows without a dialog.
		controller.resume();
		// forceFlag is read without regard to case: "TRUE" here and "True" below both count as
		// forced.
		push(new Intent().putExtra("message", "forced").putExtra("forceFlag", "TRUE"));
		assertEquals("forced", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A forced push opens the dialog even though the activity is resumed.
		assertNotNull(shadowOf(app).getNextStartedActivity());
		plugin.enableRemoteNotification(true);
		push(new Intent().putExtra("message", "while playing"));
		assertEquals("while playing", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// An unforced push while resumed still posts its notification but starts no dialog
		// activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void messageRoundTripsThroughIntentExtras() {
		Bundle extras = new Bundle();
		extras.putString("message", "m");
		extras.putString("forceFlag", "True");
		extras.putString("key", "BIJ_NOTIFY");
		Intent intent = new Intent();
		// deserialize reads a Bundle and serialize writes into the Intent, so the second
		// deserialize checks the Intent path.
		GCMMessage.deserialize(extras).serialize(intent);
		GCMMessage back = GCMMessage.deserialize(intent);
		assertEquals("m", back.getMessage());
		// A missing title comes back as an empty string, not null.
		assertEquals("", back.getTitle());
		assertTrue(back.isForce());
		// With the "key" extra set to BIJ_NOTIFY, the message reports itself as signed.
		assertTrue(back.isSigned());
		// An empty Bundle yields a message that is not forced.
		assertFalse(GCMMessage.deserialize(new Bundle()).isForce());
	}
}
