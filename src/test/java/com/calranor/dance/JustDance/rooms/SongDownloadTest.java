/*
 * Checks the song download path end to end. A local broadcast receiver collects the ids of songs
 * whose download reported success, and the harness starts the app for a new player. The test waits
 * for three songs, then reads one song's unpacked files from the app's files directory. It opens
 * the song selection to see a cover image load, then taps a cover to see a coach image on the
 * coach screen; each image check waits for a drawable and then needs a bitmap behind it.
 */
package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVCoachButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * After the start the app downloads each song's bundle.zip, unpacks it into the song's
 * folder and announces it; the song selection shows the song's cover, the coach screen its coaches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongDownloadTest
{
	@Test
	public void downloadsUnpacksAndShowsTheSongs() throws Exception
	{
		Set<String> downloaded = new HashSet<String>();
		// Registered before the harness is built and started, so broadcasts sent during the first
		// run are caught; the set only grows, so the wait below just checks that it holds all
		// three ids.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A broadcast without the succeeded extra counts as failed, since the default is
				// false, and leaves the set unchanged, so a failed download makes the 15 s wait
				// return false.
				if (intent.getBooleanExtra("succeeded", false))
					downloaded.add(intent.getStringExtra("songId"));
			}
		}, new IntentFilter("songDownloaded"));
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		assertTrue(AppHarness.runUntil(() -> downloaded.containsAll(Arrays.asList("NeonSteps", "VelvetCompass", "CardboardComet")), 15000));

		File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dlc/VelvetCompass");
		assertTrue(new File(song, "velvetcompass_coach_2.png").isFile());
		assertTrue(new File(song, "velvetcompass_cover.jpg").isFile());
		assertTrue(new File(song, "moves/VelvetCompass_moves1.json").isFile());
		// The json file named after the song is read as UTF-8 text and must carry version 1.
		String marker = new String(Files.readAllBytes(new File(song, "VelvetCompass.json").toPath()), StandardCharsets.UTF_8);
		assertEquals(1, new JSONObject(marker).getInt("version"));

		RoomSteps.click(h, R.id.home_play_button);
		RoomSteps.awaitScreen("SongSelectionFragment");
		ImageView cover = (ImageView) h.find(R.id.cover_view).findViewById(R.id.cover_view_cover_image);
		assertTrue(AppHarness.runUntil(() -> cover.getDrawable() != null, 5000));
		assertNotNull(bitmapOf(cover.getDrawable()));

		RoomSteps.tapCover("NeonSteps");
		RoomSteps.awaitScreen("MSVCoachSelectionFragment");
		ViewGroup coaches = (ViewGroup) h.find(R.id.coach_selection_buttons);
		// NeonSteps is expected to offer exactly one coach button.
		assertEquals(1, coaches.getChildCount());
		ImageView coach = ((MSVCoachButton) coaches.getChildAt(0)).getButton();
		assertTrue(AppHarness.runUntil(() -> coach.getDrawable() != null, 5000));
		assertNotNull(bitmapOf(coach.getDrawable()));
		h.stop();
	}

	private static Object bitmapOf(Drawable drawable)
	{
		// Returns the bitmap only for a BitmapDrawable; any other drawable type gives null, which
		// fails the assertNotNull calls.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}
}
