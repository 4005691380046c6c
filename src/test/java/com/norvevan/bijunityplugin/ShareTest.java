/*
 * Checks that the plugin's share and launch calls start intents that an installed app can take.
 * With checkActivities(true), the shadow application fails to start an intent that no registered
 * activity resolves. Each test therefore registers packages in the shadow package manager through
 * install. It then reads the started intents back in order with getNextStartedActivity. When the
 * target app is missing, the line and twitter calls return false. If a store app handles the
 * market scheme, they instead open its details page for the missing package.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

public class ShareTest extends AppTestBase {
	/**
	 * Shadows set before each test: the application records started activities, and the package
	 * manager takes the installs.
	 */
	private ShadowApplication app;
	private ShadowPackageManager packages;

	@Before
	public void onlyInstalledAppsOpen() {
		app = shadowOf(RuntimeEnvironment.getApplication());
		app.checkActivities(true);
		packages = shadowOf(activity.getPackageManager());
	}

	/** Installs an app whose activity handles the scheme (or, with null, the MIME type). */
	private void install(String packageName, String action, String scheme, String type) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// The package must be known before its activity and intent filter can be registered under
		// it.
		packages.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents passed to startActivity carry the default category, so a filter without
		// it would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A scheme wins over a type. With neither, the filter matches on its action alone.
		if (scheme != null) {
			filter.addDataScheme(scheme);
		} else if (type != null) {
			filter.addDataType(type);
		}
		packages.addIntentFilterForActivity(main, filter);
	}

	@Test
	public void shareIntentsReachTheirApps() throws Exception {
		install("jp.naver.line.android", Intent.ACTION_VIEW, "line", null);
		install("com.twitter.android", Intent.ACTION_VIEW, "twitter", null);
		install("com.example.mail", Intent.ACTION_SEND, null, "*/*");
		install("com.example.sms", Intent.ACTION_VIEW, null, "vnd.android-dir/mms-sms");
		// Registering the chooser action under the "android" package lets the share chooser itself
		// resolve.
		install("android", Intent.ACTION_CHOOSER, null, null);

		assertTrue(plugin.invokeAndroidShareMessage("Share", "Subject", "Body", ""));
		// invokeAndroidShareMessage starts a chooser, so the actual send intent sits inside it as
		// EXTRA_INTENT.
		Intent send = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(plugin.snsInvokeLINEWithMessage("", "hi there", ""));
		// The message is form-encoded into the URI, so the space in "hi there" becomes "+".
		assertEquals("line://msg/text/hi+there", app.getNextStartedActivity().getDataString());
		assertTrue(plugin.snsInvokeLINEWithImage("", "", "/sdcard/a.png"));
		// The image path is appended as given, so its leading slash yields the double slash after
		// "image/".
		assertEquals("line://msg/image//sdcard/a.png", app.getNextStartedActivity().getDataString());
		assertTrue(plugin.snsInvokeTwitterWithMessage("", "tweet", ""));
		assertEquals("twitter://post?message=tweet", app.getNextStartedActivity().getDataString());
		assertTrue(plugin.snsInvokeMailWithMessageAndImage("Title", "Text", "http://x/y.png"));
		Intent mail = app.getNextStartedActivity();
		assertEquals("Title", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The image argument is put in EXTRA_STREAM as a Uri, read back here with toString.
		assertEquals("http://x/y.png", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(plugin.snsInvokeSMSWithMessage("", "sms text", ""));
		// The SMS body travels in the "sms_body" extra, not in EXTRA_TEXT.
		assertEquals("sms text", app.getNextStartedActivity().getStringExtra("sms_body"));
	}

	@Test
	public void missingAppFallsBackToTheStore() throws Exception {
		// With neither the app nor a store installed, nothing starts and the call returns false.
		assertFalse(plugin.snsInvokeTwitterWithMessage("", "tweet", ""));
		assertNull(app.getNextStartedActivity());
		install("com.android.vending", Intent.ACTION_VIEW, "market", null);
		assertTrue(plugin.snsInvokeLINEWithMessage("", "hi", ""));
		// With only the store present, the call opens the store details page for the missing app's
		// package.
		assertEquals("market://details?id=jp.naver.line.android", app.getNextStartedActivity().getDataString());
		assertTrue(plugin.snsInvokeTwitterWithMessage("", "tweet", ""));
		assertEquals("market://details?id=com.twitter.android", app.getNextStartedActivity().getDataString());
	}

	@Test
	public void otherAppsAndSettingsOpenOnlyWhenInstalled() throws Exception {
		assertFalse(plugin.checkInstalledPackage("com.example.game2"));
		install("com.example.game2", Intent.ACTION_MAIN, null, null);
		assertTrue(plugin.checkInstalledPackage("com.example.game2"));
		app.checkActivities(false);
		assertTrue(plugin.runInstalledPackage("com.example.game2", "com.example.game2.Main"));
		Intent run = app.getNextStartedActivity();
		assertEquals("com.example.game2.Main", run.getComponent().getClassName());
		// The launch intent carries exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, run.getFlags());

		plugin.openApplicationDetailsSettings();
		Intent settings = app.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The details page is opened for the app's own package through a "package:" URI.
		assertEquals("package:com.norvevan.bijunityplugin", settings.getDataString());
	}
}
