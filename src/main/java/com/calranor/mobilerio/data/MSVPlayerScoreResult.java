/*
 * Holds one player's end-of-song result (name, avatar, position, score and stars) and passes it
 * between components as a Parcel. Results are built or refreshed from a JSON array of player
 * objects, and setting a score also derives the star count. The avatar index and the controller
 * avatar URL are kept apart: setting a local avatar drops the URL, and a usable URL switches the
 * avatar to the Facebook index.
 */
package com.calranor.mobilerio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVPlayerScoreResult implements Parcelable {

    private boolean isValid;
    private String name;
    private int avatar;
    private int position;
    private int score;
    private int stars;
    private String controllerAvatarUrl;

    public MSVPlayerScoreResult() {
        isValid = false;
        // A new result stays invalid and shows avatar 1 until it is filled from JSON.
        avatar = 1;
    }

    public MSVPlayerScoreResult(Parcel source) {
        // Fields are read in the same order writeToParcel writes them. Changing one order without
        // the other shifts every later field.
        isValid = source.readByte() != 0;
        name = source.readString();
        avatar = source.readInt();
        position = source.readInt();
        score = source.readInt();
        stars = source.readInt();
        controllerAvatarUrl = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isValid ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(avatar);
        dest.writeInt(position);
        dest.writeInt(score);
        dest.writeInt(stars);
        dest.writeString(controllerAvatarUrl);
    }

    public boolean isValid() {
        return isValid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
        // if we're using a local avatar, the controller one should be erased
        controllerAvatarUrl = null;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
        // Stars are always recomputed from the score, so a setStars call made before setScore is
        // overwritten.
        int stars = getStarsFromScore(score);
        setStars(stars);
    }

    public int getStars() {
        return stars;
    }

    public static int getStarsFromScore(int score) {
        // Integer division truncates before floor runs. 9,999 gives 4, 10,000 gives 5, 15,000 is
        // capped to 5, and -2,000 gives -1.
        int stars = (int) Math.floor(score / 2000);
        if (stars > 5) {
            stars = 5;
        }
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public String getControllerAvatarUrl() {
        return this.controllerAvatarUrl;
    }

    public void setControllerAvatarUrl(String url) {
        // Only strings starting with "http" are kept. Anything else, null included, clears the URL
        // and sets avatar 0.
        if (url != null && url.startsWith("http")) {
            controllerAvatarUrl = url;
            avatar = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
        } else {
            controllerAvatarUrl = null;
            avatar = 0;
        }
    }

    public static ArrayList<MSVPlayerScoreResult> playerResultsFromJSONArray(JSONArray players, int startIndex) {
        ArrayList<MSVPlayerScoreResult> results = new ArrayList<MSVPlayerScoreResult>();

        // If getJSONObject fails, that entry is skipped, but positions still come from the array
        // index: with startIndex 3 the positions run 3, 4, 5 with one missing. An object with
        // missing fields is still added, left invalid by fillScoreResult.
        for (int i = 0; i < players.length(); i++) {
            try {
                MSVPlayerScoreResult res = new MSVPlayerScoreResult();
                JSONObject player = players.getJSONObject(i);
                fillScoreResult(res, player);

                res.setPosition(startIndex + i);
                results.add(res);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    public static void replacePlayerResults(List<MSVPlayerScoreResult> existing, JSONArray players, int startIndex) {
        try {
            for (int i = 0; i < players.length(); i++) {
                // Overwrites entries in place starting at existing[startIndex], so the list must
                // already hold startIndex plus players.length() items or get throws. A JSON error
                // stops the loop and leaves the later entries unchanged. Positions are not
                // touched.
                MSVPlayerScoreResult res = existing.get(startIndex + i);
                JSONObject player = players.getJSONObject(i);
                fillScoreResult(res, player);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void fillScoreResult(MSVPlayerScoreResult res, JSONObject player) {
        try {
            String name = player.getString("name");
            Integer scaledScore = player.getInt("scaledScore");
            // When "avatar" is missing or not numeric, it falls back to the Facebook index and is
            // then read as a URL string. setControllerAvatarUrl keeps it only if it starts with
            // http.
            int avatar = player.optInt("avatar", MSVFacebookProfile.FACEBOOK_AVATAR_INDEX);

            if (avatar == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX) {
                res.setControllerAvatarUrl(player.optString("avatar", null));
            } else {
                res.setAvatar(avatar);
            }

            res.setName(name);
            res.setScore(scaledScore);
            // Set last, so a result becomes valid only when both name and scaledScore were read. A
            // missing one throws before this line, though the avatar may already have changed.
            res.isValid = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<MSVPlayerScoreResult> CREATOR = new Parcelable.Creator<MSVPlayerScoreResult>() {
        @Override
        public MSVPlayerScoreResult createFromParcel(Parcel source) {
            return new MSVPlayerScoreResult(source);
        }

        @Override
        public MSVPlayerScoreResult[] newArray(int size) {
            return new MSVPlayerScoreResult[size];
        }
    };

}
