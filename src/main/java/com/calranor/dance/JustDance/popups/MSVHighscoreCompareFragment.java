package com.calranor.dance.JustDance.popups;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.dancercard.MSVMiniDancerCardView;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFriendScore;
import com.calranor.dance.JustDance.data.MSVHighscoreCompareListAdapter;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MSVHighscoreCompareFragment extends MSVPopupFragment implements MSVAvatarImageUpdate {
	
	// List that holds the friend entries
	private ListView				listView;
	
	// View for Facebook login
	private FrameLayout				fbFrame;
	
	// Button to login with Facebook
	private MSVTintableButton		fbLoginButton;
	
	// Dancer Card view
	private MSVMiniDancerCardView	dancerCardView;
	
	// Holder of the list view
	private View					listHolder;

	// Number formatter
	private DecimalFormat			scoreFormatter	= (DecimalFormat) NumberFormat.getInstance(Locale.US);
	
	// Information holder for the track this is asked for
	private MSVTrackInfo			trackInfo;
	
	// Declare the spring system and spring
	private SpringSystem			springSystem;
	private Spring					fbSpring;
	
	// Enum values for framemover spring
	final int		SHOW_FRAME			= 0;
	/**
	 * Bottom margin in dp. The negative value pushes the login frame below the bottom edge; 0 puts
	 * it fully in view.
	 */
	final int		HIDE_FB_FRAME			= -114;
	
	// The profile to compare with this one
	private MSVDancerCardProfile	compareProfile;
	
	/**
	 * Initialize object
	 */
	public MSVHighscoreCompareFragment() {
		// US digits with a space as grouping separator, so a grouped score of 1234567 formats as
		// "1 234 567".
		DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(Locale.US);
		formatSymbols.setGroupingSeparator(' ');
		scoreFormatter.setDecimalFormatSymbols(formatSymbols);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calranor.dance.JustDance.MSVBaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates here. Views are looked up and filled in onStart.
		View rootview = inflater
		.inflate(R.layout.fragment_highscore_compare, container, false);
		
		return rootview;
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Detaching the adapter and the listeners and dropping view references lets the views and
		// spring be released with the fragment.
		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}
		
		listHolder = null;
		fbFrame = null;
		dancerCardView = null;
		
		// The spring is destroyed before its system is dropped.
		if (fbSpring != null) {
			fbSpring.removeAllListeners();
			fbSpring.destroy();
			fbSpring = null;
		}
		
		if (springSystem != null) {
			springSystem.removeAllListeners();
			springSystem = null;
		}
		
		if (fbLoginButton != null) {
			fbLoginButton.setOnClickListener(null);
			fbLoginButton = null;
		}
		
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Init the spring system
		springSystem = SpringSystem.create();
		
		// Create the spring - this will be used to move the frame down
		fbSpring = springSystem.createSpring();
		fbSpring.addListener(moveFBFrame);
		
		MSVFlurryManager.getInstance().viewLeaderboard();
		
		View view = getView();
		
		listHolder = view.findViewById(R.id.highscore_compare_bottom_layout);
		fbFrame = (FrameLayout) view
		.findViewById(R.id.highscore_compare_signin);
		
		Typeface font = MSVViewUtility.getDefaultTypeface();
		MSVOasis oasis = MSVOasis.getInstance();
		
		fbLoginButton = (MSVTintableButton) view
		.findViewById(R.id.highscore_compare_login_button);
		fbLoginButton.setTypeface(font);
		fbLoginButton.setText(oasis.getStringFromId("FB_SignIn_Button"));
		fbLoginButton.setOnClickListener(loginWithFacebook);
		
		TextView fbLoginText = (TextView) view
		.findViewById(R.id.highscore_compare_facebook_text);
		fbLoginText.setTypeface(font);
		fbLoginText.setText(oasis.getStringFromId("Friends_List_Login_With_Facebook"));
		
		TextView txtArtist = (TextView) view.findViewById(R.id.highscore_compare_artist);
		TextView txtSong = (TextView) view.findViewById(R.id.highscore_compare_song);
		ImageView imgThumb = (ImageView) view.findViewById(R.id.highscore_compare_thumb);
		
		listView = (ListView) view.findViewById(R.id.highscore_compare_listview);
		dancerCardView = (MSVMiniDancerCardView) view.findViewById(R.id.dancercard);
		
		txtArtist.setTypeface(font);
		txtSong.setTypeface(font);
		
		// trackInfo must be set with setTrack before the fragment starts.
		txtArtist.setText(trackInfo.getSongArtist());
		txtSong.setText(trackInfo.getSongName());
		
		// Assign thumb image
		MSVThumbImageTransformation thumbImageTransform = new MSVThumbImageTransformation();
		// Thumbnail is a square of 70 dp converted to pixels, so the transformation and the resize
		// always get equal sides.
		int thumbSize = MSVViewUtility.dpToPixels(70, MSVApplication.getContext());
		File file = new File(trackInfo.getThumbImagePath());
		Picasso pica = Picasso.with(getActivity());
		
		pica.load(file)
		.placeholder(R.drawable.default_thumb)
		.transform(thumbImageTransform)
		.resize(thumbSize, thumbSize)
		.into(imgThumb);
		
		springSystem = SpringSystem.create();
		fbSpring = springSystem.createSpring();
		fbSpring.addListener(moveFBFrame);
		
		// Check if player is logged in
		if (MSVPlayerState.getInstance().getFacebookProfile() != null) {
			setFBFrameMarginBottom(false, false);
		} else {
			setFBFrameMarginBottom(true, false);
		}
		
		updateUI();
		
		MSVFlurryManager.getInstance().screenShown("HighScoreCompare");
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Check if player is logged in
		if (MSVPlayerState.getInstance().getFacebookProfile() != null) {
			setFBFrameMarginBottom(false, false);
		} else {
			setFBFrameMarginBottom(true, false);
		}
	}
	
	/**
	 * Updates the UI when profile information changes
	 */
	private void updateUI() {
		MSVPlayerState player = MSVPlayerState.getInstance();
		ArrayList<String> ids = new ArrayList<String>(1);
		ids.add(trackInfo.getSongIdent());
		
		// Display the two profiles if comparison is active
		if (compareProfile != null && compareProfile != player) {
			dancerCardView.setPlayer(compareProfile);
			
			compareProfile.fetchAvatarImage(this);
			
			listHolder.setVisibility(View.VISIBLE);
			
			createCompareFriendEntries();
		}
		// Show current players highscores against friends
		else {
			dancerCardView.setCurrentPlayer();
			
			player.fetchAvatarImage(this);
			
			listHolder.setVisibility(View.VISIBLE);
			
			player.requestFriendHighscores(trackInfo.getSongIdent(),
			new MSVPlayerState.RequestFriendHighscoresCompletionHandler() {
				
				@Override
				public void onRequestFriendHighscores() {
					createFriendEntries();
				}
			});
		}
	}
	
	/**
	 * Get highscores from player and friends sorted in descending order
	 * 
	 * @return ArrayList of MSVFriendScore entries
	 */
	private ArrayList<MSVFriendScore> sortHighscores() {
		MSVDancerCardProfile player = MSVPlayerState
		.getInstance();
		ArrayList<MSVDancerCardProfile> friends = new ArrayList<MSVDancerCardProfile>(MSVPlayerState
		.getInstance().getFriendProfiles().values());
		ArrayList<MSVFriendScore> scorelist = new ArrayList<MSVFriendScore>();
		
		// Add the player into list
		MSVDancerCardProfile.SongData songData = player
		.getSongData(trackInfo.getSongIdent());
		// The current player is always listed, with 0 when there is no song data. Friends are
		// listed only with a score above 0.
		scorelist.add(new MSVFriendScore(songData != null ? songData.getHighscore()
		: 0, player));
		
		// Add the friend's scores into list
		for (int i = 0; i < friends.size(); ++i) {
			MSVDancerCardProfile friend = friends.get(i);
			
			songData = friend.getSongData(trackInfo.getSongIdent());
			if (songData != null) {
				if (songData.getHighscore() > 0) {
					scorelist.add(new MSVFriendScore(songData
					.getHighscore(), friend));
				}
			}
		}
		
		// Sort the scores
		Collections.sort(scorelist, new Comparator<MSVFriendScore>() {
			@Override
			public int compare(MSVFriendScore l, MSVFriendScore r) {
				return (l.getHighscore() < r.getHighscore() ? 1
				: (l.getHighscore() > r.getHighscore() ? -1 : 0));
			}
		});
		
		return scorelist;
	}
	
	/**
	 * Create friend entries based on friend scores
	 */
	private void createFriendEntries() {
		// Make sure we are still added to activity so we have context
		if (isAdded()) {
			ArrayList<MSVFriendScore> scorelist = sortHighscores();
			
			MSVHighscoreCompareListAdapter adapter = new MSVHighscoreCompareListAdapter(getActivity());
			int rank = 0;
			int prevRank = 0;
			for (int i = 0; i < scorelist.size(); ++i) {
				MSVFriendScore friendScore = scorelist.get(i);
				// Star rank from the score decides the section header. A header is added only when
				// the rank changes and the adapter has none for it yet, e.g. stars 5, 5, 3 give
				// headers 5 and 3. Because prevRank starts at 0, a first entry with 0 stars gets
				// no header.
				rank = friendScore.getStars();
				if (prevRank != rank
				&& !adapter.hasHeader(rank)) {
					adapter.addHeaderItem(rank);
				}
				prevRank = rank;
				// Positions follow the sorted index and start at 1, so tied scores still get
				// different positions.
				friendScore.setPosition(i + 1);
				adapter.addItem(friendScore);
			}
			
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Creates the entries to show in compare mode
	 */
	private void createCompareFriendEntries() {
		ArrayList<MSVFriendScore> scorelist = new ArrayList<MSVFriendScore>(2);
		int rank = 0;
		
		MSVHighscoreCompareListAdapter adapter = new MSVHighscoreCompareListAdapter(getActivity());
		MSVDancerCardProfile currentProfile = MSVPlayerState.getInstance();
		MSVDancerCardProfile.SongData songData = currentProfile
		.getSongData(trackInfo.getSongIdent());
		MSVFriendScore myHighscore = new MSVFriendScore(songData != null ? songData
		.getHighscore() : 0, currentProfile);
		MSVDancerCardProfile.SongData compareSongData = compareProfile
		.getSongData(trackInfo.getSongIdent());
		MSVFriendScore compareHighscore = new MSVFriendScore(compareSongData != null ? compareSongData
		.getHighscore() : 0, compareProfile);
		// On equal scores the else branch runs, so the current player is placed first.
		if (myHighscore.getHighscore() < compareHighscore.getHighscore()) {
			compareHighscore.setPosition(1);
			rank = compareHighscore.getStars();
			// The top entry gets a header only when it has at least one star. The second entry
			// gets one whenever its stars differ from the first, including 0.
			if (rank > 0) {
				adapter.addHeaderItem(rank);
			}
			adapter.addItem(compareHighscore);
			myHighscore.setPosition(2);
			if (rank != myHighscore.getStars()) {
				adapter.addHeaderItem(myHighscore.getStars());
			}
			adapter.addItem(myHighscore);
		} else {
			myHighscore.setPosition(1);
			rank = myHighscore.getStars();
			if (rank > 0) {
				adapter.addHeaderItem(rank);
			}
			adapter.addItem(myHighscore);
			compareHighscore.setPosition(2);
			if (rank != compareHighscore.getStars()) {
				adapter.addHeaderItem(compareHighscore.getStars());
			}
			adapter.addItem(compareHighscore);
		}
		
		listView.setAdapter(adapter);
	}
	
	/**
	 * Callback listener that is called when a player avatar image is loaded
	 */
	@Override
	public void onAvatarImageUpdateSuccess(Bitmap map) {
		// A null bitmap is ignored and the card keeps its current image.
		if (map != null) {
			dancerCardView.setImageBitmap(map);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate#onAvatarImageUpdateError(java.lang.Exception)
	 */
	@Override
	public void onAvatarImageUpdateError(Exception ex) {
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Activity is not there anymore so we should clear the callback or it will result in crash
		if (compareProfile != null) {
			compareProfile.removeCallback(this);
		} else {
			MSVPlayerState.getInstance().removeCallback(this);
		}
	}
	
	/**
	 * Sets the bottom margin of the facebook login frame.
	 * If show is true, frame is moved into view, if false it will be moved
	 * out of view.
	 * 
	 * @param show
	 *            Should the frame be shown or not
	 * @param animate
	 *            Should the move be animated or instant
	 */
	private void setFBFrameMarginBottom(boolean show, boolean animate) {
		int from = SHOW_FRAME;
		int to = HIDE_FB_FRAME;
		
		// show=true moves from -114 dp to 0 dp; show=false moves from 0 dp to -114 dp.
		if (show) {
			from = HIDE_FB_FRAME;
			to = SHOW_FRAME;
		}
		
		if (animate) {
			fbSpring.addListener(moveFBFrame);
			fbSpring.setCurrentValue(from, false);
			fbSpring.setEndValue(to);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fbFrame
			.getLayoutParams();
			// Instant case: only the end value is applied, converted from dp to pixels.
			params.setMargins(0, 0, 0,
			MSVViewUtility.dpToPixels(to, getActivity()));
			fbFrame.setLayoutParams(params);
		}
	}
	
	/**
	 * Sets the track that this fragment will present to user
	 * 
	 * @param track
	 */
	public void setTrack(MSVTrackInfo track) {
		trackInfo =track;
	}
	
	/**
	 * Gets the profile with we compare current player
	 * 
	 * @return MSVDancerCardProfile instance
	 */
	public MSVDancerCardProfile getCompareProfile() {
		return compareProfile;
	}
	
	/**
	 * Sets the compare profile for this fragment
	 * 
	 * @param comparableFriend
	 *            MSVDancerCardProfile instance
	 */
	public void setCompareProfile(MSVDancerCardProfile comparableFriend) {
		this.compareProfile = comparableFriend;
	}
	
	// Click listener for facebook login button
	private View.OnClickListener loginWithFacebook = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Players below the age requirement only get an information dialog. The sign-in screen
			// is not opened.
			if (!MSVPlayerState.doesPlayerFulFillAgeRequirement()) {
				// Inform user
				new AlertDialog.Builder(getActivity())
				.setMessage(
				MSVOasis.getInstance().getStringFromId(
				"Phone_Age_Req_Unavailable"))
				.setNeutralButton(
				MSVOasis.getInstance()
				.getStringFromId("Phone_Age_Req_OK"), null)
				.show();
				return;
			}
			
			// Sign-in is pushed as a child popup with a back button and without forced skip.
			MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
			frag.setHasBackButton(true);
			frag.setForceSkip(false);
			
			MSVBaseActivity.pushPopupChildFragment(frag);
		}
	};
	
	// Animation listener for facebook frame move down/up animation
	private SimpleSpringListener moveFBFrame = new SimpleSpringListener() {
		@Override
		public void onSpringUpdate(Spring spring) {
			// The spring value is in dp and is truncated to an int before conversion, so the
			// margin moves in whole-dp steps.
			int margin = MSVViewUtility.dpToPixels((int) spring.getCurrentValue(),
			getActivity());
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fbFrame
			.getLayoutParams();
			params.setMargins(0, 0, 0, margin);
			fbFrame.setLayoutParams(params);
		}
	};
}
