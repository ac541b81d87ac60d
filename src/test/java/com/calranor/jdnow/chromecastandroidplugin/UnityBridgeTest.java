package com.calranor.jdnow.chromecastandroidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calranor.dance.JustDance.chromecast.CastTv;
import com.calranor.jdnow.externalstorageoptimisationlib.JDNowApplication;
import com.calranor.jdnow.smartpermission.MainNativeActivity;
import com.google.android.gms.cast.ReceiverDevice;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * The engine scans with its cast app id, lists the devices, selects one (the receiver app is
 * launched and sends the room number), sets the volume; the Unity activity's stop ends the scan and
 * its end the session; teardown stops the receiver app. Each event reaches the callback object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JDNowApplication.class)
public class UnityBridgeTest
{
	@Test
	public void engineScansSelectsSetsVolumeAndTearsDown()
	{
		ActivityController<MainNativeActivity> unity = Robolectric.buildActivity(MainNativeActivity.class).setup();
		ReceiverDevice tv = CastTv.add("tv-1", "Living Room", null, 4321);
		CastTv.add("tv-2", "Kitchen", null, 8765);

		UnityBridge._native_startScan("C0FFEE01", "CastCallbacks");
		assertTrue(idleUntil(() -> UnityBridge._native_get_DeviceCount() == 2));
		assertArrayEquals(new String[] { "tv-1", "Living Room", "tv-2", "Kitchen" }, UnityBridge._native_getCastDevices());
		UnityBridge._native_selectCastDevice("tv-1");
		assertTrue(idleUntil(() -> sent("_callback_OnRoomNumberFetched(4321)")));
		assertTrue(sent("_callback_OnAppSuccessfullyLaunched(tv-1)"));
		assertTrue(UnityBridge._native_has_IsConnectedToApp());
		assertEquals("C0FFEE01", tv.getRunningApplicationId());

		UnityBridge._native_setCastVolume(0.5f);
		assertTrue(idleUntil(() -> sent("_callback_OnVolumeUpdated(0.5)")));
		assertEquals(0.5, tv.getVolume(), 0.001);

		unity.pause().stop();
		ReceiverDevice.add("tv-3", "Bedroom");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, UnityBridge._native_get_DeviceCount());
		unity.destroy();
		assertFalse(UnityBridge._native_has_IsConnectedToApp());
		assertEquals("C0FFEE01", tv.getRunningApplicationId());

		UnityBridge._native_teardownRemoteSession();
		assertTrue(idleUntil(() -> sent("_callback_OnAppDisconnected(tv-1)")));
		assertNull(tv.getRunningApplicationId());
	}

	private static boolean sent(String callback)
	{
		return UnityPlayer.getSentMessages().contains("CastCallbacks." + callback);
	}

	/**
	 * Runs the main looper (the cast client connects on a background thread) until the condition
	 * holds; false after 3 s.
	 */
	static boolean idleUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 3000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		return true;
	}
}
