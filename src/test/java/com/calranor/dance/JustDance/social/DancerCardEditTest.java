package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.avatarselection.MSVAvatarSelectionGridAdapter;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVFlagSelectionGridAdapter;
import com.calranor.dance.JustDance.popups.MSVSongToUnlockAvatarFragment;
import com.calranor.dance.JustDance.utility.MSVOasis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Player;

/** The player edits his dancer card from the home screen; the server and home get the new card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DancerCardEditTest
{
	@Test
	public void editNameAvatarAndFlag() throws Exception
	{
		AppHarness harness = new AppHarness();
		MSVBaseActivity activity = harness.firstRun("Robin");
		Player player = harness.server.getPlayers().get(0);
		assertEquals("Robin", player.getName());

		harness.click(R.id.home_btn_profile);
		harness.click(R.id.dancer_card_edit_button);
		EditText name = (EditText) harness.find(R.id.create_dancercard_screen_name);
		assertEquals("Robin", name.getText().toString());

		// Blank and too long names are refused with the same message; the card stays open.
		String refused = MSVOasis.getInstance().getStringFromId("Pop_Up_Valid_Name");
		// One name of spaces only and one of 22 characters; each must bring up the warning popup
		// and leave the name field on the screen.
		for (String bad : new String[] { "   ", "Maximilian-Alexander-X" })
		{
			name.setText(bad);
			harness.click(R.id.create_dancercard_save_button);
			assertTrue(AppHarness.popupTexts().contains(refused));
			assertNotNull(harness.find(R.id.create_dancercard_screen_name));
		}

		// A locked avatar of a song leads to that song instead of being taken.
		RecyclerView avatars = (RecyclerView) harness.find(R.id.create_dancercard_avatars);
		MSVAvatarSelectionGridAdapter avatarAdapter = (MSVAvatarSelectionGridAdapter) avatars.getAdapter();
		int lockedCell = 1;
		// The loop checks adapter index lockedCell - 1 but taps cell lockedCell, so the tapped
		// cell is one past the index looked up, the same counting as cell 3 being avatar 3 below.
		while (avatarAdapter.getAvatarNumberFromIndex(lockedCell - 1) != 101)
			lockedCell++;
		Screens.tapCell(harness, avatars, lockedCell);
		assertTrue(String.valueOf(Screens.popupPage()), Screens.popupPage() instanceof MSVSongToUnlockAvatarFragment);
		harness.click(R.id.navigation_popup_back);
		// The idle lets the popup close before the avatar grid is looked up again.
		harness.idle(300);

		// An unlocked avatar (cell 3 is avatar 3) and the flag of France, then a good name.
		Screens.tapCell(harness, (RecyclerView) harness.find(R.id.create_dancercard_avatars), 3);
		harness.click(R.id.country_flag);
		RecyclerView flags = (RecyclerView) harness.find(R.id.create_dancercard_flags);
		MSVFlagSelectionGridAdapter flagAdapter = (MSVFlagSelectionGridAdapter) flags.getAdapter();
		int france = 0;
		// Flags use the same index for lookup and tap, unlike the avatar cells; the country code
		// is matched ignoring case.
		while (!flagAdapter.getFlagFromIndex(france).getCountry().equalsIgnoreCase("FR"))
			france++;
		Screens.tapCell(harness, flags, france);
		((EditText) harness.find(R.id.create_dancercard_screen_name)).setText("  Robin Hood ");
		harness.click(R.id.create_dancercard_save_button);

		// The saved name arrives trimmed: "  Robin Hood " becomes "Robin Hood" on the server, and
		// the home label shows the same.
		assertTrue(harness.idleUntil(() -> "Robin Hood".equals(player.getName()), 5000));
		assertEquals("3", player.getAvatar());
		assertEquals("FR", player.getCountry());
		assertEquals(3, MSVPlayerState.getInstance().getAvatarNumber());
		assertEquals("Robin Hood", ((TextView) activity.findViewById(R.id.home_label_profile)).getText().toString());
		harness.stop();
	}
}
