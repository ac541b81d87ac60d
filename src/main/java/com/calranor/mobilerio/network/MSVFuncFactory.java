/*
 * Static builders for the JSON command messages sent to the game server. Each method creates an
 * object whose "func" key names the command, then adds that command's arguments. Some builders
 * read shared singletons for the player name, avatar, unique id, language or cached room. A
 * JSONException is printed and swallowed, so the caller gets back whatever keys were added before
 * the failure and never receives null.
 */
package com.calranor.mobilerio.network;

import com.calranor.mobilerio.data.MSVCokeChallengeManager;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVFuncFactory {

    /**
     * Wraps a text line for printInServerConsole; the level is sent as its integer value, not its
     * name.
     */
    public static JSONObject createLogObject(String text, Log.LogLevel logLevel) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "printInServerConsole");
            func.put("text", text);
            func.put("logLevel", logLevel.intValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * The "text" key carries the player's unique id rather than free text. lastRoomNumber is added
     * only when a room number is cached, so the server sees it only on reconnect-style starts.
     */
    public static JSONObject createHelloObject(int protocolVersion) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "hello");
            func.put("text", MSVPlayerState.getInstance().getUniqueId());
            func.put("platform", "android");
            func.put("lang", MSVOasis.getInstance().getLanguageCode());
            func.put("protocolVersion", protocolVersion);
            if (MSVDanceRoom.getInstance().hasCachedRoom()) {
                func.put("lastRoomNumber", MSVDanceRoom.getInstance().fetchCachedRoomNumber());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * Builds the player's profile card for the server. The avatar is the Facebook profile image
     * URL only when both a profile and the Facebook-avatar choice are present. Otherwise it is the
     * avatar number as a string, e.g. 3 becomes "3".
     */
    public static JSONObject createUpdateDancercardObject(MSVPlayerState playerState) {
        JSONObject dancercard = new JSONObject();
        try {
            dancercard.put("func", "updateDancercard");
            if (playerState.hasFacebookProfile() && playerState.hasFacebookAvatar()) {
                String profileImgUrl = MSVFacebookProfile.profileImageUrl(playerState.getFacebookProfile().getProfileId());
                dancercard.put("avatar", profileImgUrl);
            } else {
                dancercard.put("avatar", String.valueOf(playerState.getAvatarNumber()));
            }

            dancercard.put("pName", playerState.getPlayerName());
            // Without a profile, facebookId is sent as an empty string rather than left out.
            dancercard.put("facebookId", playerState.hasFacebookProfile() ? playerState.getFacebookProfile().getProfileId() : "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dancercard;
    }

    /**
     * Answers an incoming message by taking its "sync" object and stamping both "r" and "t" with
     * the same current time in milliseconds. org.json returns the nested object itself, so the
     * caller's data also gains these keys.
     */
    public static JSONObject createSyncObject(JSONObject data) {
        long t = System.currentTimeMillis();

        JSONObject syncData;
        try {
            syncData = data.getJSONObject("sync");
            syncData.put("r", t);
            syncData.put("t", t);
            syncData.put("func", "sync");
            Log.i("NET", syncData.toString());
            Log.i("NET", Long.toString(t));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("NET", String.valueOf(t));
            syncData = new JSONObject();
        }

        return syncData;
    }

    /**
     * unlockCokeSong is a boolean taken from MSVCokeChallengeManager at the moment the message is
     * built, not when it is sent.
     */
    public static JSONObject createJoinObject(int roomId, String playerName) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "joinRoom");
            func.put("roomID", roomId);
            func.put("pName", playerName);
            func.put("unlockCokeSong", MSVCokeChallengeManager.hasChallengeCriteriaBeenMet());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createLeaveRoomObject() {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "leaveRoom");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createKeepAliveObject() {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "keepalive");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * Uses the same "roomID" key as joinRoom, so the room number is sent the same way in both
     * messages.
     */
    public static JSONObject createCheckRoomController(int roomId) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "checkRoomController");
            func.put("roomID", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * The song and category are passed through as given, and "sender" is always "app".
     */
    public static JSONObject createNavRestAtSong(String songName, String parent) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "navRest");
            func.put("song", songName);
            func.put("category", parent);
            func.put("sender", "app");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createSongLaunchObject(String song) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "songLaunch");
            func.put("song", song);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createSelectSongObject(String song) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "selectSong");
            func.put("song", song);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createNavContinueObject() {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "navContinue");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createStopSongObject() {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "stopSong");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createDeselectSongObject() {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "deselectSong");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * Sent per scored move during a song. For example, score 1200, move 5, rating "good" and song
     * 2 give {"totalScore":1200,"moveNr":5,"rating":"good","songNr":2}.
     */
    public static JSONObject createPlayerScoreObject(int score, int moveNum, String rating, int songNum) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "playerScoredPhone");
            func.put("totalScore", score);
            func.put("moveNr", moveNum);
            func.put("rating", rating);
            func.put("songNr", songNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * The zodiac argument goes out under the key "horoscope", and calories go out as kcalBurned.
     */
    public static JSONObject createPlayerEndScoreObject(int score, String zodiac, int songNum, int calories) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "playerEndScore");
            func.put("totalScore", score);
            func.put("horoscope", zodiac);
            func.put("songNr", songNum);
            func.put("kcalBurned", calories);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * The coach index is sent as given; this builder does no range check.
     */
    public static JSONObject createSelectCoachObject(int playerNum) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "selectCoach");
            func.put("coach", playerNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    public static JSONObject createGetDancerCardObject(String uuid) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "getDancerCard");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * The six purchase strings are copied unchanged. With org.json, putting a null value removes
     * the key, so a null argument leaves that field out of the message.
     */
    public static JSONObject createValidatePurchaseObject(String packageName, String productId, String token,
                                                          String itemType, String receipt, String signature) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "validatePurchaseGoogleV2");
            func.put("packageName", packageName);
            func.put("productId", productId);
            func.put("token", token);
            func.put("itemType", itemType);
            func.put("receipt", receipt);
            func.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * Requests one page of scores. For example, startIndex 20 and numEntries 10 give
     * {"index":20,"entries":10}.
     */
    public static JSONObject createGetScorePageObject(int startIndex, int numEntries) {
        JSONObject func = new JSONObject();

        try {
            func.put("func", "getScorePage");
            func.put("index", startIndex);
            func.put("entries", numEntries);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return func;
    }

    /**
     * Both lists become JSON arrays in list order, and empty lists become empty arrays. The
     * caller's requestId is sent back unchanged.
     */
    public static JSONObject createGetFriendsHighscoresForSongs(ArrayList<String> songIds, ArrayList<String> facebookIds, int requestId) {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "getHighscores");

            JSONArray songsJsonArray = new JSONArray(songIds);
            func.put("songs", songsJsonArray);

            JSONArray fbIdsJsonArray = new JSONArray(facebookIds);
            func.put("facebookIds", fbIdsJsonArray);

            func.put("requestId", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }
    
    // Request the avatars for the given Facebook ids
    public static JSONObject createGetAvatars(ArrayList<String> facebookIds) {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "getAvatars");
            JSONArray fbIdsJsonArray = new JSONArray(facebookIds);
            func.put("facebookIds", fbIdsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    /**
     * The message carries only a type; the overload below adds a number.
     */
    public static JSONObject createNotifyData(String type) {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "notifyData");
            func.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    /**
     * Builds on the single-argument version, so both share the same func and type keys, with
     * "number" added here.
     */
    public static JSONObject createNotifyData(String type, int number) {
        JSONObject func = createNotifyData(type);
        try {
            func.put("number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    /**
     * Accepts any List, unlike the avatar and highscore builders, which take ArrayList.
     */
    public static JSONObject createGetMultipleDancerCards(List<String> facebookIds) {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "getMultipleDancerCards");
            JSONArray fbIdsJsonArray = new JSONArray(facebookIds);
            func.put("facebookIds", fbIdsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    public static JSONObject createGetVideoRecStatus() {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "getVideoRecStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    public static JSONObject createVideoRecDone() {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "videoRecDone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    /**
     * The avatar rule differs from the dancercard one. With the Facebook-avatar choice set but no
     * profile stored, the avatar falls back to "0" instead of the avatar number. Without that
     * choice, the avatar number is sent as a string.
     */
    public static JSONObject createVideoRecAvailable(String videoUrl, String thumbUrl) {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "videoRecAvailable");
            func.put("videoUrl", videoUrl);
            func.put("thumbUrl", thumbUrl);
            MSVPlayerState playerState = MSVPlayerState.getInstance();
            String avatar = "0";
            if (playerState.hasFacebookAvatar()) {
                avatar = playerState.hasFacebookProfile() ? MSVFacebookProfile.profileImageUrl(playerState.getFacebookProfile().getProfileId()) : "0";
            } else {
                avatar = Integer.toString(playerState.getAvatarNumber());
            }
            func.put("name", playerState.getPlayerName());
            func.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    /**
     * Uses the same "roomID" key as joinRoom and checkRoomController.
     */
    public static JSONObject createGetRoomStartTime(int roomNumber) {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "getRoomStartTime");
            func.put("roomID", roomNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    public static JSONObject createGetRoomUserAgent() {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "getRoomUserAgent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    /**
     * The title goes out under the "song" key, the same key the song launch and selection builders
     * use.
     */
    public static JSONObject createGetDaysSinceSongIsFree(String title) {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "getDaysSinceSongIsFree");
            func.put("song", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    public static JSONObject createSongSelection() {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "songSelection");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    /**
     * Like the other argument-free builders, this sends only the func name; the server acts on the
     * command alone.
     */
    public static JSONObject createUnlockCoke() {
        JSONObject func = new JSONObject();
        try {
            func.put("func", "unlockCoke");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }
}
