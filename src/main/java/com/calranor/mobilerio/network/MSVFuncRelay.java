/*
 * Drains every complete JSON message from an MSVStreamReader and sends each one out inside the app
 * as a local broadcast whose action is the message's func value. Before the broadcast, two values
 * change the MSVGameConnection singleton: a sync message is answered at once, and
 * clientSyncCompleted sets the flag that opens the ordinary send(JSONObject) path.
 * MSVGameConnection calls processMessages from packetReceived after adding each packet to the same
 * reader, so a message split across packets is handled once the rest arrives.
 */
package com.calranor.mobilerio.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for relaying Rocket server messages to clients.
 * It uses the MSVGameConnection and the LocalBroadcastManager classes, to
 * disseminate all the messages from the server.
 */
public class MSVFuncRelay {

    // Key of the function name inside a message
    public static final String FUNC = "func";

    /**
     * These are values of the func key. Received values are not mapped or checked: any string,
     * listed here or not, becomes the Intent action unchanged, so receivers register for these
     * constants.
     */
    public static final String FUNC_HELLO = "hello";
    public static final String FUNC_BECOME_LEADER = "becomeLeader";
    public static final String FUNC_AVATARS = "avatars";
    public static final String FUNC_CHECK_ROOM_CONTROLLER = "checkRoomController";
    /**
     * Receiving this value sets isClientSyncCompleted in MSVGameConnection. Until then,
     * send(JSONObject) does nothing, and that includes the keepalive timer's sends.
     */
    public static final String FUNC_CLIENT_SYNC_COMPLETED = "clientSyncCompleted";
    public static final String FUNC_DANCER_CARDS = "dancerCards";
    public static final String FUNC_DESELECT_SONG = "deselectSong";
    public static final String FUNC_FRIENDS_HIGHSCORES = "friendsHighscores";
    public static final String FUNC_JOIN_ROOM = "joinRoom";
    public static final String FUNC_KEEP_ALIVE = "keepalive";
    public static final String FUNC_LEAVE_ROOM = "leaveRoom";
    public static final String FUNC_NAV_CONTINUE = "navContinue";
    public static final String FUNC_NAV_REST = "navRest";
    public static final String FUNC_NAV_REST_ON_CATEGORY = "navRestOnCategory";
    public static final String FUNC_NOTIFY_DATA = "notifyData";
    public static final String FUNC_PLAYER_END_SCORE = "playerEndScore";
    public static final String FUNC_REPORT_SCORE = "reportScore";
    public static final String FUNC_ROOM_CONTROLLER = "roomController";
    public static final String FUNC_SCORE_PAGE = "scorePage";
    public static final String FUNC_SELECT_COACH = "selectCoach";
    public static final String FUNC_SELECT_SONG = "selectSong";
    public static final String FUNC_SONG_LAUNCH = "songLaunch";
    public static final String FUNC_SONG_START = "songStart";
    public static final String FUNC_STOP_SONG = "stopSong";
    /**
     * This is the only value that processMessages answers. The reply is built by
     * MSVFuncFactory.createSyncObject from the received message.
     */
    public static final String FUNC_SYNC = "sync";
    public static final String FUNC_VIDEO_DELAY = "videoDelay";
    public static final String FUNC_PLAYER_SCORED = "playerScoredPhone";
    public static final String FUNC_VIDEO_REC_AVAILABLE = "videoRecAvailable";
    public static final String FUNC_VIDEO_REC_STATUS = "videoRecStatus";
    public static final String FUNC_VIDEO_REC_DONE = "videoRecDone";
    public static final String FUNC_AD_STARTED = "adStarted";
    public static final String FUNC_ROOM_USER_AGENT = "roomUserAgent";
    public static final String FUNC_ROOM_START_TIME = "roomStartTime";
    public static final String FUNC_PLAYER_JOINED = "playerJoined";
    public static final String FUNC_VALIDATE_PURCHASE = "validatePurchaseGoogleV2";
    public static final String FUNC_GET_DAYS_SINCE_SONG_IS_FREE = "getDaysSinceSongIsFree";
    public static final String FUNC_SONG_END = "songEnd";
    public static final String FUNC_UPDATE_PAID_FOR_EXPIRATION = "updatePayedForExpiration";
    public static final String FUNC_CONTROLLER_CHANGED = "controllerChanged";
    public static final String FUNC_UPDATE_DANCERCARD = "updateDancercard";
    public static final String FUNC_PLAYER_KICKED = "playerKicked";
    public static final String FUNC_STALL_BEGIN = "bufferStart";
    public static final String FUNC_STALL_END = "bufferEnd";
    public static final String FUNC_GET_SCORE_PAGE = "getScorePage";
    public static final String FUNC_UNLOCK_COKE = "unlockCoke";
    public static final String FUNC_UPDATE_COKE_UNLOCK = "updateCokeUnlock";

    public static final String FUNC_DAYS_SINCE_SONG_IS_FREE = "daysSinceSongIsFree";
    public static final String FUNC_ROOM_CLOSED = "roomClosed";
    public static final String FUNC_SONG_SELECTED = "songSelected";
    public static final String FUNC_SONG_DESELECTED = "songDeselected";
    public static final String FUNC_SONG_SELECTION = "songSelection";
    public static final String FUNC_SCORING = "scoring";
    public static final String FUNC_SONG_ABORTED = "songAborted";
    public static final String FUNC_TRIAL_MODE_END = "trialModeEnd";
    public static final String FUNC_PURCHASE_VALID = "purchaseValid";
    public static final String FUNC_PURCHASE_INVALID = "purchaseInvalid";
    public static final String FUNC_DID_CONNECT_TO_CHROMECAST = "didConnectToChromecast";
    public static final String FUNC_GET_MULTIPLE_DANCER_CARDS = "getMultipleDancerCards";
    public static final String FUNC_GET_DANCER_CARD = "getDancerCard";
    public static final String FUNC_TIME_PASS_CODE = "timePassCode";
    public static final String FUNC_GET_ROOM_USER_AGENT = "getRoomUserAgent";
    public static final String FUNC_GET_ROOM_START_TIME = "getRoomStartTime";
    public static final String FUNC_GET_AVATARS = "getAvatars";
    public static final String FUNC_GET_HIGHSCORES = "getHighscores";
    public static final String FUNC_GET_VIDEO_REC_STATUS = "getVideoRecStatus";


    //Notifications for application
    public static final String NOTIF_CONNECTION_TIMEOUT = "kNotifConnectionTimeout";
    /**
     * These are Intent actions for app-level notifications rather than server func values. Where
     * MSVGameConnection broadcasts them, it uses the same LocalBroadcastManager but adds no
     * PARCELABLE_DATA extra.
     */
    public static final String NOTIF_HEURISTIC_CONNECTION_FAILED = "kNotifHeuristicConnectionFailed";
    /**
     * MSVGameConnection broadcasts this when the socket thread gets an IOException, and when
     * connectionBroken runs for the current socket while that socket is still non-null.
     */
    public static final String NOTIF_CONNECTION_ERROR = "kNotifConnectionError";
    public static final String NOTIF_GOT_USER_INFO = "kNotifGotUserInfo";
    public static final String NOTIF_RECEIVED_SONG_COLLECTION = "kNotifReceivedSongCollection";
    public static final String NOTIF_MEMBERSHIP_STATUS_UPDATED = "kNotifMembershipStatusUpdated";
    public static final String NOTIF_GOT_UNIQUE_ID = "kNotifGotUniqueId";
    public static final String NOTIF_FACEBOOK_PROFILE_CHANGED = "kNotifFacebookProfileChanged";
    public static final String NOTIF_PURCHASE_STARTED = "kNotifPurchaseStarted";
    public static final String NOTIF_VALIDATE_PURCHASE = "kNotifValidatePurchase";

    /**
     * Broadcasts an event notification for every complete message in the reader
     * 
     * @param in Stream reader holding the data received from the server
     * @throws JSONException
     */
    public void processMessages(MSVStreamReader in) throws JSONException {

        // The loop runs until getMessage returns null, so one call handles every message already
        // complete in the buffer. Bytes of an unfinished message stay in the reader for the next
        // packetReceived.
        while (true) {
            JSONObject jsonObject = in.getMessage();
            if (jsonObject==null) return;
            // getString throws JSONException when func is missing. That ends the loop, and the
            // exception reaches packetReceived, which only prints it, so later messages in the
            // buffer wait until the next packet causes another call.
            String event = jsonObject.getString(FUNC);
            Log.d("received",jsonObject.toString());
            //if the message contains a sync packet reply to it
            if(event.equals(FUNC_SYNC)) {
                JSONObject answerObject = MSVFuncFactory.createSyncObject(jsonObject);
                // The reply is sent with forceSend true because sync happens before
                // clientSyncCompleted arrives, and the one-argument send would drop it then.
                // sendNoLog still treats a closed socket as a broken connection.
                MSVGameConnection.getInstance().send(answerObject,true);
            }
            else if (event.equals(FUNC_CLIENT_SYNC_COMPLETED)) {
                MSVGameConnection.getInstance().setIsClientSyncComplete();
            }
            

            // Sync and clientSyncCompleted messages are broadcast too, after their side effects,
            // so their listeners get them the same way as any other value.
            MSVJSONEvent msvEvent = new MSVJSONEvent(event, jsonObject);
            Log.i(MSVApplication.APP_LOG_TAG, event);

            // The func string is the action, so a receiver registered for FUNC_SONG_START, for
            // example, gets the whole message as an MSVJSONEvent parcelable under the
            // PARCELABLE_DATA key.
            Intent intent = new Intent(event);
            intent.putExtra(MSVApplication.PARCELABLE_DATA, msvEvent);
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
        }
    }
}
