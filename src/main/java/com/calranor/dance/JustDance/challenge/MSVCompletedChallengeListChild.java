/*
 * Builds, once at construction, the full row view for one completed challenge. The row shows the
 * song's artist, name and thumbnail, both players' names, scores, avatars and star images, and a
 * win or lose icon. The avatars start as a circular placeholder and are replaced when each
 * profile's fetchAvatarImage callback succeeds. The adapter sorts these rows by getDate and shows
 * getStatsView as the row. release() drops the view and the challenge, after which neither getter
 * should be called.
 */
package com.calranor.dance.JustDance.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerScoreResult;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;
import java.util.Date;

public class MSVCompletedChallengeListChild extends MSVBaseChallengeListChild {
	public static final String NOTIF_SEND_CHECKED_CHALLENGE = "sendCheckedChallenge";
	
	private View mRootView;
	private MSVChallenge mChallenge;
	
	public MSVCompletedChallengeListChild(Context context, MSVChallenge challenge){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Get view from inflater
		View rootView = inflater.inflate(R.layout.challenge_list_completed_item, null);
		mChallenge = challenge;
		
		//Resources
        Typeface mediumTypeface = MSVViewUtility.getDefaultTypeface();
        
        //Set class attributes
        mRootView = rootView;
        
        // Track info is used below without a null check. The adapter builds this row only when the
        // lookup has found a track.
        MSVTrackInfo trackInfo = MSVSongCollection.getInstance().getTrackInfo(challenge.getSongId());
        challenge.getOtherProfile();
        
        LinearLayout entryDetail = (LinearLayout)mRootView.findViewById(R.id.challenge_list_completed_entydetail_layout);
		// The detail layout is handed to the base class setup. The adapter's click handler calls
		// startAnimationExpand, which is also on the base class.
		super.setup(entryDetail);
        
        MSVGradientTextView gradientCompareScoreText = (MSVGradientTextView)mRootView.findViewById(R.id.challenge_list_completed_opponent_compare_score);
		AutoResizeTextView gradientCompareNameText = (AutoResizeTextView)mRootView.findViewById(R.id.challenge_list_completed_opponent_compare_name);
        MSVGradientTextView gradientPlayerScoreText = (MSVGradientTextView)mRootView.findViewById(R.id.challenge_list_completed_player_score);
		AutoResizeTextView gradientPlayerNameText = (AutoResizeTextView)mRootView.findViewById(R.id.challenge_list_completed_player_name);
		AutoResizeTextView gradientOpponentNameText = (AutoResizeTextView)mRootView.findViewById(R.id.challenge_list_completed_opponent_name);
		TextView songArtistText = (TextView)mRootView.findViewById(R.id.challenge_list_completed_artist);
		TextView songText = (TextView)mRootView.findViewById(R.id.challenge_list_completed_song);
		
		final ImageView opponentImage = (ImageView)mRootView.findViewById(R.id.challenge_list_completed_opponent_image);
		final ImageView opponentCompareImage = (ImageView)mRootView.findViewById(R.id.challenge_list_completed_opponent_compare_avatar);
		// One circular copy of the placeholder image is shared by all three avatar views until
		// fetched images replace it.
		Bitmap profile = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_friend);
		Bitmap scaledProfile = MSVFacebookProfile.circularBitmap(profile);
		opponentImage.setImageBitmap(scaledProfile);
		opponentCompareImage.setImageBitmap(scaledProfile);		
		
		ImageView opponentStarCompareImage = (ImageView)mRootView.findViewById(R.id.challenge_list_completed_opponent_compare_stars);
		
		final ImageView playerImage = (ImageView)mRootView.findViewById(R.id.challenge_list_completed_player_avatar);
		playerImage.setImageBitmap(scaledProfile);
		final ImageView playerStarCompareImage = (ImageView)mRootView.findViewById(R.id.challenge_list_completed_player_stars);
		
		ImageView songThumbImage = (ImageView)mRootView.findViewById(R.id.challenge_list_completed_song_image);
		ImageView outcomeImage = (ImageView)mRootView.findViewById(R.id.challenge_list_completed_outcome);
		
		gradientCompareScoreText.setTypeface(mediumTypeface);
		gradientCompareNameText.setTypeface(mediumTypeface);
		gradientPlayerScoreText.setTypeface(mediumTypeface);
		gradientPlayerNameText.setTypeface(mediumTypeface);
		gradientOpponentNameText.setTypeface(mediumTypeface);
		songArtistText.setTypeface(mediumTypeface);
		songText.setTypeface(mediumTypeface);

		// Both score texts get the same two-color gradient and shadow color, and invalidate
		// requests a redraw with them.
		gradientCompareScoreText.setGradient(new int[] { Color.parseColor("#fbf7c1"), Color.parseColor("#f4ca45")});
    	gradientCompareScoreText.setShadowColor(Color.parseColor("#FFB227"));
    	gradientCompareScoreText.invalidate();
    	
    	
    	gradientPlayerScoreText.setGradient(new int[] { Color.parseColor("#fbf7c1"), Color.parseColor("#f4ca45")});
    	gradientPlayerScoreText.setShadowColor(Color.parseColor("#FFB227"));
    	gradientPlayerScoreText.invalidate();

		final int opponentScore = challenge.getOtherScore();
		int ownScore = challenge.getOwnScore();
		
		MSVDancerCardProfile compareProfile = challenge.getOtherProfile();
		final MSVDancerCardProfile ownProfile = challenge.getOwnProfile();
		
		gradientCompareNameText.setText(challenge.getOtherProfile().getPlayerName());
		gradientOpponentNameText.setText(challenge.getOtherProfile().getPlayerName());
        gradientPlayerNameText.setText(challenge.getOwnProfile().getPlayerName());
		gradientPlayerScoreText.setText(String.valueOf(ownScore));
		gradientCompareScoreText.setText(String.valueOf(opponentScore));
		songArtistText.setText(trackInfo.getSongArtist());
		songText.setText(trackInfo.getSongName());
		
		// Picasso loads the thumbnail from the track's local file, applies the transformation and
		// resizes it to a square 45 dp wide. For example, that is 90 pixels at a density of 2.
		final int scale = MSVViewUtility.dpToPixels(45, MSVApplication.getContext());
		File ifile = new File(trackInfo.getThumbImagePath());
		Picasso.with(context)
			.load(ifile)
			.transform(new MSVThumbImageTransformation())
			.resize(scale, scale)
			.into(songThumbImage);
		
		// Each avatar callback writes into the final ImageViews captured here. On error the
		// placeholder stays.
		if (ownProfile != null){
			ownProfile.fetchAvatarImage(new MSVAvatarImageUpdate() {
				@Override
				public void onAvatarImageUpdateSuccess(Bitmap profile) {
					playerImage.setImageBitmap(profile);
				}

				@Override
				public void onAvatarImageUpdateError(Exception e) {
				}
			});
		}
		
		if (compareProfile != null) {
			
			compareProfile.fetchAvatarImage(new MSVAvatarImageUpdate() {
				@Override
				public void onAvatarImageUpdateSuccess(Bitmap profile) {
					opponentCompareImage.setImageBitmap(profile);
					opponentImage.setImageBitmap(profile);
				}

				@Override
				public void onAvatarImageUpdateError(Exception e) {
				}
			});
		}
		
		// A higher own score wins. On a tie the challenger loses and the challenged player wins,
		// so 5000 against 5000 with amIChallenger true shows the lose icon.
		if (ownScore < opponentScore) {
			outcomeImage.setImageResource(R.drawable.dancercardchallenges_iconlose);
		} else if(ownScore > opponentScore) {
			outcomeImage.setImageResource(R.drawable.dancercardchallenges_iconwin);
		} else if(challenge.amIChallenger()) {
			outcomeImage.setImageResource(R.drawable.dancercardchallenges_iconlose);
		} else {
			outcomeImage.setImageResource(R.drawable.dancercardchallenges_iconwin);
		}
		
		// The star drawable is looked up by name: "stars" followed by the count from
		// getStarsFromScore, so 3 stars gives "stars3". getIdentifier returns 0 when no such
		// drawable exists, and the image is then made INVISIBLE, which keeps its space in the
		// layout.
		String resourceName = "stars" + MSVPlayerScoreResult.getStarsFromScore(opponentScore);
	    int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getApplicationInfo().packageName);
		if(resId != 0){
			opponentStarCompareImage.setImageResource(resId);
			opponentStarCompareImage.setVisibility(View.VISIBLE);
		} else {
			opponentStarCompareImage.setVisibility(View.INVISIBLE);
		}
		
		resourceName = "stars" + MSVPlayerScoreResult.getStarsFromScore(ownScore);
	    resId = context.getResources().getIdentifier(resourceName, "drawable", context.getApplicationInfo().packageName);
	    if(resId != 0){
			playerStarCompareImage.setImageResource(resId);
			playerStarCompareImage.setVisibility(View.VISIBLE);
		} else {
			playerStarCompareImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The adapter uses this as its sort key, putting the newest first.
	 */
	public Date getDate(){
		return mChallenge.getDate();
	}
	
	/**
	 * Drops the view and the challenge so the adapter can let go of them. getDate and getStatsView
	 * are not meant to be used afterwards.
	 */
	@Override
	public void release(){
		mRootView = null;
		mChallenge = null;
	}
	
	public View getStatsView(){
		return mRootView;
	}
}
