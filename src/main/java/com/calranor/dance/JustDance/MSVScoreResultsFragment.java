/*
 * Shows the after-dance score recap as a row of panels: one song-score panel first, then one panel
 * per active challenge on the song, advanced one at a time by the continue button or a tap on the
 * panel. onStart builds the panels, settles challenges against the scaled score, applies level-up
 * rewards and registers the local broadcast receivers, and onStop undoes the registrations and
 * releases the recap sounds. Leaving the screen goes to song picking or to waiting for the
 * controller, depending on whether this device controls the room. A connected gear device gets the
 * after-dance state and can trigger continue or replay through onGearEvent.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVOasisTextView;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelChallengeView;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelSongView;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelView;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerScoreResult;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVRateApp;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.gear.MSVGearJsonFactory;
import com.calranor.dance.JustDance.gear.MSVGearListener;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVScoreResultsFragment extends MSVBaseFragment implements MSVGearListener{


    private final static String TAG = MSVScoreResultsFragment.class.getName();

    /**
     * Sounds are prepared on construction and again on a restart after onStop released them.
     */
    public MSVScoreResultsFragment(){
        prepareSounds();
    }

    /**
     * Set by onStop after releasing the sounds, so the next onStart prepares them again; the
     * constructor covers the first start.
     */
    private boolean soundsReleased;

    private void prepareSounds(){
        MSVSoundManager soundManager = MSVSoundManager.getInstance();
        soundManager.prepareSound(R.raw.winner_appears);
        soundManager.prepareSound(R.raw.winner_crowd_cheering);
        soundManager.prepareSound(R.raw.ph_scorerecap_entering);
        soundManager.prepareSound(R.raw.ph_scorerecap_1ststarappears);
        soundManager.prepareSound(R.raw.ph_scorerecap_scoregauge);
        soundManager.prepareSound(R.raw.ph_scorerecap_vsfbbuttonappear);
        soundManager.prepareSound(R.raw.ph_scorerecap_ministar01);
        soundManager.prepareSound(R.raw.ph_scorerecap_ministar02);
        soundManager.prepareSound(R.raw.ph_scorerecap_ministar03);
        soundManager.prepareSound(R.raw.ph_scorerecap_ministar04);
        soundManager.prepareSound(R.raw.ph_scorerecap_ministar05);
        soundManager.prepareSound(R.raw.ph_scorerecap_flashscore);
        soundManager.prepareSound(R.raw.ph_scorerecap_xpgauge);
        soundManager.prepareSound(R.raw.ph_scorerecap_levelup);
        soundManager.prepareSound(R.raw.ph_scorerecap_unlockavatar);
        soundManager.prepareSound(R.raw.ph_scorerecap_unlockgold);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_score_results, container, false);
    }

    @Override
    public void onDestroyView() {

        // The listener may have been registered in onStart when gear was not yet connected, so it
        // is removed here as well as in onStop.
        MSVGearConnection.getInstance().removeListener(this);
        if(btnContinue != null) {
            btnContinue.setOnClickListener(null);
            btnContinue = null;
        }

        // Each panel gets destroyView before the list is dropped; onStart builds a fresh list on
        // the next start.
        if (panels != null) {

            for(MSVAfterDancePanelView panelChallenge : panels){
                panelChallenge.destroyView();
            }
            panels.clear();
            panels = null;
        }
        super.onDestroyView();
    }

    /**
     * Updates the room's player count from the length of the "players" array of a "scorePage"
     * event; a missing key only prints the JSONException.
     */
    private BroadcastReceiver onScorePage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			MSVJSONEvent msgEvent = (MSVJSONEvent)intent.getParcelableExtra("data");
						
			try {				
				JSONArray			playerArray   = msgEvent.getJSONObject().getJSONArray("players");
				msgEvent.getJSONObject().getInt("scoreIndex");
				
				MSVDanceRoom.getInstance().setCurrentAmountOfPlayers( playerArray.length() );
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Applies level-up rewards that arrive as a "levelUp" event while the screen is shown; rewards
	 * already stored in the player state are applied in onStart.
	 */
	private BroadcastReceiver onLevelUp = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent			
			MSVJSONEvent msgEvent = (MSVJSONEvent)intent.getParcelableExtra("data");		
			JSONObject   scoreData = msgEvent.getJSONObject();
			
			MSVScoreResultsFragment.this.handleLevelUpData(scoreData);
		}
	};
	
	/**
	 * A "navRest" event carries the song key that the room takes as its current song.
	 */
	private BroadcastReceiver onNavRest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			MSVJSONEvent msgEvent = (MSVJSONEvent)intent.getParcelableExtra("data");
			
			try {
				String songKey = msgEvent.getJSONObject().getString("song");
				MSVDanceRoom.getInstance().setCurrentSong(songKey);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	private MSVOasisTextView btnContinue;
	/**
	 * Song panel at index 0, then one panel per settled challenge in challenge order; the list
	 * type allows adding and iterating from the callbacks without a
	 * ConcurrentModificationException.
	 */
	private List<MSVAfterDancePanelView> panels;

	/**
	 * Index into panels of the panel on screen; only displayNextPanel moves it forward, one step
	 * at a time.
	 */
	private int					   panelIndex;

	private ViewGroup panelsLayout;
	private Handler handler;

	@Override
	public void onStart() {
		super.onStart();
		if (soundsReleased) {
			prepareSounds();
			soundsReleased = false;
		}
		// The action bar stays hidden for the whole recap; onStop and the navigation paths show it
		// again.
		MSVBaseActivity.getActivity().getMSVActionBar().hide();
		
		MSVBaseActivity ma = (MSVBaseActivity)getActivity();
		ma.setActionBarVisible(false);
		
		handler = new Handler();

		View rootView = getView();
		// Panels are rebuilt on every start, so the song panel is always added before
		// completeChallenges appends challenge panels after it.
		panels = new CopyOnWriteArrayList<MSVAfterDancePanelView>();

		panelsLayout = (ViewGroup)rootView.findViewById( R.id.layout_panels);
		btnContinue		= (MSVOasisTextView)   rootView.findViewById(R.id.btn_continue);
		// The continue button stays hidden until the song panel reports that its animation has
		// finished.
		btnContinue.setVisibility(View.INVISIBLE);

		final Context context = getActivity().getApplication();
		final MSVAfterDancePanelSongView panelSongView = new MSVAfterDancePanelSongView(context);
		panelSongView.setVisibility(View.VISIBLE);
		panelSongView.setAfterDanceAnimationCompleteCallback(new MSVAfterDancePanelSongView.AfterDanceAnimationCompleteCallback() {
			@Override
			public void onAfterDanceAnimationComplete() {
				// The view may already be destroyed when the animation ends, which nulls
				// btnContinue; then nothing is wired up.
				if(btnContinue != null) {
					// Only after the animation may a tap on the song panel itself advance, the
					// same as the button.
					panelSongView.setOnClickListener(onContinue);
					// Fades the button from transparent to opaque over 300 ms, making it visible
					// as the fade starts so it is not shown at full opacity first.
					ValueAnimator animator = ObjectAnimator.ofFloat(btnContinue, "alpha", 0f, 1f);
					animator.setEvaluator(new FloatEvaluator());
					animator.setDuration(300);
					animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {
							btnContinue.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animator animator) {

						}

						@Override
						public void onAnimationCancel(Animator animator) {

						}

						@Override
						public void onAnimationRepeat(Animator animator) {

						}
					});
					animator.start();
				}
			}
		});
		panels.add(panelSongView);
		panelsLayout.addView(panelSongView);

		// Must run after panels and panelsLayout are set, since it adds a challenge panel to both
		// for each settled challenge.
		completeChallenges();

		panelIndex		= 0;

		btnContinue.setOnClickListener(onContinue);

		
		MSVFlurryManager.getInstance().incrementConsecutiveDays();
		MSVFlurryManager.getInstance().screenShown("Score");	

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.registerReceiver( onScorePage, new IntentFilter("scorePage") );
		localBroadcastManager.registerReceiver(onLevelUp, new IntentFilter("levelUp"));
		localBroadcastManager.registerReceiver(onNavRest, new IntentFilter("navRest"));
		localBroadcastManager.registerReceiver(didChallengePlayers, new IntentFilter("kNotifDidChallengePlayers"));
		
		// Rewards stored before this screen opened are applied here; later ones come through the
		// "levelUp" receiver.
		JSONObject levelUpData = MSVPlayerState.getInstance().getLevelUpData();
		if(levelUpData != null)
		{
			MSVScoreResultsFragment.this.handleLevelUpData(levelUpData);
		}
		
		// trigger vibration on score screen load
		triggerVibration(500);

		// A clip uploaded during the dance is offered for sharing now.
		MSVBaseActivity.getActivity().showVideoShareDialog();


		// With gear already connected the state is sent at once; otherwise this fragment listens
		// and setUseGear sends it when gear is enabled.
		if (MSVGearConnection.getInstance().isGearConnected()) {
			sendState();
			hasSentToGear = true;
		} else {
			MSVGearConnection.getInstance().setListener(this);
			hasSentToGear = false;
		}
	}

	/**
	 * Sends the scaled score, whether this device controls the room and the controller's name as
	 * the gear "afterDance" state; a put that fails only prints the error, and the state is still
	 * sent.
	 */
	private void sendState() {
		JSONObject gearData = new JSONObject();
		try {
			gearData.put("score", MSVPlayerState.getInstance().getAfterDance().getPanels().getScaledScore());
			gearData.put("isController", MSVDanceRoom.getInstance().isController());
			gearData.put("playerName", MSVDanceRoom.getInstance().getControllerName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MSVGearConnection.getInstance().setState("afterDance", gearData, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Plays on every resume, not only the first.
		MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_entering);
	}
	
	private void triggerVibration(int milliSecondsTime)
	{
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		v.vibrate(milliSecondsTime);
	}
	

	/**
	 * For each player ID chosen in the challenge picker, sends a challenge holding the song, this
	 * player's scaled score, the target ID, this player's public ID and the ghost data. Only IDs
	 * that addSelectedPlayer accepts are counted, and the count is reported once if it is above
	 * zero.
	 */
	private BroadcastReceiver didChallengePlayers = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			String[] players = intent.getStringArrayExtra("data");
			int playersCount = 0;
			MSVPlayerState player = MSVPlayerState.getInstance();
			MSVAfterDanceData afterDanceData = player.getAfterDance();
			for(String pID : players){
				JSONObject obj = MSVFuncFactory.createChallenge(afterDanceData.getTrackInfo().getSongIdent(),
						afterDanceData.getPanels().getScaledScore(), pID, MSVPlayerState.getInstance().getPublicID(), afterDanceData.getGhostData());
				MSVGameConnection.getInstance().send(obj);
				if (MSVFlurryManager.getInstance().addSelectedPlayer(pID))
					playersCount += 1;
			}

			if (playersCount > 0)
				MSVFlurryManager.getInstance().sendChallenge(playersCount);
		}
	};

	/**
	 * Settles every active challenge on the song just danced against this player's scaled score
	 * and adds a hidden panel for each one. Nothing is settled after a hot join, when the
	 * challenge list is null or when the scaled score is 0.
	 */
	public void completeChallenges() {

        if(MSVDanceRoom.getInstance().didHotJoin()){
            Log.d("MSVScoreResultsFragment", "Hot joined. Won't complete challenges.");
            return;
        }

		Context context = getActivity().getApplicationContext();
		MSVPlayerState player = MSVPlayerState.getInstance();
		MSVAfterDanceData afterDance = player.getAfterDance();

		MSVTrackInfo trackInfo = afterDance.getTrackInfo();
		List<MSVChallenge> challenges = MSVPlayerState.getInstance().getActiveChallengesFromSongID(trackInfo.getSongIdent());

		int wins = 0;
		int loses = 0;

		if (challenges != null && afterDance.getPanels().getScaledScore() != 0) {
			for (MSVChallenge challenge : challenges) {

				// A challenge with no opponent profile stops the loop, so challenges after it stay
				// unsettled and no win/loss count is reported.
				if(challenge.getOtherProfile() == null){
					Log.d("MSVScoreResultsFragment", "BAILING! Challenger == nil");
					return;
				}

				challenge.setOwnScore(afterDance.getPanels().getScaledScore());

				int challengerScore = challenge.getOtherScore();
				afterDance.addChallenge(challenge);

				// Starts invisible; displayNextPanel shows it in turn, and a tap on it advances
				// like the continue button.
				MSVAfterDancePanelChallengeView panelChallenge = new MSVAfterDancePanelChallengeView(context);
				panelChallenge.setVisibility(View.INVISIBLE);
				panelChallenge.setOnClickListener(onContinue);
				panels.add(panelChallenge);
				panelsLayout.addView(panelChallenge);

				// Ties count as wins: with 4000 for both players the else branch adds a win.
				if (afterDance.getPanels().getScaledScore() < challengerScore) {
					loses++;
				} else {
					wins++;
				}

				player.completeChallenge(challenge, afterDance.getPanels().getScaledScore());
			}
			MSVFlurryManager.getInstance().setWin(wins, loses);

			// Runs only when the list had entries, after each one was completed.
			if (challenges.size() > 0)
				player.updateChallenges(null, true);

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		MSVBaseActivity ma = (MSVBaseActivity)getActivity();

        MSVDanceRoom tempDanceRoom = MSVDanceRoom.getInstance();
        // Only a non-controller gets the action bar back here; the controller's next screen
        // handles it.
        if(!tempDanceRoom.isController()) {
            ma.setActionBarVisible(true);
        }

        // Stops whichever panel is on screen; panelIndex is always a valid index because it starts
        // at 0 and only moves while a next panel exists.
        MSVAfterDancePanelView panelChallenge = panels.get(panelIndex);
        panelChallenge.stopPanel();

		if(handler != null){
			// Drops any posted callbacks so none run after the fragment stops.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		MSVGearConnection.getInstance().removeListener(this);

		// Releases exactly the sounds prepareSounds prepares. The two lists must be kept in
		// step.
		MSVSoundManager soundManager = MSVSoundManager.getInstance();
		soundManager.releaseSound(R.raw.winner_appears);
		soundManager.releaseSound(R.raw.winner_crowd_cheering);
		soundManager.releaseSound(R.raw.ph_scorerecap_entering);
		soundManager.releaseSound(R.raw.ph_scorerecap_1ststarappears);
		soundManager.releaseSound(R.raw.ph_scorerecap_scoregauge);
		soundManager.releaseSound(R.raw.ph_scorerecap_vsfbbuttonappear);
		soundManager.releaseSound(R.raw.ph_scorerecap_ministar01);
		soundManager.releaseSound(R.raw.ph_scorerecap_ministar02);
		soundManager.releaseSound(R.raw.ph_scorerecap_ministar03);
		soundManager.releaseSound(R.raw.ph_scorerecap_ministar04);
		soundManager.releaseSound(R.raw.ph_scorerecap_ministar05);
		soundManager.releaseSound(R.raw.ph_scorerecap_flashscore);
		soundManager.releaseSound(R.raw.ph_scorerecap_xpgauge);
		soundManager.releaseSound(R.raw.ph_scorerecap_levelup);
		soundManager.releaseSound(R.raw.ph_scorerecap_unlockavatar);
		soundManager.releaseSound(R.raw.ph_scorerecap_unlockgold);
		// Tells onStart to prepare the sounds again if this fragment comes back.
		soundsReleased = true;

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());		
		localBroadcastManager.unregisterReceiver(onScorePage);		
		localBroadcastManager.unregisterReceiver(onLevelUp);
		localBroadcastManager.unregisterReceiver(onNavRest);
		localBroadcastManager.unregisterReceiver(didChallengePlayers);
		// The dialog is dismissed so it does not outlive the stopped fragment.
		if(confirmDialog!=null) {
			confirmDialog.dismiss();
			confirmDialog=null;
		}

		MSVFlurryManager.getInstance().sendCurrentChallengeData();
	}

	/**
	 * Reads the "levels" array of a level-up event and applies each entry in order. A missing
	 * "song" key throws before any entry is read, so the whole event is skipped.
	 */
	private void handleLevelUpData(JSONObject scoreData) {
		try {
			scoreData.getString("song");

			{
				// Level up stuff
				MSVPlayerState player = MSVPlayerState.getInstance();
				MSVAvatarCollection avatarCollection = MSVAvatarCollection.getInstance();

				JSONArray levelsArray = scoreData.getJSONArray("levels");
				if(null != levelsArray)
				{
					int numLevels = levelsArray.length();
					for(int levelIndex=0;levelIndex < numLevels; ++levelIndex)
					{
						JSONObject levelObj = levelsArray.getJSONObject(levelIndex);

						String type 		= levelObj.getString("type");
						int songLevel 		= levelObj.getInt("songLevel");
						int globalLevel 	= levelObj.getInt("globalLevel");

						// Set for every entry, so the global level of the last entry is the one
						// kept.
						player.setGlobalLevel(globalLevel);

						// Coin rewards go to the wallet and to the running "coins_earned_total"
						// preference; entries of other types only set the global level.
						if(type.equals("coins"))
						{
							int value = levelObj.getInt("value");
							Log.i(TAG, "Levelling up [Type: "+type+", Value: "+value+", Song-level: "+songLevel+", Global-level: "+globalLevel+"]");

							// Add funds
							player.addWalletBalance(value);
							MSVPreferences.getInstance().incrementLong("coins_earned_total", value );
							MSVFlurryManager.getInstance().coinsChanged("Leveling", "NA", value, player.getWalletBalance());
						}
						else if(type.equals("avatar"))
						{
							int avatarId;
							try {
								// The avatar ID is read as an int first; if that fails, its string
								// form is parsed, which throws NumberFormatException on
								// non-numeric text.
								avatarId = levelObj.getInt("value");
							} catch (Exception e) {
								avatarId = Integer.parseInt(levelObj.getString("value"));
							}
							Log.i(TAG, "Levelling up [Type: "+type+", Value: "+avatarId+", Song-level: "+songLevel+", Global-level: "+globalLevel+"]");

							avatarCollection.unlockAvatar(avatarId, true);
							MSVFlurryManager.getInstance().unlockAvatar( Integer.toString( avatarId ), "leveling"  );
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the current panel, shows and starts the next one, then moves panelIndex. With song,
	 * challenge A and challenge B (size 3), index 0 shows A, index 1 shows B, and at index 2 the
	 * check 2 < 2 fails and nothing changes.
	 */
	private void displayNextPanel(){

		if (panelIndex < panels.size() - 1) {
			MSVAfterDancePanelView panelView = panels.get(panelIndex);
			panelView.setVisibility(View.INVISIBLE);
			panelView = panels.get(panelIndex + 1);
			panelView.setVisibility(View.VISIBLE);
			panelView.startPanel();
			panelIndex++;
		}
	}

	/**
	 * Shared by the continue button and every panel; it advances through the panels and leaves the
	 * screen only from the last one.
	 */
	private View.OnClickListener onContinue = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			MSVSoundManager.getInstance().playBackValidation();
			
			if(panelIndex < panels.size() - 1)
			{
				displayNextPanel();
			}
			else
			{
				MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
				
				MSVSoundManager.getInstance().playMainValidation();
				
				// Back to lobby or pick new song
				if(danceRoom.isController())
				{
					// Popping this fragment before pushing the song picker keeps the recap off the
					// back stack.
					MSVFlurryManager.getInstance().supressScreen("RoomSelect");	
					popFragment();
					pushFragment(new MSVPickNewSongFragment());
				}
				else{
					// Returns to an existing waiting screen when there is one; otherwise it
					// unwinds to home and opens a new waiting screen there.
					if(!popToFragment("MSVWaitingForControllerFragment")) {
						popToFragment("MSVHomeFragment");
						pushFragment(new MSVWaitingForControllerFragment());
					}
				}
				
				MSVRateApp.tryShowDialog();
			}
		}
	};

	private MSVConfirmationDialog confirmDialog=null;
	@Override
	public void onBackPressed() {
		// Tells the game side to move on before the local screens change.
		MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());

		// Fragment changes and the action bar must be touched on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				MSVBaseActivity.getActivity().getMSVActionBar().show();
				MSVDanceRoom danceRoom=MSVDanceRoom.getInstance();
				if (danceRoom.isController()) {
					// The controller goes back to song selection, or to home with a new song
					// selection pushed if none is on the stack.
					if (!popToFragment("MSVSongSelectionFragment")) {
						popToFragment("MSVHomeFragment");
						pushFragment(SongSelectionFragment.newInstance(null));
					}
				} else {
					if (!popToFragment("MSVWaitingForControllerFragment")) {
						popToFragment("MSVHomeFragment");
						pushFragment(new MSVWaitingForControllerFragment());
					}
				}
			}
		});
	}

	/**
	 * True once the after-dance state was sent to gear; setUseGear uses it so enabling gear sends
	 * only once per sent flag.
	 */
	private boolean hasSentToGear;

	/**
	 * Only with one player, and only when the song has active challenges, each opponent is added
	 * to the given list as a versus row and the list is re-ranked. With results of 3000 and an
	 * opponent of 5000, the opponent gets position 1 and the player position 2.
	 */
	public void setScoreResults(List<MSVPlayerScoreResult> someScoreResults, int aTotalNumPlayers) {

		if (aTotalNumPlayers == 1) {
			MSVPlayerState player = MSVPlayerState.getInstance();
			MSVAfterDanceData afterDance = player.getAfterDance();
			List<MSVChallenge> challenges = MSVPlayerState.getInstance().getActiveChallengesFromSongID(afterDance.getTrackInfo().getSongIdent());

			if (challenges != null && challenges.size() > 0) {

				for (MSVChallenge challenge : challenges) {

					MSVPlayerScoreResult challengeItem = new MSVPlayerScoreResult();
					Object avatar       = challenge.getOtherProfile().getAvatar();
					// An integer avatar is a built-in index; a string is a picture URL, so the row
					// uses the Facebook avatar index and keeps the URL.
					if (avatar instanceof Integer) {
						challengeItem.setAvatar( (Integer)avatar );
					} else if (avatar instanceof String) {
						challengeItem.setAvatar( MSVFacebookProfile.FACEBOOK_AVATAR_INDEX );
						challengeItem.setControllerAvatarUrl((String) avatar);
					}


					challengeItem.setName      ( challenge.getOtherProfile().getPlayerName()       );
					challengeItem.setScore     ( challenge.getOtherScore()                         );
					challengeItem.setIsValid   ( true                                               );
					challengeItem.setIsVipMember( false                                       );
					challengeItem.setIsVS      ( true                                               );
					someScoreResults.add(challengeItem);
				}

				// Highest score first
				Collections.sort(someScoreResults, new Comparator<MSVPlayerScoreResult>() {
					@Override
					public int compare(MSVPlayerScoreResult playerScoreResult1, MSVPlayerScoreResult playerScoreResult2) {
						Integer score1 = playerScoreResult1.getScore();
						Integer score2 =  playerScoreResult2.getScore();
						// Comparing score2 to score1 sorts in descending order, so the highest
						// score comes first.
						return score2.compareTo(score1);
					}
				});

				for (int i = 0; i < someScoreResults.size(); ++i) {

					final MSVPlayerScoreResult cell = someScoreResults.get(i);
					// Positions are 1-based, following the sorted order.
					cell.setPosition(i + 1);
				}
			}
		}

	}


	@Override public void onSetIsController() {
		MSVGearJsonFactory.createSendEnableButtonsAfterDanceObject(true,
				MSVDanceRoom.getInstance().getControllerName());
	}

	@Override public void onSetNewController(String controllerName, int controllerIconID) {
		super.onSetNewController (controllerName, controllerIconID);
		MSVGearJsonFactory.createSendEnableButtonsAfterDanceObject(false, MSVDanceRoom.getInstance().getControllerName());
	}

	@Override public void setUseGear(boolean newUseGear) {
		// Sends only when gear is turned on and nothing was sent yet. Any other call clears the
		// flag, so a later call with true sends the state again.
		if (newUseGear && ! hasSentToGear) {
			sendState();
			hasSentToGear = true;
		} else {
			hasSentToGear = false;
		}
	}

	@Override
	public void onGearEvent(JSONObject jsonObject){
		// optString returns an empty string for a missing key, so events without "action" or
		// "button" match no branch.
		String action = jsonObject.optString("action");
		if(action.equalsIgnoreCase("afterDance")){
			String button = jsonObject.optString("button");
			if (button.equalsIgnoreCase("continue")) {
				// Stops listening first so a repeated continue press from gear does not start a
				// second ad-and-navigate sequence.
				MSVGearConnection.getInstance().removeListener(this);
				// The navigation runs only once the ad manager calls onContinue, whether or not an
				// ad was shown.
				MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
					@Override
					public void onContinue() {
						// Same game notice and navigation as onBackPressed.
						MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								MSVBaseActivity.getActivity().getMSVActionBar().show();
								MSVDanceRoom danceRoom=MSVDanceRoom.getInstance();
								if (danceRoom.isController()) {
									if (!popToFragment("MSVSongSelectionFragment")) {
										popToFragment("MSVHomeFragment");
										pushFragment(SongSelectionFragment.newInstance(null));
									}
								} else {
									if (!popToFragment("MSVWaitingForControllerFragment")) {
										popToFragment("MSVHomeFragment");
										pushFragment(new MSVWaitingForControllerFragment());
									}
								}
							}
						});
					}
				});

			} else if (button.equalsIgnoreCase("replay")) {
				// Song and category are read before the ad and set back on the room afterwards, so
				// the replay uses the values from this recap.
				final String track = MSVDanceRoom.getInstance().getCurrentSong();
				final String categoryID = MSVDanceRoom.getInstance().getCurrentCategory();
				MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
					@Override
					public void onContinue() {
						MSVDanceRoom.getInstance().setCurrentCategory(categoryID);
						MSVDanceRoom.getInstance().setCurrentSong(track);
						MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject(categoryID, track));

						// Autoplay is on unless the "nda_disabled" preference is set.
						boolean autoplay = !MSVPreferences.getInstance().getBoolean("nda_disabled");
						MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectSongObject(track, autoplay));

						MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Goes back to an existing coach selection screen, or pushes a new
								// one if there is none.
								if (!popToFragment("MSVCoachSelectionFragment")) {
									pushFragment(new MSVCoachSelectionFragment());
								}

								MSVBaseActivity.getActivity().setActionBarVisible(true);
							}
						});
					}
				});
			}
		}
	}
}
