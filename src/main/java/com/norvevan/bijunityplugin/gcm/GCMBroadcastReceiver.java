package com.norvevan.bijunityplugin.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each on to GCMIntentService, holding a wake lock until the
 * service has handled it.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GCMIntentService.class));
		setResultCode(Activity.RESULT_OK);
	}
}
