/*
 * Shows a dancer card popup for the profile given to setProfile, which must happen before the
 * fragment resumes. onResume binds the views, builds the stats list adapter, starts a per-frame
 * list invalidation loop, loads the avatar and wires the edit and add-friend buttons. onStop ends
 * the loop, unregisters the receiver and releases sounds; onDestroyView drops view references and
 * listeners. For the player's own card it also listens for challenge updates and asks the player
 * state to refresh the card. That refresh answers through onDancerCardUpdated, which enables list
 * clicks and stops the spinner.
 */
package com.calranor.dance.JustDance.popups;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVSpinnerView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.dancercard.MSVDancerCardListAdapter;
import com.calranor.dance.JustDance.customviews.dancercard.MSVMiniDancerCardView;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import org.json.JSONArray;
import org.json.JSONException;

public class MSVDancerCardFragment extends MSVPopupFragment implements MSVPlayerState.DancerCardUpdateCallback, MSVAvatarImageUpdate {

    public static final String NOTIF_DANCERCARD_UPDATED = "dancercardUpdated";

    protected MSVMiniDancerCardView dancerCardView;
    private MSVSpinnerView spinnerView;

    protected Button editButton;
    protected Button addButton;
    protected ListView listView;
    protected MSVDancerCardListAdapter listAdapter;

    /**
     * Dereferenced in onResume, so it must be set through setProfile before the fragment resumes.
     */
    protected MSVDancerCardProfile profile;
    /**
     * Re-posts itself every animation frame while animating is true; onResume sets the flag and
     * onStop clears it.
     */
    private Runnable animationWorkaround;
    private boolean animating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.activity_dancer_card, container, false);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // The adapter is destroyed and detached from the list before the references are dropped.
        if (this.listAdapter != null) {
            this.listAdapter.destroyAdapter();
        }
        this.listAdapter = null;

        if (this.listView != null) {
            this.listView.setAdapter(null);
        }
        this.listView = null;

        this.animationWorkaround = null;

        if (this.editButton != null) {
            this.editButton.setOnClickListener(null);
            this.editButton = null;
        }

        if (this.addButton != null) {
            this.addButton.setOnClickListener(null);
            this.addButton = null;
        }

        if (this.dancerCardView != null) {
            this.dancerCardView.setOnClickListener(null);
            this.dancerCardView = null;
        }

        super.onDestroyView();
    }

    /**
     * From API 16 postOnAnimation runs the runnable on the next animation frame; older versions
     * fall back to a plain post on the UI thread queue.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postAnimationWorkaround() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.listView.postOnAnimation(animationWorkaround);
        } else {
            this.listView.post(this.animationWorkaround);
        }
    }


    @Override
    public void onAvatarImageUpdateSuccess(Bitmap bitmap) {
        // The null check covers an avatar that arrives after onDestroyView has cleared the view.
        if (this.dancerCardView != null) {
            this.dancerCardView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onAvatarImageUpdateError(Exception e) {
        // Do nothing.
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * Keeps invalidating the list view on every animation frame
         * while the popup is animating.
         */
        if (this.animationWorkaround == null) {
            // Created once and kept across resumes; only onDestroyView clears it.
            this.animationWorkaround = new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            listView.postInvalidateOnAnimation();
                        } else {
                            listView.postInvalidate();
                        }

                        // Because it re-posts only while animating, the loop stops on its own at
                        // the first frame after onStop clears the flag.
                        if (animating) {
                            postAnimationWorkaround();
                        }
                    }
                }
            };
        }

        Typeface font = MSVViewUtility.getDefaultTypeface();

        View view = getView();
        this.dancerCardView = (MSVMiniDancerCardView) view.findViewById(R.id.dancercard);
        this.dancerCardView.setCurrentPlayer();

        this.spinnerView = (MSVSpinnerView) view.findViewById(R.id.dancer_card_spinner_view);
        this.editButton = (Button) view.findViewById(R.id.dancer_card_edit_button);
        this.addButton = (Button) view.findViewById(R.id.dancer_card_add_button);
        this.listView = (ListView)view.findViewById(R.id.dancer_card_stats_list);

        // Recent activity means the stored "rioLast5" JSON array is non-empty. A missing
        // preference defaults to "[]", and unparsable JSON leaves the flag false.
        boolean hasRecentActivity = false;
        try {
            String rioLast5Json = MSVPreferences.getInstance().optString(
                    "rioLast5", "[]");
            JSONArray rioLast5Array = new JSONArray(rioLast5Json);
            hasRecentActivity = !(rioLast5Array.length() == 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The third argument is true only when the profile is the very player-state instance and
        // there is recent activity.
        this.listAdapter = new MSVDancerCardListAdapter(this,
                this.profile,
                this.profile == MSVPlayerState.getInstance() && hasRecentActivity);
        // List clicks stay disabled until onDancerCardUpdated re-enables them.
        this.listAdapter.setDisableClickEvent(true);
        this.listView.setAdapter(this.listAdapter);

        this.listView.setOnItemClickListener(this.listAdapter);

        this.animating = true;
        this.postAnimationWorkaround();

        this.editButton.setTypeface(font);
        this.addButton.setTypeface(font);

        this.editButton.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Edit_Profile"));
        this.addButton.setText(MSVOasis.getInstance().getStringFromId("Friends_List_Plus"));

        // The result arrives through onAvatarImageUpdateSuccess or onAvatarImageUpdateError.
        profile.fetchAvatarImage(this);

        View.OnClickListener onEditProfile = new View.OnClickListener() {
            @Override
            public void onClick(View button)
            {
                // Editing replaces this popup: the current popup is dismissed, then the
                // create-card popup is shown in edit mode rather than create mode.
                MSVCreateDancerCardFragment frag = new MSVCreateDancerCardFragment();
                frag.setIsCreatingNewDancerCard(false);
                MSVBaseActivity.getActivity().dismissCurrentPopup();
                MSVBaseActivity.createPopupFragment(frag, true, true);

                MSVSoundManager.getInstance().playMainValidation();
            }
        };

        View.OnClickListener onAddFriend = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Acts only for a profile that is not already a friend. The player moves from
                // recent players to friends, kNotifFriendsListUpdated listeners are notified, and
                // the popup closes.
                if (profile != null && !MSVPlayerState.getInstance().hasFriend(profile.getUniqueId()))
                {
                    // add to friends list.
                    MSVPlayerState ownPlayer = MSVPlayerState.getInstance();
                    ownPlayer.addFriend(profile, true);

                    // remove from recently played...
                    ownPlayer.removeRecentPlayer(profile.getUniqueId());
                    ownPlayer.saveRecentPlayers();

                    Context context = MSVApplication.getContext();

                    // notify..
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("kNotifFriendsListUpdated"));

                    // dismiss card
                    MSVBaseActivity.getActivity().dismissCurrentPopup();
                    MSVSoundManager.getInstance().playSound(R.raw.add_friend);
                    addButton.setVisibility(View.GONE);
                }
            }
        };

        this.editButton.setOnClickListener(onEditProfile);
        this.dancerCardView.setOnClickListener(onEditProfile);
        this.addButton.setOnClickListener(onAddFriend);

        MSVSoundManager.getInstance().prepareSound(R.raw.ph_circle_filling01);
        MSVSoundManager.getInstance().prepareSound(R.raw.add_friend);

        MSVFlurryManager.getInstance().screenShown("DancerCard");

        this.listAdapter.notifyDataSetInvalidated();

        // are we displaying our own Dancer Card?
        if (this.profile.equals(MSVPlayerState.getInstance())) {
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onChallengesUpdated);
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onChallengesUpdated, new IntentFilter("kNotifChallengesUpdated"));

            this.setupPlayerInfo();
        }
    }

    /**
     * Refreshes the adapter entry at index 1 for the profile when challenges change; it is
     * registered only for the player's own card.
     */
    private BroadcastReceiver onChallengesUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onDancercardUpdated", "updateUI()");
            listAdapter.updateChildAtIndex(profile, 1);
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onChallengesUpdated);

        // Clearing the flag ends the invalidation loop at its next frame.
        this.animating = false;
        MSVSoundManager.getInstance().releaseSound(R.raw.ph_circle_filling01);
        MSVSoundManager.getInstance().releaseSound(R.raw.add_friend);

        // Detaches this fragment from the player state's callbacks so no card update reaches it
        // after stop.
        MSVPlayerState.getInstance().removeCallback(this);
        MSVPlayerState.getInstance().clearCallback();
    }

    public void updateMembershipStatus()
    {
        MSVPlayerState ownPlayer = MSVPlayerState.getInstance();
        // The card shows VIP when the player has either a subscription or a timepass.
        boolean vipStatus = ownPlayer.hasSubscription() || ownPlayer.hasTimepass();

        this.dancerCardView.setVIP(vipStatus);
    }

    public void setupPlayerInfo() {
        MSVPlayerState ownPlayer = MSVPlayerState.getInstance();
        // Passes this fragment as the callback; the spinner and the disabled list clicks wait for
        // onDancerCardUpdated.
        ownPlayer.updateDancerCard(this);

        // you can't add yourself to friends.
        this.addButton.setVisibility(View.GONE);

        this.updateMembershipStatus();
    }

    /**
     * Runs the same way whatever wasSuccessful is: clicks are re-enabled and the spinner stopped
     * after both success and failure.
     */
    @Override
    public void onDancerCardUpdated(boolean wasSuccessful)
    {
        // re-enable click events here.
        this.listAdapter.setDisableClickEvent(false);

        this.spinnerView.stop();
        this.listAdapter.onDancerCardUpdated(profile);
    }

    public MSVDancerCardProfile getProfile() {
        return profile;
    }

    public void setProfile(MSVDancerCardProfile profile) {
        this.profile = profile;
    }
}
