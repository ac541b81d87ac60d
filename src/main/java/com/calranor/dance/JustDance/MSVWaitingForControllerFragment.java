/*
 * Shows a player who is not the room controller who the controller is, the room's current song
 * cover, and a favorite toggle for that song. onStart fills the views and picks the current song,
 * falling back to a default that it writes back to the room. It also registers receivers for song
 * changes ("navRest") and finished downloads. onStop unregisters both receivers, clears the avatar
 * callback and dismisses any dialog. The controller's avatar is fetched through MSVDanceRoom, with
 * this fragment as the callback and up to three retries on error. When this player becomes
 * controller, the screen is replaced by song selection.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVCoverView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.network.MSVFuncBlock;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVWaitingForControllerFragment extends MSVBaseFragment implements MSVAvatarImageUpdate
{
    /**
     * Retries left for the avatar fetch. It is never reset, so the fragment makes at most three
     * extra fetches after errors over its whole life.
     */
    private int retries = 3;
    private MSVConfirmationDialog confirmDialog = null;
    private ImageView controllerAvatarImage;
    private TextView nameLabel;
    private MSVCoverView coverView;

    private MSVTrackInfo track;
    /**
     * Handler for a pending favorites reply. It is set when a toggle is sent and cleared on
     * completion or in onDestroyView.
     */
    private MSVFuncBlock favoritesBlock;

    public MSVWaitingForControllerFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_waiting_for_controller, container, false);
    }

    @Override
    public void onDestroyView()
    {
        // Prevent memory leaks
        nameLabel = null;
        controllerAvatarImage = null;
        coverView = null;

        // A pending favorites request is torn down with destroyBlock and the field is cleared.
        if (favoritesBlock != null)
        {
            favoritesBlock.destroyBlock();
            favoritesBlock = null;
        }

        if (coverView != null)
        {
            coverView.setOnFavoriteClickListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        View v = getView();
        coverView = (MSVCoverView) v.findViewById(R.id.waiting_for_control_cover_view);

        Typeface eurobold = MSVViewUtility.getDefaultTypeface();

        // Typeface setup
        nameLabel = (TextView) v.findViewById(R.id.txt_waiting_for_controller_name);
        // Gives the controller name an orange glow: radius 20, offset (2, 2), color rgb(255, 100,
        // 0).
        nameLabel.setShadowLayer(20, 2, 2, Color.rgb(255, 100, 0));

        nameLabel.setTypeface(eurobold);
        coverView.setOnFavoriteClickListener(onUpdateFavorite);

        controllerAvatarImage = (ImageView) v.findViewById(R.id.img_waiting_for_controller_avatar);
        // The unknown-friend placeholder is cropped to a circle and stays visible until
        // updateControllerAvatar or a fetched image replaces it.
        Bitmap roundedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_friend);
        roundedBitmap = MSVFacebookProfile.circularBitmap(roundedBitmap);
        controllerAvatarImage.setImageBitmap(roundedBitmap);

        TextView lblChoosingText = (TextView) v.findViewById(R.id.txt_choosing_song);
        lblChoosingText.setTypeface(eurobold);
        lblChoosingText.setText(MSVOasis.getInstance().getStringFromId("Waiting_For_Controller"));

        // get controller name + picture
        updateControllerAvatar();

        // get current track information
        track = null;
        // A non-null, non-empty room song id is used as is. Otherwise the default track's id is
        // written back to the room, so later download broadcasts are compared against that id.
        if (MSVDanceRoom.getInstance().getCurrentSong() != null && MSVDanceRoom.getInstance().getCurrentSong().length() > 0)
        {
            track = MSVSongCollection.getInstance().getTrackInfo(MSVDanceRoom.getInstance().getCurrentSong());
            coverView.setTrackInfo(track, true);
        }
        // No current song, load default track and set it
        else
        {
            track = MSVSongCollection.getInstance().getDefaultSelectedSong();
            MSVDanceRoom.getInstance().setCurrentSong(track.getSongIdent());
            coverView.setTrackInfo(track, true);
        }
        // A track still downloading shows a loading state on the cover until onSongDownloaded
        // reports the same id.
        if (track != null && MSVSongCollection.getInstance().isDownloading(track))
        {
            coverView.showLoading(true);
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Both receivers are active only between onStart and onStop.
        broadcastManager.registerReceiver(updateCover, new IntentFilter("navRest"));
        broadcastManager.registerReceiver(onSongDownloaded, new IntentFilter("songDownloaded"));

        // Reports the waiting-for-controller state, with the controller's name, to the gear
        // connection.
        MSVGearConnection.getInstance().setState("waitingForController", MSVDanceRoom.getInstance().getControllerName(), null);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops the room from holding this fragment as its avatar callback once the screen stops.
        MSVDanceRoom.getInstance().clearAvatarUpdateCallback();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(updateCover);
        broadcastManager.unregisterReceiver(onSongDownloaded);

        if (confirmDialog != null)
        {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * When the web client is controller, the avatar is the collection's bitmap for number 60 and
     * nothing is fetched. Otherwise the circular placeholder is shown and the room fetches the
     * controller's image, answering through the two callbacks below. The name label is set in both
     * cases.
     */
    private void updateControllerAvatar()
    {
        MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
        if (danceRoom.webIsController())
        {
            controllerAvatarImage.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(60));
        }
        else
        {

            Bitmap roundedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_friend);
            roundedBitmap = MSVFacebookProfile.circularBitmap(roundedBitmap);
            controllerAvatarImage.setImageBitmap(roundedBitmap);
            danceRoom.fetchAvatarImage(getActivity(), this);
        }
        nameLabel.setText(danceRoom.getControllerName());
    }

    @Override
    public void onAvatarImageUpdateSuccess(Bitmap image)
    {
        // A fetched image can arrive after onDestroyView has cleared the view, so it is dropped in
        // that case.
        if (controllerAvatarImage != null)
        {
            controllerAvatarImage.setImageBitmap(image);
        }
    }

    @Override
    public void onAvatarImageUpdateError(Exception exception)
    {
        // Starting at 3, errors trigger at most three refetches. After that, errors are ignored
        // and the placeholder stays.
        if (retries > 0)
        {
            retries--;
            MSVDanceRoom.getInstance().fetchAvatarImage(getActivity(), this);
        }
    }

    @Override
    public void onSetIsController()
    {
        // Removes only this screen from the stack, then pushes song selection on top.
        MSVFlurryManager.getInstance().supressScreen("RoomSelect");
        popFragment();
        pushFragment(SongSelectionFragment.newInstance(null));
    }

    @Override
    public void onSetNewController(String controllerName, int controllerAvatar)
    {
        // A controller change runs the name and avatar update again, starting a new fetch unless
        // the web client is controller.
        updateControllerAvatar();
    }

    @Override
    public void onBackPressed()
    {
        // Guard not on back
        MSVBaseActivity activity = MSVBaseActivity.getActivity();
        if (!activity.getMSVActionBar().checkIfOnboardingNeedsToBack())
        {
            // The dialog is built and wired once, then reused until it is confirmed or cancelled.
            if (confirmDialog == null)
            {
                confirmDialog = new MSVConfirmationDialog(getActivity(), "ConfirmLeave");
                confirmDialog.setOnConfirmListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        MSVDanceRoom.getInstance().setAutoJoinEnabled(false);
                        MSVDanceRoom.getInstance().leaveRoom(true);

                        if (confirmDialog != null)
                        {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }

                        // No continuation handler is passed, so the pop to home happens right
                        // after this call instead of waiting for the ad.
                        MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(null);
                        popToFragment("MSVHomeFragment");
                    }
                });
                confirmDialog.setOnCancelListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (confirmDialog != null)
                        {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }
                    }
                });
                MSVSoundManager.getInstance().playMainValidation();
            }

            confirmDialog.show();
        }
    }

    private BroadcastReceiver updateCover = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The "navRest" payload carries the new song id under "song", which becomes both the
            // room's current song and the cover. If the key is missing, the JSONException is only
            // printed, and the track and cover stay unchanged.
            MSVJSONEvent e = intent.getParcelableExtra("data");
            try
            {
                String trackIdent = e.getJSONObject().getString("song");
                MSVDanceRoom.getInstance().setCurrentSong(trackIdent);
                track = MSVSongCollection.getInstance().getTrackInfo(trackIdent);
                coverView.setTrackInfo(track, true);
            }
            catch (JSONException body)
            {
                body.printStackTrace();
            }
        }
    };

    private BroadcastReceiver onSongDownloaded = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String songIdent = intent.getStringExtra("songId");
            String currentTrack = MSVDanceRoom.getInstance().getCurrentSong();
            // Only a download of the room's current song refreshes the cover and ends the loading
            // state; other ids are ignored.
            if (songIdent.equals(currentTrack))
            {
                track = MSVSongCollection.getInstance().getTrackInfo(songIdent);
                coverView.setTrackInfo(track, true);
                coverView.showLoading(false);
            }
        }
    };


    private View.OnClickListener onUpdateFavorite = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // hadFavorite is captured before the request. For example, an already-favorited song
            // sends a remove message and is logged as "Remove".
            final String songId = track.getSongIdent();
            final MSVPlayerState playerState = MSVPlayerState.getInstance();
            final boolean hadFavorite = playerState.hasFavorite(songId);

            if (coverView != null)
            {
                coverView.showFavoriteLoading(true);
            }
            // The completion block for the "favoritesUpdated" event is set up before the toggle
            // message is sent.
            favoritesBlock = new MSVFuncBlock("favoritesUpdated", true, new MSVFuncBlock.MSVFuncBlockCallback()
            {
                @Override
                public void onFuncBlockCompletion(Intent intent)
                {
                    // Extract JSONObject from Intent
                    MSVJSONEvent event = intent.getParcelableExtra("data");
                    // The reply's "favorites" array replaces the player's whole favorites list. A
                    // missing array gives an empty list.
                    JSONArray favorites = event.getJSONObject().optJSONArray("favorites");
                    List<String> favoriteStringList = new ArrayList<String>();
                    if (favorites != null)
                    {
                        int count = favorites.length();
                        for (int i = 0; i < count; ++i)
                        {
                            favoriteStringList.add(favorites.optString(i));
                        }
                    }
                    playerState.setFavorites(favoriteStringList);
                    // The cover is checked for null because the reply can arrive after the view is
                    // destroyed.
                    if (coverView != null)
                    {
                        coverView.updateFavorite();
                        coverView.showFavoriteLoading(false);
                    }
                    String action = hadFavorite ? "Remove" : "Add";
                    MSVFlurryManager.getInstance().favoritesChanged(action, songId);
                    favoritesBlock = null;
                }
            });

            JSONObject msg;
            if (hadFavorite)
            {
                msg = MSVFuncFactory.createRemoveFavoriteObject(songId);
            }
            else
            {
                msg = MSVFuncFactory.createAddFavoriteObject(songId);
            }
            MSVGameConnection.getInstance().send(msg);
        }
    };

}
