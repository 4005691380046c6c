/*
 * Checks how the plugin asks Android for runtime permissions and reports the outcome to Unity as a
 * JSON "result" on the named callback. The plain request asks for three permissions under
 * BIJUnity.RC_REQUEST_PERMISSION. Results reach the plugin by replaying onRequestPermissionsResult
 * on the activity. Each result that follows, whatever its permissions, is sent to the callback
 * given by the latest request.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PermissionTest extends AppTestBase {
	/**
	 * Short names keep the result arrays readable: G is a granted entry and D a denied one.
	 */
	private static final int G = PackageManager.PERMISSION_GRANTED;
	private static final int D = PackageManager.PERMISSION_DENIED;

	@Test
	public void requestAnswersUnityWithTheResult() throws Exception {
		assertFalse(plugin.checkPermission_READ_PHONE_STATE());
		plugin.requestPermission("Perm", "OnPermission");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(BIJUnity.RC_REQUEST_PERMISSION, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

		// Granting in the shadow application is what makes the later checkPermission_ calls true;
		// the results array alone does not change them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {G, G, G});
		assertEquals("{\"result\":true}", awaitUnity("OnPermission"));
		assertTrue(plugin.checkPermission_READ_PHONE_STATE());
		assertTrue(plugin.checkPermission_GET_ACCOUNTS());
		assertTrue(plugin.checkPermission_WRITE_EXTERNAL_STORAGE());
		// The no-argument check stays false even though all three requested permissions are now
		// granted.
		assertFalse(plugin.checkPermission());
	}

	@Test
	public void deniedEmptyOrForeignResultsAreNotGranted() {
		String[] one = {Manifest.permission.ACCESS_FINE_LOCATION};
		plugin.requestPermission_ACCESS_FINE_LOCATION("Perm", "OnLocation");
		assertArrayEquals(one, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		String[] two = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};
		// Each of the three results under the permission request code answers OnLocation with
		// false: one entry denied, an empty array, and fewer result entries than permissions, e.g.
		// two names against {G}.
		activity.onRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, two, new int[] {G, D});
		activity.onRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, one, new int[0]);
		activity.onRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, two, new int[] {G});
		// A different request code is not handled: handleRequestPermissionsResult returns false
		// and sends nothing, which keeps the message count at three.
		assertFalse(BIJUnity.handleRequestPermissionsResult(1, one, new int[] {G}));
		assertEquals(3, unityMessages().size());
		for (String[] m : unityMessages()) {
			assertEquals("OnLocation", m[1]);
			assertEquals("{\"result\":false}", m[2]);
		}

		assertFalse(plugin.shouldShowRequestPermissionRationale_ACCESS_FINE_LOCATION());
		// The rationale query follows the package manager's flag for that one permission.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		assertTrue(plugin.shouldShowRequestPermissionRationale_ACCESS_FINE_LOCATION());
	}
}
