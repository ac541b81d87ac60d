/*
 * Tracks the phone's membership in a single dance room and drives the join handshake over the game
 * connection. tryJoiningRoom asks the server about the room, and onRoomController checks that the
 * song catalog versions match. It then sends the join either at once or after the client sync
 * broadcast arrives. onPlayerJoined copies the room state into the fields and pushes the screen
 * that fits it. The close, kick and connection-error receivers clear the same room fields. The
 * singleton's receivers are registered once in its constructor and share its fields and its one
 * alert dialog.
 */
package com.calranor.mobilerio.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.volley.VolleyError;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.MSVDanceRoomFragment;
import com.calranor.mobilerio.MSVHomeFragment;
import com.calranor.mobilerio.MSVSongSelectionFragment;
import com.calranor.mobilerio.MSVWaitingForAdFragment;
import com.calranor.mobilerio.MSVWaitingForControllerFragment;
import com.calranor.mobilerio.chromecast.MSVHeuristicManager;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.customviews.MSVProgressDialog;
import com.calranor.mobilerio.customviews.MSVWrongRoomDialog;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVDanceRoom implements MSVFacebookProfile.FBProfileImageCallback
{
    private static MSVDanceRoom instance;
    private MSVWrongRoomDialog wrongRoomDialog;

    /**
     * Sentinel for "not in a room", used both for roomNumber and when comparing the cached
     * preference in hasCachedRoom.
     */
    private static final int EMPTY_DANCE_ROOM = 0;

    private static final String PREFS_ROOM_NUMBER = "kRoomNumber";

    private int roomNumber;
    private String controllerName;
    private int controllerAvatar;
    private String controllerAvatarUrl;
    private int currentAmountOfPlayers;
    private String currentCategory;
    private boolean isController;
    /**
     * Only updated from a playerJoined reply in which this phone is not the controller, so it
     * otherwise keeps its previous value.
     */
    private boolean webIsController;
    /**
     * Set by cacheRoomNumber and setSuggestedRoom; hasSuggestedRoom treats any value above zero as
     * a real suggestion.
     */
    private int suggestedRoom;
    private boolean isInTrialMode;
    private boolean isPlayingAd;
    private boolean showFreeCoke;
    private boolean showUnlockableCoke;
    private boolean unlockCoke;
    private String currentSong;
    private MSVFacebookProfile controllerFacebookProfile;
    /**
     * Held between fetchAvatarImage and the Facebook image reply so onFacebookImageSuccess knows
     * whom to notify; cleared after one delivery or by clearAvatarUpdateCallback.
     */
    private MSVAvatarImageUpdate avatarImageUpdateCallback = null;

    /**
     * Single dialog reused by showRestartRequiredDialog and dismissed by leaveRoom and the close,
     * kick and connection-error receivers.
     */
    private MSVAlertDialog alertDialog;

    private Date startDate;
    private String userAgent;

    public MSVDanceRoom()
    {
        roomNumber = EMPTY_DANCE_ROOM;
        isController = false;
        isInTrialMode = false;
        isPlayingAd = false;

        currentSong = null;

        showFreeCoke = false;
        showUnlockableCoke = false;
        unlockCoke = false;

        // The receiver fields are instance initializers, which run before this constructor body,
        // so they are already non-null when registered here. onClientSyncCompleted is not
        // registered here; it is added only while a join waits for sync.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        bManager.registerReceiver(onPlayerJoined, new IntentFilter("playerJoined"));
        bManager.registerReceiver(onJoinRoomStatus, new IntentFilter("joinRoom"));
        bManager.registerReceiver(onRoomController, new IntentFilter("roomController"));
        bManager.registerReceiver(onRoomClosed, new IntentFilter("roomClosed"));
        bManager.registerReceiver(onPlayerKicked, new IntentFilter("playerKicked"));
        bManager.registerReceiver(onConnectionError, new IntentFilter("kNotifConnectionError"));
    }

    /**
     * Lazily creates the instance on first call, which also registers the broadcast receivers;
     * later calls return the same object.
     */
    public static MSVDanceRoom getInstance()
    {
        if (instance == null) instance = new MSVDanceRoom();
        return instance;
    }

    public int getRoomNumber() {
        return roomNumber;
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
     * A non-null URL replaces controllerFacebookProfile with a new profile object, which
     * fetchAvatarImage then uses. A null URL leaves the old profile in place, but fetchAvatarImage
     * will not use it.
     */
    public void setControllerAvatarUrl(String controllerAvatarUrl) {
        this.controllerAvatarUrl = controllerAvatarUrl;
        if (controllerAvatarUrl != null) controllerFacebookProfile = new MSVFacebookProfile();
    }

    public int getCurrentAmountOfPlayers() {
        return currentAmountOfPlayers;
    }

    public void setCurrentAmountOfPlayers(int currentAmountOfPlayers) {
        this.currentAmountOfPlayers = currentAmountOfPlayers;
    }

    public void setIsController(boolean state) {
        isController = state;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(String currentCategory) {
        this.currentCategory = currentCategory;
    }

    // Do we control the room, or does someone else control the room?
    public boolean isController() {
        return isController;
    }

    public void setWebIsController(boolean state) {
        webIsController = state;
    }

    // Is someone on a browser controlling the room?
    public boolean webIsController() {
        return webIsController;
    }

    public void setIsTrialMode(boolean state) {
        isInTrialMode = state;
    }

    public boolean isInTrialMode() {
        return isInTrialMode;
    }

    public void setIsPlayingAd(boolean isplaying) {
        isPlayingAd = isplaying;
    }

    public boolean isPlayingAd() {
        return isPlayingAd;
    }

    public void fetchAvatarImage(Context context, MSVAvatarImageUpdate callback)
    {
        fetchAvatarImage(context, controllerAvatar, callback);
    }

    /**
     * When a controller avatar URL is set, the image comes asynchronously through
     * onFacebookImageSuccess and the avatar argument is not used. Otherwise the built-in bitmap
     * for the avatar number is handed to the callback synchronously.
     */
    public void fetchAvatarImage(Context context, int avatar, MSVAvatarImageUpdate callback)
    {
        // Stored even on the synchronous path, so a pending Facebook reply from an earlier request
        // would also notify this callback.
        avatarImageUpdateCallback = callback;

        if (controllerAvatarUrl != null)
        {
            controllerFacebookProfile.requestProfileImageFromUrl(controllerAvatarUrl, this);
        }
        else
        {
            Bitmap bm = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatar);
            callback.onAvatarImageUpdateSuccess(bm);
        }
    }

    @Override
    public void onFacebookImageSuccess(Bitmap map)
    {
        // Delivers at most once per request; the callback is nulled afterward so a late duplicate
        // reply is ignored.
        if (avatarImageUpdateCallback!= null)
            avatarImageUpdateCallback.onAvatarImageUpdateSuccess(map);

        avatarImageUpdateCallback = null;
    }

    @Override
    public void onFacebookImageError(VolleyError err)
    {
    }

    public void clearAvatarUpdateCallback()
    {
        this.avatarImageUpdateCallback = null;
    }

    /**
     * Persists the room for later launches and also makes it the in-memory suggestion, so
     * hasSuggestedRoom becomes true for any positive room number.
     */
    public void cacheRoomNumber(int roomNumber)
    {
        MSVPreferences.getInstance().setInt(PREFS_ROOM_NUMBER, roomNumber);

        suggestedRoom = roomNumber;
    }

    public int fetchCachedRoomNumber()
    {
        return MSVPreferences.getInstance().getInt(PREFS_ROOM_NUMBER);
    }

    public int getSuggestedRoom()
    {
        return suggestedRoom;
    }

    public void setSuggestedRoom(int suggestedRoom)
    {
        this.suggestedRoom = suggestedRoom;
    }

    public boolean hasSuggestedRoom()
    {
        return suggestedRoom > 0;
    }

    public boolean hasCachedRoom()
    {
        return fetchCachedRoomNumber() != EMPTY_DANCE_ROOM;
    }

    public void setStartDate(Date date) {
        startDate = date;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setUserAgent(String string) {
        userAgent = string;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    public void setCurrentSong(String song) { currentSong = song; }

    public boolean getShowFreeCoke() { return showFreeCoke; }

    public void setShowFreeCoke(boolean state) { showFreeCoke = state; }

    public boolean getShowUnlockableCoke() { return showUnlockableCoke; }

    public void setShowUnlockableCoke(boolean state) { showUnlockableCoke = state; }

    public boolean getUnlockCoke() { return unlockCoke; }

    public void setUnlockCoke(boolean state) { unlockCoke = state; }

    /**
     * Starts the join handshake. A non-numeric code returns silently, leaving roomNumber unchanged
     * and no dialog shown. A numeric code is stored in roomNumber before the server confirms it,
     * because sendJoinRoom and the start-time request read it later.
     */
    public void tryJoiningRoom(String roomCode)
    {
        try
        {
            roomNumber = Integer.parseInt(roomCode);
        }
        catch (NumberFormatException e) { return; }

        MSVBaseActivity.getActivity().dismissCurrentPopup();

        MSVProgressDialog progressDialog = MSVBaseActivity.getProgressDialog();
        {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Join_Room_Status"));
            // The non-cancelable progress dialog stays up until the roomController or joinRoom
            // reply dismisses it, or until onPlayerJoined dismisses it.
            progressDialog.show();
        }

        // The reply arrives as the "roomController" broadcast handled by onRoomController.
        MSVGameConnection.getInstance().send(MSVFuncFactory.createCheckRoomController(roomNumber), true);
    }

    private void showWrongRoomErrorPopup()
    {
        // The dialog is created lazily and reused; leaveRoom drops it so the next error builds a
        // fresh one.
        if (wrongRoomDialog == null) wrongRoomDialog = new MSVWrongRoomDialog();
        wrongRoomDialog.show();
    }

    /**
     * Pass false when the server already considers this phone out of the room; true also sends a
     * leave request. Unregistering onClientSyncCompleted stops a join that is waiting on sync from
     * firing after the user has left.
     */
    public void leaveRoom(boolean notifyServer)
    {
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onClientSyncCompleted);

        roomNumber = EMPTY_DANCE_ROOM;
        currentSong = null;
        isPlayingAd = false;

        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (wrongRoomDialog != null)
        {
            wrongRoomDialog.dismiss();
            wrongRoomDialog = null;
        }

        // Leaving also ends the cast session, unlike the close, kick and connection-error
        // receivers, which only clear room fields.
        MSVHeuristicManager.getInstance().disconnectChromecast();

        if (notifyServer) MSVGameConnection.getInstance().send(MSVFuncFactory.createLeaveRoomObject());
    }

    /**
     * Runs only after the catalog check passed and client sync is complete. The server's answer
     * comes back through the "playerJoined" and "joinRoom" broadcasts.
     */
    private void sendJoinRoom()
    {
        //cache room code!
        cacheRoomNumber(roomNumber);

        MSVBaseActivity.getProgressDialog().setMessage(MSVOasis.getInstance().getStringFromId("Join_Room_Status"));
        JSONObject joinObject = MSVFuncFactory.createJoinObject(roomNumber, MSVPlayerState.getInstance().getPlayerName());
        MSVGameConnection.getInstance().send(joinObject);
    }

    /**
     * Handles the server's answer to the room check sent by tryJoiningRoom, deciding between the
     * wrong-room popup, a catalog mismatch dialog, joining now, or waiting for sync.
     */
    private BroadcastReceiver onRoomController = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);

            JSONObject jObject = event.getJSONObject();

            String room_err_str;

            try
            {
                // optString returns an empty string when "err" is absent, so a zero length means
                // the room exists.
                room_err_str = jObject.optString("err");

                Log.d("errorlength", String.valueOf(room_err_str.length()));

                if (room_err_str.length() > 0)
                {
                    MSVBaseActivity.getProgressDialog().dismiss();
                    showWrongRoomErrorPopup();
                }
                else
                {
                    // A missing "catalogVersion" throws JSONException here, which skips the rest
                    // of this branch and lands in the catch below.
                    boolean wasCorrectVersion = checkSongCatalogVersions(jObject);

                    if (! wasCorrectVersion)
                    {
                        MSVBaseActivity.getProgressDialog().dismiss();
                    }
                    else if (MSVGameConnection.getInstance().isClientSyncComplete())
                    {
                        sendJoinRoom();
                    }
                    else
                    {
                        // Join is deferred: onClientSyncCompleted unregisters itself on the first
                        // sync broadcast and then calls sendJoinRoom.
                        MSVBaseActivity.getProgressDialog().setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Syncing"));
                        LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onClientSyncCompleted, new IntentFilter("clientSyncCompleted"));
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e(MSVApplication.APP_LOG_TAG, "Could not parse room controller object");
                Log.e(MSVApplication.APP_LOG_TAG, e.getMessage());
            }
        }

        // Compares the room's catalog version with the phone's. For example, phone 5 and room 7
        // clears the local song list and offers a reconnect. Phone 8 and room 7 only shows a
        // refresh notice. Equal versions load the room's free-song list and return true, the only
        // case that lets the join proceed.
        private boolean checkSongCatalogVersions(JSONObject catalogVersionObject)
            throws JSONException
        {
            int catalogVersion = catalogVersionObject.getInt("catalogVersion");

            int currentVersion = MSVSongCollection.getInstance().getCatalogVersion();

            boolean roomHasNewerCatalog = (currentVersion < catalogVersion);
            boolean phoneHasNewerCatalog = (currentVersion > catalogVersion);

            boolean requestJoin = false;

            if (roomHasNewerCatalog)
            {
                // The local categories and tracks are cleared before the dialog appears, so the
                // old list is dropped whether or not the user confirms.
                MSVSongCollection.getInstance().clearCategoriesAndTracks();
                final MSVAlertDialog dialog = showRestartRequiredDialog("Phone_Generic_Text_UpdateSonglist");

                dialog.setOnConfirmListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();

                        MSVGameConnection.getInstance().disconnect();

                        // On the home screen the song list is hidden and the server connection is
                        // rebuilt in place. Elsewhere the activity is marked as starting and
                        // popped back to home instead.
                        if (MSVBaseActivity.getCurrentFragmentName().equals("MSVHomeFragment"))
                        {
                            ((MSVHomeFragment) MSVBaseActivity.getCurrentFragment()).hideSongList();
                            MSVServerConnectionManager.getInstance().connect(MSVBaseActivity.getProgressDialog(), MSVBaseActivity.getActivity());
                        }
                        else
                        {
                            MSVBaseActivity.getActivity().setIsStarting(true);
                            MSVBaseActivity.popToFragment("MSVHomeFragment");
                        }
                    }
                });

                dialog.show();
            }
            else if (phoneHasNewerCatalog)
            {
                final MSVAlertDialog dialog = showRestartRequiredDialog("Phone_Generic_Text_Refresh");

                dialog.setOnConfirmListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
            else
            {
                // optJSONArray yields null when "freeSongs" is missing, and that null is passed to
                // setFreeSongs as is.
                JSONArray freeSongs = catalogVersionObject.optJSONArray("freeSongs");
                MSVSongCollection.getInstance().setFreeSongs(freeSongs, null);
                requestJoin = true;
            }

            return requestJoin;
        }

        // Reuses the shared alertDialog, replacing its text and confirm label. Callers must set
        // their own confirm listener, since the previous one stays attached otherwise.
        private MSVAlertDialog showRestartRequiredDialog(String errorText)
        {
            if (alertDialog == null) alertDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);

            final String okText = MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok");

            alertDialog.setDialogText(MSVOasis.getInstance().getStringFromId(errorText));
            alertDialog.setConfirmText(okText);

            return alertDialog;
        }

    };

    /**
     * Clears only the room number, song and ad flag and any alert dialog. Controller details,
     * trial flags and the wrong-room dialog keep their values.
     */
    private BroadcastReceiver onRoomClosed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            roomNumber = EMPTY_DANCE_ROOM;
            currentSong = null;
            isPlayingAd = false;

            if (alertDialog != null)
            {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    };

    /**
     * Same reset as onRoomClosed, applied when the server removes this player.
     */
    private BroadcastReceiver onPlayerKicked = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            roomNumber = EMPTY_DANCE_ROOM;
            currentSong = null;
            isPlayingAd = false;

            if (alertDialog != null)
            {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    };

    /**
     * Same reset as onRoomClosed. roomNumber returns to EMPTY_DANCE_ROOM, so getRoomNumber reports
     * no room after a dropped connection.
     */
    private BroadcastReceiver onConnectionError = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            roomNumber = EMPTY_DANCE_ROOM;
            currentSong = null;
            isPlayingAd = false;

            if (alertDialog != null)
            {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    };

    /**
     * One-shot: unregisters itself before joining, so a second sync broadcast cannot send another
     * join.
     */
    private BroadcastReceiver onClientSyncCompleted = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onClientSyncCompleted);
            sendJoinRoom();
        }
    };

    /**
     * Applies the server's join reply. "isController", "inProgress" and "isPlayingAd" are required
     * and throw if absent, skipping everything after that point. The trial and promotional flags
     * default to false.
     */
    private BroadcastReceiver onPlayerJoined = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);

            JSONObject jObject = event.getJSONObject();
            boolean isControllerResponse;
            boolean isDanceInProgress;

            try
            {
                isControllerResponse = jObject.getBoolean("isController");
                isDanceInProgress = jObject.getBoolean("inProgress");

                // These locals shadow the fields of the same names; the fields change only through
                // the setters below.
                boolean isInTrialMode = jObject.optBoolean("trialMode", false);

                boolean showFreeCoke = jObject.optBoolean("showFreeCokeSong", false);
                boolean showUnlockableCoke = jObject.optBoolean("showUnlockableCokeSong", false);
                boolean unlockCoke = jObject.optBoolean("unlockCokeSong", false);
                setShowFreeCoke(showFreeCoke);
                setShowUnlockableCoke(showUnlockableCoke);
                setUnlockCoke(unlockCoke);

                setIsController(isControllerResponse);
                setIsTrialMode(isInTrialMode);

                // Null when the reply has no "song".
                currentSong = jObject.optString("song", null);
                isPlayingAd = jObject.getBoolean("isPlayingAd");

                //Add or Hide Coke tracks
                if (showFreeCoke) MSVSongCollection.getInstance().showFreeCokeSong();
                else MSVSongCollection.getInstance().hideFreeCokeSong();

                if (showUnlockableCoke) MSVSongCollection.getInstance().showLockedCokeSong();
                else MSVSongCollection.getInstance().hideLockedCokeSong();

                //Free Song Flurry Tracking
                MSVFlurryManager.getInstance().songsAvailable(isInTrialMode?
                        MSVSongCollection.getInstance().getFreeSongIds():MSVSongCollection.getInstance().getAllSongIds());

                // Room start time and user agent are requested once the join is accepted, for both
                // controller and non-controller players.
                JSONObject timeObject = MSVFuncFactory.createGetRoomStartTime(MSVDanceRoom.getInstance().getRoomNumber());
                MSVGameConnection.getInstance().send(timeObject);

                JSONObject requestUserAgentObject = MSVFuncFactory.createGetRoomUserAgent();
                MSVGameConnection.getInstance().send(requestUserAgentObject);

                if (!isControllerResponse)
                {
                    String controllerNameResponse = jObject.getString("controllerName");
                    String controllerAvatarResponse = jObject.getString("controllerAvatar");

                    // Default used when the avatar is not a number: for example "3" becomes
                    // built-in avatar 3 with no URL, while a non-numeric string keeps this
                    // Facebook index and is stored as the avatar URL.
                    int avatarIndex = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;

                    try
                    {
                        avatarIndex = Integer.parseInt(controllerAvatarResponse);

                        //Built in avatar
                        MSVDanceRoom.this.setControllerAvatar(avatarIndex);
                        MSVDanceRoom.this.setControllerAvatarUrl(null);
                    }
                    catch (NumberFormatException e)
                    {
                        //Facebook Avatar

                        //use the Facebook avatar index
                        MSVDanceRoom.this.setControllerAvatar(avatarIndex);
                        //set particular url
                        MSVDanceRoom.this.setControllerAvatarUrl(controllerAvatarResponse);
                    }

                    MSVDanceRoom.this.setControllerName(controllerNameResponse);

                    // optInt returns 0 when "controller" is missing, so only an explicit -1 marks
                    // a browser as the controller.
                    int webControllerIndex = jObject.optInt("controller");
                    MSVDanceRoom.this.setWebIsController(webControllerIndex == -1);
                }

                // If on home screen, push the dance room fragment
                if (MSVBaseActivity.getCurrentFragmentName().equals("MSVHomeFragment"))
                {
                    MSVDanceRoomFragment danceRoomFragment = new MSVDanceRoomFragment();
                    MSVBaseActivity.pushFragment(danceRoomFragment);
                }

                // With a dance in progress no extra screen is pushed. Otherwise an ad without
                // membership takes priority over the controller check, which picks song selection
                // or waiting.
                if (!isDanceInProgress)
                {
                    if (isPlayingAd && !MSVPlayerState.getInstance().hasMembership())
                    {
                        MSVBaseActivity.pushFragment(new MSVWaitingForAdFragment());
                    }
                    else
                    {
                        if (isController())
                        {
                            Log.i(MSVApplication.APP_LOG_TAG, "isController");
                            // User is the controller - push the song selection fragment
                            MSVBaseActivity.pushFragment(new MSVSongSelectionFragment());
                        }
                        else
                        {
                            Log.i(MSVApplication.APP_LOG_TAG, "isSlave");
                            // User is not the controller - push the waiting fragment
                            MSVBaseActivity.pushFragment(new MSVWaitingForControllerFragment());
                        }
                    }
                }

                // Closes the progress dialog opened by tryJoiningRoom once the screens are in
                // place.
                MSVBaseActivity.getProgressDialog().dismiss();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the "joinRoom" reply. The progress dialog is dismissed first in every case, and the
     * wrong-room popup appears only when the reply carries a non-empty "err".
     */
    private BroadcastReceiver onJoinRoomStatus = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MSVBaseActivity.getProgressDialog().dismiss();

            MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);

            JSONObject jObject = event.getJSONObject();

            String room_err_str = jObject.optString("err");

            if (room_err_str != null && room_err_str.length() > 0)
            {
                showWrongRoomErrorPopup();
            }
        }
    };
}
