/*
 * Tracks this phone's membership of a dance room as a process-wide singleton and drives joining
 * and leaving it. A join runs as a chain: tryJoiningRoom records a pending room number, shows a
 * progress dialog and asks the server about the room's controller. The roomController receiver
 * then checks the song catalog versions, leaves any current room and sends the join request. The
 * playerJoined receiver records the room, the player's role and the controller's profile, and
 * pushes the screen to show next. Local broadcasts registered in the constructor feed these
 * receivers and also reset the shared room state when the room closes, the player is kicked or the
 * connection fails. A repeating timer can poll for a suggested room, and a suggestion that arrives
 * while the timer runs starts an automatic join.
 */
package com.calranor.dance.JustDance.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.volley.VolleyError;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVCoachSelectionFragment;
import com.calranor.dance.JustDance.MSVHomeFragment;
import com.calranor.dance.JustDance.MSVWaitingForAdFragment;
import com.calranor.dance.JustDance.MSVWaitingForControllerFragment;
import com.calranor.dance.JustDance.MSVWaitingForTutorialFragment;
import com.calranor.dance.JustDance.SearchFragment;
import com.calranor.dance.JustDance.SongSelectionFragment;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicManager;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVProgressDialog;
import com.calranor.dance.JustDance.customviews.MSVWrongRoomDialog;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.scoring.MSVScoringManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Facebook profile image callback so that a controller avatar given as a URL comes
 * back through onFacebookImageSuccess instead of being loaded locally.
 */
public class MSVDanceRoom implements MSVFacebookProfile.FBProfileImageCallback {

    /**
     * Room ID to use when not currently in a dance room
     */
    public static final long EMPTY_DANCE_ROOM = 0L;

    /**
     * Preferences key to use for saving/loading the last joined dance room
     */
    private static final String PREFS_ROOM_NUMBER = "longRoomNumber";

    /**
     * Set on the first getInstance call and kept afterwards; every instance created runs the
     * constructor and so registers its own set of broadcast receivers.
     */
    private static MSVDanceRoom instance;

    /**
     * The room number we are trying to join; it is sent to the server with the join request.
     */
    private long pendingRoomNumber = EMPTY_DANCE_ROOM;
    /**
     * The room number to which the local player is currently connected.
     */
    private long roomNumber = EMPTY_DANCE_ROOM;
    /**
     * Room offered by the server's suggestedRoom event while auto-join is on; cleared to
     * EMPTY_DANCE_ROOM on leave, room close, kick and connection error.
     */
    private long suggestedRoom = EMPTY_DANCE_ROOM;

    /**
     * Gates the handling of suggested rooms; a kick or a local catalog newer than the room's turns
     * it off, and in this class only setAutoJoinEnabled turns it back on.
     */
    private boolean autoJoinEnabled = true;

    /**
     * Controller name, avatar index and avatar URL are filled from the playerJoined event only
     * when this player is not the controller; a non-null URL means the avatar is fetched as an
     * image instead of looked up by index.
     */
    private String controllerName;
    private int controllerAvatar;
    private String controllerAvatarUrl;
    private int currentAmountOfPlayers;
    /**
     * Handler waiting for a URL avatar; it is called at most once and then cleared, or cleared
     * earlier by clearAvatarUpdateCallback.
     */
    private MSVAvatarImageUpdate avatarImageUpdateCallback = null;
    /**
     * Created by setControllerAvatarUrl for each non-null URL, so fetchAvatarImage can rely on it
     * existing whenever controllerAvatarUrl is set.
     */
    private MSVFacebookProfile controllerFacebookProfile;
    /**
     * True when the playerJoined event reports a controller value of -1.
     */
    private boolean webIsController;

    private boolean isController = false;
    private boolean isInTrialMode = false;

    private int ndaCount;
    /**
     * Set from the playerJoined event and kept current by the tutorialStarted and tutorialEnded
     * broadcasts.
     */
    private boolean isPlayingTutorial = false;
    /**
     * Null when no song is selected, while the category uses the empty string for the same state.
     */
    private String currentSong = null;
    private String currentCategory = "";
    private boolean isPlayingAd = false;
    /**
     * Single dialog reused for both catalog mismatch messages; dismissed and dropped on leave,
     * room close, kick and connection error, so the next mismatch builds a fresh one.
     */
    private MSVAlertDialog alertDialog;
    /**
     * Built once with the selectedTrack current at that moment and then reused; only leaveRoom
     * drops it, so a later track reaches a new dialog only after a leave.
     */
    private MSVWrongRoomDialog wrongRoomDialog;
    private boolean didHotJoin = false;

    /**
     * Copied from tryJoiningRoom; when this player is the controller and not already on a song,
     * coach or search screen, true pushes song selection and false refreshes the current fragment.
     */
    private boolean gotoSongSelection = true;
    /**
     * The timer polls for a room; hasJoinTimer is true from startJoinRoomTimer until
     * stopJoinRoomTimer, and a suggested room starts an automatic join only while it is true.
     */
    private Timer joinRoomTimer;
    boolean hasJoinTimer = false;

    private Date startDate;
    private String userAgent;

    /**
     * Track passed to tryJoiningRoom, null for automatic joins; handed to the song selection
     * screen and to the wrong-room dialog.
     */
    private MSVTrackInfo selectedTrack;

    /**
     * Supplied from outside through setScoringManager; leaveRoom stops and drops it.
     */
    private MSVScoringManager mScoringManager;

    /**
     * Called with true and the new room ID after a playerJoined event, and with false and the room
     * being left before the room number is cleared.
     */
    public interface OnOnbordingListener {
        public void onOnboardStatusChanged(boolean onboard, long room);
    }

    /**
     * Plain list, so a listener added twice is notified twice; adding or removing a listener from
     * inside its own callback would end the for-each loops with ConcurrentModificationException.
     */
    private List<OnOnbordingListener> mOnbordingListeners;

    /**
     * The first call runs the constructor, which registers all the room broadcast receivers; the
     * check is not synchronized.
     */
    public static MSVDanceRoom getInstance() {
        if (instance == null) {
            instance = new MSVDanceRoom();
        }
        return instance;
    }

    /**
     * Subscribes one receiver to each server event name; none of these receivers is unregistered
     * by this class, so they stay active for the life of the instance.
     */
    public MSVDanceRoom() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MSVApplication
                .getContext());

        localBroadcastManager.registerReceiver(onTutorialStarted, new IntentFilter(
                "tutorialStarted"));

        localBroadcastManager.registerReceiver(onTutorialEnded, new IntentFilter("tutorialEnded"));

        localBroadcastManager.registerReceiver(onPlayerJoined, new IntentFilter("playerJoined"));

        localBroadcastManager.registerReceiver(onJoinRoomStatus,
                new IntentFilter("joinRoom"));

        localBroadcastManager.registerReceiver(onRoomController,
                new IntentFilter("roomController"));

        localBroadcastManager.registerReceiver(onRoomClosed, new IntentFilter("roomClosed"));

        localBroadcastManager.registerReceiver(onPlayerKicked,
                new IntentFilter("playerKicked"));

        localBroadcastManager.registerReceiver(onConnectionError, new IntentFilter(
                "kNotifConnectionError"));

        localBroadcastManager.registerReceiver(onSuggestedRoom, new IntentFilter(
                "suggestedRoom"));

        mOnbordingListeners = new ArrayList<OnOnbordingListener>();
    }

    public boolean isAutoJoinEnabled() {
        return autoJoinEnabled;
    }

    public void setAutoJoinEnabled(boolean autoJoinEnabled) {
        this.autoJoinEnabled = autoJoinEnabled;
    }

    /**
     * The number of the room connected to this player.
     */
    public long getRoomNumber() {
        return roomNumber;
    }

    /**
     * The number of a room we are trying to join.
     */
    public long getPendingRoomNumber() {
        return pendingRoomNumber;
    }

    /**
     * Only a handled playerJoined event sets roomNumber, so a pending join does not count as
     * on-boarded.
     */
    public boolean hasOnBoarded() {
        return roomNumber != EMPTY_DANCE_ROOM;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public int getControllerAvatar() {
        return controllerAvatar;
    }

    public void setControllerAvatar(int controllerAvatar) {
        this.controllerAvatar = controllerAvatar;
    }

    public String getControllerAvatarUrl() {
        return controllerAvatarUrl;
    }

    /**
     * A null URL leaves the previous profile object in place, but fetchAvatarImage then takes the
     * index path because it checks the URL, not the profile.
     */
    public void setControllerAvatarUrl(String controllerAvatarUrl) {
        this.controllerAvatarUrl = controllerAvatarUrl;
        if (controllerAvatarUrl != null) {
            this.controllerFacebookProfile = new MSVFacebookProfile();
        }
    }

    public int getCurrentAmountOfPlayers() {
        return currentAmountOfPlayers;
    }

    public void setCurrentAmountOfPlayers(int amount) {
        this.currentAmountOfPlayers = amount;
    }

    public void setIsController(boolean isController) {
        this.isController = isController;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(String categoryId) {
        currentCategory = categoryId;
    }

    public boolean isController() {
        return isController;
    }

    public void setWebIsController(boolean webIsController) {
        this.webIsController = webIsController;
    }

    public boolean webIsController() {
        return webIsController;
    }

    public void setIsTrialMode(boolean isInstantPlay) {
        isInTrialMode = isInstantPlay;
    }

    public boolean isInTrialMode() {
        return isInTrialMode;
    }

    public void setIsPlayingAd(boolean isPlayingAd) {
        this.isPlayingAd = isPlayingAd;
    }

    public boolean isPlayingAd() {
        return isPlayingAd;
    }

    public boolean didHotJoin() {
        return didHotJoin;
    }

    public void setDidHotJoin(boolean didHotJoin) {
        this.didHotJoin = didHotJoin;
    }

    public void fetchAvatarImage(final Context context, MSVAvatarImageUpdate handler) {
        fetchAvatarImage(context, controllerAvatar, handler);
    }

    /**
     * With a URL the result arrives asynchronously through onFacebookImageSuccess; without one the
     * bitmap for the given index is returned at once. The handler is stored in both cases, and the
     * avatar argument is used only when there is no URL.
     */
    public void fetchAvatarImage(final Context context, final int avatar, MSVAvatarImageUpdate handler) {
        this.avatarImageUpdateCallback = handler;
        if (controllerAvatarUrl != null) {
            controllerFacebookProfile.requestProfileImageFromUrl(controllerAvatarUrl, this);
        } else {
            Bitmap bm = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatar);
            handler.onAvatarImageUpdateSuccess(bm);
        }
    }

    /**
     * Delivers the image to the waiting handler once, then clears it so later results are not
     * delivered to it.
     */
    @Override
    public void onFacebookImageSuccess(Bitmap b) {
        if (avatarImageUpdateCallback != null) {
            avatarImageUpdateCallback.onAvatarImageUpdateSuccess(b);
        }
        avatarImageUpdateCallback = null;
    }

    /**
     * On failure the stored handler is not called and stays stored until the next success or
     * clearAvatarUpdateCallback.
     */
    @Override
    public void onFacebookImageError(VolleyError error) {
        // do nothing...
    }

    public void clearAvatarUpdateCallback() {
        avatarImageUpdateCallback = null;
    }

    /**
     * sendJoinRoom writes the pending room here before each join request, so the cache holds the
     * last room requested, whether or not the join succeeded.
     */
    public void cacheRoomNumber(long roomNumber) {
        MSVPreferences.getInstance().setLong(PREFS_ROOM_NUMBER, roomNumber);
    }

    public long fetchCachedRoomNumber() {
        return MSVPreferences.getInstance().getLong(PREFS_ROOM_NUMBER);
    }

    public long getSuggestedRoom() {
        return suggestedRoom;
    }

    public void setSuggestedRoom(long room) {
        suggestedRoom = room;
    }

    /**
     * Only strictly positive numbers count; zero and negative values mean no suggestion.
     */
    public boolean hasSuggestedRoom() {
        return suggestedRoom > 0;
    }

    /**
     * Cancels any running timer first so only one poll loop exists, then sends a findRoom request
     * every 2000 ms, the first one 2000 ms after the call, on the Timer's background thread.
     */
    public void startJoinRoomTimer() {
        stopJoinRoomTimer();
        hasJoinTimer = true;
        joinRoomTimer = new Timer();
        joinRoomTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MSVGameConnection.getInstance().send(MSVFuncFactory.createFindRoom());
            }
        }, 2000, 2000);
    }

    /**
     * Can be called repeatedly; cancel stops further runs, and clearing the field lets
     * startJoinRoomTimer create a new Timer.
     */
    public void stopJoinRoomTimer() {
        hasJoinTimer = false;
        if (joinRoomTimer != null) {
            joinRoomTimer.cancel();
            joinRoomTimer = null;
        }
    }

    public boolean hasCachedRoom() {
        return fetchCachedRoomNumber() != EMPTY_DANCE_ROOM;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setUserAgent(String string) {
        this.userAgent = string;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    public void setCurrentSong(String currentSong) {
        this.currentSong = currentSong;
    }

    /**
     * Listeners are called on whatever thread delivers the local broadcasts that trigger them.
     */
    public void addOnOnboardingListener(OnOnbordingListener listener) {
        mOnbordingListeners.add(listener);
    }

    public void removeOnOnboardingListener(OnOnbordingListener listener) {
        mOnbordingListeners.remove(listener);
    }

    /**
     * Only pendingRoomNumber changes here; roomNumber changes when playerJoined arrives.
     * Non-numeric input such as "12a" makes parseLong throw, and the method returns with no state
     * changed and no dialog shown. Input "1234" sets the pending room to 1234.
     */
    public void tryJoiningRoom(String rawRoomNumber, MSVTrackInfo track, boolean showSongSelection) {
        long roomNumber;
        try {
            roomNumber = Long.parseLong(rawRoomNumber);
            pendingRoomNumber = roomNumber;
        } catch (NumberFormatException e) {
            return;
        }
        // Both values are read later by onPlayerJoined and by the wrong-room dialog.
        gotoSongSelection = showSongSelection;
        selectedTrack = track;

        if (selectedTrack != null) {
        }

        // Closes any open popup and the drawer before the progress dialog appears.
        MSVBaseActivity.getActivity().dismissCurrentPopup();
        MSVBaseActivity.getActivity().closeDrawerMenu();
        MSVProgressDialog progressDialog = MSVBaseActivity.getProgressDialog();
        // Not cancelable, so it stays until a receiver dismisses it: onRoomController on an error
        // or catalog mismatch, onJoinRoomStatus, or the end of onPlayerJoined.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Join_Room_Status"));
        progressDialog.show();
        // First step of the chain; the server's roomController event continues it in
        // onRoomController.
        MSVGameConnection.getInstance().send(MSVFuncFactory.createCheckRoomController(roomNumber));
    }

    /**
     * Second step of a join: an error shows the wrong-room popup; otherwise a catalog mismatch
     * stops the join, and a match leaves any current room, stops the poll timer, announces the
     * join and sends the join request.
     */
    private BroadcastReceiver onRoomController = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent event = intent.getParcelableExtra("data");
            JSONObject object = event.getJSONObject();

            try {
                // optString returns an empty string when "err" is absent, so a reply without that
                // key is treated as success.
                String error = object.optString("err");

                Log.d("errorlength", String.valueOf(error.length()));

                if (error.length() > 0) {
                    MSVBaseActivity.getProgressDialog().dismiss();

                    MSVDanceRoom.this.showWrongRoomErrorPopup();
                } else {
                    boolean catalogOkay = checkSongCatalogVersions(object);

                    if (!catalogOkay) {
                        MSVBaseActivity.getProgressDialog().dismiss();
                        return;
                    }

                    // Switching rooms: the current room is left, with a leave message sent, before
                    // the new join request goes out.
                    if (hasOnBoarded()) {
                        MSVDanceRoom.this.leaveRoom(true);
                    }

                    // Stops polling so a suggested room cannot start a second join while this one
                    // is in progress.
                    MSVDanceRoom.this.stopJoinRoomTimer();

                    LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(
                            new Intent("on_boarding_join_room"));

                    MSVDanceRoom.this.sendJoinRoom();
                }
            } catch (JSONException e) {
                // Reached when "catalogVersion" is missing; the progress dialog is not dismissed
                // on this path.
                Log.e("RIO", "Could not parse room controller object");
                Log.e("RIO", e.getMessage());
            }
        }

        // Compares the local catalog version with the room's. For local 5 and room 7 the room is
        // newer: the local songs are cleared and an update dialog is shown. For local 7 and room 5
        // a refresh dialog is shown and auto-join is turned off. Only equal versions return true
        // and let the join continue.
        private boolean checkSongCatalogVersions(JSONObject object) throws JSONException {
            long roomVersion = object.getLong("catalogVersion");
            long currentVersion = MSVSongCollection.getInstance().getCatalogVersion();
            boolean roomHasNewerCatalog = (currentVersion < roomVersion);
            boolean bHasNewerCatalog = (currentVersion > roomVersion);

            if (roomHasNewerCatalog) {
                // The local categories and tracks are cleared before the dialog appears, whether
                // or not the user confirms.
                MSVSongCollection.getInstance().clearCategoriesAndTracks();
                final MSVAlertDialog dialog = showRestartRequiredDialog("Phone_Generic_Text_UpdateSonglist");
                dialog.setOnConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // After disconnecting, a reconnect starts right away only when the home
                        // screen is current; otherwise the stack is popped back to the home
                        // screen.
                        MSVGameConnection.getInstance().disconnect();

                        // To update home
                        if (MSVBaseActivity.getCurrentFragmentName().equals("MSVHomeFragment")) {
                            MSVHomeFragment fragment = (MSVHomeFragment) MSVBaseActivity.getCurrentFragment();
                            fragment.resetPlayButton();
                            MSVServerConnectionManager.getInstance().connect(MSVBaseActivity.getProgressDialog(),
                                    MSVBaseActivity.getActivity());
                        } else {
                            MSVBaseActivity.popToFragment("MSVHomeFragment");
                        }

                    }
                });
                dialog.show();
                return false;
            } else if (bHasNewerCatalog) {
                // The local catalog is newer than the room's; no disconnect happens in this case.
                final MSVAlertDialog dialog = showRestartRequiredDialog("Phone_Generic_Text_Refresh");
                // Later suggestedRoom events are ignored until setAutoJoinEnabled(true) is called.
                autoJoinEnabled = false;
                dialog.setOnConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // To update home
                        if (MSVBaseActivity.getCurrentFragmentName().equals("MSVHomeFragment")) {
                            MSVHomeFragment fragment = (MSVHomeFragment) MSVBaseActivity.getCurrentFragment();
                            fragment.resetPlayButton();
                        }
                    }
                });
                dialog.show();
                return false;
            } else {
                return true;
            }
        }

        // Reuses the shared alertDialog, creating it on first use or after a leave cleared it, and
        // sets its text and OK label; the caller attaches the confirm listener and shows it.
        private MSVAlertDialog showRestartRequiredDialog(String textId) {
            if (alertDialog == null) {
                alertDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
            }

            final String ALERT_BUTTON_OK = MSVOasis.getInstance().getStringFromId(
                    "Button_Pop_Up_Wrong_Room_Number_Ok");

            alertDialog.setDialogText(MSVOasis.getInstance().getStringFromId(textId));

            alertDialog.setConfirmText(ALERT_BUTTON_OK);
            return alertDialog;
        }
    };

    /**
     * Resets the local room state after the server closes the room; listeners are notified first
     * because sendLeaveRoomCallbacks reads roomNumber before it is cleared. No leave message is
     * sent, and the auto-join setting is kept.
     */
    private BroadcastReceiver onRoomClosed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Must stay before the assignments below so listeners receive the room that was closed
            // rather than EMPTY_DANCE_ROOM.
            sendLeaveRoomCallbacks();
            roomNumber = EMPTY_DANCE_ROOM;
            suggestedRoom = EMPTY_DANCE_ROOM;
            pendingRoomNumber = EMPTY_DANCE_ROOM;
            currentSong = null;
            currentCategory = "";
            isPlayingAd = false;
            isController = false;

            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    };

    /**
     * Same reset as a room close, and also turns off auto-join.
     */
    private BroadcastReceiver onPlayerKicked = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendLeaveRoomCallbacks();
            roomNumber = EMPTY_DANCE_ROOM;
            suggestedRoom = EMPTY_DANCE_ROOM;
            pendingRoomNumber = EMPTY_DANCE_ROOM;
            // Stays off until setAutoJoinEnabled(true) is called, so a suggested room will not
            // start a join after the kick.
            autoJoinEnabled = false;
            currentSong = null;
            currentCategory = "";
            isPlayingAd = false;
            isController = false;

            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    };

    /**
     * Lighter reset than a room close: pendingRoomNumber, currentCategory and isController keep
     * their values.
     */
    private BroadcastReceiver onConnectionError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendLeaveRoomCallbacks();
            roomNumber = EMPTY_DANCE_ROOM;
            suggestedRoom = EMPTY_DANCE_ROOM;
            currentSong = null;
            isPlayingAd = false;

            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    };

    /**
     * The dialog is created with the selectedTrack at the time of its first use and then only
     * shown again.
     */
    private void showWrongRoomErrorPopup() {
        if (wrongRoomDialog == null) {
            wrongRoomDialog = new MSVWrongRoomDialog(selectedTrack);
        }
        wrongRoomDialog.show();
    }

    /**
     * Full local teardown of the room followed, when sendLeaveObject is true, by a leave message
     * to the server; with false only local state is reset. pendingRoomNumber and autoJoinEnabled
     * are not changed.
     */
    public void leaveRoom(boolean sendLeaveObject) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MSVApplication
                .getContext());
        // LocalBroadcastManager ignores an unregister call for a receiver that is not registered.
        localBroadcastManager.unregisterReceiver(onClientSyncCompleted);
        sendLeaveRoomCallbacks();
        // Paired with the bindService call in onPlayerJoined.
        MSVGearConnection.getInstance().unbindService();
        roomNumber = EMPTY_DANCE_ROOM;
        suggestedRoom = EMPTY_DANCE_ROOM;
        currentSong = null;
        currentCategory = "";
        isPlayingAd = false;
        isController = false;

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (wrongRoomDialog != null) {
            wrongRoomDialog.dismiss();
            wrongRoomDialog = null;
        }

        // The scoring manager is stopped and dropped so the next room needs a new one set.
        if (mScoringManager != null) {
            mScoringManager.stop();
            mScoringManager = null;
        }

        MSVHeuristicManager.getInstance().disconnectChromecast();

        // Sent last, after all local state is already reset.
        if (sendLeaveObject) {
            MSVGameConnection.getInstance().send(MSVFuncFactory.createLeaveRoomObject());
        }

    }

    /**
     * Broadcasts reset_on_boarding and then tells each listener the player is off board, passing
     * the current roomNumber; callers run it before clearing that field.
     */
    private void sendLeaveRoomCallbacks() {
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(
                new Intent("reset_on_boarding"));
        for (OnOnbordingListener listener : mOnbordingListeners) {
            listener.onOnboardStatusChanged(false, roomNumber);
        }
    }

    /**
     * Sends the join request for pendingRoomNumber with the player's name; the replies are handled
     * by onJoinRoomStatus and onPlayerJoined.
     */
    private void sendJoinRoom() {
        // Cached before sending, so a failed join still leaves this room number stored.
        cacheRoomNumber(pendingRoomNumber);
        MSVBaseActivity.getProgressDialog().setMessage(
                MSVOasis.getInstance().getStringFromId("Join_Room_Status"));
        JSONObject object = MSVFuncFactory.createJoinObject(pendingRoomNumber, MSVPlayerState
                .getInstance().getPlayerName());
        MSVGameConnection.getInstance().send(object);
    }

    /**
     * Dismisses the progress dialog for every reply and shows the wrong-room popup when the reply
     * carries a non-empty "err".
     */
    private BroadcastReceiver onJoinRoomStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVBaseActivity.getProgressDialog().dismiss();
            MSVJSONEvent event = intent.getParcelableExtra("data");
            JSONObject object = event.getJSONObject();
            String error = object.optString("err");
            if (error != null && error.length() > 0) {
                MSVDanceRoom.this.showWrongRoomErrorPopup();
            }
        }
    };

    /**
     * Final step of a join: records role, trial mode, song, ad state and room ID, notifies
     * listeners, requests the room's start time and user agent, stores the controller's profile
     * when this player is not the controller, and picks the next screen. A missing required key
     * throws JSONException, which is only printed; the progress dialog then stays up and values
     * set before the failure remain.
     */
    private BroadcastReceiver onPlayerJoined = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent event = intent.getParcelableExtra("data");
            JSONObject object = event.getJSONObject();

            try {
                // The role, progress and ad keys are read with getBoolean and so are required; the
                // tutorial and trial keys default to false.
                isPlayingTutorial = object.optBoolean("isPlayingTutorial");
                boolean isController = object.getBoolean("isController");
                boolean started = object.getBoolean("inProgress");
                boolean isInstantPlay = object.optBoolean("trialMode", false);

                setIsController(isController);
                setIsTrialMode(isInstantPlay);

                // Null when "song" is absent, matching the no-song value used elsewhere.
                currentSong = object.optString("song", null);

                isPlayingAd = object.getBoolean("isPlayingAd");
                // From here hasOnBoarded returns true.
                roomNumber = object.getLong("roomID");
                MSVFlurryManager.getInstance().setFlurryRoomNr(roomNumber);

                for (OnOnbordingListener listener : mOnbordingListeners) {
                    listener.onOnboardStatusChanged(true, roomNumber);
                }
                // Unbound again in leaveRoom.
                MSVGearConnection.getInstance().bindService(false);

                // In trial mode only the available songs are reported; otherwise all songs are.
                MSVFlurryManager.getInstance().songsAvailable(
                        isInstantPlay ? MSVSongCollection.getInstance().getAvailableSongIds()
                                : MSVSongCollection.getInstance().getAllSongIds());

                MSVGameConnection.getInstance().send(MSVFuncFactory.createGetRoomStartTime(roomNumber));

                MSVGameConnection.getInstance().send(MSVFuncFactory.createGetRoomUserAgent());
                // Avatar "3" parses to index 3 with no URL; a non-numeric value throws
                // NumberFormatException, so the index becomes FACEBOOK_AVATAR_INDEX and the string
                // is stored as the avatar URL.
                if (!isController) {
                    String name = object.getString("controllerName");
                    String avatarString = object.getString("controllerAvatar");
                    int avatarIndex = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
                    try {
                        avatarIndex = Integer.parseInt(avatarString);
                        setControllerAvatar(avatarIndex);
                        setControllerAvatarUrl(null);
                    } catch (NumberFormatException e) {
                        setControllerAvatar(avatarIndex);
                        setControllerAvatarUrl(avatarString);
                    }

                    setControllerName(name);

                    int controller = object.optInt("controller");
                    // optInt returns 0 when "controller" is absent, so webIsController is false in
                    // that case.
                    setWebIsController(controller == -1);
                }

                // Navigation happens only when the room is not already dancing; the order is ad
                // for players without membership, then tutorial, then the controller or waiting
                // screen.
                if (!started) {
                    if (isPlayingAd && !MSVPlayerState.getInstance().hasMembership()) {
                        MSVBaseActivity.pushFragment(new MSVWaitingForAdFragment());
                    } else if (isPlayingTutorial) {
                        MSVBaseActivity.pushFragment(new MSVWaitingForTutorialFragment());
                    } else {
                        if (isController()) {
                            Log.i("RIO", "isController");
                            Fragment currentFragment = MSVBaseActivity.getCurrentFragment();

                            // These screens already allow song choice, so they are told through
                            // kNotifGotBoarded with the room's song instead of a new screen being
                            // pushed.
                            if (currentFragment instanceof SongSelectionFragment
                                    || currentFragment instanceof MSVCoachSelectionFragment
                                    || currentFragment instanceof SearchFragment) {
                                Intent broadcastIntent = new Intent("kNotifGotBoarded");
                                broadcastIntent.putExtra("songId", currentSong);
                                LocalBroadcastManager.getInstance(MSVApplication.getContext())
                                        .sendBroadcast(broadcastIntent);
                            } else if (gotoSongSelection) {
                                // Defaults to false when never saved, so the interstitial is
                                // skipped before the first dance.
                                boolean hasDancedOnce = MSVPreferences.getInstance().getBoolean(
                                        "rioInterstitialAdsDancedOnce", false);
                                // the next ad is skipped until the user has danced once
                                MSVInterstitialAdsManager.getInstance().setSkipNextAd(!hasDancedOnce);
                                MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(null);
                                MSVBaseActivity
                                        .pushFragment(SongSelectionFragment.newInstance(selectedTrack));
                            } else {
                                MSVBaseActivity.refreshCurrentFragment();
                            }
                        } else {
                            Log.i("RIO", "isSlave");
                            MSVBaseActivity.pushFragment(new MSVWaitingForControllerFragment());
                        }
                    }
                }
                // Dismissed only when every required key was read; the JSONException path skips
                // it.
                MSVBaseActivity.getProgressDialog().dismiss();
            } catch (JSONException e) {
                // Values assigned before the failing key keep their new values.
                e.printStackTrace();
            }
        }
    };

    /**
     * Records a suggested room only while auto-join is on and starts a join to it only when the
     * poll timer is running.
     */
    private BroadcastReceiver onSuggestedRoom = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent event = intent.getParcelableExtra("data");
            JSONObject object = event.getJSONObject();

            // Reset first so a suggestion ignored because auto-join is off leaves
            // EMPTY_DANCE_ROOM, not an older value; optLong yields 0, which is EMPTY_DANCE_ROOM,
            // when "room" is absent.
            suggestedRoom = EMPTY_DANCE_ROOM;
            if (autoJoinEnabled) {
                suggestedRoom = object.optLong("room", 0);
            }

            // Stops the timer before joining so no further polls go out; the join uses no track
            // and the current gotoSongSelection value.
            if (autoJoinEnabled && hasJoinTimer && suggestedRoom != MSVDanceRoom.EMPTY_DANCE_ROOM) {
                MSVDanceRoom.this.stopJoinRoomTimer();
                MSVFlurryManager.getInstance().autoPairing(suggestedRoom);
                MSVDanceRoom.this.tryJoiningRoom(String.valueOf(suggestedRoom), null, gotoSongSelection);
            } else {
                // Any other case also sets roomNumber to EMPTY_DANCE_ROOM, so hasOnBoarded reports
                // false afterwards.
                roomNumber = EMPTY_DANCE_ROOM;
            }
        }
    };

    public boolean isPlayingTutorial() {
        return isPlayingTutorial;
    }

    public void setPlayingTutorial(boolean flag) {
        isPlayingTutorial = flag;
    }

    /**
     * Tutorial start and end broadcasts keep the flag current after playerJoined first set it.
     */
    private BroadcastReceiver onTutorialStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isPlayingTutorial = true;
        }
    };

    private BroadcastReceiver onTutorialEnded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isPlayingTutorial = false;
        }
    };

    /**
     * One-shot receiver: it unregisters itself before acting, then leaves any current room and
     * sends the join for the pending room; leaveRoom also unregisters it.
     */
    private BroadcastReceiver onClientSyncCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MSVApplication
                    .getContext());
            // Removing itself first means a repeated broadcast cannot send a second join.
            localBroadcastManager.unregisterReceiver(onClientSyncCompleted);
            if (hasOnBoarded()) {
                MSVDanceRoom.this.leaveRoom(true);
            }
            MSVDanceRoom.this.sendJoinRoom();
        }
    };

    public void setNDACount(int count) {
        ndaCount = count;
    }

    public int getNDACount() {
        return ndaCount;
    }

    /**
     * leaveRoom stops and releases the manager given here.
     */
    public void setScoringManager(MSVScoringManager scoringManager) {
        mScoringManager = scoringManager;
    }

    /**
     * Selects a song: sends it to the room when on-boarded, otherwise pushes the
     * {@code CoachSelection} screen onto the stack
     *
     * @param songId The song ID to set as {@link #getCurrentSong()}
     * @param categoryId The category ID to set as {@link #getCurrentCategory()}
     */
    public static void enterCoachSelection(String songId, String categoryId) {
        // The song and category are stored before the branch, so both paths leave them set.
        MSVDanceRoom myDanceRoom = MSVDanceRoom.getInstance();

        // Setup state
        myDanceRoom.setCurrentSong(songId);
        myDanceRoom.setCurrentCategory(categoryId);

        // Play sound
        MSVSoundManager.getInstance().playMainValidation();

        // The branch depends on hasOnBoarded, which needs a handled playerJoined event; a pending
        // join still takes the coach selection path.
        if (myDanceRoom.hasOnBoarded()) {
            boolean isNDADisabled = MSVPreferences.getInstance().getBoolean(
                    "nda_disabled");
            // The NDA flag sent is the inverse of the saved preference: with nda_disabled true,
            // false is sent.
            JSONObject selectObject = MSVFuncFactory.createSelectSongObject(songId, !isNDADisabled);
            MSVGameConnection.getInstance().send(selectObject);
        } else {
            // If controller is not connected to chromecast, user must select avatar
            // before dancing
            MSVCoachSelectionFragment coachSelection = new MSVCoachSelectionFragment();
            coachSelection.setWebEventSender(false);
            MSVBaseActivity.pushFragment(coachSelection);
        }

    }

}
