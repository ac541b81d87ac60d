/*
 * Drives MainNativeActivity in the way the Unity engine would. It stores an id in the "MobileRio"
 * shared preferences for getUniqueId to read, asks for two permissions by number, and answers each
 * system dialog through answer. It then checks the messages sent to the engine, the permission
 * state and the free space. The checks in answer show that number 5 asks for the camera and number
 * 1 for fine location.
 */
package com.calranor.jdnow.smartpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.calranor.jdnow.externalstorageoptimisationlib.JDNowApplication;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

/**
 * The engine reads the unique id the phone app stored, asks for permissions (the player
 * allows the camera and refuses the location) and gets the answers on "MainNativeActivity", checks
 * them, and reads the free space in whole MiB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JDNowApplication.class)
public class MainNativeActivityTest
{
	@Test
	public void engineReadsIdAsksPermissionsAndFreeSize()
	{
		Application app = RuntimeEnvironment.getApplication();
		// apply() updates the in-memory preferences at once, so the value is already there when
		// the activity is built on the next line.
		app.getSharedPreferences("MobileRio", 0).edit().putString("rioUniqueId", "5f1e0c2a").apply();
		MainNativeActivity activity = Robolectric.buildActivity(MainNativeActivity.class).setup().get();
		assertEquals("5f1e0c2a", activity.getUniqueId());

		activity.askPermission(5);
		answer(activity, Manifest.permission.CAMERA, true);
		activity.askPermission(1);
		answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, false);
		// Each answer produces one message to the "MainNativeActivity" object: a grant sends no
		// argument, and a refusal sends false.
		assertEquals(Arrays.asList("MainNativeActivity._callback_OnPermissionGranted()", "MainNativeActivity._callback_OnPermissionDenied(false)"),
				UnityPlayer.getSentMessages());
		assertTrue(activity.HasPermissionGranted(5));
		assertFalse(activity.HasPermissionGranted(1));

		// The arguments are total, free and available blocks for the data directory; 262144 free
		// blocks of 4096 bytes make 1 GiB, and the expected 1024 MiB matches the free count, not
		// the available one, which would give about 781.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 262144, 200000);
		assertEquals(1024, activity.getFreeSize());
	}

	/** The system's permission dialog: the player allows or refuses the permission asked for. */
	private static void answer(MainNativeActivity activity, String permission, boolean allow)
	{
		// Confirms the activity asked for the expected Android permission before the dialog is
		// answered.
		assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Granting in the shadow application before the result is delivered lets
		// HasPermissionGranted see the camera as granted; a refusal leaves the location ungranted.
		if (allow)
			shadowOf(activity.getApplication()).grantPermissions(permission);
		// The result carries the extras the platform's permission dialog returns, so that
		// receiveResult reaches the activity as a permission answer.
		Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, result);
	}
}
