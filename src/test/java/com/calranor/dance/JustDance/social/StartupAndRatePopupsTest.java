package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVRateDialog;
import com.calranor.dance.JustDance.data.MSVRateApp;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The dynamic startup page of the web server after connecting, and the rate prompt, which
 * comes once songs played, dancers or stars reach the thresholds of the hello (15, 5, 4).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupAndRatePopupsTest
{
	@Test
	public void startupPageAndRatePrompt() throws Exception
	{
		AppHarness harness = new AppHarness();
		harness.web.addStartupPage("welcome");
		harness.firstRun("Robin");
		MSVPreferences prefs = MSVPreferences.getInstance();
		assertTrue(harness.idleUntil(() -> prefs.getString("dynamic_startup_pages").equals("welcome"), 5000));
		harness.click(R.id.close_button);
		assertTrue(harness.find(R.id.close_button) == null || !harness.find(R.id.close_button).isShown());

		// Below every threshold: no prompt.
		prefs.setInt("rate_songs_played", 14);
		MSVRateApp.setPlayers(4);
		MSVRateApp.setStars(3);
		MSVRateApp.tryShowDialog();
		harness.idle(300);
		assertFalse(Screens.popupPage() instanceof MSVRateDialog);

		// The 15th song: the prompt; "later" starts the song count again.
		MSVRateApp.incrementSongsPlayed();
		MSVRateApp.tryShowDialog();
		harness.idle(300);
		assertTrue(Screens.popupPage() instanceof MSVRateDialog);
		harness.click(R.id.dialog_delay_button);
		assertEquals(0, prefs.getInt("rate_songs_played"));

		// Five dancers: the prompt again; rating ends it for good.
		MSVRateApp.setPlayers(5);
		MSVRateApp.tryShowDialog();
		harness.idle(300);
		assertTrue(Screens.popupPage() instanceof MSVRateDialog);
		harness.click(R.id.dialog_confirm_button);
		assertTrue(prefs.getBoolean("rate_done"));
		MSVRateApp.setStars(5);
		MSVRateApp.tryShowDialog();
		harness.idle(300);
		assertFalse(Screens.popupPage() instanceof MSVRateDialog);
		harness.stop();
	}

	@Test
	public void rateWithNoStoreApp() throws Exception
	{
		// A phone with no store app: nothing can open the market: page.
		AppHarness harness = new AppHarness();
		harness.firstRun("Robin");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MSVRateApp.setPlayers(5);
		MSVRateApp.tryShowDialog();
		harness.idle(300);
		assertTrue(Screens.popupPage() instanceof MSVRateDialog);
		harness.click(R.id.dialog_confirm_button);
		assertTrue(MSVPreferences.getInstance().getBoolean("rate_done"));
		assertFalse(Screens.popupPage() instanceof MSVRateDialog);
		MSVRateApp.tryShowDialog();
		harness.idle(300);
		assertFalse(Screens.popupPage() instanceof MSVRateDialog);
		harness.stop();
	}
}
