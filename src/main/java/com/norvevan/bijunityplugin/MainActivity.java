package com.norvevan.bijunityplugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.norvevan.bijunityplugin.social.GooglePlusPlugin;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import ru.lenovo.banner_2;

public class MainActivity extends BaseActivity {
    private static final boolean DEBUG = true;
    private static final boolean LOG = true;
    private static final String LOG_TAG = "bijunityplugin";

	private GoogleCloudMessaging gcm;
	private Context context;
	private String regid;

    private static void dbg(String message, Object... args) {
        if (!DEBUG) {
            return;
        }

        try {
            message = String.format(message, args);
            Log.d(LOG_TAG, message);
        } catch (Throwable throwable) {/*ignore*/}
    }

	private void dumpGooglePlayServicesVersion(Context context) {
		String sVersionCode = "--";
		String sVersion = "--";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			sVersionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE + "";
			sVersion = ai.metaData.getInt("com.google.android.gms.version") + "";
		}
		catch (Throwable e) {
			// ignore
		}

		log("GooglePlayServices: version_code=" + sVersionCode + "   version=" + sVersion);
	}

    private static void log(String message, Object... args) {
        if (!LOG) {
            return;
        }

        try {
            message = String.format(message, args);
            Log.i(LOG_TAG, message);
        } catch (Throwable throwable) {/*ignore*/}
    }

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID via GCMUtil.
	 */
	private void registerInBackground()
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}

					String senderId = GCMUtil.getSenderId(context);

					regid = gcm.register(senderId);
					msg = "Device registered, registration ID=" + regid;
					log(msg);

					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					GCMUtil.storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					log(msg);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = super.dispatchKeyEvent(event);
        dbg("MainActivity.dispatchKeyEvent : " + event.getKeyCode() + " = " + ret);
        return ret;
    }
    /**
     * Initializes the Plugins.
     */
    @Override
    protected void initPlugins() {
        super.initPlugins();
        PLUGINS.put("GooglePlus", GooglePlusPlugin.getInstance(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        dbg("MainActivity.onActivityResult called!");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        dbg("MainActivity.onBackPressed called!");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);
		(new AlertDialog.Builder(this)).setTitle("forum.example/forum/\nhttps://www.facebook.com/examplepage").setMessage("HACKS:\n1. \u5f31\u5316\u602a\u7269\u653b\u64ca\n2. \u5f31\u5316\u602a\u7269\u8840\u91cf (\u8a2d\u5b9a :  \u901a\u77e5\u95dc\u9589=\u5f31\u5316\u602a\u7269\u8840\u91cf)\n\n\u6709\u4fee\u6539\u5c31\u6709\u98a8\u96aa\uff0c\u8acb\u659f\u914c\u4f7f\u7528").setPositiveButton("Hacked by ExampleUser", null).show();

        dbg("MainActivity.onCreate called!");
        UnityPlayer.currentActivity = this;
        super.onCreate(savedInstanceState);
		GCMUtil.setAppRunning(this, true);
        
        
		// GCM
		context = getApplicationContext();

		dumpGooglePlayServicesVersion(context);

		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = GCMUtil.getRegistrationId(context);

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			log("No valid Google Play Services APK found.");
		}
    }

    @Override
    protected void onDestroy() {
        dbg("MainActivity.onDestroy called!");
        GCMUtil.setAppRunning(this, false);
        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        dbg("MainActivity.onPause called!");
        GCMUtil.setAppRunning(this, false);
        super.onPause();
    }

    /**
     * Pass along permissions result to plugins.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        BIJUnity.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Resume.
     */
    @Override
    public void onResume() {
        dbg("MainActivity.onResume called!");
        super.onResume();
        GCMUtil.setAppRunning(this, true);
    }

    @Override
    protected void onStart() {
        dbg("MainActivity.onStart called!");
        super.onStart();
    }

    @Override
    protected void onStop() {
        dbg("MainActivity.onStop called!");
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }

        return super.onTouchEvent(event);
    }
}// MainActivity
