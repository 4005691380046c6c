package com.norvevan.bijunityplugin.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * GCMBroadcastReceiver that marks the intent, so GCMIntentService releases the wake lock through
 * this class.
 */
public class HybridGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.putExtra("HybridGCMBroadcastReceiver", getClass().getName());
		super.onReceive(context, intent);
	}
}
