/*
 * Keeps the GCM state in one private preferences file named GCMUtil. Each getter reads its key
 * with a default, and each setter writes with apply(): the write lands in memory at once and
 * reaches disk later, so a read in the same process sees it right away. The defaults are an empty
 * registration id, a display flag of true and an app-running flag of false.
 */
package com.norvevan.bijunityplugin.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvevan.bijunityplugin.PluginDefaults;

/**
 * GCM settings kept in the app's preferences: the registration id, the push display flag and
 * whether the app is running. The sender id comes from the string resource gcm_sender_id.
 */
public class GCMUtil {
	private static final String PREFS_NAME = "GCMUtil";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_DISPLAY_DIALOG = "display_dialog";
	private static final String KEY_APP_RUNNING = "app_running";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The sender id is not stored in the preferences; it is read through PluginDefaults' string
	 * lookup under gcm_sender_id.
	 */
	public static String getSenderId(Context context) {
		return PluginDefaults.getString(context, "gcm_sender_id");
	}

	public static String getRegistrationId(Context context) {
		// An empty string means no id has been stored yet; AppStartTest polls until it turns
		// non-empty.
		return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static void storeRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(KEY_REGISTRATION_ID, regId).apply();
	}

	public static boolean getDisplayDialog(Context context) {
		return getPreferences(context).getBoolean(KEY_DISPLAY_DIALOG, true);
	}

	public static void setDisplayDialog(Context context, boolean display) {
		getPreferences(context).edit().putBoolean(KEY_DISPLAY_DIALOG, display).apply();
	}

	public static boolean getAppRunning(Context context) {
		return getPreferences(context).getBoolean(KEY_APP_RUNNING, false);
	}

	public static void setAppRunning(Context context, boolean running) {
		getPreferences(context).edit().putBoolean(KEY_APP_RUNNING, running).apply();
	}
}
