package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * With a song the server filters out, the player searches the songs (ranked by where the
 * words match), narrows them with a filter, and opens the list of all songs from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongSearchTest
{
	@Test
	public void searchesFiltersAndListsTheSongs() throws Exception
	{
		AppHarness h = new AppHarness();
		h.server.setSongsToFilter(Arrays.asList("SideStepSamba"));
		h.firstRun("Robin");
		for (MSVCategoryTracks category : MSVSongCollection.getInstance().getCategories())
			for (MSVTrackInfo track : category.getTracks())
				assertFalse(track.getSongIdent().equals("SideStepSamba"));

		RoomSteps.click(h, R.id.home_play_button);
		RoomSteps.awaitScreen("SongSelectionFragment");
		RoomSteps.click(h, R.id.actionbar_search_button);
		RoomSteps.awaitScreen("SearchFragment");
		RecyclerView results = (RecyclerView) h.find(R.id.search_recycler_view);
		RoomSteps.run(1000);
		List<String> all = titles(results);
		assertFalse(all.contains("Side Step Samba"));
		assertInOrder(all, "Cardboard Comet", "Neon Steps", "Velvet Compass");

		// "a" comes first in "cardboard comet", then in "velvet compass", last in "neon steps the placeholders".
		((EditText) h.find(R.id.search_query)).setText("a");
		RoomSteps.run(1000);
		assertInOrder(titles(results), "Cardboard Comet", "Velvet Compass", "Neon Steps");

		// Songs near a reward: none, as the player has danced none yet.
		((Spinner) h.find(R.id.search_filter_spinner)).setSelection(2);
		RoomSteps.run(1000);
		assertEquals(1, ((ViewSwitcher) h.find(R.id.search_results_switcher)).getDisplayedChild());
		((Spinner) h.find(R.id.search_filter_spinner)).setSelection(1);
		RoomSteps.run(1000);
		assertEquals(0, ((ViewSwitcher) h.find(R.id.search_results_switcher)).getDisplayedChild());
		assertInOrder(titles(results), "Cardboard Comet", "Velvet Compass", "Neon Steps");

		// All songs, from the side menu: by name, without the filtered song.
		RoomSteps.click(h, R.id.search_back_button);
		RoomSteps.awaitScreen("SongSelectionFragment");
		RoomSteps.click(h, R.id.actionbar_menu);
		ListView menu = (ListView) h.find(R.id.side_menu_list_view);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i).getTag() == MSVSideMenuAdapter.SideMenuChild.SMC_MY_SONG)
				menu.performItemClick(menu.getChildAt(i), i, i);
		RoomSteps.run(1000);
		RecyclerView allSongs = (RecyclerView) h.find(R.id.allsongs_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < allSongs.getChildCount(); i++)
			names.add(((TextView) allSongs.getChildAt(i).findViewById(R.id.highscore_listitem_songname)).getText().toString());
		assertFalse(names.contains("Side Step Samba"));
		assertInOrder(names, "Cardboard Comet", "Neon Steps", "Velvet Compass");
		h.stop();
	}

	/** The titles of the results, in the order the adapter holds them. */
	private static List<String> titles(RecyclerView results)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getItemCount(); i++)
		{
			View item = results.findViewHolderForAdapterPosition(i).itemView;
			titles.add(((TextView) item.findViewById(R.id.search_song_title)).getText().toString());
		}
		return titles;
	}

	/** The list holds these, in this order (other songs may be between them). */
	private static void assertInOrder(List<String> list, String... expected)
	{
		int last = -1;
		for (String name : expected)
		{
			int index = list.indexOf(name);
			if (index <= last)
				throw new AssertionError(Arrays.toString(expected) + " not in this order in " + list);
			last = index;
		}
	}
}
