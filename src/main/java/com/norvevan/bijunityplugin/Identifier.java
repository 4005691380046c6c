package com.norvevan.bijunityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

/**
 * This class generates the unique identifier for the app-installation. The
 * identifier is stored in the shared preferences and reused until it is
 * deleted.
 * 
 */
public class Identifier {
	private static final String TAG = "Identifier";
	private static final String FILE_NAME = "Identifier";
	private static final String KEY_LSB = "InstallationUUID_LSB";
	private static final String KEY_MSB = "InstallationUUID_MSB";

	/**
	 * Deletes the installation UUID stored from the preference.
	 * 
	 * @param context As the Application context.
	 */
	public static void deleteInstallationUUID(Context context) {
		SharedPreferences pref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(KEY_LSB);
		editor.remove(KEY_MSB);
		editor.apply();
	}
	/**
	 * Obtains the unique identifier for the app installation, creating and
	 * storing a new one if none is stored.
	 * 
	 * @param context As the Application context.
	 */
	public static String getInstallationUUID(Context context) {
		SharedPreferences pref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		UUID uuid = null;
		try {
			if (pref.contains(KEY_LSB) && pref.contains(KEY_MSB)) {
				long lsb = pref.getLong(KEY_LSB, 0L);
				long msb = pref.getLong(KEY_MSB, 0L);
				uuid = new UUID(msb, lsb);
				Log.d(TAG, "get uid : " + uuid.toString());
			}
		} catch (ClassCastException e) {
			// we will get a new UUID anyway
			uuid = null;
		}
		if (uuid == null) {
			uuid = UUID.randomUUID();
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(KEY_LSB, uuid.getLeastSignificantBits());
			editor.putLong(KEY_MSB, uuid.getMostSignificantBits());
			editor.apply();
			Log.d(TAG, "uid created: " + uuid.toString());
		}
		return uuid.toString();
	}
	public static String getSimID(Context context)
	{
	    // SIM serial number
	    String simSerial = null;
	    try
	    {
	        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        if (telephonyManager != null)
	        {
	            simSerial = telephonyManager.getSimSerialNumber();
	        }
	    }
	    catch (SecurityException e)
	    {
	        Log.e(TAG, "android.permission.READ_PHONE_STATE required");
	        simSerial = "9999999999999999999";
	    }
	    if (simSerial == null)
	    	simSerial = "0000000000000000000";
		return simSerial;
	}
}
