/*
 * Shows how the player, or one chosen friend, ranks on a single song's highscores. onStart binds
 * the views, fills in the song's artist, title and thumbnail, and calls updateUI. updateUI either
 * shows the sign-in panel or asks the Facebook profile for friends' scores on that song. The reply
 * comes back through onReceivedHighscores, which builds a sorted list grouped by star count. A
 * local broadcast of a Facebook profile change runs updateUI again, and avatar loading reports
 * back through the MSVAvatarImageUpdate methods. setTrack must be called before the fragment
 * starts, and setComparableFriend, if used, narrows the whole screen to that one friend.
 */
package com.calranor.mobilerio.popups;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVFriendScore;
import com.calranor.mobilerio.data.MSVHighscoreCompareListAdapter;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVThumbImageTransformation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MSVHighscoreCompareFragment extends MSVPopupFragment implements MSVAvatarImageUpdate {
    /**
     * US-locale number format; the constructor then replaces its grouping separator.
     */
    private DecimalFormat scoreFormatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    private MSVTrackInfo trackInfo;
    private ListView     listView;
    /**
     * When non-null, the screen compares against this friend only: the score request, the list,
     * the shown name and the avatar all use this profile instead of the player's friend list and
     * own profile.
     */
    private MSVDancerCardProfile comparableFriend;
    private View         listHolder;
    private View         signInHolder;
    private ImageView    avatar;
    private TextView     name;

    private MSVTintableButton fbLoginButton;

    public MSVHighscoreCompareFragment() {
        DecimalFormatSymbols oSymbols = DecimalFormatSymbols.getInstance(Locale.US);
        // Swaps the US comma grouping for a space, so grouped values format like 1 234 567 instead
        // of 1,234,567.
        oSymbols.setGroupingSeparator(' ');
        scoreFormatter.setDecimalFormatSymbols(oSymbols);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_highscore_compare, container, false);
    }

    /**
     * Detaches the adapter and button listener and drops view references so the destroyed fragment
     * keeps no views; the null checks cover a fragment destroyed before onStart ran.
     */
    @Override
    public void onDestroy() {
        if(listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        listHolder = null;
        signInHolder = null;
        name = null;
        avatar = null;

        if(fbLoginButton != null) {
            fbLoginButton.setOnClickListener(null);
            fbLoginButton = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        MSVFlurryManager.getInstance().viewLeaderboard();

        // Views are looked up here rather than in onCreateView, so getView() must already be
        // non-null; listView assigned below is what the highscore callback checks before building
        // the list.
        listHolder = getView().findViewById(R.id.highscore_compare_bottom_layout);
        signInHolder = getView().findViewById(R.id.highscore_compare_signin);

        Typeface font = MSVViewUtility.getDefaultTypeface();
        MSVOasis oasis = MSVOasis.getInstance();

        fbLoginButton = (MSVTintableButton)getView().findViewById(R.id.highscore_compare_facebook_sign_in_button);
        fbLoginButton.setTypeface(font);
        fbLoginButton.setText(oasis.getStringFromId("FB_SignIn_Button"));
        fbLoginButton.setOnClickListener(loginWithFacebook);
        MSVViewUtility.shrinkTextToSize(fbLoginButton, 110);

        TextView fbLoginText = (TextView)getView().findViewById(R.id.highscore_compare_facebook_text);
        fbLoginText.setTypeface(font);
        fbLoginText.setText(oasis.getStringFromId("Friends_List_CompareScore"));

        TextView txtArtist  = (TextView)getView().findViewById(R.id.highscore_compare_artist);
        TextView txtSong  = (TextView)getView().findViewById(R.id.highscore_compare_song);
        ImageView imgThumb = (ImageView)getView().findViewById(R.id.highscore_compare_thumb);
        listView           = (ListView)getView().findViewById(R.id.highscore_compare_listview);
        name               = (TextView)getView().findViewById(R.id.player_name);
        avatar             = (ImageView)getView().findViewById(R.id.avatar_image);

        txtArtist.setTypeface(font);
        txtSong.setTypeface(font);
        name.setTypeface(font);

        // trackInfo is read without a null check, so setTrack must have been called before the
        // fragment starts.
        txtArtist.setText(trackInfo.getSongArtist());
        txtSong.setText(trackInfo.getSongName());

        // Display the thumb image
        imgThumb.setVisibility(View.INVISIBLE);
        // The thumbnail stays hidden while it loads; the transformation gets an 88 dp size
        // converted to pixels for this device.
        trackInfo.thumbImageIntoImageView(imgThumb, new MSVThumbImageTransformation(MSVViewUtility.dpToPixels(88, MSVApplication.getContext())));

        // First population of the screen; onFacebookProfileChanged calls it again on every profile
        // broadcast received while the fragment is started.
        updateUI();

        // Flurry!
        MSVFlurryManager.getInstance().screenShown("HighScoreCompare");

        // Registered here and unregistered in onStop, so profile changes refresh the screen only
        // between start and stop.
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onFacebookProfileChanged, new IntentFilter("kNotifFacebookProfileChanged"));
    }

    /**
     * Shows the highscore list or the sign-in panel depending on whether a Facebook profile
     * exists, and starts an asynchronous score request when it does. The request's friend list
     * holds just the compared friend's profile id or, with no friend set, all of the player's
     * friend ids. The name and avatar are set in both branches.
     */
    private void updateUI() {
        if(MSVPlayerState.getInstance().hasFacebookProfile()){
            listHolder.setVisibility(View.VISIBLE);
            signInHolder.setVisibility(View.GONE);
            ArrayList<String> friends = new ArrayList<>();
            if(comparableFriend != null) {
                friends.add(comparableFriend.getFacebookProfile().getProfileId());
            }
            else {
                friends = MSVPlayerState.getInstance().getFacebookProfile().getFriendIds();
            }

            // Only the current song is requested, as a one-element list.
            ArrayList<String>songIdent = new ArrayList<>(1);
            songIdent.add(trackInfo.getSongIdent());

            // Asynchronous; the result reaches onReceivedHighscores, which reads the scores back
            // from the locally held profiles rather than from the callback arguments.
            MSVPlayerState.getInstance().getFacebookProfile().requestFriendsHighscoresForSongs(songIdent, friends, 100, true, onReceivedHighscores);
        } else {
            listHolder.setVisibility(View.GONE);
            signInHolder.setVisibility(View.VISIBLE);
        }

        // Set player stuff
        avatar.setVisibility(View.INVISIBLE);
        if(comparableFriend != null) {
            name.setText(comparableFriend.getPlayerName());
            comparableFriend.fetchAvatarImage(MSVApplication.getContext(), this);

        }
        else {
            name.setText(MSVPlayerState.getInstance().getPlayerName());
            MSVPlayerState.getInstance().fetchAvatarImage(MSVApplication.getContext(), this);
        }
    }

    @Override
    public void onAvatarImageUpdateSuccess(Bitmap map) {
        // avatar is null once onDestroy has run, so a result arriving later is dropped.
        if(avatar != null) {
            avatar.setVisibility(View.VISIBLE);
            avatar.setImageBitmap(map);
        }
    }

    @Override
    public void onAvatarImageUpdateError(Exception e) {

    }


    @Override
    public void onStop() {
        // Removes this fragment as avatar callback from the same profile updateUI fetched from,
        // chosen by the same comparableFriend test, then stops listening for profile broadcasts.
        super.onStop();
        if(comparableFriend != null) {
            comparableFriend.removeCallback(this);
        }
        else {
            MSVPlayerState.getInstance().removeCallback(this);
        }
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onFacebookProfileChanged);
    }

    //****************************************
    // Facebook interaction
    //****************************************
    private MSVFacebookProfile.FBProfileHighscoresCallback onReceivedHighscores = new MSVFacebookProfile.FBProfileHighscoresCallback() {

        @Override
        public void onFriendsHighscoresResult(int requestId, ArrayList<String> aSongIdents, String error) {
            // On an error the list stays as it was; a null listView means the fragment was
            // destroyed, so nothing is built.
            if(error == null && listView != null) {
                createFriendEntries();
            }
        }

        // Gives each score its rank starting at 1 and adds a star-count header each time the star
        // count differs from the previous entry's, unless the adapter already has one for that
        // count. For stars 5, 5, 3 headers are added for 5 at the first entry and for 3 at the
        // third. oldStarCount starts at 0, so a first entry with 0 stars adds no header.
        private void createFriendEntries() {
            ArrayList<MSVFriendScore>sortedByStars = getSortedHighscores();
            MSVHighscoreCompareListAdapter adapter = new MSVHighscoreCompareListAdapter(getActivity());

            int oldStarCount = 0;
            for (int i = 0; i < sortedByStars.size(); i++) {
                MSVFriendScore score = sortedByStars.get(i);
                // Equal scores still get distinct consecutive positions, in their sorted order.
                score.setPosition(i + 1);
                int starCount = score.getStars();
                adapter.addItem(score);
                if( oldStarCount != starCount ) {
                    if( !adapter.hasHeader(starCount) ) {
                        adapter.addHeaderItem(starCount);
                    }
                }
                oldStarCount = starCount;
            }
            listView.setAdapter(adapter);
        }

        // Builds the ranking from locally held highscores. The player is always included, even
        // with a score of 0, while friends with a score of 0 on this song are skipped. With a
        // comparable friend set, every other friend is skipped, leaving at most two entries. The
        // result is sorted by score, highest first.
        private ArrayList<MSVFriendScore> getSortedHighscores( ) {
            MSVDancerCardProfile player = MSVPlayerState.getInstance();
            ArrayList<MSVDancerCardProfile> friends = MSVPlayerState.getInstance().getFacebookProfile().getFriends();
            ArrayList<MSVFriendScore> friendScores = new ArrayList<>();
            friendScores.add(new MSVFriendScore(player.getHighscore(trackInfo.getSongIdent()), player));
            for (int i = 0; i < friends.size(); i++) {
                MSVDancerCardProfile friend = friends.get(i);
                // Profiles are matched by their Facebook profile id.
                if (comparableFriend != null && !comparableFriend.getFacebookProfile().getProfileId().equals(friend.getFacebookProfile().getProfileId())) {
                    continue;
                }
                int scoreValue = friend.getHighscore(trackInfo.getSongIdent());
                if (scoreValue != 0) {
                    friendScores.add(new MSVFriendScore(scoreValue, friend));
                }
            }
            // Sorts highest first: for scores 900 and 1200 compare returns +1, so 1200 comes
            // first. Equal scores return 0, and Collections.sort is stable, so the player stays
            // ahead of a friend with the same score.
            Collections.sort(friendScores, new Comparator<MSVFriendScore>() {
                @Override
                public int compare(MSVFriendScore lValue, MSVFriendScore rValue) {
                    int score=0;
                    if (lValue.getHighscore() < rValue.getHighscore()) {
                        score = +1;
                    } else if (lValue.getHighscore() > rValue.getHighscore()) {
                        score = -1;
                    }
                    return score;
                }
            });

            return friendScores;
        }
    };

    /**
     * Runs updateUI again on each profile-changed broadcast, so after signing in the sign-in panel
     * gives way to the list and a new score request.
     */
    private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    /**
     * Players who fail the age requirement get a localized alert whose single button only closes
     * it. Otherwise the current navigation popup is closed and a Facebook sign-in popup is created
     * with above-normal priority.
     */
    private View.OnClickListener loginWithFacebook = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if( !MSVPlayerState.doesPlayerFulFillAgeRequirement() ) {

                new AlertDialog.Builder(getActivity())
                        .setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
                        .setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"),null)
                        .show();

            } else {

                MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
                frag.setForceSkip(true);
                MSVNavigationDialogFragment navFragment = MSVBaseActivity.getActivity().getNavigationPopup();
                navFragment.close();
                MSVBaseActivity.getActivity().createPopupFragment(frag, false, false, 20, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);

            }
        }

    };


    // Setters / getters.
    public void setTrack( MSVTrackInfo track ) {
        // Must be called before the fragment starts, because onStart and updateUI use trackInfo
        // directly.
        trackInfo = track;
    }
    public MSVDancerCardProfile getComparableFriend() {
        return comparableFriend;
    }

    /**
     * Set before start and left unchanged until stop, because onStop uses the same value to remove
     * the avatar callback from the right profile.
     */
    public void setComparableFriend(MSVDancerCardProfile comparableFriend) {
        this.comparableFriend = comparableFriend;
    }
}
