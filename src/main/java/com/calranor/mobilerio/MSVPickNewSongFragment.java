/*
 * Builds a short list of suggested next songs and lets the player pick one or open the full song
 * library. Each onStart clears the shared songs list and runs filterSongs, which adds suggestions
 * in three rounds: the next track in the current category (or a random one), a duet or quartet
 * matching the player count (or a random one), and a song with fewer than five stars (or a random
 * one). Only the category round adds without checking songs; pickNewRandomTrack adds a track only
 * if it is not already listed, so the list holds up to three distinct tracks. Tapping a track
 * sends continue and select-song messages to the game and moves on to coach selection.
 */
package com.calranor.mobilerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVCategoryTracks;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVPickNewSongListAdapter;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MSVPickNewSongFragment extends MSVBaseFragment{
	
	/**
	 * Compared both with a track's coach count and with the room's current player count.
	 */
	private static int PICK_NEW_SONG_DUET = 2;
	private static int PICK_NEW_SONG_QUARTET = 4;
	private MSVPickNewSongListAdapter adapter; 
    private ListView listView;
    private Random rand = new Random();
    private MSVTintableButton songLibButton;
    /**
     * Backs the adapter, so a list row's position is also the index used by the item click
     * listener.
     */
    private List<MSVTrackInfo> songs = new ArrayList<MSVTrackInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_pick_new_song, container, false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		setBackEnabled(true);
		
		MSVOasis oasis = MSVOasis.getInstance();
		// Paired with the unregister call in onStop, so the receiver only runs while the fragment
		// is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMembershipStatusUpdated, new IntentFilter("kNotifMembershipStatusUpdated"));
		
		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		TextView tv = (TextView) getView().findViewById(R.id.pick_new_song_header);
		tv.setTypeface(font);
		tv.setText(oasis.getStringFromId("Phone_Pick_New_Song_Header"));
		songLibButton = ((MSVTintableButton)getView().findViewById(R.id.pick_new_song_button));
		songLibButton.setTypeface(font);
		songLibButton.setText(oasis.getStringFromId("Phone_Pick_New_Song_Continue"));
		songLibButton.setOnClickListener(onSongLibraryButtonClick);
		
		// A fresh list on each start keeps suggestions from piling up across restarts; it must be
		// filled before the adapter is built below.
		songs = new ArrayList<MSVTrackInfo>();
		filterSongs();
		
		listView = (ListView) getView().findViewById(R.id.pick_new_song_listView);
        listView.setScrollContainer(false);
        adapter = new MSVPickNewSongListAdapter(getActivity(), songs);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onListViewItemClick);
		adapter.notifyDataSetChanged();
	}
	
	private void filterSongs() {
		ArrayList<String> songIds = MSVSongCollection.getInstance().getAllSongIds();
		// Serves as the pool for random fallback picks and as the membership check for category
		// neighbours.
		ArrayList<MSVTrackInfo> allSongs = new ArrayList<MSVTrackInfo>(songIds.size());
		for(String x : songIds) {
			allSongs.add(MSVSongCollection.getInstance().getTrackInfo(x));
		}
		MSVDanceRoom dr = MSVDanceRoom.getInstance();
		String currentSong = dr.getCurrentSong();
		String currentCategory = dr.getCurrentCategory();
		List<MSVTrackInfo> duets = new ArrayList<MSVTrackInfo>();
		List<MSVTrackInfo> quartets = new ArrayList<MSVTrackInfo>();
		List<MSVTrackInfo> songsWithLessThanFiveStars = new ArrayList<MSVTrackInfo>();
		
		
		//1. Next song in the current category
		if(currentCategory != null) {
			 
			 ArrayList<MSVCategoryTracks> categories = MSVSongCollection.getInstance().getCategories();
			 
			 boolean curentCategoryFound = false;
			 for(MSVCategoryTracks cat : categories) {
				 // Matches case-insensitively; the break after this block stops at the first
				 // matching category even when the current song is not in it.
				 if(cat.getId().equalsIgnoreCase(currentCategory)) {
					 for(int c=0;c<cat.getTracks().size();c++) {
						 MSVTrackInfo t = cat.getTracks().get(c);
						 
						 if(t.getSongIdent().equalsIgnoreCase(currentSong)) {
							// With 5 tracks and the current song at c=2, track 3 is taken, or
							// track 4 if 3 is not in allSongs; at c=3 the skip would reach index
							// 5, so it wraps to track 0 instead.
							if(c < cat.getTracks().size() - 1) {
								MSVTrackInfo tr = cat.getTracks().get(c + 1);
								if(allSongs.contains(tr)) {
									songs.add(tr);
								}else {
									if(c < cat.getTracks().size() - 2)
										songs.add(cat.getTracks().get(c + 2));
									else
										songs.add(cat.getTracks().get(0));
								}
							} else {
								// Current song is the last one, wrap around to the start
								MSVTrackInfo tr = cat.getTracks().get(0);
								// At the last index the wrap takes track 0, or track 1 when track
								// 0 is not in allSongs.
								if(allSongs.contains(tr)) {
									songs.add(cat.getTracks().get(0));
								}else {
									songs.add(cat.getTracks().get(1));
								}
							}
							Log.i("PickNewSong", "1. Picking next song in category");
							curentCategoryFound = true;
							break;
						 }
					 }
					 break;
				 }
			 }
			 // Set only when the current song was found, so a matching category without that song
			 // also falls back to a random pick.
			 if(!curentCategoryFound) {
				 Log.i("PickNewSong", "1. Category not found, picking random track");
				 pickNewRandomTrack(allSongs);
			 }
		 }else {
			 Log.i("PickNewSong", "1. Picking random track");
			 pickNewRandomTrack(allSongs);
		 }
		 
		 //2. Duets/Quartets
		 for(MSVTrackInfo t : allSongs) {
			 if(t.hasMultipleCoaches(PICK_NEW_SONG_DUET)) duets.add(t);
			 if(t.hasMultipleCoaches(PICK_NEW_SONG_QUARTET)) quartets.add(t);
		 
			 if(MSVPlayerState.getInstance().getStarsForSong(t.getSongIdent()) < 5)
				 songsWithLessThanFiveStars.add(t);
			 
		 }
		 
		 // The containsAll guard ensures the pool still holds a track not yet suggested, so the
		 // random pick below adds a new track.
		 if(dr.getCurrentAmountOfPlayers() == PICK_NEW_SONG_DUET && !duets.isEmpty() 
				 && !songs.containsAll(duets) ) {
			 Log.i("PickNewSong", "2. Picking random duet");
			 pickNewRandomTrack(duets);
		 } else if(dr.getCurrentAmountOfPlayers() == PICK_NEW_SONG_QUARTET && !quartets.isEmpty() 
				 && !songs.containsAll(quartets)) {
			 Log.i("PickNewSong", "2. Picking random quartet");
			 pickNewRandomTrack(quartets);
		 } else {
			 Log.i("PickNewSong", "2. No duet or quartet, picking random track");
			 pickNewRandomTrack(allSongs);
		 }
		 
		 //3. Song with less than 5 stars
		 if(!songsWithLessThanFiveStars.isEmpty() && 
				 !songs.containsAll(songsWithLessThanFiveStars)) {
			 Log.i("PickNewSong", "3. Picking song with less than five stars");
			 pickNewRandomTrack(songsWithLessThanFiveStars);
		 } else {
			 Log.i("PickNewSong", "3. No song with less than five stars");
			 pickNewRandomTrack(allSongs);
		 }
	}
	
	private void pickNewRandomTrack(List<MSVTrackInfo> list) {
		// Draws uniformly; on a track already listed it draws again while the list still holds an
		// unlisted one. With songs holding A and list [A, B], draws repeat until B is drawn. If
		// every track of the list is already listed, nothing is added.
		int random = rand.nextInt(list.size());
		MSVTrackInfo t = list.get(random);
		if(!songs.contains(t))
			songs.add(t);
		else if(!songs.containsAll(list))
			pickNewRandomTrack(list);
	}
	
	@Override
	public void onRoomModeChanged(boolean status) {
		// The adapter is null after onDestroyView, when the callback has no list to refresh.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSetNewController(final String new_name, final int new_id) {
		super.onSetNewController(new_name, new_id);
		// Navigation is posted to the UI thread because fragment changes must run there.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A waiting fragment already on the back stack only needs to be popped to;
				// otherwise the stack is unwound to the dance room, or home, before a new one is
				// pushed.
				if(!popToFragment("MSVWaitingForControllerFragment")) {
					if(!popToFragment("MSVDanceRoomFragment"))
						popToFragment("MSVHomeFragment");
					
					pushFragment(new MSVWaitingForControllerFragment());
				}
				
			}
		});
	}
	
	private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	};
	
	private AdapterView.OnItemClickListener onListViewItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MSVTrackInfo t = songs.get(position);
			// Tracks not in the trial open the time pass popup instead of being selected while the
			// room is in trial mode.
			if(!t.isAvailableInTrial() && MSVDanceRoom.getInstance().isInTrialMode())
				((MSVBaseActivity)getActivity()).openTimePassPopup("PickNewSong_Button");
			else
			{
				MSVDanceRoom.getInstance().setCurrentSong(t.getSongIdent());
				// Continue is sent before the song selection, and the room's current song is set
				// first.
				MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());
				MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectSongObject(t.getSongIdent()));
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// An existing coach selection fragment on the back stack is reused instead
						// of pushing a duplicate.
						if(!popToFragment("MSVCoachSelectionFragment")) {
							pushFragment(new MSVCoachSelectionFragment());
						}
					}
				});
			}
		}
	};
	

	private View.OnClickListener onSongLibraryButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same unwinding as the controller change, but it ends on the song library.
			MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				if(!popToFragment("MSVSongSelectionFragment"))
				{
					if(!popToFragment("MSVDanceRoomFragment")) {
						popToFragment("MSVHomeFragment");
					}
					pushFragment(new MSVSongSelectionFragment());
				}
				}
			});
		}
	};
	
	@Override
	public void onStop() {
		// Unregisters before the superclass stops, mirroring the registration order in onStart.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMembershipStatusUpdated);
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// Nulling these makes the adapter guards in the callbacks skip work after the view is
		// gone; clearing listeners lets the views drop their references to this fragment.
		songs = null;
		adapter = null;
		if(listView != null) {
			listView.setOnItemClickListener(null);
			listView.setAdapter(null);
			listView = null;
		}
		if(songLibButton != null) {
			songLibButton.setOnClickListener(null);
			songLibButton = null;
		}
		super.onDestroyView();
	}
}
