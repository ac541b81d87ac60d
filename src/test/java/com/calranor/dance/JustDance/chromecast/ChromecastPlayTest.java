package com.calranor.dance.JustDance.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.google.android.gms.cast.ReceiverDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With two devices the player picks one from the list; the phone launches hello's receiver
 * app there, joins the room number the receiver sends, shows the connected cast icon, sets the TV's
 * volume and disconnects; connecting again joins the receiver app that still runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPlayServices.class)
public class ChromecastPlayTest
{
	@Test
	public void pickDevicePlayInItsRoomSetVolumeAndDisconnect() throws Exception
	{
		AppHarness h = new AppHarness();
		h.server.setChromecastAppId("C0FFEE01");
		MSVBaseActivity activity = h.firstRun("Robin");
		ReceiverDevice tv = CastTv.add("tv-1", "Living Room", h.server, 4321);
		CastTv.add("tv-2", "Kitchen", h.server, 8765);
		h.idle(300);
		h.click(R.id.dialog_alert_button);

		h.click(R.id.home_play_button);
		h.click(R.id.dialog_chromecast_multi_yes_button);
		pick(h, "Living Room");
		assertTrue(h.idleUntil(() -> MSVDanceRoom.getInstance().getRoomNumber() == 4321, 10000));
		String session = tv.getSessionId();
		assertEquals("C0FFEE01", tv.getRunningApplicationId());
		assertEquals(1, h.server.getRoom(4321).size());
		ImageView icon = (ImageView) activity.findViewById(R.id.action_chromecast);
		assertTrue(h.idleUntil(icon::isShown, 2000));
		assertEquals(R.drawable.chromecast_icon_navbar_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The volume popup: the slider starts at the TV's volume; dragging it to 40% sets 0.4.
		h.click(R.id.action_chromecast);
		SeekBar bar = (SeekBar) h.find(R.id.setvolume_chromecast_seekBar);
		assertEquals(100, bar.getProgress());
		float x = bar.getPaddingLeft() + 0.4f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		assertEquals(0.4, tv.getVolume(), 0.001);

		// Disconnect leaves the room and the receiver app, which keeps running on the TV.
		h.click(R.id.setvolume_chromecast_disconnect_button);
		assertTrue(h.idleUntil(() -> "MSVHomeFragment".equals(MSVBaseActivity.getCurrentFragmentName()), 5000));
		assertFalse(MSVHeuristicManager.getInstance().getChromeCastManager().isConnectedToApp());
		assertEquals(View.GONE, icon.getVisibility());
		assertEquals(session, tv.getSessionId());

		// Connecting again joins that receiver app.
		h.click(R.id.home_chromecast_button);
		pick(h, "Living Room");
		assertTrue(h.idleUntil(() -> MSVDanceRoom.getInstance().getRoomNumber() == 4321, 10000));
		assertEquals(session, tv.getSessionId());

		// The TV is switched off while the player is in its room: the app keeps running.
		ReceiverDevice.remove("tv-1");
		h.idle(1000);
		assertEquals(4321, MSVDanceRoom.getInstance().getRoomNumber());
		h.stop();
	}

	private static void pick(AppHarness h, String device)
	{
		ListView list = (ListView) h.find(R.id.dialog_chromecast_list_list);
		assertTrue(AppHarness.visibleTexts(list).contains(device));
		int position = AppHarness.visibleTexts(list).indexOf(device);
		list.performItemClick(list.getChildAt(position), position, position);
		h.idle(100);
	}
}
