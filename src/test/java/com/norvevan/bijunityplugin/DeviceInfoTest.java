/*
 * Checks the plugin's device, app, advertising and resource getters against values planted in
 * Robolectric's shadows. The first test grants READ_PHONE_STATE and fills in telephony data, the
 * Android id, a Wi-Fi MAC, the default locale and a StatFs entry. It then expects each getter to
 * return these values as planted or derived from them. The second test follows advertising info
 * from the asynchronous Unity message to the synchronous getter, including limited tracking and
 * missing Play services. The third reads app names, button labels and icons from resources and
 * checks the fallbacks for missing names.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;

public class DeviceInfoTest extends AppTestBase {
	@Test
	public void deviceAndAppFactsAreReadFromTheDevice() {
		// The permission is granted before any telephony getter runs, as a device would require
		// for reading these identifiers.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setSubscriberId("440101234567890");
		phone.setSimSerialNumber("8981100022223333");
		phone.setNetworkCountryIso("jp");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("AA:BB:CC:00:11:22");
		Locale.setDefault(Locale.JAPAN);
		ShadowStatFs.registerStats("/data", 100, 10, 25);

		assertEquals("a1b2c3", plugin.getAndroidID());
		assertEquals("356938035643809", plugin.getDeviceId());
		// The shadow holds a single device id, so the IMEI getter is expected to return that same
		// value.
		assertEquals("356938035643809", plugin.getIMEI());
		assertEquals("440101234567890", plugin.getIMSI());
		assertEquals("8981100022223333", plugin.getSIMSerial());
		assertEquals("jp", plugin.getMobileCountryCode());
		assertEquals("AA:BB:CC:00:11:22", plugin.getMacAddress());
		// The MAC and a fixed suffix are joined and the whole string, suffix included, is
		// lowercased before hashing; the next line expects 32 characters, the hex form of a
		// 128-bit MD5.
		assertEquals(BIJUnity.md5("aa:bb:cc:00:11:22emPi|.OPQJb4f".toLowerCase()), plugin.getOriginalUniqueId());
		assertEquals(32, plugin.getOriginalUniqueId().length());
		assertEquals(Identifier.getInstallationUUID(activity), plugin.getInstallationUUID());
		assertEquals(Build.SERIAL, plugin.getDeviceSerial());
		assertEquals(Build.VERSION.RELEASE, plugin.getOSVersion());
		// Locale.JAPAN gives JP and ja, so the country code follows the default locale and not the
		// network country iso "jp" planted above.
		assertEquals("JP", plugin.getCountryCode());
		assertEquals("ja", plugin.getLanguageCode());
		assertEquals("BIJUnityPlugin", plugin.getApplicationName());
		assertEquals("com.norvevan.bijunityplugin", plugin.getPackageName());
		assertEquals("1.0", plugin.getPackageVersion());
		// registerStats plants 100 blocks, 10 free and 25 available; the expected 25 * 4096 means
		// available blocks times Robolectric's 4096-byte block size, not free blocks.
		assertEquals(25 * 4096.0, plugin.getFreeDiskSpace("/data"), 0.0);
		// A path with no registered stats gives 0.0 rather than an exception.
		assertEquals(0.0, plugin.getFreeDiskSpace("/no/such/disk"), 0.0);
	}

	@Test
	public void advertisingInfoReachesUnity() throws Exception {
		assertTrue(plugin.acquireAdvertisingInfo("Ads"));
		// acquireAdvertisingInfo returns true at once; the answer arrives later as a Unity
		// message, hence awaitUnity.
		String answer = awaitUnity("OnAcquireAdvertisingInfo");
		String id = PlayServicesStandIn.advertisingId;
		assertNotNull(id);
		assertEquals("{ \"Id\":\"" + id + "\", \"Enabled\":true }", answer);

		PlayServicesStandIn.limitAdTracking = true;
		// Limited tracking keeps the id but reports Enabled false; with Play services missing, the
		// id becomes empty as well.
		assertEquals("{ \"Id\":\"" + id + "\", \"Enabled\":false }", plugin.getAdvertisingInfo().toString());
		PlayServicesStandIn.availability = ConnectionResult.SERVICE_MISSING;
		assertEquals("{ \"Id\":\"\", \"Enabled\":false }", plugin.getAdvertisingInfo().toString());
	}

	@Test
	public void defaultsComeFromTheAppResources() {
		PluginDefaults defaults = PluginDefaults.getInstance(activity);
		assertEquals("BIJUnityPlugin", defaults.getAppName());
		assertEquals("BIJUnityPlugin", defaults.getTitle());
		assertEquals("OK", defaults.getOk());
		assertEquals("Cancel", defaults.getCancel());
		// The icon id is looked up by name so the assertion does not depend on the generated
		// resource value.
		int icon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
		assertNotEquals(0, icon);
		assertEquals(icon, defaults.getAppIconRes());
		assertNotNull(defaults.getAppIconBitmap());
		assertNotEquals(0, PluginDefaults.getResourceIdentifier(activity, "notify_icon", PluginDefaults.Type.DRAWABLE));
		// Missing names give the supplied fallback string, or null for a drawable.
		assertEquals("fallback", PluginDefaults.getString(activity, "no_such_string", "fallback"));
		assertEquals(null, PluginDefaults.getDrawable(activity, "no_such_drawable"));
	}
}
