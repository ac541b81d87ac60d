/*
 * Shows a room member who isn't the controller who is in control (name and avatar) and which song
 * is current while the controller picks. onStart binds the views, fills in the controller, shows
 * the current song or else the collection's default, and registers a local "navRest" receiver that
 * swaps the cover when the controller moves to another song. The avatar arrives either at once
 * (web controller) or through the MSVAvatarImageUpdate callbacks this class implements, with
 * failed fetches retried from a shared counter. Becoming controller replaces this screen with song
 * selection, and back asks to leave the room.
 */
package com.calranor.mobilerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVConfirmationDialog;
import com.calranor.mobilerio.customviews.MSVCoverView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;
import com.calranor.mobilerio.utility.MSVSoundManager;

import org.json.JSONException;

public class MSVWaitingForControllerFragment extends MSVBaseFragment implements MSVAvatarImageUpdate{
    private ImageView controllerAvatarImage;
    private TextView nameLabel;
    private MSVConfirmationDialog confirmDialog = null;
    private MSVCoverView coverView;
    
    /**
     * Reads the "song" field from the MSVJSONEvent extra, stores it as the room's current song and
     * shows its cover; if "song" is missing the JSONException is printed and both stay unchanged.
     */
    private BroadcastReceiver updateCover = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent result = (MSVJSONEvent) intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA); 
            
            try {
                String id = result.getJSONObject().getString("song");
                MSVDanceRoom.getInstance().setCurrentSong(id);
                coverView.setTrackInfo(MSVSongCollection.getInstance().getTrackInfo(id), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_waiting_for_controller, container, false);
    }

    @Override
    public void onDestroyView() {
        nameLabel = null;
        controllerAvatarImage = null;
        coverView = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        MSVPreferences.getInstance().setInt("hasEnteredARoom", 2);
        setBackEnabled(true);
        
        coverView = (MSVCoverView) getView().findViewById(R.id.waiting_for_control_cover_view);
        
        Typeface font = MSVViewUtility.getDefaultTypeface();
        
        nameLabel = (TextView) getView().findViewById(R.id.txt_waiting_for_controller_name);
        nameLabel.setShadowLayer(20f, 2f, 2f, Color.rgb(255, 100, 0));
        nameLabel.setTypeface(font);
        controllerAvatarImage = (ImageView) getView().findViewById(R.id.img_waiting_for_controller_avatar);
        
        TextView lblChoosingText = (TextView) getView().findViewById(R.id.txt_choosing_song);
        lblChoosingText.setTypeface(font);
        lblChoosingText.setText(MSVOasis.getInstance().getStringFromId("Waiting_For_Controller"));
        
        updateControllerAvatar();
        
        // A null or empty current song falls back to the default song, which is written back to
        // the room so other screens see the same choice.
        if ((MSVDanceRoom.getInstance().getCurrentSong() != null) && 
        		(MSVDanceRoom.getInstance().getCurrentSong().length() > 0)) {
            coverView.setTrackInfo(MSVSongCollection.getInstance().getTrackInfo(MSVDanceRoom.getInstance().getCurrentSong()), true);
        } else {
            MSVTrackInfo defaultTrackInfo = MSVSongCollection.getInstance().getDefaultSelectedSong();
            MSVDanceRoom.getInstance().setCurrentSong(defaultTrackInfo.getSongIdent());
            coverView.setTrackInfo(defaultTrackInfo, true);
        }
        
        // Registered through the activity on each start and paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateCover, new IntentFilter("navRest"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with fetchAvatarImage(..., this) in updateControllerAvatar, which hands this
        // fragment to the room as the avatar callback.
        MSVDanceRoom.getInstance().clearAvatarUpdateCallback();
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateCover);
        
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }
    
    /**
     * A web controller gets the fixed avatar number 60 straight away; otherwise the image is
     * fetched and delivered through onAvatarImageUpdateSuccess or onAvatarImageUpdateError. The
     * name label is set in both cases.
     */
    private void updateControllerAvatar() {
        MSVDanceRoom dance_room = MSVDanceRoom.getInstance();
        if(dance_room.webIsController()) {
            controllerAvatarImage.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(60));
        } else {
            dance_room.fetchAvatarImage(getActivity() ,this);
        }
        nameLabel.setText(dance_room.getControllerName());
    }
    
    @Override
    public void onAvatarImageUpdateSuccess(Bitmap bitmap) {
        // Guards against a result arriving after onDestroyView has cleared the image view.
        if (controllerAvatarImage != null) {
            controllerAvatarImage.setImageBitmap(bitmap);
        }
    }
    
    /**
     * Counts down across every fetch this instance makes: with 3, three failures each trigger a
     * new fetch and the fourth failure stops, leaving retries at 0.
     */
    private int retries = 3;
    
    @Override
    public void onAvatarImageUpdateError(Exception e) {
        if(retries > 0) {
            retries--;
            MSVDanceRoom.getInstance().fetchAvatarImage(getActivity() ,this);
        }
    }
    
    @Override
    public void onSetIsController() {
        MSVFlurryManager.getInstance().supressScreen("RoomSelect");
        popFragment();
        pushFragment(new MSVSongSelectionFragment());
    }

    @Override
    public void onSetNewController(String controllerName, int controllerAvatar) {
        // Re-reads both name and avatar from the room, since either may have changed.
        updateControllerAvatar();
    }

    @Override
    public void onBackPressed() {
        
        // Built only when no dialog exists; confirm leaves the room and pops to the home screen,
        // cancel just dismisses, and both reset confirmDialog so the next back press builds a new
        // one.
        if (confirmDialog == null) {
            confirmDialog = new MSVConfirmationDialog(getActivity());
            
            confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MSVDanceRoom.getInstance().leaveRoom(true);
                    
                    if (confirmDialog != null && confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                    
                    popToFragment("MSVHomeFragment");
                }
            });

            confirmDialog.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null && confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                }
            });
            
            // The validation sound plays only when a new dialog is created.
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
        }

        confirmDialog.show();
    }
}
