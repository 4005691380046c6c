package com.norvevan.bijunityplugin.gcm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the alert of a pushed message, which GCMIntentService puts in the intent extras.
 */
public class AlertDialogActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A re-created activity gets its dialog back from the fragment manager.
		if (savedInstanceState == null)
			AlertDialogFragment.newInstance(this, getIntent()).show(getSupportFragmentManager(), "AlertDialogFragment");
	}
}
