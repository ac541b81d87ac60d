/*
 * Drives a fresh install from the tutorial through to the settings, checking which URL each page
 * loads. In the tutorial, the privacy link in the agreement is followed into a second web view and
 * back. The test then creates a dancer card and waits for a connected game with songs. Next come
 * the side menu rows, each settings entry opened through openSetting (which returns the loaded
 * URL), the web server's request log, the instruction video activity run to its end, and home's
 * privacy button.
 */
package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVTutorialVideoActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.MSVSettingsFragment;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The agreement's links in the tutorial's web view, the side menu, settings pages (credits
 * from the stand-in web server, legal pages from the legal host, which nothing here contacts), the
 * instruction video and the privacy popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest
{
	@Test
	public void tutorialMenuSettingsVideoAndPrivacy() throws Exception
	{
		AppHarness harness = new AppHarness();
		// launch rather than firstRun, so the app starts in the tutorial with no dancer card yet.
		harness.launch();
		assertTrue(harness.idleUntil(() -> harness.find(R.id.tutorial_close_btn) != null, 5000));
		MSVOasis oasis = MSVOasis.getInstance();
		// Base of every legal page, built from the legal host that MSVOasis reports, e.g. privacy
		// becomes legal + "privacy?lang=en&country=" + country code.
		String legal = "http://" + oasis.getLegalUrl() + "/legal/";
		// A tapped link of the agreement opens in the tutorial's own web view; back returns to the page.
		View page = Screens.popupPage().getView().findViewById(R.id.tutorial_viewflow);
		// Two views carry the id tutorial_webview: the agreement one sits beside the close button,
		// found through that button's parent; the other is a direct child of the tutorial
		// container and shows opened links.
		WebView agreement = (WebView) ((View) page.findViewById(R.id.tutorial_close_btn).getParent()).findViewById(R.id.tutorial_webview);
		String privacy = legal + "privacy?lang=en&country=" + oasis.getCountryCode();
		// The agreement is loaded as HTML data with a base URL, so the link is looked for in that
		// HTML text.
		assertTrue(shadowOf(agreement).getLastLoadDataWithBaseURL().data.contains(privacy));
		// Calling the client's shouldOverrideUrlLoading directly acts as the tap on the link.
		shadowOf(agreement).getWebViewClient().shouldOverrideUrlLoading(agreement, privacy);
		ViewGroup tutorial = (ViewGroup) page.getParent();
		WebView tutorialWeb = null;
		for (int i = 0; i < tutorial.getChildCount(); i++)
			if (tutorial.getChildAt(i).getId() == R.id.tutorial_webview)
				tutorialWeb = (WebView) tutorial.getChildAt(i);
		// While the link is shown, the tutorial page is hidden and the other web view holds the
		// privacy URL.
		assertEquals(View.GONE, page.getVisibility());
		assertEquals(privacy, shadowOf(tutorialWeb).getLastLoadedUrl());
		harness.click(R.id.tutorial_back);
		assertEquals(View.VISIBLE, page.getVisibility());
		harness.createDancerCard("Robin");
		// The remaining steps need an open game connection and a loaded song list; this can take
		// up to 20 s.
		assertTrue(harness.idleUntil(() -> MSVGameConnection.getInstance().isOpen() && MSVSongCollection.getInstance().songListCount() > 0, 20000));
		harness.idle(500);

		// The side menu's rows; Help opens the settings.
		harness.click(R.id.actionbar_menu);
		List<String> menu = Screens.listTexts((ListView) harness.find(R.id.side_menu_list_view));
		// Each row's label comes from the key "Drawer_Menu_Screen_Button_" plus the row name, e.g.
		// "Drawer_Menu_Screen_Button_Shop".
		for (String row : new String[] { "Facebook", "MySongs", "Challenges", "Friends", "Shop", "Help" })
			assertTrue(menu.toString(), menu.contains(oasis.getStringFromId("Drawer_Menu_Screen_Button_" + row)));
		Screens.tapMenu(harness, MSVSideMenuAdapter.SideMenuChild.SMC_INFO);
		harness.idle(300);

		// About: the credits page of the web server the hello named.
		String credits = harness.web.getCreditsUrl() + "?lang=en";
		assertEquals(credits, openSetting(harness, "Phone_Settings_Menu_About"));
		// The credits URL is really fetched from the web server, and its body must contain
		// "Credits"; the stream is closed by try-with-resources.
		try (InputStream in = new URL(credits).openStream())
		{
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Credits"));
		}
		// Back returns to the settings list; openSetting waits for it again before the next entry.
		harness.click(R.id.navigation_popup_back);
		assertEquals(legal + "terms?lang=en&country=" + oasis.getCountryCode(), openSetting(harness, "Phone_Generic_Text_ToS"));
		harness.click(R.id.navigation_popup_back);
		// Only the prefix is checked, as an id follows it.
		assertTrue(openSetting(harness, "Phone_Settings_Menu_ReportProblem").startsWith("http://" + oasis.getLegalUrl() + "/reportProblem?id="));
		harness.click(R.id.navigation_popup_back);
		// No legal or report-problem URL may appear in the web server's request log.
		for (String request : harness.web.getRequests())
			assertFalse(request, request.contains("/legal/") || request.contains("reportProblem"));

		// The instruction video plays to its end, which is remembered, and closes.
		harness.idleUntil(() -> Screens.popupPage() instanceof MSVSettingsFragment, 3000);
		// Row 0 of the settings list is the entry that starts the instruction video.
		Screens.tapRow(harness, (AdapterView) Screens.popupPage().getView().findViewById(R.id.settings_list_view), 0);
		// The video is started for a result; the intent's target and request code are checked.
		ShadowActivity.IntentForResult started = shadowOf(harness.controller.get()).getNextStartedActivityForResult();
		assertEquals(MSVTutorialVideoActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(21412, started.requestCode);
		Uri video = Uri.parse("android.resource://" + harness.controller.get().getPackageName() + "/" + R.raw.tutorial_video);
		// Registers the raw video resource with the shadow media player (3000 ms long, 10 ms to
		// prepare), so the player can prepare and play it to completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.controller.get(), video), new ShadowMediaPlayer.MediaInfo(3000, 10));
		// setup takes the activity through create, start and resume with the intent that was
		// started.
		ActivityController<MSVTutorialVideoActivity> player = Robolectric.buildActivity(MSVTutorialVideoActivity.class, started.intent).setup();
		// Playing to the end should both finish the activity and set HasShownHowToDance.
		harness.idleUntil(() -> player.get().isFinishing(), 15000);
		assertTrue(MSVPreferences.getInstance().getBoolean("HasShownHowToDance", false));
		assertTrue(player.get().isFinishing());
		// Tears down the video activity so it does not outlive the test.
		player.pause().stop().destroy();

		// The privacy button of home opens the privacy page in a popup.
		harness.click(R.id.privacy_button);
		// Home's privacy popup loads the same privacy URL as the agreement's link.
		assertEquals(privacy, shadowOf((WebView) harness.find(R.id.webView1)).getLastLoadedUrl());
		harness.stop();
	}

	/** Taps the settings row of that entry; the URL its web page loads. */
	private static String openSetting(AppHarness harness, String entry)
	{
		// Waits for the settings fragment, its view and its list adapter; the result is not
		// checked, so a timeout surfaces in the lines below.
		harness.idleUntil(() -> Screens.popupPage() instanceof MSVSettingsFragment && Screens.popupPage().getView() != null
				&& ((ListView) Screens.popupPage().getView().findViewById(R.id.settings_list_view)).getAdapter() != null, 3000);
		ListView settings = (ListView) Screens.popupPage().getView().findViewById(R.id.settings_list_view);
		int row = 0;
		// Items are the string keys themselves, not translated texts, so the row is found by
		// comparing the key.
		while (!entry.equals(settings.getAdapter().getItem(row)))
			row++;
		Screens.tapRow(harness, (AdapterView) settings, row);
		harness.idle(300);
		// Tapping the row brings a page with a webView1; its last loaded URL is the result.
		return shadowOf((WebView) Screens.popupPage().getView().findViewById(R.id.webView1)).getLastLoadedUrl();
	}
}
