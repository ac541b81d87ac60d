/*
 * Holds one dancer's profile: identity and avatar, per-song high scores, horoscope song counts,
 * favourites and play statistics. The compact identity fields round-trip through toJSON and
 * fromJSON. parseDancerCard fills the statistics from a larger server object by calling
 * parseHoroscopes, parseHighscores and the tryParse helpers, and fields whose keys are missing
 * keep their earlier values. Avatar images are fetched asynchronously by fetchAvatarImage. It
 * keeps a single pending callback in savedAvatarImageUpdate and clears it when the URL request,
 * the Picasso load or the numbered-avatar lookup delivers a result.
 */
package com.calranor.dance.JustDance.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVDancerCardProfile implements MSVFacebookProfile.FBProfileImageCallback {
    protected String uniqueId = "";
    protected String playerName = "";
    /**
     * Null means no numbered avatar; setAvatar with a URL sets it to 0 rather than null.
     */
    protected Integer avatarNumber = null;
    protected String avatarUrl = null;
    protected int totalSongCount = 0;
    protected ArrayList<MSVHoroscope> horoscopes;
    protected HashMap<String, SongData> songData;
    /**
     * Listeners notified by this class's FBProfileImageCallback methods; each is called once per
     * result, and the list is then emptied.
     */
    protected ArrayList<MSVAvatarImageUpdate> avatarImageUpdateCallback = new ArrayList<MSVAvatarImageUpdate>();
    protected int averageScore;
    protected int numTotalDances;
    protected int challengeWins, challengeLosses;
    protected int largestDanceRoom;
    protected int danceStreak;
    protected long kcalBurned;
    private List<String> favoriteSongIds;
    private String country;
    private boolean isSelected = false;
    private int globalLevel = 1;
    
    /**
     * Callback of the avatar fetch in progress; while it is non-null, further fetchAvatarImage
     * calls are ignored.
     */
    private MSVAvatarImageUpdate savedAvatarImageUpdate;

    /**
     * Receives Picasso loads of the placeholder drawable and is held in a field so it stays
     * reachable while a load is pending; it hands the bitmap or an error to the pending callback
     * and clears it.
     */
    private Target target = new Target() {

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            savedAvatarImageUpdate.onAvatarImageUpdateSuccess(bitmap);
            savedAvatarImageUpdate = null;
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            MSVAvatarImageUpdate callback = savedAvatarImageUpdate;
            savedAvatarImageUpdate = null;
            if (callback != null) {
                callback.onAvatarImageUpdateError(new Exception("There was an error loading the avatar image"));
            }
        }
    };
    
    private Target target2 = new Target() {

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            savedAvatarImageUpdate.onAvatarImageUpdateSuccess(bitmap);
            savedAvatarImageUpdate = null;
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

        }
    };

    /**
     * Writes only the identity fields that fromJSON reads back; with org.json a null avatarUrl or
     * avatarNumber drops the key instead of storing a null, and on a JSONException the fields
     * already written are kept.
     */
    public JSONObject toJSON() {
        JSONObject output = new JSONObject();
        try {
            output.put("uniqueId", uniqueId);
            output.put("avatarNumber", avatarNumber);
            output.put("playerName", playerName);
            output.put("avatarUrl", avatarUrl);
            output.put("country", country);
            output.put("globalLevel", globalLevel);

        } catch (JSONException e) {
        }
        return output;
    }

    /**
     * The first three keys are required: if one is missing, the exception stops parsing and the
     * later fields keep their previous values, e.g. a missing playerName leaves avatarUrl, country
     * and globalLevel unchanged. A missing or null avatarUrl becomes null, and country and
     * globalLevel default to ZZ and 1.
     */
    public void fromJSON(JSONObject input) {
        try {
            uniqueId = input.getString("uniqueId");
            avatarNumber = input.getInt("avatarNumber");
            playerName = input.getString("playerName");
            avatarUrl = input.isNull("avatarUrl") ? null : input.getString("avatarUrl");
            country = input.optString("country", "ZZ");
            globalLevel = input.optInt("globalLevel", 1);

        } catch (JSONException e) {

        }
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;

    }

    public void setUniqueId(String pUniqueId) {
        uniqueId = pUniqueId;
    }

    public void setPlayerName(String name) {
        playerName = name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getAvatarNumber() {
        return avatarNumber;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getChallengeWins() {
        return challengeWins;
    }

    public int getChallengeLosses() {
        return challengeLosses;
    }

    /**
     * Picks the kind of avatar from the runtime type: an Integer clears the URL, and a String sets
     * the number to 0. Any other object, including null, changes nothing.
     */
    public void setAvatar(Object avatar) {
        if (avatar instanceof Integer) {
            avatarNumber = (Integer) avatar;
            avatarUrl = null;
            Log.d("MSVDancerCardProfile", "Avatar is numbered: " + avatarNumber);
        } else if (avatar instanceof String) {
            avatarUrl = (String) avatar;
            avatarNumber = 0;
            Log.d("MSVDancerCardProfile", "Avatar has url " + avatarUrl);
        }
    }

    /**
     * A URL wins over a number, so a profile set from a String returns the URL even though
     * avatarNumber is 0; the result is null only when neither is set.
     */
    public Object getAvatar() {
        Object avatar = null;
        if (avatarUrl != null) {
            avatar = avatarUrl;
        } else if (avatarNumber != null) {
            avatar = avatarNumber;
        }

        return avatar;
    }

    public boolean isPlayerNameSet() {
        return playerName.length() > 0;
    }

    public boolean isAvatarNumberSet() {
        return (avatarNumber >= 0);
    }

    public ArrayList<MSVHoroscope> getHoroscopes() {
        return horoscopes;
    }

    public SongData getSongData(String songIdent) {
        if (songData.containsKey(songIdent)) {
            return songData.get(songIdent);
        } else {
            return null;
        }
    }

    /**
     * One star per 2000 points, capped at 5; e.g. 9500 gives 4 and 13000 gives 5. A song with no
     * SongData gives 0.
     */
    public int getStarsForSong(String songIdent) {
        SongData data = getSongData(songIdent);
        if (data != null) {
            return Math.min((int) Math.floor(data.getHighscore() / 2000), 5);
        }

        return 0;
    }

    /**
     * Raises the score of a known song; an unknown song gets its first score.
     */
    public void setHighscore(String pSongIdent, int pScore) {
        SongData data = getSongData(pSongIdent);
        if (data == null) {
            songData.put(pSongIdent, new SongData(pScore, 0, 0));
        } else {
            if (pScore > data.getHighscore()) {
                data.setHighscore(pScore);
            }
        }
    }

    /**
     * Returns a shallow copy: adding or removing entries leaves the profile's map alone, but the
     * SongData objects are shared, so changing one changes the profile.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, SongData> getHighscores() {
        return (HashMap<String, SongData>) songData.clone();
    }

    public int getAverageScore() {
        return averageScore;
    }

    public int getNumTotalDances() {
        return numTotalDances;
    }

    public int getLargestDanceRoom() {
        return largestDanceRoom;
    }

    public int getDanceStreak() {
        return danceStreak;
    }

    public long getKcalBurned() {
        return kcalBurned;
    }

    public int getTotalSongCount() {
        return totalSongCount;
    }

    public void addKcalBurned(int pKcal) {
        kcalBurned += pKcal;
    }

    public void setCountry(String pCountry) {
        country = pCountry;
    }

    public String getCountry() {
        return country;
    }

    public void setGlobalLevel(int pGlobalLevel) {
        globalLevel = pGlobalLevel;
    }

    public int getGlobalLevel() {
        return globalLevel;
    }

    /**
     * Creates one horoscope for every Type except the last, in ordinal order, so a horoscope's
     * list position equals its type ordinal, which parseHoroscopes uses as an index.
     */
    public MSVDancerCardProfile() {
        this.totalSongCount = 0;

        horoscopes = new ArrayList<MSVHoroscope>();
        songData = new HashMap<String, SongData>();
        for (int i = 0; i < MSVHoroscope.Type.values().length - 1; i++) {
            horoscopes.add(new MSVHoroscope(MSVHoroscope.Type.values()[i]));
        }

        favoriteSongIds = new ArrayList<String>();
    }

    /**
     * Only one fetch runs at a time: if a callback is still pending, the new one is dropped
     * without being called. A URL takes priority. Numbered avatars 0 and 1, and profiles with no
     * avatar, load the unknown_friend drawable through Picasso. Other numbers are looked up
     * synchronously, so their callback runs before this method returns.
     */
    public void fetchAvatarImage(MSVAvatarImageUpdate complete) {

        if (savedAvatarImageUpdate == null) {
            savedAvatarImageUpdate = complete;

            if (avatarUrl != null) {
                MSVFacebookProfile.requestFacebookImageFromUrl(avatarUrl, new MSVFacebookProfile.FBProfileImageCallback() {
                    @Override
                    public void onFacebookImageError(VolleyError err) {
                        // The pending callback is cleared before it is called, so a fetch started
                        // from inside the error handler is not dropped.
                        MSVAvatarImageUpdate callback = savedAvatarImageUpdate;
                        savedAvatarImageUpdate = null;
                        if (callback != null) {
                            callback.onAvatarImageUpdateError(new Exception("There was an error fetching the Facebook image"));
                        }

                    }

                    @Override
                    public void onFacebookImageSuccess(Bitmap fbImage) {
                        savedAvatarImageUpdate.onAvatarImageUpdateSuccess(fbImage);
                        savedAvatarImageUpdate = null;

                    }

                });

            } else if (avatarNumber != null) {
                if (avatarNumber == 0 || avatarNumber == 1) {
                    Picasso.with(MSVApplication.getContext()).load(R.drawable.unknown_friend).into(target);
                } else {
                    Bitmap theBitmap = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
                    savedAvatarImageUpdate.onAvatarImageUpdateSuccess(theBitmap);
                    savedAvatarImageUpdate = null;

                }
            } else {
                Picasso.with(MSVApplication.getContext()).load(R.drawable.unknown_friend).into(target);

            }
        }
    }

    /**
     * Removes a listener from the list that onFacebookImageSuccess and onFacebookImageError
     * notify.
     */
    public void removeCallback(MSVAvatarImageUpdate callbackToRemove) {
        avatarImageUpdateCallback.remove(callbackToRemove);
    }

    /**
     * Unlike setHighscore, a song with no SongData yet is ignored here; a known song's score only
     * ever rises.
     */
    public void songFinished(String pSongIdent, int newScore) {
        SongData data = getSongData(pSongIdent);
        if (data != null) {
            int score = data.getHighscore();

            if (newScore > score) {
                data.setHighscore(newScore);
            }
        }
    }

    @Override
    public void onFacebookImageSuccess(Bitmap fbImage) {
        Log.i("RIO", "success");
        // Delivers the image to every waiting listener, then empties the list so each one is
        // notified only once.
        for (int i = 0; i < avatarImageUpdateCallback.size(); i++) {
            avatarImageUpdateCallback.get(i).onAvatarImageUpdateSuccess(fbImage);
        }
        avatarImageUpdateCallback.clear();
    }

    @Override
    public void onFacebookImageError(VolleyError err) {
        Log.i("RIO", "onFacebookImageError");

        if (err != null && err.getMessage() != null) {
            Log.i("RIO", err.getMessage());
        }

        for (int i = 0; i < avatarImageUpdateCallback.size(); i++) {
            avatarImageUpdateCallback.get(i).onAvatarImageUpdateError(new Exception("There was an error fetching the Facebook image"));
        }
        avatarImageUpdateCallback.clear();
    }

    /**
     * Returns the parsed value, or the given default when the key is missing or not a number;
     * parseDancerCard passes the current field, so a missing key leaves that field unchanged.
     */
    protected int tryParseInt(JSONObject json, String key, int defaultValue) {
        try {
            defaultValue = json.getInt(key);

        } catch (JSONException e) {

        }

        return defaultValue;
    }

    protected long tryParseLong(JSONObject json, String key, long defaultValue) {
        try {
            defaultValue = json.getInt(key);
        } catch (JSONException e) {

        }

        return defaultValue;
    }

    /**
     * Each entry's name selects a horoscope by type ordinal and sets its song count, and
     * totalSongCount is the sum, e.g. entries with totals 10 and 12 give 22. A bad entry stops the
     * loop, and the counts parsed so far are kept.
     */
    protected void parseHoroscopes(JSONObject jsonObj) {
        try {
            JSONArray jsonHoroscopes = jsonObj.getJSONArray("horoscopes");
            totalSongCount = 0;
            for (int i = 0; i < jsonHoroscopes.length(); i++) {
                JSONObject horoscope = jsonHoroscopes.getJSONObject(i);
                String horoscopeName = horoscope.getString("name");
                int songCount = horoscope.getInt("total");
                int horoscopeType = MSVHoroscope.getTypeFromString(horoscopeName).ordinal();
                horoscopes.get(horoscopeType).setSongCount(songCount);
                // The total is reset above, so parsing twice does not double it.
                totalSongCount += songCount;
            }
        } catch (JSONException e1) {

        }
    }

    /**
     * Replaces the SongData of each listed song, dropping any earlier level or completion; songs
     * not listed keep their entries. A malformed entry ends parsing at that point.
     */
    protected void parseHighscores(JSONObject jsonObj) {
        try {
            JSONArray jsonHighscores = jsonObj.getJSONArray("highscores");
            for (int i = 0; i < jsonHighscores.length(); i++) {
                JSONObject jsonHighscore = jsonHighscores.getJSONObject(i);
                String songIdent = jsonHighscore.getString("song");
                int score = jsonHighscore.getInt("score");
                int level = jsonHighscore.optInt("level", 0);
                double completed = jsonHighscore.optDouble("completed", 0);

                SongData data = new SongData(score, level, completed);
                songData.put(songIdent, data);
            }
        } catch (JSONException je) {

        }
    }

    public void parseDancerCard(JSONObject jsonObj) {

        // Read list of horoscopes
        parseHoroscopes(jsonObj);
        parseHighscores(jsonObj);

        // Key names differ from field names here, e.g. totalDances fills numTotalDances.
        averageScore = tryParseInt(jsonObj, "averageScore", averageScore);
        numTotalDances = tryParseInt(jsonObj, "totalDances", numTotalDances);
        largestDanceRoom = tryParseInt(jsonObj, "largestDanceRoom", largestDanceRoom);
        danceStreak = tryParseInt(jsonObj, "danceStreak", danceStreak);
        kcalBurned = tryParseLong(jsonObj, "kcalBurned", kcalBurned);

        // Other players take the received country; the local player keeps its own unless it is unset
        if (!uniqueId.equals(MSVPlayerState.getInstance().getUniqueId())) {
            country = jsonObj.optString("country");
        } else if (country == null || country.isEmpty()) {
            country = jsonObj.optString("country");
        }

        // globalLevel changes only when the key is present, so a card without it keeps the current
        // level.
        if (jsonObj.has("globalLevel")) {
            setGlobalLevel(jsonObj.optInt("globalLevel", 1));
        }

        // Without a challengesStats object, wins and losses stay as they were; with one, a missing
        // victories or defeats key resets that count to 0.
        try {
            JSONObject challengeStats = jsonObj.getJSONObject("challengesStats");
            challengeWins = tryParseInt(challengeStats, "victories", 0);
            challengeLosses = tryParseInt(challengeStats, "defeats", 0);
        } catch (JSONException e) {

        }

    }

    /**
     * Returns the live list, so changes made by the caller alter the profile's favourites.
     */
    public List<String> getFavorites() {
        return favoriteSongIds;
    }

    /**
     * Copies into the profile's own list, so later changes to the argument are not seen; null
     * empties the favourites.
     */
    public void setFavorites(List<String> pFavoriteSongIds) {
        favoriteSongIds.clear();
        if (pFavoriteSongIds != null) {
            favoriteSongIds.addAll(pFavoriteSongIds);
        }
    }
    
    public boolean hasFavorite(String songId) {
        return favoriteSongIds.contains(songId);
    }
    
    public int getFavoritesCount() {
        return favoriteSongIds.size();
    }

    /**
     * Per-song result; highscore and level can change, while completed is fixed when the object is
     * created.
     */
    public static class SongData {

        private int highscore;
        private int level;
        private final double completed;

        public SongData(int highscore, int level, double completed) {
            this.highscore = highscore;
            this.level = level;
            this.completed = completed;
        }

        public void setHighscore(int pHighscore) {
            highscore = pHighscore;
        }

        public int getHighscore() {
            return highscore;
        }

        public void setLevel(int pLevel) {
            level = pLevel;
        }

        public int getLevel() {
            return level;
        }

        public double getCompleted() {
            return completed;
        }
    }
}
