/*
 * Holds one player's leaderboard entry and moves it between processes through Android's Parcel.
 * The entry keeps a name, an avatar number or avatar image URL, a rank position, a score, a star
 * count derived from the score, and valid, VIP and VS flags. The static helpers parse a JSON array
 * of player objects, either building new entries numbered from a start position or overwriting
 * entries already in a list, and both pass each object through fillScoreResult. The avatar setters
 * keep number and URL consistent: setting a number clears the URL, and setting a URL chooses the
 * avatar number.
 */
package com.calranor.dance.JustDance.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the data for a player's score after
 * completing a dance and receiving results from
 * the Leaderboard.
 */
public class MSVPlayerScoreResult implements Parcelable{
	private String name;
	private int avatar;
	private int position;
	private int score;
	private int stars;
	/**
	 * Stays false until fillScoreResult parses a name and score without error, so entries built
	 * from bad JSON objects can be told apart.
	 */
	private boolean isValid = false;
	
	//when avatar is set to 'facebook', this variable stores the image url
	private String controllerAvatarUrl;
	
	private boolean isVipMember = false;
	
	private boolean isVS = false;
	
	public MSVPlayerScoreResult(){
		avatar = 1;
		isValid = false;
	}

	//-----------------------------------
	// Parcelable implementation
	//-----------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly.
        dest.writeByte((byte) (isValid ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(avatar);
        dest.writeInt(position);
        dest.writeInt(score);
        dest.writeInt(stars);
        dest.writeString(controllerAvatarUrl);
        dest.writeByte((byte) (isVipMember ? 1 : 0));
        dest.writeByte((byte) (isVS ? 1 : 0));
	}

	/**
	 * Parcelable requires this public static CREATOR field to rebuild instances through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<MSVPlayerScoreResult> CREATOR = new Parcelable.Creator<MSVPlayerScoreResult>() {
        public MSVPlayerScoreResult createFromParcel(Parcel in) {
            return new MSVPlayerScoreResult(in);
        }

        public MSVPlayerScoreResult[] newArray(int size) {
            return new MSVPlayerScoreResult[size];
        }
    };

	public MSVPlayerScoreResult(Parcel source){
        isValid = source.readByte() != 0;
        name = source.readString();
        avatar = source.readInt();
        position = source.readInt();
        score = source.readInt();
        stars = source.readInt();
        controllerAvatarUrl = source.readString();
        isVipMember = source.readByte() != 0;
        isVS = source.readByte() != 0;
	}

	//-----------------------------------
	// Accessors
	//-----------------------------------	
	public boolean isVipMember(){
		return isVipMember;
	}
	
	public void setIsVipMember(boolean isVipMember){
		this.isVipMember = isVipMember;
	}
	
	public boolean isVS(){
		return isVS;
	}
	
	public void setIsVS(boolean isVS){
		this.isVS = isVS;
	}
	
	public boolean isValid(){
		return isValid;
	}
	
	public void setIsValid(boolean isValid){
		this.isValid = isValid;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public int getAvatar(){
		return avatar;
	}
	
	public void setAvatar(int avatar){
		this.avatar = avatar;
		// Drops any image URL so a numbered avatar never keeps a stale URL.
		controllerAvatarUrl = null;
	}
	
	public int getPosition(){
		return position;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	public int getScore(){
		return score;
	}
	
	public void setScore(int score){
		this.score = score;
		int stars = getStarsFromScore(score); 
		// Stars are recomputed on every score change, so a custom star count must be set after the
		// score, not before.
		setStars(stars);
	}
	
	public int getStars(){
		return stars;
	}
	
	public static int getStarsFromScore(int score){
		// score/2000 is integer division and is truncated before floor runs; e.g. 7999 gives 3
		// stars, and 12000 gives 6, which is capped to 5.
		int stars = (int)Math.floor(score/2000);
		if(stars > 5){
			stars = 5;
		}
		return stars;
	}
	
	public void setStars(int stars){
		this.stars = stars;
	}
		
	public String getControllerAvatarUrl(){
		return controllerAvatarUrl;
	}
		
	public void setControllerAvatarUrl(String controllerAvatarUrl){
		// Only a non-null value starting with "http" is kept, and it switches the avatar to the
		// Facebook index; anything else clears the URL.
		if(controllerAvatarUrl != null && controllerAvatarUrl.startsWith("http")){
			this.controllerAvatarUrl = controllerAvatarUrl;
			avatar = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;	
		}else{
			this.controllerAvatarUrl = null;
			avatar = 0; //HACK: don't have a default
		}
	}
	

	//-----------------------------------
	// Utility
	//-----------------------------------
	public static ArrayList<MSVPlayerScoreResult> playerResultsFromJSONArray(JSONArray players, int startIndex) {
		ArrayList<MSVPlayerScoreResult> results = new ArrayList<MSVPlayerScoreResult>();
		// Handle players
		for (int i = 0; i < players.length(); i++) {
			try {
				MSVPlayerScoreResult result = new MSVPlayerScoreResult();
				JSONObject dataObject = players.getJSONObject(i);
				// fillScoreResult catches its own errors, so an object missing name or scaledScore
				// is still added, with isValid left false.
				fillScoreResult(result, dataObject);
				// Positions follow array order from startIndex, e.g. 10, 11, 12 for three objects;
				// an object that fails getJSONObject is skipped but uses up its number.
				result.setPosition(startIndex+i);
				results.add(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return results;
	}
	
	public static void replacePlayerResults(List<MSVPlayerScoreResult> results, JSONArray players, int startIndex) {
		try{
			for (int i = 0; i < players.length(); i++) {
				// The list must already hold startIndex + players.length() entries, or get throws
				// an uncaught IndexOutOfBoundsException; positions are not changed.
				MSVPlayerScoreResult result = results.get(startIndex+i);
				JSONObject dataObject = players.getJSONObject(i);
				fillScoreResult(result, dataObject);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	private static void fillScoreResult(MSVPlayerScoreResult result, JSONObject dataObject) {
		try {
			// Both required reads come first, so when name or scaledScore is missing the entry is
			// left untouched.
			String name = dataObject.getString("name");
			Integer score = dataObject.getInt("scaledScore");
			// A missing or non-numeric "avatar" falls back to FACEBOOK_AVATAR_INDEX and is then
			// read as a URL string. If the key is absent, the URL is null and avatar 0 is set.
			int avatarNumber = dataObject.optInt("avatar", MSVFacebookProfile.FACEBOOK_AVATAR_INDEX);
			if(avatarNumber == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX){
				String controllerAvatarUrl = dataObject.optString("avatar", null);
				result.setControllerAvatarUrl(controllerAvatarUrl);
			}else{
				result.setAvatar(avatarNumber);
			}
			result.setName(name);
			result.setScore(score);
			result.setIsValid(true);
			result.setIsVipMember(dataObject.optBoolean("vip", false));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
};
