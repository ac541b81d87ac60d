/*
 * Turns decoded server messages into local broadcasts. processMessages pulls each complete JSON
 * message from the stream reader and handles it in one of three ways. Sync requests are answered
 * at once over the game connection. The client-sync-completed message becomes a
 * connected-to-server notification. Every other message is broadcast with its func value as the
 * Intent action and an MSVJSONEvent as the "data" extra. While broadcasting is paused,
 * non-whitelisted intents wait in a queue; setBroadcastPaused flushes it 150 ms after an unpause
 * unless a new pause comes first, and reset drops both the queue and the pause.
 */
package com.calranor.dance.JustDance.network;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVFuncRelay {
	
	/////////////////////////////////////////////////////////////////////////////
	
	public static final String FUNC = "func";
	
	/**
	 * Values carried under the func key. Incoming values become Intent actions, so receivers must
	 * register for these exact strings, and String.equals compares them case-sensitively.
	 */
	public static final String FUNC_SYNC = "sync";
	public static final String FUNC_HELLO = "hello";
	public static final String FUNC_HELLO_RECOVER = "helloRecover";
	public static final String FUNC_AVATARS = "avatars";
	public static final String FUNC_ADD_FRIENDS = "addFriends";
	public static final String FUNC_FRIENDS_LIST = "friendsList";
	public static final String FUNC_GET_FRIENDS = "getFriends";
	public static final String FUNC_GET_AVATARS = "getAvatars";
	public static final String FUNC_ADD_FACEBOOK_FRIENDS = "addFacebookFriends";
	public static final String FUNC_UNLOCK_SONGS = "unlockSongs";
	/**
	 * The outgoing and incoming dancer-card names differ only in the case of one letter, so each
	 * constant must be used for its own direction.
	 */
	public static final String FUNC_UPDATE_DANCERCARD_SEND = "updateDancercard";
	public static final String FUNC_UPDATE_DANCERCARD_RECEIVE = "updateDancerCard";
	public static final String FUNC_GET_DANCER_CARD = "getDancerCard";
	public static final String FUNC_GET_FRIEND_DANCER_CARD = "getFriendDancerCard";
	public static final String FUNC_FRIEND_DANCER_CARD = "friendDancerCard";
	public static final String FUNC_TUTORIAL_STARTED = "tutorialStarted";
	public static final String FUNC_TUTORIAL_ENDED = "tutorialEnded";
	public static final String FUNC_ADD_FAVORITE = "addSongToFavorites";
	public static final String FUNC_REMOVE_FAVORITE = "removeSongFromFavorites";
	public static final String FUNC_FAVORITES_UPDATED = "favoritesUpdated";
	public static final String FUNC_GET_CHALLENGES = "getChallenges";
	public static final String FUNC_CREATE_CHALLENGE = "createChallenge";
	public static final String FUNC_COMPLETE_CHALLENGE = "completeChallenge";
	public static final String FUNC_DECLINE_CHALLENGE = "declineChallenge";
	public static final String FUNC_GET_DAYS_SINCE_SONG_IS_FREE = "getDaysSinceSongIsFree";
	public static final String FUNC_DAYS_SINCE_SONG_IS_FREE = "daysSinceSongIsFree";
	public static final String FUNC_REPORT_SCORE = "reportScore";
	public static final String FUNC_FRIENDS_HIGHSCORES = "friendsHighscores";
	public static final String FUNC_GET_SCORE_PAGE = "getScorePage";
	public static final String FUNC_SCORE_PAGE = "scorePage";
	public static final String FUNC_PLAYER_JOINED = "playerJoined";
	public static final String FUNC_PLAYER_KICKED = "playerKicked";
	public static final String FUNC_FIND_ROOM = "findRoom";
	public static final String FUNC_SUGGESTED_ROOM = "suggestedRoom";
	public static final String FUNC_JOIN_ROOM = "joinRoom";
	public static final String FUNC_LEAVE_ROOM = "leaveRoom";
	public static final String FUNC_CHECK_ROOM_CONTROLLER = "checkRoomController";
	public static final String FUNC_BECOME_LEADER = "becomeLeader";
	public static final String FUNC_ROOM_CONTROLLER = "roomController";
	public static final String FUNC_SELECT_COACH = "selectCoach";
	public static final String FUNC_SELECT_SONG = "selectSong";
	public static final String FUNC_DESELECT_SONG = "deselectSong";
	public static final String FUNC_SONG_SELECTED = "songSelected";
	public static final String FUNC_SONG_DESELECTED = "songDeselected";
	public static final String FUNC_COUNTDOWN_STARTED = "countdownStarted";
	public static final String FUNC_SONG_SELECTION = "songSelection";
	public static final String FUNC_SONG_LAUNCH = "songLaunch";
	public static final String FUNC_SONG_START = "songStart";
	public static final String FUNC_SONG_END = "songEnd";
	public static final String FUNC_SONG_ABORTED = "songAborted";
	public static final String FUNC_STOP_SONG = "stopSong";
	public static final String FUNC_NAV_CONTINUE = "navContinue";
	public static final String FUNC_NAV_REST = "navRest";
	public static final String FUNC_NAV_REST_ON_CATEGORY = "navRestOnCategory";
	public static final String FUNC_PLAYER_SCORED = "playerScoredPhone";
	public static final String FUNC_PLAYER_END_SCORE = "playerEndScore";
	public static final String FUNC_GEAR_CONNECTED = "gearConnected";
	public static final String FUNC_GEAR_DISCONNECTED = "gearDisconnected";
	public static final String FUNC_STALL_BEGIN = "bufferStart";
	public static final String FUNC_STALL_END = "bufferEnd";
	public static final String FUNC_VIDEO_DELAY = "videoDelay";
	public static final String FUNC_ROOM_CLOSED = "roomClosed";
	public static final String FUNC_FRIENDS_ADDED = "friendsAdded";
	public static final String FUNC_NOTIFICATION = "notification";
	public static final String FUNC_ROOM_SIZE_CHANGED = "roomSizeChanged";
	public static final String FUNC_PING = "ping";
	public static final String FUNC_PING_RESPONSE = "pong";
	public static final String FUNC_LEVEL_UP = "levelUp";
	public static final String FUNC_GET_PREVIEW_VIDEO = "getPreviewVideo";
	public static final String FUNC_PREVIEW_VIDEO = "previewVideo";
	public static final String FUNC_UNLOCK_COKE = "unlockCoke";
	public static final String FUNC_UPDATE_COKE_UNLOCK = "updateCokeUnlock";
	public static final String FUNC_NEVER_DANCE_ALONE = "neverDanceAlone";
	public static final String FUNC_GET_VIDEO_REC_STATUS = "getVideoRecStatus";
	public static final String FUNC_VIDEO_REC_STATUS = "videoRecStatus";
	public static final String FUNC_VIDEO_REC_AVAILABLE = "videoRecAvailable";
	public static final String FUNC_VIDEO_REC_DONE = "videoRecDone";
	public static final String FUNC_TIME_PASS_CODE = "timePassCode";
	public static final String FUNC_UPDATE_PAID_FOR_EXPIRATION = "updatePayedForExpiration";
	public static final String FUNC_CLIENT_SYNC_COMPLETED = "clientSyncCompleted";
	public static final String FUNC_RACETRACK_COLOR_UPDATED = "racetrackColorUpdated";
	public static final String FUNC_GET_HIGHSCORES = "getHighscores";
	public static final String FUNC_VIRTUAL_PURCHASE = "virtualPurchase";
	public static final String FUNC_GET_ROOM_USER_AGENT = "getRoomUserAgent";
	public static final String FUNC_ROOM_USER_AGENT = "roomUserAgent";
	public static final String FUNC_GET_ROOM_START_TIME = "getRoomStartTime";
	public static final String FUNC_ROOM_START_TIME = "roomStartTime";
	public static final String FUNC_BROADCAST_COUNTDOWN = "broadcastCountdownStarted";
	public static final String FUNC_DISCARD_GHOSTS = "discardGhosts";
	public static final String FUNC_CONTROLLER_CHANGED = "controllerChanged";
	@Deprecated
	public static final String FUNC_TRIAL_MODE_END = "trialModeEnd";
	public static final String FUNC_VALIDATE_PURCHASE = "validatePurchaseGoogleV2";
	public static final String FUNC_PURCHASE_VALID = "purchaseValid";
	public static final String FUNC_PURCHASE_INVALID = "purchaseInvalid";
	public static final String FUNC_NOTIFY_DATA = "notifyData";
	public static final String FUNC_AD_STARTED = "adStarted";
	
	/////////////////////////////////////////////////////////////////////////////
	
	public static final String PARAM_SUCCEEDED = "succeeded";
	/**
	 * Keys read from or written into message payloads.
	 */
	public static final String PARAM_SONG_ID = "songId";
	public static final String PARAM_AVATAR_ID = "avatarId";
	
	/////////////////////////////////////////////////////////////////////////////
	
	public static final String NOTIF_VALIDATE_PURCHASE = "kNotifValidatePurchase";
	public static final String NOTIF_UNLOCK_SONGS_UPDATED = "kNotifUnlockSongsUpdated";
	public static final String NOTIF_CHALLENGES_UPDATED = "kNotifChallengesUpdated";
	public static final String NOTIF_FRIENDS_LIST_UPDATED = "kNotifFriendsListUpdated";
	public static final String NOTIF_GOT_UNIQUE_ID = "kNotifGotUniqueId";
	public static final String NOTIF_FACEBOOK_LOG_PURCHASE = "kNotifFacebookLogPurchase";
	public static final String NOTIF_DID_CHALLENGE_PLAYERS = "kNotifDidChallengePlayers";
	public static final String NOTIF_CONNECTED_TO_SERVER = "kNotifConnectedToServer";
	public static final String NOTIF_CONNECTION_ERROR = "kNotifConnectionError";
	public static final String NOTIF_HEURISTIC_CONNECTION_FAILED = "kNotifHeuristicConnectionFailed";
	public static final String NOTIF_PURCHASE_STARTED = "kNotifPurchaseStarted";
	public static final String NOTIF_GOT_ON_BOARDED = "kNotifGotBoarded";
	public static final String NOTIF_GOT_USER_INFO = "kNotifGotUserInfo";
	public static final String NOTIF_CONNECTION_TIMEOUT = "kNotifConnectionTimeout";
	public static final String NOTIF_RECEIVED_SONG_COLLECTION = "kNotifReceivedSongCollection";
	public static final String NOTIF_FACEBOOK_PROFILE_CHANGED = "kNotifFacebookProfileChanged";
	public static final String NOTIF_RESTORE_REQUEST_EMPTY = "kNotifRestoreRequestEmpty";
	public static final String NOTIF_SONG_DOWNLOADED = "songDownloaded";
	public static final String NOTIF_AVATAR_DOWNLOADED = "avatarDownloaded";
	public static final String NOTIF_DID_CONNECT_TO_CHROMECAST = "didConnectToChromecast";
	public static final String NOTIF_KEYBOARD_DISMISSED = "kNotifKeyboardDismissed";
	public static final String NOTIF_MEMBERSHIP_STATUS_UPDATED = "kNotifMembershipStatusUpdated";
	
	/////////////////////////////////////////////////////////////////////////////

	// Functions that are broadcast even while broadcasting is paused
	private static final String[] WHITELISTED_FUNCTIONS = {
		MSVFuncRelay.FUNC_VIDEO_DELAY,
		MSVFuncRelay.FUNC_REPORT_SCORE,
		MSVFuncRelay.FUNC_PING
	};
	
	/**
	 * Intents withheld while paused, oldest first; the delayed runnable flushes them in that
	 * order, and reset discards them.
	 */
	private List<Intent> mBroadcastQueue = new ArrayList<Intent>();
	/**
	 * True between an unpause request and its delayed flush; a later pause or a reset clears it,
	 * so the posted flush then does nothing.
	 */
	private boolean mPendingSendBroadcast;
	/**
	 * Stays true during the 150 ms after an unpause, so messages arriving in that window are still
	 * queued behind the earlier ones and keep their order.
	 */
	private boolean mBroadcastPaused;
	
	/////////////////////////////////////////////////////////////////////////////
	
	public MSVFuncRelay() {
		
	}

	/**
	 * Drains every complete message the reader holds, and a null from getMessage ends the pass. A
	 * message with no func key throws JSONException, which stops this pass and reaches the caller,
	 * where packetReceived catches it.
	 */
	public void processMessages(MSVStreamReader streamReader) throws JSONException {
		while (true) {
			JSONObject message = streamReader.getMessage();
			if (message == null) break;
			
			String eventName = message.getString(FUNC);
			
			Log.i("NET", "Received: " + message.toString());
			
			// Sync requests get an immediate reply built from the request and are never broadcast.
			// The reply goes through send, so before the hello reply it waits in the connection's
			// send queue.
			if (eventName.equals(FUNC_SYNC)) {
				JSONObject syncObject = MSVFuncFactory.createSyncObject(message);
				MSVGameConnection.getInstance().send(syncObject);
				continue;	// we don't want to broadcast this
			} else if (eventName.equals(FUNC_CLIENT_SYNC_COMPLETED)) {
				// getDouble throws JSONException if the width is missing, which ends the pass
				// before the connection is marked synced.
				float scoringWindowWidth = (float) message.getDouble("scoringWindowWidth");
				MSVPreferences prefs = MSVPreferences.getInstance();
				prefs.setFloat("rioScoringWindowWidth", scoringWindowWidth);
				MSVGameConnection.getInstance().setIsClientSyncComplete();
				MSVJSONEvent clientSyncCompleted = new MSVJSONEvent(eventName, message);
				Intent connectedToServer = new Intent(NOTIF_CONNECTED_TO_SERVER);
				connectedToServer.putExtra("data", clientSyncCompleted);
				LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(connectedToServer);
				
				continue;
			}
			
			MSVJSONEvent jsonEvent = new MSVJSONEvent(eventName, message);

			// Pass the func argument and data into the broadcast message
			Log.i("RIO", eventName);
			// The action is the func value itself, so a receiver filtering on FUNC_SONG_START gets
			// exactly the songStart messages.
			Intent intent = new Intent(eventName);
			intent.putExtra("data", jsonEvent);
			
			// Example: while paused, a songEnd message is queued, but a ping, videoDelay or
			// reportScore message is sent at once.
			if (mBroadcastPaused && !isWhitelisted(jsonEvent.getEventName())) {
				mBroadcastQueue.add(intent);
            } else {
            	LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
            }
		}
	}
	
	/**
	 * Pausing takes effect at once. Unpausing posts a flush 150 ms later on a Handler bound to the
	 * calling thread's Looper, so that thread must have one. If a new pause or a reset clears
	 * mPendingSendBroadcast before the flush runs, it does nothing.
	 */
	public void setBroadcastPaused(boolean paused) {
		if (mBroadcastPaused && !paused) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
			    public void run() {
					if (mPendingSendBroadcast) {
					    // Check if another paused request came in; if not, send out the broadcasts
						while (mBroadcastQueue.size() > 0) {
							// Taking from the front keeps arrival order.
							Intent remove = mBroadcastQueue.remove(0);
					    	LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(remove);
						}
						mBroadcastPaused = false;
					}
			    }
			}, 150);
			// Marks the flush as wanted; mBroadcastPaused itself stays set until the runnable
			// runs.
			mPendingSendBroadcast = true;
		}
		else {
			mPendingSendBroadcast = false;
			mBroadcastPaused = paused;
		}
	}
	
	/**
	 * Called by the connection on connect and disconnect, so intents withheld during an old
	 * session are dropped. A flush already posted then finds the pending flag cleared and skips.
	 */
	public void reset() {
		mPendingSendBroadcast = false;
		mBroadcastPaused = false;
		mBroadcastQueue.clear();
	}
	
	/**
	 * Linear scan of the three whitelisted funcs; a null name matches none of them.
	 */
	private boolean isWhitelisted(String needle) {
	    boolean result = false;

	    for (String item : WHITELISTED_FUNCTIONS)
	    {
	        if (item.equals(needle))
	        {
	            result = true;
	            break;
	        }
	    }

	    return result;
	}
}
