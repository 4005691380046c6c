/*
 * Extends the Unity player activity so that every lifecycle event, back press and activity result
 * is forwarded to each plugin in a static name-to-plugin map. The map is static and refilled by
 * the constructor, so it holds plugins built for the most recently constructed activity. Each
 * forwarding method calls the superclass first and then walks the map. A null plugin is skipped,
 * and a Throwable from one plugin is logged under its key so the remaining plugins still run.
 * checkPlayServices lets subclasses test whether Google Play services is usable.
 */
package com.norvevan.bijunityplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.SocialPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends UnityPlayerActivity {
	private static final String LOG_TAG = "bijunityplugin";
	public static final String SNS_GOOGLE_PLAY_GAME_SERVICES = "GooglePlayGameServices";

	/**
	 * Request code for the Play services error dialog; its outcome comes back through
	 * onActivityResult with this code and is forwarded to the plugins like any other result.
	 */
	protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	protected static final Map<String, SocialPlugin> PLUGINS = new HashMap<String, SocialPlugin>();

	public BaseActivity() {
		initPlugins();
	}

	/**
	 * Returns null when the map has no entry for the key, or when the entry is not this type,
	 * because the cast failure is caught.
	 */
	public static GooglePlayGameServicesPlugin getGooglePlayGameServicesPlugin() {
		GooglePlayGameServicesPlugin retval = null;
		try {
			retval = (GooglePlayGameServicesPlugin) PLUGINS.get(SNS_GOOGLE_PLAY_GAME_SERVICES);
		} catch (Exception exp) {
		}
		return retval;
	}

	/**
	 * Returns true only for SUCCESS. For a user-recoverable status it shows the resolution dialog
	 * and still returns false, so callers must wait for the result before retrying.
	 */
	protected boolean checkPlayServices() {
		int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (playServicesStatus != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(playServicesStatus)) {
				GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(LOG_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Runs from the constructor, before subclass fields are initialized, so an override must not
	 * depend on them.
	 */
	protected void initPlugins() {
		// Clearing first makes each new activity replace the previous entries instead of adding to
		// them.
		PLUGINS.clear();
		PLUGINS.put(SNS_GOOGLE_PLAY_GAME_SERVICES, GooglePlayGameServicesPlugin.getInstance(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "BaseActivity.onActivityResult called!");
		super.onActivityResult(requestCode, resultCode, data);
		// Tracks the current key so the catch block can name the plugin that failed.
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onActivityResult(requestCode, resultCode, data);
				}
			} catch (Throwable exp) {
				Log.w(LOG_TAG, "onActivityResult: " + name + " is failed.", exp);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(LOG_TAG, "BaseActivity.onBackPressed called!");
		// The default back handling, which may finish the activity, runs before the plugins are
		// told.
		super.onBackPressed();
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onBackPressed();
				}
			} catch (Throwable exp) {
				Log.w(LOG_TAG, "onBackPressed: " + name + " is failed.", exp);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "BaseActivity.onCreate called!");
		// The Unity player is set up before the plugins get the saved state.
		super.onCreate(savedInstanceState);
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onCreate(savedInstanceState);
				}
			} catch (Throwable exp) {
				Log.w(LOG_TAG, "onCreate: " + name + " is failed.", exp);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "BaseActivity.onDestroy called!");
		// The superclass is torn down first, so plugins run their cleanup after the Unity player
		// has been destroyed.
		super.onDestroy();
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onDestroy();
				}
			} catch (Throwable exp) {
				Log.w(LOG_TAG, "onDestroy: " + name + " is failed.", exp);
			}
		}
	}

	@Override
	public void onPause() {
		Log.d(LOG_TAG, "BaseActivity.onPause called!");
		super.onPause();
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onPause();
				}
			} catch (Throwable exp) {
				Log.w(LOG_TAG, "onPause: " + name + " is failed.", exp);
			}
		}
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "BaseActivity.onResume called!");
		super.onResume();
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onResume();
				}
			} catch (Throwable exp) {
				// Failures are only logged, so one plugin throwing during resume does not stop the
				// others or the activity.
				Log.w(LOG_TAG, "onResume: " + name + " is failed.", exp);
			}
		}
	}

	@Override
	protected void onStart() {
		Log.d(LOG_TAG, "BaseActivity.onStart called!");
		super.onStart();
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onStart();
				}
			} catch (Throwable exp) {
				Log.w(LOG_TAG, "onStart: " + name + " is failed.", exp);
			}
		}
	}

	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "BaseActivity.onStop called!");
		super.onStop();
		String name = "";
		for (Map.Entry<String, SocialPlugin> pair : PLUGINS.entrySet()) {
			try {
				name = pair.getKey();
				SocialPlugin plugin = pair.getValue();
				if (plugin != null) {
					plugin.onStop();
				}
			} catch (Throwable exp) {
				Log.w(LOG_TAG, "onStop: " + name + " is failed.", exp);
			}
		}
	}
}
