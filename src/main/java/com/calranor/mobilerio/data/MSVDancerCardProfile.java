/*
 * Holds one player's dancer card: name, id, avatar choice, per-song high scores, per-horoscope
 * song counts and dance stats. parseDancerCard fills it from a server JSON object and clears the
 * dirty flag, while songFinished records local results and sets the flag again. Avatar images
 * reach MSVAvatarImageUpdate handlers in two ways. Built-in avatars come at once from
 * MSVAvatarCollection. The Facebook avatar is requested from the Facebook profile, and the handler
 * waits in a pending list that the success or error handler notifies in full and then empties.
 */
package com.calranor.mobilerio.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVAvatarCollection;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVDancerCardProfile implements MSVFacebookProfile.FBProfileImageCallback
{
	protected MSVFacebookProfile facebookProfile;
	
	/**
	 * Handlers waiting for the Facebook image; a handler already in here is ignored by
	 * fetchAvatarImage until the list is cleared.
	 */
	private ArrayList<MSVAvatarImageUpdate>		avatarImageUpdateCallback = new ArrayList<MSVAvatarImageUpdate>();
	protected String							uniqueId = "";
	protected int								avatarNumber = 0;
	protected String							playerName = "";
	
	protected ArrayList<MSVHoroscope>			horoscopes;
	protected HashMap<String,Integer>			highscores;
	protected int								totalSongCount = 0;
	protected int								averageScore;
	protected int								numTotalDances;
	protected int								largestDanceRoom;
	protected int								danceStreak;
	protected long								kcalBurned;

	/**
	 * This tells us if we have updated since our last .../dancercard call
	 */
	protected boolean							isDancerCardDirty = true;
	
	public MSVDancerCardProfile() 
	{
		totalSongCount = 0;
		horoscopes = new ArrayList<MSVHoroscope>();
		highscores = new HashMap<String,Integer>();
		
		// Builds one entry per Type value except the last, in ordinal order, so list index equals
		// ordinal; parseHoroscopes depends on that to find an entry.
		for (int i = 0; i < MSVHoroscope.Type.values().length - 1; i++) {
			horoscopes.add( new MSVHoroscope( MSVHoroscope.Type.values()[i] ) );
		}
	}
	
	public void setUniqueId( String uniqueId ) {
		this.uniqueId = uniqueId;
	}
	
	public void setAvatarNumber( int avatarNumber ) {
		this.avatarNumber = avatarNumber;
	}
	
	public void setPlayerName( String playerName ) {
		this.playerName = playerName;
	}
	
	public void setFacebookProfile( MSVFacebookProfile fbProfile ) {
		this.facebookProfile = fbProfile;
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
	
	public boolean isPlayerNameSet() {
		return playerName.length() > 0;
	}
	
	public boolean isAvatarNumberSet() {
		// avatarNumber starts at 0, so this is true from construction and only a negative number
		// reports unset.
		return avatarNumber >= 0;
	}

	public ArrayList<MSVHoroscope> getHoroscopes() {
		return horoscopes;
	}
	
	/**
	 * Should the dancercard data be marked to require a server update
	 * 
	 * @return true if the dancercard needs a server update
	 */
	public boolean isDancerCardDirty()
	{
		return isDancerCardDirty;
	}
	
	/***
	 * Get the highscore for a song identifier
	 * 
	 * @param songIdent The string ident for the song
	 * @return The highscore, or 0 if none is stored
	 */
	public int getHighscore( String songIdent )
	{
		Integer score = highscores.get( songIdent );
		int ret = 0;
		
		if ( score != null )
		{
			ret = score.intValue();
		}
		
		return ret;
	}
	
	/***
	 * Get the Stars for a song identifier
	 * 
	 * @param songIdent The string ident for the song
	 * @return The number of stars, at most 5
	 */
	public int getStarsForSong( String songIdent )
	{
		int score = getHighscore( songIdent );
		
		// score / 2000 is integer division and already floors, e.g. 7999 gives 3 stars and 12000
		// gives 6, capped to 5.
		return Math.min( ( int )Math.floor( score / 2000 ) ,5 );
	}
	
	/***
	 * Set the highscore for a song identifier if it beats the stored one
	 * 
	 * @param songIdent The string ident for the song
	 * @param highscore The highscore for the song
	 */
	public void setHighscore( String songIdent, int highscore )
	{
		// Only a strictly higher score replaces the stored one; an equal score leaves it
		// unchanged.
		if ( !highscores.containsKey( songIdent ) || highscore > highscores.get( songIdent ) )
		{
			highscores.put( songIdent, highscore );
		}
	}

	public HashMap<String, Integer> getHighscores() {
		return highscores;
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
	
	public void addKcalBurned( int kcalBurned ) {
		this.kcalBurned += kcalBurned;
	}
	
	public boolean hasFacebookProfile() {
		return this.facebookProfile != null;
	}
	
	public boolean hasFacebookAvatar() {
		return avatarNumber == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
	}
	
	public MSVFacebookProfile getFacebookProfile() {
		return this.facebookProfile;
	}
	
	public void setDancerCardDirty( boolean dirty )
	{
		this.isDancerCardDirty = dirty;
	}
	
	public void fetchAvatarImage(Context context, int avatarNumber, MSVAvatarImageUpdate responseHandler)
	{
		// A handler that is already pending is ignored entirely, even when a built-in avatar is
		// requested.
		if (!avatarImageUpdateCallback.contains(responseHandler)) {
			// The Facebook path needs both the Facebook index and a profile; with the index but no
			// profile the number goes to the collection lookup instead.
			if (avatarNumber == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX && facebookProfile != null) {
				avatarImageUpdateCallback.add(responseHandler);
				// Passes this object as the callback, so the result arrives in
				// onFacebookImageSuccess or onFacebookImageError.
				facebookProfile.requestProfileImage(this);
			} else {
				Bitmap bm = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
				// The handler is called before this method returns and is not stored.
				responseHandler.onAvatarImageUpdateSuccess(bm);
			}
		}
	}
	
	public void fetchAvatarImage(Context context, MSVAvatarImageUpdate responseHandler) {
		fetchAvatarImage( context, this.avatarNumber, responseHandler );
	}
	
	public void removeCallback(MSVAvatarImageUpdate responseHandler) {
		avatarImageUpdateCallback.remove(responseHandler);
	}
	
	public void songFinished( String song, int score )
	{
		// A song with no entry reads as 0, so only a positive first score is stored; the card is
		// marked dirty either way.
		int highscore = getHighscore( song );
		
		if ( score > highscore )
		{
			highscores.put( song, score );
		}
		
		this.isDancerCardDirty = true;
	}
	
	@Override
	public void onFacebookImageSuccess(Bitmap bm)
	{
		Log.i("RIO", "success");
		// Every pending handler gets the same bitmap once, then the list is cleared so later
		// requests start a new fetch.
		for (int i = 0; i < avatarImageUpdateCallback.size(); i++) {
			avatarImageUpdateCallback.get(i).onAvatarImageUpdateSuccess(bm);
		}
		
		avatarImageUpdateCallback.clear();
	}

	@Override
	public void onFacebookImageError(VolleyError e)
	{
		Log.i("RIO", "onFacebookImageError");
		if (e != null && e.getMessage() != null) {
			Log.i("RIO", e.getMessage());
		}
		
		for (int i = 0; i < avatarImageUpdateCallback.size(); i++) {
			// Each handler receives a new generic Exception; the VolleyError itself is only
			// logged, never passed on.
			avatarImageUpdateCallback.get(i).onAvatarImageUpdateError(new Exception("There was an error fetching the Facebook image"));
		}
		
		avatarImageUpdateCallback.clear();
	}
	
	/**
	 * A missing key or non-integer value returns defaultValue; parseDancerCard passes the current
	 * field, so absent keys keep the old value.
	 */
	protected int tryParseInt( JSONObject JsonObject, String key, int defaultValue )
	{
		try 
		{
			return JsonObject.getInt( key );
		} 
		catch ( JSONException e ){}
		
		return defaultValue;
	}
	
	protected long tryParseLong( JSONObject JsonObject, String key, long defaultValue )
	{
		try 
		{
			// Reads the value with getInt and widens the result to long.
			return JsonObject.getInt( key );
		} 
		catch ( JSONException e ){}
		
		return defaultValue;
	}
	
	
	protected void parseHoroscopes( JSONObject JsonDancercard )
	{
		try
		{
			JSONArray jsonHoroscopes = JsonDancercard.getJSONArray( "horoscopes" );
			// The total is reset only once the array is found; without a "horoscopes" key the old
			// counts and total stay. A bad entry stops the loop, so earlier entries stay applied
			// and the total is partial.
			this.totalSongCount = 0;
			
			for ( int i = 0 ; i < jsonHoroscopes.length() ; ++i )
			{
				JSONObject horoscope = jsonHoroscopes.getJSONObject( i );
				
				String horoscopeName = horoscope.getString( "name" );
				int songCount = horoscope.getInt( "total" );
				
				// The ordinal is used as an index into horoscopes, which relies on the
				// constructor's ordinal ordering.
				int index = MSVHoroscope.getTypeFromString( horoscopeName ).ordinal();
				
				this.horoscopes.get( index ).setSongCount( songCount );
				
				this.totalSongCount += songCount;
			}
		}
		catch ( JSONException e ){}
	}
	
	protected void parseHighscores( JSONObject JsonDancercard )
	{
		try
		{
			JSONArray jsonHighscores = JsonDancercard.getJSONArray( "highscores" );
			
			for ( int i = 0 ; i < jsonHighscores.length() ; ++i )
			{
				JSONObject jsonHighScore = jsonHighscores.getJSONObject( i );
				String song = jsonHighScore.getString( "song" );
			    int score = jsonHighScore.getInt( "score" );
			    
			    // Server scores overwrite stored ones unconditionally, unlike setHighscore; songs
			    // missing from the array keep their local scores.
			    highscores.put( song, score );
			}
		}
		catch ( JSONException e ){}
	}
	
	public void parseDancerCard( JSONObject JsonDancercard )
	{
		try
		{
			// Pretty-prints with two-space indent for the log; a failure here is only printed and
			// parsing still continues.
			Log.i("RIO", JsonDancercard.toString(2));
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		
		// Get the horoscopes
		parseHoroscopes( JsonDancercard );
		
		// Get the highscores
		parseHighscores( JsonDancercard );
		
		// Get the dance stats
		this.averageScore		= tryParseInt( JsonDancercard, "averageScore", this.averageScore );
		// Each stat falls back to its current value when the key is missing or not an integer.
		this.numTotalDances		= tryParseInt( JsonDancercard, "totalDances", this.numTotalDances );
		this.largestDanceRoom	= tryParseInt( JsonDancercard, "largestDanceRoom", this.largestDanceRoom );
		this.danceStreak		= tryParseInt( JsonDancercard, "danceStreak", this.danceStreak );
		this.kcalBurned			= tryParseLong( JsonDancercard, "kcalBurned", this.kcalBurned );
		
		// Cleared even when parts of the JSON were missing or failed to parse.
		this.isDancerCardDirty = false;
	}
}
