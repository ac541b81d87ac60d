/*
 * Calls UnityBridge._native_startScan once with an empty cast app id and once with an empty
 * callback object name, and checks that neither call finds the one registered device or sends any
 * message to the engine. A third call with both arguments then finds the device. The activity is
 * set up first.
 */
package com.calranor.jdnow.chromecastandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calranor.jdnow.externalstorageoptimisationlib.JDNowApplication;
import com.calranor.jdnow.smartpermission.MainNativeActivity;
import com.google.android.gms.cast.ReceiverDevice;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A scan without a cast app id or without a callback object does not start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = JDNowApplication.class)
public class UnityBridgeArgumentsTest
{
	@Test
	public void scanNeedsAppIdAndCallbackObject()
	{
		Robolectric.buildActivity(MainNativeActivity.class).setup();
		ReceiverDevice.add("tv-1", "Living Room");

		UnityBridge._native_startScan("", "CastCallbacks");
		UnityBridge._native_startScan("C0FFEE01", "");
		// Idling the main looper runs any work the calls posted, so the counts below reflect what
		// the scans did.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, UnityBridge._native_get_DeviceCount());
		assertEquals(0, UnityPlayer.getSentMessages().size());

		UnityBridge._native_startScan("C0FFEE01", "CastCallbacks");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, UnityBridge._native_get_DeviceCount());
	}
}
