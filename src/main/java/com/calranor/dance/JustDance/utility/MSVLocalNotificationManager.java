/*
 * Schedules the app's local reminder notifications, with texts taken from MSVOasis string ids and
 * their placeholders filled in. Players with no finished dance get a fixed series of day, week and
 * month reminders. Players who have danced get one day-4, one 2-week and one 4-week message, plus
 * a 30-day message. Each of those is drawn at random from variants that depend on the largest
 * dance room and on opponent data kept as JSON in MSVPreferences. Every message goes through
 * scheduleNotificationWithItem, so MSVBaseActivity.getActivity() must return an activity whenever
 * a setup method runs.
 */
package com.calranor.dance.JustDance.utility;

import android.os.Bundle;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVPushManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVLocalNotificationManager {
    /**
     * Offsets count 60*60 per hour, so they are in seconds: localDay is 86400 and localWeek is
     * 604800. Each scheduled time subtracts localHour, so a one-day reminder fires after 82800.
     */
    int localHour = 60 * 60;
    int localDay = localHour * 24;
    int localWeek = localDay * 7;
    int localDay4 = localDay * 4;
    int local2Week = localWeek * 2;
    int local4Week = localWeek * 4;
    /**
     * Holds 30 days, 2592000, so the new-songs reminder fires at 2592000 - 3600 = 2588400.
     */
    int local6Month = localDay * 30;

    private static MSVLocalNotificationManager instance = null;

    /**
     * Created lazily and not synchronized. Scheduling reads MSVBaseActivity.getActivity(), so it
     * needs a current activity.
     */
    public static MSVLocalNotificationManager getInstance() {
        if (instance == null) {
            instance = new MSVLocalNotificationManager();
        }
        return instance;
    }

    private MSVLocalNotificationManager() {
    }

    /**
     * Acts only while the playerHasDanced preference is 0. setupNotifications sets it to 1 once a
     * dance is counted, and after that this call leaves the scheduled reminders as they are.
     */
    public void setupNotificationsNeverFinishedASong() {
        if (MSVPreferences.getInstance().getInt("playerHasDanced") == 0) {
            MSVPushManager.clearLocalNotifications(MSVBaseActivity.getActivity().getApplicationContext());
            setupNeverFinishedASong();
        }
    }

    public void setupNotifications() {
        MSVPushManager.clearLocalNotifications(MSVBaseActivity.getActivity().getApplicationContext());
        // Any recorded dance switches to the post-dance series and stores the flag that later
        // stops setupNotificationsNeverFinishedASong.
        if (MSVPlayerState.getInstance().getNumTotalDances() > 0) {
            MSVPreferences.getInstance().setInt("playerHasDanced", 1);
            setupAfterFinishedASong();
        } else {
            setupNeverFinishedASong();
        }
    }

    /**
     * Five reminders, at 1 day, 1 week, 2 weeks, 4 weeks and 30 days, each minus an hour; the two
     * week reminders share one text.
     */
    private void setupNeverFinishedASong() {
        // day 1 remind
        scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_readyToDance"), localDay - localHour);
        // week 1 and week 2 remind
        String message = MSVOasis.getInstance().getStringFromId("Rmndr_haventPlayedYet");
        scheduleNotificationWithItem(message, localWeek - localHour);
        scheduleNotificationWithItem(message, local2Week - localHour);
        // week 4 remind
        scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_discoverEasy"), local4Week - localHour);
        // new songs remind
        scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_newHitSongs"), local6Month - localHour);
    }

    /**
     * Schedules up to four reminders, one from each helper plus the 30-day one; the day-4 path can
     * end with none.
     */
    private void setupAfterFinishedASong() {
        // day 4 remind
        day4Notifications();
        // 2 weeks go dance reminds
        week2Notifications();
        // 4 weeks notifs
        week4Notifications();
        // new songs remind
        scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_newHitSongs"), local6Month - localHour);
    }

    private void day4Notifications() {
        // A largest room above 1 means the player has danced with others, which unlocks the
        // opponent-based variants.
        boolean dancedWithCrew = (MSVPlayerState.getInstance().getLargestDanceRoom() > 1);
        if (dancedWithCrew) {
            // Opponent with the highest score
            String highSJson = MSVPreferences.getInstance().getString("opponentWithHighestScore");
            JSONObject prevPlayer = null;
            try {
                prevPlayer = new JSONObject(highSJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Beat Lowest highscore.
            String lowByName = MSVPreferences.getInstance().getString("opponentNameWithLowestScore");

            // Counts the available variants: the high-score challenge always, plus one when
            // prevPlayer parsed and one when lowByName passes its check against "". With both,
            // numNotifs is 3 and rand is 0, 1 or 2; with neither it is 1 and rand is always 0.
            int numNotifs = 1 + ( (prevPlayer != null) ? 1 : 0 ) + ( (lowByName != "" ) ? 1 : 0 );
            int rand = (int)(Math.random() * numNotifs);

            if (rand == 0) {
                didWellOnSong();
            }
            else if (rand == 1 && lowByName != "")
            {
                String message = MSVOasis.getInstance().getStringAndReplace("Rmndr_stillBetter", "[OPPONENT]", lowByName);
                // Fires at 4 days minus an hour, 342000.
                scheduleNotificationWithItem(message, localDay4 - localHour);
            } else {
                // Reached for rand 2, or for rand 1 without a lowest-score name; if either JSON
                // field is missing it falls back to didWellOnSong.
                String playerName = prevPlayer.optString("name", "");
                String songName = prevPlayer.optString("songName", "");
                if (playerName != "" && songName != "") {
                    String message = MSVOasis.getInstance().getStringAndReplace("Rmndr_canYouBeat", "[OPPONENT]", playerName);
                    message = message.replace("[SONG]", songName);
                    scheduleNotificationWithItem(message, localDay4 - localHour);
                } else {
                    didWellOnSong();
                }
            }
        }
        else {
            // Without crew play only the high-score challenge is tried, and it can end with
            // nothing scheduled.
            didWellOnSong();
        }
    }

    private void week2Notifications() {
        int songsLeft = songsLeft();
        int danceRoom = MSVPlayerState.getInstance().getLargestDanceRoom();
        boolean canDanceWithCrew = (danceRoom > 1);
        if (canDanceWithCrew) {
            // A room of 2 gives two variants (undanced songs, grab a friend), and 3 or more adds
            // the crew-again one, so rand ranges 0..2. Exactly one branch below schedules for each
            // rand.
            int numNotifs = (danceRoom < 3 ? 0 : 1) + 2;

            int rand = (int)(Math.random() * numNotifs);
            if (rand == 0) {
                songsNotDanced(songsLeft);
            }
            if (rand == 1) {
                // [BIGGEST GROUP] becomes the largest room size, e.g. "4".
                String message = MSVOasis.getInstance().getStringAndReplace("Rmndr_grabAFriend", "[BIGGEST GROUP]", Integer.toString(danceRoom));
                scheduleNotificationWithItem(message, local2Week - localHour);
            } else if (rand == 2) {
                scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_getCrewTogetherAgain"), local2Week - localHour);
            }
        } else {
            songsNotDanced(songsLeft);
        }
    }

    private void week4Notifications () {

        int danceRoom = MSVPlayerState.getInstance().getLargestDanceRoom();
        boolean canDanceWithCrew = (danceRoom > 1);

        if (canDanceWithCrew) {
            // A room of 2 draws rand 0 or 1; 3 or more also allows rand 2, the last-winner
            // message.
            int numNotifs = (danceRoom < 3 ? 2 : 3);
            int rand = (int)(Math.random() * numNotifs);

            if (rand == 0) {
                scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_getCrewTogether"), local4Week - localHour);
            }
            else if (rand == 1) {
                // rand 1 reads a JSON holding name, songName and songIdent. If it is absent,
                // unparsable or missing a field, the generic crew message is sent instead.
                String playerSerial = MSVPreferences.getInstance().getString("dancingFriendReminder");
                JSONObject lastPlayer = null;
                if (playerSerial != "") {
                    try {
                        lastPlayer = new JSONObject(playerSerial);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (lastPlayer == null) {
                    scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_getCrewTogether"), local4Week - localHour);
                } else {
                    String playerName = lastPlayer.optString("name", "");
                    String winningSongName = lastPlayer.optString("songName", "");
                    String winningSongIdent = lastPlayer.optString("songIdent", "");
                    if (playerName != "" && winningSongName != "" && winningSongIdent != "") {
                        HashMap<String, MSVTrackInfo> allTracks = MSVSongCollection.getInstance().getTracks();
                        ArrayList<String> staleSongIds = MSVSongCollection.getInstance().getAllSongIds();
                        // Removing the winning id keeps [SONG] from naming the same track as
                        // [WINSONG]; the random index falls in [0, size).
                        staleSongIds.remove(winningSongIdent);
                        String loseSongName = staleSongIds.get((int) (Math.random() * staleSongIds.size()));

                        String message = MSVOasis.getInstance().getStringAndReplace("Rmndr_remeberDancing", "[FRIEND]", playerName);
                        message = message.replace("[WINSONG]", winningSongName);
                        // The picked id is looked up in the track map so that [SONG] shows the
                        // track name rather than the id.
                        message = message.replace("[SONG]", allTracks.get(loseSongName).getSongName());
                        scheduleNotificationWithItem(message, local4Week - localHour);
                    } else {
                        scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_getCrewTogether"), local4Week - localHour);
                    }
                }
            }
            else if (rand == 2)
            {
                // rand 2 does the same with the lastSongWinner entry, but picks the wording by
                // whether the player was the winner.
                String playerSerial = MSVPreferences.getInstance().getString("lastSongWinner");
                JSONObject lastPlayer = null;
                if (playerSerial != "") {
                    try {
                        lastPlayer = new JSONObject(playerSerial);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (lastPlayer == null) {
                    scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_getCrewTogether"), local4Week - localHour);
                } else {
                    String playerName = lastPlayer.optString("name", "");
                    String winningSongName = lastPlayer.optString("songName", "");
                    String winningSongIdent = lastPlayer.optString("songIdent", "");
                    if (playerName != "" && winningSongName != "" && winningSongIdent != "") {
                        HashMap<String, MSVTrackInfo> allTracks = MSVSongCollection.getInstance().getTracks();
                        ArrayList<String> staleSongIds = MSVSongCollection.getInstance().getAllSongIds();
                        staleSongIds.remove(winningSongIdent);
                        String loseSongName = staleSongIds.get((int) (Math.random() * staleSongIds.size()));

                        String message;
                        // "[YOU]" as the stored name marks the player as the winner, which selects
                        // a text with no [FRIEND] slot.
                        if ("[YOU]".equals(playerName))
                        {
                            message = MSVOasis.getInstance().getStringFromId("Rmndr_wonLastTimeYou");
                        }
                        else
                        {
                             message = MSVOasis.getInstance().getStringAndReplace("Rmndr_wonLastTimeFriend", "[FRIEND]", playerName);
                        }
                        message = message.replace("[WINSONG]", winningSongName);
                        message = message.replace("[SONG]", allTracks.get(loseSongName).getSongName());
                        scheduleNotificationWithItem(message, local4Week - localHour);
                    } else {
                        scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_getCrewTogether"), local4Week - localHour);
                    }
                }
            }
        }
        else
        {
            // Solo players get the generic crew message at 4 weeks minus an hour, 2415600.
            scheduleNotificationWithItem(MSVOasis.getInstance().getStringFromId("Rmndr_getCrewTogether"), local4Week - localHour);
        }

    }

    private void didWellOnSong() {
        // Highscore challenge.
        int highScore = -1;
        String winningSongIdent = "";

        HashMap<String, MSVTrackInfo> allTracks = MSVSongCollection.getInstance().getTracks();
        HashMap<String, MSVDancerCardProfile.SongData> playedSongHighScores = MSVPlayerState.getInstance().getHighscores();
        ArrayList<String> staleSongIds = MSVSongCollection.getInstance().getAllSongIds();

        for (String songIdent : playedSongHighScores.keySet()) {
            int score = playedSongHighScores.get(songIdent).getHighscore();
            // Integer division happens first, so the rating is score/2000 rounded down: 9999 gives
            // 4 and stays in the list, while 10000 gives 5 and is removed.
            int rating = (int) Math.floor(score / 2000);
            if (rating >= 5)
            {
                staleSongIds.remove(songIdent);
            }
            // The best song must still exist in the track map so that its name can be read below;
            // on ties, the first one iterated is kept.
            if (score > highScore && allTracks.get(songIdent) != null) {
                highScore = score;
                winningSongIdent = songIdent;
            }
        }
        // With no song under 5 stars, loseSongName stays empty and nothing is scheduled.
        String loseSongName = staleSongIds.isEmpty() ? "" : staleSongIds.get((int) (Math.random() * staleSongIds.size()));
        if (winningSongIdent != "" && loseSongName != "") {
            String message = MSVOasis.getInstance().getStringAndReplace("Rmndr_canYouGet5Stars", "[BEST SONG]", allTracks.get(winningSongIdent).getSongName());
            message = message.replace("[WORST SONG]",allTracks.get(loseSongName).getSongName());

            // Fires at 82800, the same offset as the first never-danced reminder.
            scheduleNotificationWithItem(message, localDay - localHour);
        }
    }

    private int songsLeft() {
        HashMap<String, MSVTrackInfo> allTracks = MSVSongCollection.getInstance().getTracks();
        HashMap<String, MSVDancerCardProfile.SongData> playedSongHighScores = MSVPlayerState.getInstance().getHighscores();
        int lockedSongCount = 0;
        for (String songIdent : playedSongHighScores.keySet()) {
            if (allTracks.get(songIdent) != null) {
                lockedSongCount++;
            }
        }
        // Subtracts the played songs that still exist in the collection: 40 tracks with 12 high
        // scores, 2 of them for removed tracks, gives 40 - 10 = 30.
        return allTracks.size() - lockedSongCount;
    }

    private void songsNotDanced(int songsLeft) {
        String message;
        // Zero left, meaning every track has a score, switches to the getBack text; both texts
        // fire at 2 weeks minus an hour, 1206000.
        if (songsLeft > 0) {
            message = MSVOasis.getInstance().getStringAndReplace("Rmndr_undancedSongs","[X]", Integer.toString(songsLeft));
        }
        else {
            message = MSVOasis.getInstance().getStringFromId("Rmndr_getBack");
        }
        scheduleNotificationWithItem(message, local2Week - localHour);
    }

    private void scheduleNotificationWithItem(String message, int fireTime) {
        // Attaches an icon name under key "i" and passes fireTime to MSVPushManager unchanged,
        // using the current activity's application context.
        Bundle bun = new Bundle();
        bun.putString("i", "ic_notification");
        MSVPushManager.scheduleLocalNotification(MSVBaseActivity.getActivity().getApplicationContext(), message, bun, fireTime);
    }
}
