/*
 * Handles incoming cloud messages: onHandleIntent reads the extras, and for a plain message
 * postNotification decodes them into a GCMMessage and decides what to show. When the message is
 * forced or GCMUtil.getDisplayDialog returns true, a status-bar notification is posted, using a
 * downloaded image as a big picture when the URL yields one. If the message is forced or the app
 * is not running, a dialog activity is then started through a PendingIntent. After handling, the
 * wakeful intent is completed through one of two receiver classes, chosen by an extra.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";

	/**
	 * With a fixed id, each new notification replaces the previous one in the status bar instead
	 * of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super("GCMIntentService");
		Log.i(TAG, "GCMIntentService started.");
	}

	/**
	 * Returns null for a null or empty url or for any connection failure, and callers treat a null
	 * stream as no image; the connect and read timeouts are both 30 seconds.
	 */
	private InputStream getHTTPConnectionInputStream(String url) {
		InputStream is = null;
		if (null != url && !"".equals(url)) {
			try {
				URL uri = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) uri
						.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				is = conn.getInputStream();
			} catch (final Exception e) {
				Log.w(TAG, "connect to background image failed: " + url, e);
			}
		}
		return is;
	}

	/**
	 * True only when notifications are enabled and GCMUtil reports the app as not running; any
	 * exception counts as false.
	 */
	private boolean isDisplayDialog() {
		boolean display = false;
		try {
			if (isNotificationEnable()) {
				display = !GCMUtil.getAppRunning(getApplicationContext());
			}
		} catch (final Exception ex) {
			Log.w(TAG, "Remote Notification dialog unknown.", ex);
			display = false;
		}
		return display;
	}

	private boolean isNotificationEnable() {
		boolean enabled = false;
		try {
			enabled = GCMUtil.getDisplayDialog(getApplicationContext());
		} catch (final Exception ex) {
			Log.w(TAG, "Remote Notification falg unknown.", ex);
			enabled = false;
		}
		return enabled;
	}

	private void postNotification(Bundle bundle) throws Exception {
        GCMMessage message = GCMMessage.deserialize(bundle);
        Log.i(TAG, ">>> " + message);

		// make intent
		boolean force = message.isForce();
		Log.i(TAG, "Remote Notification force: " + force);
		// A forced message skips the enable setting, for the notification and for the dialog
		// alike.
		boolean display = (force || isNotificationEnable());
		Log.i(TAG, "Remote Notification enable: " + display);
		if (display) {
			// status bar
			try {
                // A failed notification is only logged, so the dialog decision below still runs.
                sendNotification(message.getMessage(), message.getTitle(), message.getUrl());
			} catch (Exception ex) {
				Log.i(TAG,
						"Remote Notification schedule failed.", ex);
			}

			// isDisplayDialog checks the enable setting again and adds the not-running test.
			display = force || isDisplayDialog();
			Log.i(TAG, "Remote Notification display dialog: "
					+ display);
			if (display) {
				Intent dialog = new Intent(this, AlertDialogActivity.class);
				dialog.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				message.serialize(dialog);

				// With request code 0 and FLAG_UPDATE_CURRENT, a later message overwrites the
				// extras of an earlier pending dialog intent instead of creating a second one.
				PendingIntent dialogPendingIntent = PendingIntent.getActivity(
						this, 0, dialog, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
				try {
					Log.i(TAG, "Remote Notification dialog: "
									+ dialogPendingIntent.toString());
					dialogPendingIntent.send();
				} catch (Exception ex) {
					Log.e(TAG, "Remote Notification dialog failed.",
							ex);
				}
			}
		}
	}

	/**
	 * An empty title falls back to PluginDefaults; the message text is used unchanged.
	 */
	private void sendNotification(String message, String title, String url) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent mainIntent = new Intent(this, MainActivity.class);
		PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0,
				mainIntent, 0);

		if (null == title || "".equals(title)) {
			title = PluginDefaults.getInstance(this).getTitle();
		}

		int icon = PluginDefaults.getResourceIdentifier(this, "notify_icon", PluginDefaults.Type.DRAWABLE);
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),
                PluginDefaults.getInstance(this).getAppLargeIconRes());
		Log.i(TAG, "sendNotification: " + icon);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(icon).setContentTitle(title)
				.setContentText(message);

		Notification notification;

		// Any failure in either download or decode leaves picture null, and the plain text style
		// below is used.
		Bitmap picture = null;
		InputStream is = null;
		try {
			// calc sample size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image bounds, so no pixel memory is allocated.
			options.inJustDecodeBounds = true;
			is = getHTTPConnectionInputStream(url);
			BitmapFactory.decodeStream(is, null, options);
			int w = options.outWidth;
			int h = options.outHeight;
			int sampleSize = 1;
			final int BACKGROUND_SIZE_LIMIT = 180;
			// Halves both sides while both halves are still at least 180. For example, 1000x800
			// becomes 500x400 and then 250x200, and the loop stops because 125 < 180, giving
			// sampleSize 4. Bounds that could not be read are -1, so the loop does not run and
			// sampleSize stays 1.
			while (w / 2 >= BACKGROUND_SIZE_LIMIT
					&& h / 2 >= BACKGROUND_SIZE_LIMIT) {
				w /= 2;
				h /= 2;
				sampleSize *= 2;
			}

			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Log.i(TAG, "sample size: " + sampleSize);
			// The bounds pass has used up the stream, so the image is fetched a second time for
			// the real decode; when no stream was opened, this close throws and the catch leaves
			// picture null.
			is.close();

			// Decode bitmap with inSampleSize set
			is = getHTTPConnectionInputStream(url);
			picture = BitmapFactory.decodeStream(is, null, options);
		} catch (final Exception ex) {
			picture = null;
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (final IOException e) {
				}
            }
		}

		// Both branches open MainActivity on tap; only the style differs, a big picture with the
		// message as summary or big text.
		if (null != picture) {
			Log.i(TAG, "GCM image[" + picture.getWidth() + "," + picture.getHeight() + "]");
			mBuilder.setContentIntent(mainPendingIntent);

			notification = new NotificationCompat.BigPictureStyle(mBuilder)
					.bigPicture(picture).bigLargeIcon(largeIcon)
					.setBigContentTitle(title).setSummaryText(message).build();
		} else {
			mBuilder.setContentIntent(mainPendingIntent);
			notification = new NotificationCompat.BigTextStyle(mBuilder).bigText(
					message).build();
		}
		Log.i(TAG,
				"Local Notification send: " + notification.toString() + " on "
						+ NOTIFICATION_ID);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Log.i(TAG, "GCMIntentService : " + messageType);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Send errors and deleted-message notices are ignored; only plain messages lead to
			// postNotification.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				try {
					postNotification(extras);
				} catch (Exception ex) {
					Log.e(TAG, "postNotification failed.", ex);
				}
			}
		}

		// The presence of this extra picks which receiver class completes the wakeful intent; this
		// runs whether or not anything was posted.
		if (extras.containsKey("HybridGCMBroadcastReceiver")) {
			Log.i(TAG, "release HybridGCMBroadcastReceiver: " + extras.getCharSequence("HybridGCMBroadcastReceiver"));
			HybridGCMBroadcastReceiver.completeWakefulIntent(intent);
		} else {
			Log.i(TAG, "release GCMBroadcastReceiver");
			GCMBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
