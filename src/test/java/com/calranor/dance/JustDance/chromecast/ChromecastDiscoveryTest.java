package com.calranor.dance.JustDance.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.google.android.gms.cast.ReceiverDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Once hello has set up the cast scan, a cast device coming online shows the home screen's
 * cast button (and the first-time "play on your TV" popup), which goes when the device leaves; Play
 * with one device offers it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPlayServices.class)
public class ChromecastDiscoveryTest
{
	@Test
	public void foundDeviceShowsCastButtonAndIsOffered() throws Exception
	{
		AppHarness h = new AppHarness();
		MSVBaseActivity activity = h.firstRun("Robin");
		View castButton = activity.findViewById(R.id.home_chromecast_button);
		assertEquals(View.INVISIBLE, castButton.getVisibility());

		ReceiverDevice.add("tv-1", "Living Room");
		assertTrue(h.idleUntil(() -> castButton.getVisibility() == View.VISIBLE, 2000));
		assertTrue(AppHarness.popupTexts().contains("Play on your TV"));
		h.click(R.id.dialog_alert_button);
		ReceiverDevice.remove("tv-1");
		assertTrue(h.idleUntil(() -> castButton.getVisibility() == View.INVISIBLE, 2000));

		ReceiverDevice.add("tv-2", "Kitchen");
		assertTrue(h.idleUntil(() -> castButton.getVisibility() == View.VISIBLE, 2000));
		h.click(R.id.home_play_button);
		List<String> offer = AppHarness.popupTexts();
		assertTrue(offer.toString(), offer.contains("Kitchen") && offer.contains("Do you want to play on this device?"));
		h.stop();
	}
}
