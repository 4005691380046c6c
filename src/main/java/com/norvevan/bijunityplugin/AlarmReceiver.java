package com.norvevan.bijunityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that scheduleLocalNotification sets and turns each into its notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BIJUnity.consumeLocalNotification(context, intent);
	}
}
