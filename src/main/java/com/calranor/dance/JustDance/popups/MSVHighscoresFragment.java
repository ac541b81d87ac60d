/*
 * Shows a popup with highscore tracks for either the current player or a comparison profile, and
 * opens a per-track comparison popup when a row is tapped. onCreateView inflates the layout and
 * keeps the RecyclerView; onStart builds the adapter around the comparison profile, makes this
 * fragment the row click listener, fills the dancer card and requests the avatar, which comes back
 * through onAvatarImageUpdateSuccess. onStop unregisters the avatar callback, and onDestroyView
 * drops the card so late images are ignored. setCompareProfile has to be called before onStart for
 * the adapter and card to use it.
 */
package com.calranor.dance.JustDance.popups;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.dancercard.MSVHighscoresListAdapter;
import com.calranor.dance.JustDance.customviews.dancercard.MSVMiniDancerCardView;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVHighscoresFragment extends MSVPopupFragment implements View.OnClickListener, MSVAvatarImageUpdate {
	
	// The comparison profile
	private MSVDancerCardProfile compareProfile;
	
	// List that shows tracks
	private RecyclerView			recyclerView;
	
	// Layout manager for list
	private RecyclerView.LayoutManager	layoutManager;
	
	// The dancer card view
	private MSVMiniDancerCardView	dancerCardView;
	
	// List adapter
	private MSVHighscoresListAdapter		adapter;
	
	/*
	 * (non-Javadoc)
	 * @see com.calranor.dance.JustDance.MSVBaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_highscores, container, false);
		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.allsongs_list);
		// Lets the RecyclerView skip a full relayout of itself when adapter contents change, since
		// its size does not depend on them.
		recyclerView.setHasFixedSize(true);
		
		return rootView;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Typeface font = MSVViewUtility.getDefaultTypeface();
		View view = getView();
		
		dancerCardView = (MSVMiniDancerCardView) view.findViewById(R.id.dancercard);
		TextView txtHeader = (TextView) view.findViewById(R.id.highscores_header);
		
		txtHeader.setTypeface(font);
		txtHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Highscore_Header"));
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		
		adapter = new MSVHighscoresListAdapter();
		// The profile is read only here, so a later setCompareProfile call does not reach the
		// adapter until the next onStart.
		adapter.setProfile(compareProfile);
		// Row taps arrive in onClick, which maps the tapped view back to an adapter position.
		adapter.setListener(this);
		
		// Set the adapter
		recyclerView.setAdapter(adapter);
		
		MSVFlurryManager.getInstance().screenShown("HighScores");
		
		// The profile picked here is the one onStop later removes this callback from, so both
		// branches have to stay in step.
		if (compareProfile != null) {
			dancerCardView.setPlayer(compareProfile);
			compareProfile.fetchAvatarImage(this);
		} else {
			MSVPlayerState player = MSVPlayerState.getInstance();
			dancerCardView.setPlayer(player);
			player.fetchAvatarImage(this);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		MSVPlayerState.getInstance().removeCallback(this);
		
		// Activity is not there anymore so we should clear the callback or it will result in crash
		if (compareProfile != null) {
			compareProfile.removeCallback(this);
		} else {
			MSVPlayerState.getInstance().removeCallback(this);
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		// With the card nulled, onAvatarImageUpdateSuccess drops any avatar image that arrives
		// after the view is gone.
		dancerCardView = null;
		
		super.onDestroyView();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate#onAvatarImageUpdateSuccess(android.graphics.Bitmap)
	 */
	@Override
	public void onAvatarImageUpdateSuccess(Bitmap map) {
		if (dancerCardView != null) {
			dancerCardView.setImageBitmap(map);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate#onAvatarImageUpdateError(java.lang.Exception)
	 */
	@Override
	public void onAvatarImageUpdateError(Exception e) {
	}
	
	/**
	 * Sets the player whose highscores are compared
	 * 
	 * @param player
	 *            MSVDancerCardProfile instance
	 */
	public void setCompareProfile(MSVDancerCardProfile player) {
		compareProfile = player;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Set the selected comparance track
		int position = recyclerView.getChildPosition(v);
		
		// Play sound
		MSVSoundManager.getInstance().playMainValidation();
		
		MSVHighscoreCompareFragment frag = new MSVHighscoreCompareFragment();
		// The position from getChildPosition indexes the adapter's own item order, so it selects
		// the track shown in the tapped row.
		MSVTrackInfo track = adapter.getItem(position);
		
		frag.setTrack(track);
		
		// Send comparable player if available
		if (compareProfile != null) {
			// With no profile set, the comparison popup shows the current player's score against
			// friends instead of a two-profile comparison.
			frag.setCompareProfile(compareProfile);
		}
		
		pushFragment(frag);
	}
	
}
