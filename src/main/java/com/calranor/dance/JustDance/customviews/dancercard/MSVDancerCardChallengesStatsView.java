/*
 * Builds one dancer card row that shows a profile's challenge wins and losses, plus an indicator
 * counting the current player's active challenges. The constructor inflates the row, applies the
 * default typeface and sets localized titles from MSVOasis. It also hides the arrow when the
 * card's profile is not the current player. onDancerCardUpdated fills in the counts and sets
 * isProfileMine, which didTapView uses to decide whether a tap opens the challenges list. Until
 * the first update, taps do nothing.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.challenge.MSVChallengesListFragment;
import com.calranor.dance.JustDance.customviews.MSVChallengeIndicator;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVDancerCardFragment;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.List;

public class MSVDancerCardChallengesStatsView implements MSVDancerCardView{

    private View rootView;
    private TextView winsCountLabel;
    private TextView lossessCountLabel;
    private MSVChallengeIndicator challengeIndicator;
    private MSVDancerCardFragment fragment;
    /**
     * Stays false until onDancerCardUpdated runs, so didTapView ignores earlier taps.
     */
    private boolean isProfileMine = false;

    public MSVDancerCardChallengesStatsView(MSVDancerCardFragment dancerCardFragment) {

        LayoutInflater inflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
        // Inflated without a parent; the adapter returns this same view for the row every time.
        View rootView = inflater.inflate(R.layout.dancer_card_challenge_stats, null);
        this.fragment = dancerCardFragment;
        this.rootView = rootView;
        final Typeface font = MSVViewUtility.getDefaultTypeface();

        winsCountLabel = (TextView) rootView.findViewById(R.id.dancer_card_challenge_wins);
        lossessCountLabel = (TextView) rootView.findViewById(R.id.dancer_card_challenge_loses);
        TextView winsLabel = (TextView) rootView.findViewById(R.id.dancer_card_challenge_wins_title);
        TextView lossessLabel = (TextView) rootView.findViewById(R.id.dancer_card_challenge_loses_title);
        challengeIndicator = (MSVChallengeIndicator) rootView.findViewById(R.id.dancer_card_challenge_icon);
        challengeIndicator.IsFilled();

        winsCountLabel.setTypeface(font);
        lossessCountLabel.setTypeface(font);
        winsLabel.setTypeface(font);
        lossessLabel.setTypeface(font);
        // Dims the two titles to 0.8 alpha while the counts stay fully opaque.
        ViewHelper.setAlpha(winsLabel, 0.8f);
        ViewHelper.setAlpha(lossessLabel, 0.8f);

        MSVOasis oasis = MSVOasis.getInstance();
        winsLabel.setText(oasis.getStringFromId("Chall_Wins"));
        lossessLabel.setText(oasis.getStringFromId("Chall_Losses"));

        int activeChallengesCount = 0;
        // Ownership is decided by equals between the card's profile and the player state. When
        // they differ, the arrow hint is hidden, since tapping will open nothing.
        if(dancerCardFragment.getProfile().equals(MSVPlayerState.getInstance())) {
            for (List<MSVChallenge> activeChallenges : MSVPlayerState.getInstance().getActiveChallengesList()) {
                activeChallengesCount += activeChallenges.size();
            }
        } else {
            rootView.findViewById(R.id.dancer_card_challenge_arrow).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After this, getStatsView returns null.
     */
    @Override
    public void destroyView() {
        if (this.rootView != null) {
            MSVViewUtility.unsetAllImages((ViewGroup) this.rootView);
            this.rootView = null;
        }
    }

    @Override
    public void onDancerCardUpdated(MSVDancerCardProfile profile) {

        // Recomputed on every update, so the same row can switch between the player's own card and
        // another dancer's card.
        if (profile.equals(MSVPlayerState.getInstance())) {
            isProfileMine = true;
        } else {
            isProfileMine = false;

        }

        winsCountLabel.setText(String.valueOf(profile.getChallengeWins()));
        lossessCountLabel.setText(String.valueOf(profile.getChallengeLosses()));

        // Adds up the sizes of all the inner lists. For example, lists holding 2 and 1 challenges
        // give 3, shown as "3" with animation and bounce. For another dancer's profile the count
        // stays 0, so the indicator stops animating.
        int activeChallengesCount = 0;
        if(isProfileMine) {
            for (List<MSVChallenge> activeChallenges : MSVPlayerState.getInstance().getActiveChallengesList()) {
                activeChallengesCount += activeChallenges.size();
            }
        }

        if(activeChallengesCount > 0){
            challengeIndicator.setText(String.valueOf(activeChallengesCount));
            challengeIndicator.startAnimating();
            challengeIndicator.setShouldBounce(true);
        } else {
            challengeIndicator.stopAnimating();

        }
    }

    @Override
    public void didTapView() {
        Log.d("MSVDancerCardChallengesStatsView", "Challenges list");

        // Only on the player's own card: plays the validation sound and pushes the challenges list
        // fragment through the dancer card fragment.
        if (isProfileMine) {
            MSVSoundManager.getInstance().playMainValidation();
            MSVChallengesListFragment frag = new MSVChallengesListFragment();
            fragment.pushFragment(frag);
        }
    }

    @Override
    public View getStatsView() {
        return this.rootView;
    }
}
