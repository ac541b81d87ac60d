/*
 * Holds one process-wide copy of the local player's dancer card: identity, name, avatar,
 * membership dates, purchased and unlocked songs, wallet, friends, recent players and challenges,
 * with several of these mirrored into MSVPreferences. Server data arrives in two ways. Most
 * requests register a named MSVFuncBlock callback before sending through MSVGameConnection. The
 * dancer card reply goes to a local broadcast receiver, after which parseDancerCard refreshes
 * fields and hands challenges, avatars and favorites to sub-parsers. Changes are announced to the
 * rest of the app with LocalBroadcastManager intents. Membership validity is recomputed from
 * stored strings on every query, and a Timer fires a broadcast when the time pass ends.
 */
package com.calranor.dance.JustDance.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.network.MSVFuncBlock;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVLocalNotificationManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In memory representation of the player's dancercard,
 * as well as handling interacting with the dancercard
 * like updating profile informations, friends, avatar,
 * favorites etc.
 */
public class MSVPlayerState extends MSVDancerCardProfile{
	
	/**
	 * Preference keys under which the player's data is persisted in MSVPreferences; the two public
	 * keys are also read outside this class.
	 */
	final private static String UNIQUE_ID = "rioUniqueId";
	final private static String PLAYER_NAME = "rioPlayerName";
	final private static String PLAYER_RECENT_PLAYERS = "rioRecentPlayers";
	final private static String PLAYER_AVATAR_NUMBER = "rioAvatarNumber";	
	final private static String PLAYER_EXPIRATION_DATE = "rioExpirationDate";
	final private static String PLAYER_RENEWAL_DATE = "rioRenewalDate";
	final private static String PLAYER_FULFILLS_AGE_REQ = "rioPlayerFulfillsAgeReq";
	final private static String PLAYER_KNOWN_CHALLENGES = "rioKnownChallenges";
	public final static String KEY_PLAYER_DANCED_ONCE = "rioInterstitialAdsDancedOnce";
	public final static String KEY_PLAYER_PREVIEWED_SONG_ONCE = "rioInterstitialAdsPreviewedSongOnce";
	/**
	 * Upper bound used by capPlayerName; it is static but not final, so a new value applies to
	 * every name capped afterwards.
	 */
	public static int PLAYER_NAME_MAX_LENGTH = 20;
	
	/**
	 * Created lazily by getInstance and shared by every caller, including the parsers below, which
	 * reach back through getInstance.
	 */
	private static MSVPlayerState instance = null;
	/**
	 * Overwritten from the "wallet" object's "balance" in parseDancerCard and only increased
	 * locally by addWalletBalance.
	 */
	private long walletBalance;
	/**
	 * Set by updateDancerCard and cleared by onDancerCardUpdate, so at most one getDancerCard
	 * request and receiver registration is pending at a time.
	 */
	private boolean isUpdatingDancerCard = false;
	/**
	 * Single pending callback for updateDancerCard; cleared after it is told the result or by
	 * clearCallback.
	 */
	private DancerCardUpdateCallback dancerCardUpdateCallback;
	/**
	 * Friend profiles keyed by their unique id (the server's "publicID").
	 */
	private HashMap<String, MSVDancerCardProfile> friendProfiles = new HashMap<String, MSVDancerCardProfile>();
    private MSVFacebookProfile facebookProfile;
	private String facebookId;
	private String publicID;
	/**
	 * Recent players, persisted as a JSON array under PLAYER_RECENT_PLAYERS by saveRecentPlayers
	 * and restored by loadFromPreferences.
	 */
	private MSVQueueList<MSVDancerCardProfile> recentPlayers = new MSVQueueList<MSVDancerCardProfile>();
	/**
	 * Active challenges grouped per song: parseData keys them by the challenge's song id,
	 * addChallenge by the track's song ident.
	 */
	private HashMap<String, List<MSVChallenge>> activeChallenges = new HashMap<String, List<MSVChallenge>>();
	private HashMap<String, List<MSVChallenge>> completedChallenges = new HashMap<String, List<MSVChallenge>>();
	/**
	 * Taken from the "totalRecieved" field of the last successfully read challenges object, 0 when
	 * absent.
	 */
	private int totalRecievedChallenges;
	/**
	 * Challenges whose ident was not yet in the stored known-challenge list when parsed; rebuilt
	 * on every parseChallenges call.
	 */
	private List<MSVChallenge> allNewChallenges = new ArrayList<MSVChallenge>();
	/**
	 * Songs listed in the server dancer card's "unlockedSongs"; backs isSongIdentPurchased.
	 */
	private List<String> unlockedSongs = new ArrayList<String>();
	/**
	 * Purchased songs plus songs from unlockSongs replies; backs isSongIdentUnlocked. It is null
	 * after clearUnlockSongs, which makes unlock replies be ignored until parseDancerCard creates
	 * it again.
	 */
	private List<String> currentUnlockedSongs = new ArrayList<String>();
	/**
	 * True when the last sendToServer call found the connection not ready and did not send.
	 */
	private boolean queueDancerCardUpdate;
	/**
	 * One-shot payload: getLevelUpData hands it out once and clears it.
	 */
	private JSONObject levelUpData;
	/**
	 * When true, notifyExpirationUpdate also resets the stored "rioIsVIP" flag.
	 */
	private boolean didCheckVIPStatus = false;
	/**
	 * Timer that calls notifyExpirationUpdate at the time pass expiry; replaced on each
	 * scheduleExpirationTimer call.
	 */
	private Timer expirationTimer;
	/**
	 * Pending reply handlers. Keeping a reference lets requestRecentPlayers and requestFriends
	 * destroy an older pending block before registering a new one, and each block clears its own
	 * field when it completes.
	 */
	private MSVFuncBlock refreshFuncBlock;
	private MSVFuncBlock challengesFuncBlock;
	private MSVFuncBlock highscoresFuncBlock;
	private MSVFuncBlock friendsFuncBlock;
	/**
	 * Only ever set to true, by parseDancerCard when a wallet transaction ends in "bundle".
	 */
	private boolean hasBoughtJD2016 = false;
    private MSVFuncBlock unlockSongsFuncBlock;
    private MSVDailyQuest dailyQuest;
	private MSVAfterDanceData afterDance;
	
    /**
     * Told true after a dancer card reply was parsed, false when parsing raised a JSONException.
     */
    public interface DancerCardUpdateCallback {
		void onDancerCardUpdated(boolean success);
	}
	
	/**
	 * Returns the live list; parseChallenges and clearAllNewChallenges replace rather than empty
	 * it, so a list obtained earlier keeps its contents.
	 */
	public List<MSVChallenge> getAllNewChallenges() {
		return allNewChallenges;
	}
	
	/**
	 * Assigns a fresh list instead of clearing, so a list already handed out by
	 * getAllNewChallenges is left intact.
	 */
	public void clearAllNewChallenges() {
		allNewChallenges = new ArrayList<MSVChallenge>();
	}
	
	/**
	 *  Schedules a timer that calls notifyExpirationUpdate when the time pass expires.
	 *  No timer is scheduled if there is no valid expiration date.
	 */
	public void scheduleExpirationTimer() {

		// cancel any previously scheduled timer
		if (expirationTimer != null) {
			expirationTimer.cancel();
			expirationTimer = null;
		}

		// create the task (code) to be executed when the timer timeouts
		TimerTask expirationTask = new TimerTask() {
			@Override
			public void run() {
				MSVPlayerState.this.notifyExpirationUpdate();
			}
		};
		
		// getTimeExpirationDate already returns null for a missing, unparsable or past date, so an
		// expired pass schedules nothing and only the old timer is cancelled.
		Date expirationDate = this.getTimeExpirationDate();

		if (expirationDate != null) {
			// schedule on the expirationDate timepass
			expirationTimer = new Timer();
			// Timer runs the task on its own background thread, so notifyExpirationUpdate is
			// called off the main thread at the offset-adjusted expiry time.
			expirationTimer.schedule(expirationTask, expirationDate);
		}
	}

	/*
	* Broadcasts a membership status update.
	* Resets the stored VIP flag only if the VIP status was checked previously.
	*/
	public void notifyExpirationUpdate() {
		
		// cancel timer if fired and continue
		if (expirationTimer != null) {
			// When reached from the timer task this cancels the Timer that is running it, ending
			// its thread; when called directly it drops any pending expiry.
			expirationTimer.cancel();
			expirationTimer = null;
		}
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		// Same action that setTimeExpirationDate, setTimeRenewalDate and parseDancerCard send, so
		// listeners recheck hasMembership on any of them.
		bm.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
		if (didCheckVIPStatus)
			MSVPreferences.getInstance().setBoolean("rioIsVIP", false);
	}
	
	/**
	 * Lazily creates the instance on the first call; every later call returns that same object.
	 */
	public static MSVPlayerState getInstance() {
		if(instance == null)
			instance = new MSVPlayerState();
		
		return instance;
	}
	
	public boolean hasBoughtJD2016() {
		return hasBoughtJD2016;
	}

	/**
	 * Restores unique id, name, recent players and avatar number from preferences, resets friends,
	 * and registers the unlockSongs reply handler, which exists only after this method has run.
	 */
	public void loadFromPreferences() {
		
		uniqueId = MSVPreferences.getInstance().getString(UNIQUE_ID);
		playerName = MSVPreferences.getInstance().getString(PLAYER_NAME);
		// Friends are not persisted here, so they stay empty until requestFriends or
		// setFriendProfiles fills them.
		friendProfiles = new HashMap<String, MSVDancerCardProfile>();
		
		String recentPlayersString = MSVPreferences.getInstance().getString(PLAYER_RECENT_PLAYERS);
		if(recentPlayersString == ""){
			if(recentPlayers == null){
				recentPlayers = new MSVQueueList<MSVDancerCardProfile>();
			}
		}else{
			try {
				// If the stored string is not a JSON array the exception is swallowed before
				// clear, so the in-memory list stays as it was; a bad entry later keeps only the
				// profiles added before it.
				JSONArray recentPlayersArray = new JSONArray(recentPlayersString);
				if(recentPlayers == null){
					recentPlayers = new MSVQueueList<MSVDancerCardProfile>();
				}
				// Cleared first so reloading does not duplicate entries already in memory.
				recentPlayers.clear();
				for(int i = 0; i < recentPlayersArray.length(); i++){
					MSVDancerCardProfile dancer = new MSVDancerCardProfile();
					recentPlayersArray.getJSONObject(i);
					dancer.fromJSON(recentPlayersArray.getJSONObject(i));
					recentPlayers.add(dancer);
				}
			} catch (JSONException e) {
				
			}
		}
		
		// Reply handler for "unlockSongs" replies. It rebuilds currentUnlockedSongs from the
		// purchased songs plus the reply's "songs" and broadcasts "kNotifUnlockSongsUpdated" only
		// when the set changed.
		unlockSongsFuncBlock = new MSVFuncBlock("unlockSongs", false, new MSVFuncBlock.MSVFuncBlockCallback() {

			@Override
			public void onFuncBlockCompletion(Intent intent) {
	    		
	    		MSVJSONEvent event = intent.getParcelableExtra("data");
	    		JSONObject jsonObject = event.getJSONObject();
	    		// After clearUnlockSongs the list is null and the reply is dropped without a
	    		// broadcast.
	    		if(currentUnlockedSongs == null){
	    			return;
	    		}
	    		// Snapshot of the previous set, needed to detect both added and removed songs
	    		// after the rebuild below.
	    		List<String> oldUnlocked = new ArrayList<String>(currentUnlockedSongs);
	    		// Rebuilt from unlockedSongs, so songs from an earlier unlock reply that are
	    		// absent from this one drop out.
	    		currentUnlockedSongs.clear();
	    		currentUnlockedSongs.addAll(unlockedSongs);
	    		boolean unlockedNewSong = false;
	    		JSONArray songsArray = jsonObject.optJSONArray("songs");
	    		
	    		if(songsArray != null){
	    			for(int i = 0; i < songsArray.length(); i++){
	    				String song = songsArray.optString(i);
	    				
	    				if(!currentUnlockedSongs.contains(song)){
	    					currentUnlockedSongs.add(song);
	    				}
	    				// Any song in the reply that was not in the previous set counts as new.
	    				if(!unlockedNewSong && !oldUnlocked.contains(song)){
	    					unlockedNewSong = true;
	    				}
	    			}
	    			// Catches removals with no additions. For example, old {a,b,c}, purchased {a}
	    			// and reply {b} give the new set {a,b}: no new song, but size 2 differs from
	    			// 3, so the broadcast is still sent. Without a "songs" array no broadcast is
	    			// sent even if the set shrank.
	    			if(!unlockedNewSong && currentUnlockedSongs.size() != oldUnlocked.size()){
	    				unlockedNewSong = true;
	    			}
	    		}
	    		if(unlockedNewSong){
	    			LocalBroadcastManager.getInstance(MSVApplication.getContext())
	    					.sendBroadcast(new Intent("kNotifUnlockSongsUpdated"));
	    		}
	    		
			}
			
		});
		
		try {
			// setAvatar stores the number as a string; a missing or non-numeric value throws
			// NumberFormatException and leaves avatarNumber unchanged.
			avatarNumber = Integer.parseInt(MSVPreferences.getInstance().getString(PLAYER_AVATAR_NUMBER));
			
		} catch (NumberFormatException e) {}
	}
	
	/**
	 * True when at least one song has an entry in activeChallenges.
	 */
	public boolean hasActiveChallenges(){
		if(activeChallenges == null || activeChallenges.size() == 0){
			return false;
		}
		
		return true;
	}
	
	public long getWalletBalance() {
        return walletBalance;
	}
	
	/**
	 * Only the local value changes; the next parseDancerCard that carries a "wallet" object
	 * overwrites it.
	 */
	public void addWalletBalance(int aToAdd) {
        walletBalance += aToAdd;
    }
	
	/**
	 * Counts songs, not challenges: two challenges on one song give 1 here but 2 from
	 * totalChallengesCount.
	 */
	public int getActiveChallengesCount() {
        return activeChallenges == null ? 0 : activeChallenges.size();
    }
    
    /**
     * Returns the map's live values view, which parseChallenges later replaces with a new map's
     * view.
     */
    public Collection<List<MSVChallenge>> getActiveChallengesList() {
        return activeChallenges == null ? new ArrayList<List<MSVChallenge>>() : activeChallenges.values();
    }
    
    /**
     * Copies the song keys into a new list, so callers can modify it without touching the map.
     */
    public ArrayList<String> getActiveChallengesKeys() {
        ArrayList<String> returnKeys = new ArrayList<String>();
        
        for(String type : activeChallenges.keySet()){
        	returnKeys.add(type);
        }
        
        return returnKeys;
    }
	
	/**
	 * Never returns null.
	 * @param songID
	 * @return the active challenges for the song, or an empty list
	 */
	public List<MSVChallenge> getActiveChallengesFromSongID(String songID) {
        // Returns the stored list itself when present, so changes made by the caller show up in
        // the player state.
        return (activeChallenges != null && activeChallenges.containsKey(songID)) ?
            activeChallenges.get(songID) : new ArrayList<MSVChallenge>();
    }
	
	/**
	 * Return true if we have active challenges for the song.
	 * @param songID
	 */
	public boolean hasActiveChallengesFromSongID(String songID) {
        return (activeChallenges != null && activeChallenges.containsKey(songID));
    }

    public Collection<List<MSVChallenge>> getCompletedChallengesList() {
        return completedChallenges == null ? new ArrayList<List<MSVChallenge>>() : completedChallenges.values();
    }
	
	
	@Override
	public void setUniqueId(String aUniqueId) 
	{
		super.setUniqueId(aUniqueId);
		// Read before the write below; reading afterwards would always see the new id and the
		// first-time broadcast could never be sent.
		boolean hadUniqueIdBefore = MSVPreferences.getInstance().getString(UNIQUE_ID).length() > 0;
		MSVPreferences.getInstance().setString(UNIQUE_ID, uniqueId);
		// "kNotifGotUniqueId" is sent only when the stored id was empty and the new one is
		// non-empty.
		if (!hadUniqueIdBefore && aUniqueId != null && aUniqueId.length() > 0) {
			// uniqueId is set for the first time
			LocalBroadcastManager.getInstance(MSVApplication.getContext())
					.sendBroadcast(new Intent("kNotifGotUniqueId"));
		}
	}
	
	@Override
	public void setPlayerName(String aPlayerName) 
	{
		// Capped before the base class stores it, and the stored field is then persisted under
		// PLAYER_NAME.
		super.setPlayerName(MSVPlayerState.capPlayerName(aPlayerName));
		MSVPreferences.getInstance().setString(PLAYER_NAME, playerName);
	}
	
	public static boolean doesPlayerFulFillAgeRequirement() {
		return MSVPreferences.getInstance().getBoolean(PLAYER_FULFILLS_AGE_REQ);
	}
	
	public static void setPlayerFulfillsAgeRequirement(boolean aFulFills) {
		MSVPreferences.getInstance().setBoolean(PLAYER_FULFILLS_AGE_REQ, aFulFills);
	}
	
	/**
	 * A name over the limit is first cut at its first space, then hard-truncated. For a
	 * 26-character name whose first space is at index 9, the first 9 characters remain. A
	 * 25-character name with no space, or one starting with a space (index 0 is not > 0), becomes
	 * its first 20 characters. Null becomes the empty string.
	 */
	public static String capPlayerName(String name) {
        if (name == null) return "";
        if (name.length() > PLAYER_NAME_MAX_LENGTH) {
            int index = name.indexOf(" ");
            if (index > 0) name = name.substring(0, index);
        }
        
        if (name.length() > PLAYER_NAME_MAX_LENGTH) {
            name = name.substring(0, PLAYER_NAME_MAX_LENGTH);
        }
        return name;
    }
	
	 @Override
	 public void setAvatar(Object avatar) {
	        super.setAvatar(avatar);
	        
	        // Only numeric avatars are persisted; other avatar objects, such as those read from
	        // server JSON, exist only in memory.
	        if (avatar instanceof Integer) {
	               
	                MSVPreferences.getInstance().setString(PLAYER_AVATAR_NUMBER, String.valueOf(avatar));
	        }
	 }
	
	/**
	 * Set the expirationDate of timepass
	 * @param timeDate
	 */
	public void setTimeExpirationDate(long timeDate)
    {
        // The raw server value is stored, and getTimeExpirationDate applies the server time offset
        // when reading it back.
        MSVPreferences.getInstance().setString(PLAYER_EXPIRATION_DATE, String.valueOf(timeDate));
        // Broadcast and VIP flag happen only if the stored date is still in the future after the
        // offset is applied.
        if(this.getTimeExpirationDate() != null)
        {
            LocalBroadcastManager.getInstance(MSVApplication.getContext())
                    .sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
            // Mark the player as VIP while the expiration date is valid.
            MSVPreferences.getInstance().setBoolean("rioIsVIP", true);
        }
	 
	    // Always rescheduled, which also cancels an old timer when the new date is already past.
	    this.scheduleExpirationTimer();
    }
	
	 /***
	 * The stored expiration date is shifted by the server time offset.
	 *
	 * @return the expirationDate or NULL if invalid or expired
	 */
	public Date getTimeExpirationDate()
    {
        // Recomputed on each call. For example, a stored 1000 with a server offset of 500 gives
        // 1500 ms, which is returned if it is not before now; a date equal to now still counts as
        // valid. Long.valueOf on a missing or non-numeric string throws and yields null.
        String timeExpirationDateString = MSVPreferences.getInstance().getString(PLAYER_EXPIRATION_DATE);
        try
        {
            long value = Long.valueOf(timeExpirationDateString);
            Date date = new Date(value); // server expirationDate
            Date currentDate = new Date();
          //Apply timeOffset returned by Server
            date = new Date(date.getTime() + MSVGameConnection.getInstance().getServerTimeOffset());
            
            if(date.getTime() - currentDate.getTime() >= 0) {
            	return date;
            }
            else {
                return null;
            }
            
        }catch (Exception e){
            return null;
        }
    }
	
	/**
	 * Mirrors setTimeExpirationDate with the renewal key, but schedules no timer, so a renewal
	 * date that lapses is only seen on a later query.
	 */
	public void setTimeRenewalDate(long renewalDate)
    {
        MSVPreferences.getInstance().setString(PLAYER_RENEWAL_DATE, String.valueOf(renewalDate));
        if(this.getTimeRenewalDate() != null)
        {
            LocalBroadcastManager.getInstance(MSVApplication.getContext())
                    .sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));

            // Mark the player as VIP while the renewal date is valid.
            MSVPreferences.getInstance().setBoolean("rioIsVIP", true);
        }
    }
	
	/**
	 * Same offset and future-only rule as getTimeExpirationDate, applied to the renewal date.
	 */
	public Date getTimeRenewalDate()
    {
        String renewalDateString = MSVPreferences.getInstance().getString(PLAYER_RENEWAL_DATE);
        try
        {
            long value = Long.valueOf(renewalDateString);
            Date date = new Date(value); // server renewal date
            Date currentDate = new Date();
          //Apply timeOffset returned by Server
            date = new Date(date.getTime() + MSVGameConnection.getInstance().getServerTimeOffset());
            
            if(date.getTime() - currentDate.getTime() >= 0) {
                return date;
            }
            else {
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }
	
	/**
	 * Query stored renewal date to find out if the player has the subscription.
	 * // see getTimeRenewalDate
	 * @return true if the player has a valid subscription
	 */
	public boolean hasSubscription()
    {
        return this.getTimeRenewalDate() != null;
    }
	
	/**
	 * Query stored expiration date to find out if the player has a timepass.
	 * // see getTimeExpirationDate
	 * @return true if the player has a valid timepass
	 */
	public boolean hasTimepass()
    {
        return this.getTimeExpirationDate() != null;
    }

    /***
     * True if any form of membership (subscription, timepass) exists
     */
    public boolean hasMembership() {
        // Each getter rereads preferences and compares against the current clock, so the answer
        // can change without any setter being called.
        return this.getTimeExpirationDate() != null
                || this.getTimeRenewalDate() != null;
    }

	/**
	 * True when the last sendToServer call found the connection closed or the hello not yet
	 * received.
	 */
	public boolean hasQueuedDancerCardUpdate() 
	{
		return queueDancerCardUpdate;
	}

	public void setDidCheckVIPStatus(boolean aBool) {
		didCheckVIPStatus = aBool;
	}
	
	/**
	 * Setting the list to null also makes isSongIdentUnlocked false for every song and makes
	 * unlock replies be ignored, until parseDancerCard builds the list again.
	 */
	public void clearUnlockSongs() {
		if(currentUnlockedSongs != null){
			currentUnlockedSongs.clear();
			currentUnlockedSongs = null;
		}
	}
	
	/**
	 * Merges the current unlocked songs into the caller's list in place, skipping ones already
	 * present; does nothing when either list is null.
	 */
	public void addUnlockedSongs(List<String> aUnlockedSongs) {
		if ((currentUnlockedSongs != null) && (aUnlockedSongs != null)){
			for (String song : currentUnlockedSongs) {
				if (!aUnlockedSongs.contains(song)) {
					aUnlockedSongs.add(song);
				}	
			}
		}
	}

	/**
	 * Purchased means listed in the server dancer card; unlocked, below, also includes songs from
	 * unlockSongs replies.
	 */
	public boolean isSongIdentPurchased(String aSongIdent) 
	{
		return unlockedSongs == null ? false : unlockedSongs.contains(aSongIdent);
	}
	
	public boolean isSongIdentUnlocked(String aSongIdent) 
	{
		return currentUnlockedSongs == null ? false : currentUnlockedSongs.contains(aSongIdent);
	}

	public void sendToServer() 
	{
		// Sends only when the socket is open and the hello was received; otherwise the update is
		// flagged in queueDancerCardUpdate.
		if (MSVGameConnection.getInstance().isOpen() && 
				MSVServerConnectionManager.getInstance().getHelloReceived()) {
			queueDancerCardUpdate = false;
			MSVGameConnection.getInstance().send(MSVFuncFactory.createUpdateDancercardObject(this));
		}
		else {
			queueDancerCardUpdate = true;
		}
		
		// Called in both branches, so preference writes made by the setters are committed even
		// when the update is not sent.
		MSVPreferences.getInstance().commit();
	}

	/**
	 * @return the facebookProfile
	 */
	public MSVFacebookProfile getFacebookProfile() {
		return facebookProfile;
	}

	/**
	 * @param aFacebookProfile the facebookProfile to set
	 */
	public void setFacebookProfile(MSVFacebookProfile aFacebookProfile) {
		Log.d("MSVPlayerState", "setFacebookProfile");
		facebookProfile = aFacebookProfile;
        // Broadcast on every call, including when a null profile is set.
        LocalBroadcastManager.getInstance(MSVApplication.getContext())
                .sendBroadcast(new Intent("kNotifFacebookProfileChanged"));
	}
	
	public int getTotalRecievedChallenges(){
		return totalRecievedChallenges;
	}

	public void setPublicID(String pID){
		publicID = pID;
	}
	
	public String getPublicID(){
		return publicID;
	}
	
	public void addRecentPlayer(MSVDancerCardProfile player){
		// Not persisted here; saveRecentPlayers must be called to keep the change in preferences.
		recentPlayers.enqueue(player);
	}
	
	public interface MSVRequestRecentPlayersCompletionCallback {
        void onRequestRecentPlayersCompletion(List<MSVDancerCardProfile> recentPlayers);
    }
	
	/**
	 * Refreshes recent players from the server by their ids. An older pending request's block is
	 * destroyed, so only the newest reply is handled. The block is registered before sending so
	 * the reply cannot arrive unhandled.
	 */
	public void requestRecentPlayers(final MSVRequestRecentPlayersCompletionCallback callback){
		if(refreshFuncBlock != null){
			refreshFuncBlock.destroyBlock();
			refreshFuncBlock = null;
		}
		
		refreshFuncBlock = new MSVFuncBlock("avatars", true, new MSVFuncBlock.MSVFuncBlockCallback() {
			@Override
			public void onFuncBlockCompletion(Intent intent) {
				MSVJSONEvent event = intent.getParcelableExtra("data");
			    JSONObject jsonObject = event.getJSONObject();
				
			    
				try {
					// The reply's "avatars" array replaces recentPlayers in server order, and
					// players missing from it are dropped. On a JSONException the old list is kept
					// and still passed to the callback.
					JSONArray avatars = jsonObject.getJSONArray("avatars");
					MSVQueueList<MSVDancerCardProfile> refreshedProfiles = new MSVQueueList<MSVDancerCardProfile>();
					
					for(int i = 0; i < avatars.length(); i++){
						JSONObject profileData = avatars.getJSONObject(i);
						MSVDancerCardProfile profile = new MSVDancerCardProfile();
						profile.setUniqueId(profileData.getString("publicID"));
						profile.setPlayerName(profileData.getString("pName"));
						profile.setAvatar(profileData.get("avatar"));
						profile.setGlobalLevel(profileData.getInt("globalLevel"));
						profile.setCountry(profileData.getString("country"));
						refreshedProfiles.add(profile);
					}
					
					recentPlayers = refreshedProfiles;
					saveRecentPlayers();
					
				} catch (JSONException e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
				
				if(callback != null){
					callback.onRequestRecentPlayersCompletion(recentPlayers);
				}
				
				refreshFuncBlock = null;
			}
		});
		
		ArrayList<String> ids = new ArrayList<String>();
		for(MSVDancerCardProfile dancerCard : recentPlayers){
			ids.add(dancerCard.getUniqueId());
		}
		
		// With no recent players no request is sent: the block just registered is destroyed and
		// the callback gets the current list at once.
		if(ids.size() > 0){
			MSVGameConnection.getInstance().send(MSVFuncFactory.createGetAvatars(ids));
		}else{
			if(refreshFuncBlock != null){
				refreshFuncBlock.destroyBlock();
				refreshFuncBlock = null;
			}
			if(callback != null){
				callback.onRequestRecentPlayersCompletion(recentPlayers);
			}
		}
	}
	
	public boolean hasRecentPlayer(String pID){
		for(MSVDancerCardProfile profile : recentPlayers){
			if(profile.getUniqueId().equals(pID)){
				return true;
			}
		}
		return false;
	}
	
	public MSVDancerCardProfile getRecentPlayer(String pID){
		for(MSVDancerCardProfile profile : recentPlayers){
			if(profile.getUniqueId().equals(pID)){
				return (MSVDancerCardProfile) profile;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a new list without every entry whose id matches, so duplicates are removed too; the
	 * result is not persisted here.
	 */
	public boolean removeRecentPlayer(String pID) {
	    MSVQueueList<MSVDancerCardProfile> recent = new MSVQueueList<MSVDancerCardProfile>();
	    boolean didRemove = false;
	    
	    for (MSVDancerCardProfile profile : recentPlayers) {
	        if (profile.getUniqueId().equals(pID)) {
	            didRemove = true;
	        } else {
	            recent.add(profile);
	        }
	    }
	    
	    recentPlayers = recent;
	    
	    return didRemove;
	}
	
	public void saveRecentPlayers(){
		// A null or empty list writes nothing, leaving whatever array was stored before.
		if (recentPlayers != null && recentPlayers.size() != 0){
			JSONArray recentPlayersArray = new JSONArray();
			for(MSVDancerCardProfile profile : recentPlayers){
				recentPlayersArray.put(profile.toJSON());
			}
		
			MSVPreferences.getInstance().setString(PLAYER_RECENT_PLAYERS, recentPlayersArray.toString());
		}
	}
	
	public void addChallenge(MSVChallenge challenge){
		// Keyed by the track's song ident from MSVSongCollection rather than the challenge's raw
		// song id. Nothing is persisted or broadcast.
		MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(challenge.getSongId());
		List<MSVChallenge> entries = activeChallenges.get(track.getSongIdent());
		if(entries == null){
			entries = new ArrayList<MSVChallenge>();
		}
		
		entries.add(challenge);
		activeChallenges.put(track.getSongIdent(), entries);
	}

	@Override
	public int getChallengeWins() 
	{
		return super.getChallengeWins();
	}
	
	public void addFriend(MSVDancerCardProfile friendDancerCardProfile, boolean sendToServer) 
	{
        String id = friendDancerCardProfile.getUniqueId();
        
        // For a known friend only name and avatar are copied onto the stored profile, so other
        // fields of the incoming profile are dropped.
        if (friendProfiles.containsKey(id)) {
            Log.d("MSVPlayerState", "Already have friend");
            MSVDancerCardProfile friendProfile = friendProfiles.get(id);
            friendProfile.setPlayerName(friendDancerCardProfile.getPlayerName());
            friendProfile.setAvatar(friendDancerCardProfile.getAvatar());
        } else {
            // A friend arriving from the server list (sendToServer false) is removed from recent
            // players, and the recent list is persisted only when something was removed.
            if(!sendToServer && removeRecentPlayer(id)) {
                saveRecentPlayers();
            }
            
            Log.d("MSVPlayerState", "Adding friend");
            friendProfiles.put(id, friendDancerCardProfile);
        }
        
        // The add-friend request is sent for this single id whether or not the friend was already
        // known.
        if (sendToServer) {
            List<String> ids = new ArrayList<String>();
            ids.add(id);
            
            MSVGameConnection.getInstance().send(MSVFuncFactory.createAddFriendsObject(ids));
        }
	}
	
	public boolean hasFriend(String pID) {
		return friendProfiles.containsKey(pID);
	}

	public void setFriendProfiles(HashMap<String, MSVDancerCardProfile> dancerCards) 
	{
		// Stores the caller's map itself as the friend map.
		friendProfiles = dancerCards;
	}
	
	public HashMap<String, MSVDancerCardProfile> getFriendProfiles() {
		return friendProfiles;
	}
	
	public void setLevelUpData(JSONObject data){
		levelUpData = data;
	}
	
	public JSONObject getLevelUpData(){
		// One-shot read: the second call returns null until setLevelUpData is called again.
		JSONObject data = levelUpData;
		levelUpData = null;
		return data;
	}
	
	/**
	 * Returns false and ignores the callback while a request is already pending. The receiver is
	 * registered before the request is sent, so the "getDancerCard" reply cannot be missed. The
	 * request uses the current uniqueId.
	 */
	public boolean updateDancerCard(DancerCardUpdateCallback callback) 
	{
		boolean result = false;
		
		if (isUpdatingDancerCard == false) 
		{
			isUpdatingDancerCard = true;
			dancerCardUpdateCallback = callback;
			LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onDancerCardUpdate, new IntentFilter("getDancerCard"));
			JSONObject getRequest = MSVFuncFactory.createGetDancerCardObject(uniqueId);
			MSVGameConnection.getInstance().send(getRequest);
			result = true;
		}
		
		return result;
	}
	
	public void clearCallback(){
		// A reply still pending after this clears the busy flag, but it is not parsed.
		dancerCardUpdateCallback = null;
	}
	
	public void fetchAvatarImage(int avatarNumber, MSVAvatarImageUpdate callback)
	{
		// Facebook avatars are loaded asynchronously, so the callback is kept until the image arrives;
		// other avatars are taken from the avatar collection right away.

		if ( (avatarImageUpdateCallback.contains(callback)) == false) 
		{
			// The facebook avatar index without a facebook profile falls through to the avatar
			// collection lookup.
			if (avatarNumber == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX && this.facebookProfile != null) {
				avatarImageUpdateCallback.add(callback);
				facebookProfile.requestProfileImage(this);
			} else {
				Bitmap bm = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
				callback.onAvatarImageUpdateSuccess(bm);
			}
		}
		
	}
	
	@Override
	public void fetchAvatarImage(MSVAvatarImageUpdate callback)
	{
		// Does nothing when no avatar number is known, so the callback is never called.
		if (avatarNumber != null) {
			fetchAvatarImage(avatarNumber.intValue(), callback);
		}
	}
	
	/**
	 * Unregisters and clears the busy flag before parsing, so a failed parse still lets
	 * updateDancerCard start a new request. If the callback was cleared (clearCallback), the
	 * response is dropped unparsed. On a JSONException the callback is told of the failure and cleared.
	 */
	private BroadcastReceiver onDancerCardUpdate = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	Log.i("RIO", "Got dancer card update");
	        // Unregistered first so each updateDancerCard call handles exactly one reply.
	        LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onDancerCardUpdate);
	        isUpdatingDancerCard = false;
	        
	        if (dancerCardUpdateCallback != null) 
	        {
			    MSVJSONEvent event = intent.getParcelableExtra("data");
			    
			    try 
			    {
					JSONObject dancerObject = event.getJSONObject();
					JSONObject dancerCardObject = dancerObject.getJSONObject("dancercard");
					String fbProfileId = dancerCardObject.optString("facebookId", "");
					
					// Pushes the local dancer card back when the server's facebook id disagrees
					// with the local profile in any of three ways: local profile but empty server
					// id, server id but no local profile, or two different ids. The send happens
					// before parsing, so it carries the pre-parse local state.
					if ((MSVPlayerState.this.facebookProfile == null && fbProfileId.length() > 0) ||
						(MSVPlayerState.this.facebookProfile != null && fbProfileId.length() == 0) ||
						(MSVPlayerState.this.facebookProfile != null && 
							!MSVPlayerState.this.facebookProfile.getProfileId().equals(fbProfileId)))
					{
						// Send to the server
						MSVGameConnection.getInstance().send(
							MSVFuncFactory.createUpdateDancercardObject(MSVPlayerState.this));
					}
					
					MSVPlayerState.this.parseDancerCard((JSONObject) dancerCardObject);
					
					if(dancerCardUpdateCallback != null) 
					{
					    dancerCardUpdateCallback.onDancerCardUpdated(true);
					    dancerCardUpdateCallback = null;// Clean up callback
					}
					
					// Notifications are set up only after a successful parse.
					MSVLocalNotificationManager.getInstance().setupNotifications();
					
			    } catch (JSONException e) {
			    	if(dancerCardUpdateCallback != null) 
			    	{
			    		dancerCardUpdateCallback.onDancerCardUpdated(false);
			    		dancerCardUpdateCallback = null;
			    	}
			    }
	        }
	    }
    };
    
    public boolean hasFacebookProfile() {
    	return this.facebookProfile != null;
    }
    
    public void setFacebookId(String facebookId) {
    	this.facebookId = facebookId;
    }
    
    public String getFacebookId() {
    	return this.facebookId;
    }
    
    /**
     * Determines if user has facebook avatar
     */
    public boolean hasFacebookAvatar() {
    	return this.avatarNumber == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
    }
    
	@Override
	public void parseDancerCard(JSONObject jsonObj)
	{
		// The base class reads the shared profile fields first; the player-only fields below are
		// layered on top, and the order of the expiration and renewal setters matters because each
		// one broadcasts and expiration reschedules the timer.
		super.parseDancerCard(jsonObj);
		
		JSONArray jsonUnlockedSongs = jsonObj.optJSONArray("unlockedSongs");
		// Cleared every time, so purchased songs always match the latest dancer card.
		unlockedSongs.clear();
		
		if (jsonUnlockedSongs != null){
			// A non-empty server list discards songs from earlier unlock replies; an empty or
			// absent list keeps currentUnlockedSongs as it was.
			if(jsonUnlockedSongs.length() > 0){
				currentUnlockedSongs = new ArrayList<String>(jsonUnlockedSongs.length());	
			}
			
			for (int i=0; i<jsonUnlockedSongs.length(); i++){
				unlockedSongs.add(jsonUnlockedSongs.optString(i));
			}
		}
		
		// For example, current {x} from an unlock reply and server [] leave {x}; server [a,b]
		// resets current to an empty list, which is then filled as a copy {a,b}.
		if(currentUnlockedSongs == null || currentUnlockedSongs.size() == 0){
			currentUnlockedSongs = new ArrayList<String>(unlockedSongs);
		}else{
			for(String songIdent : unlockedSongs){
				if(!currentUnlockedSongs.contains(songIdent)){
					currentUnlockedSongs.add(songIdent);
				}
			}
		}
		
		// Null when the dancer card has no "facebookId".
		facebookId = jsonObj.optString("facebookId", null);
		
		JSONObject walletData = jsonObj.optJSONObject("wallet");
		if (walletData != null) {
			walletBalance = walletData.optLong("balance", 0);
			JSONArray walletHistory = walletData.optJSONArray("history");
			if (walletHistory != null) {
				JSONObject lastTransactionObj;
				String productID;
				String[] productIDArray;
				
				for (int i=0; i<walletHistory.length(); i++) {
					lastTransactionObj = walletHistory.optJSONObject(i);
					productID = lastTransactionObj.optString("transaction");
					
					if (!productID.isEmpty()) {
						
						// Splits on a literal dot, so "com.game.bundle" and a plain "bundle" both
						// end in "bundle" and set the flag; the loop stops at the first match.
						productIDArray = productID.split("\\.");
						
						if (productIDArray.length > 0 &&
						    productIDArray[productIDArray.length - 1].equalsIgnoreCase("bundle")) {
							hasBoughtJD2016 = true;
							break;
						}
					}
				}
			}
		}
		// The global level is changed only when the key is present; a non-integer value falls back
		// to 1.
		if (jsonObj.has("globalLevel"))
			setGlobalLevel(jsonObj.optInt("globalLevel", 1));
		// Present dates go through the setters, which store them, may broadcast and set
		// "rioIsVIP", and, for expiration, reschedule the timer.
		if (jsonObj.has("expiration")) {
			setTimeExpirationDate(jsonObj.optLong("expiration"));
		}
		if (jsonObj.has("renewalDate")) {
			setTimeRenewalDate(jsonObj.optLong("renewalDate"));
		}
		
		parseAvatars(jsonObj);
		parseChallenges(jsonObj);
		parseFavorites(jsonObj);

		// Notify listeners when there is no valid membership
		if(getTimeExpirationDate() == null && getTimeRenewalDate() == null) {
			LocalBroadcastManager.getInstance(MSVApplication.getContext())
					.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
		}

	}
	
	/**
	 * Each id in "unlockedAvatars" is unlocked in the shared collection with false passed as
	 * given; a non-integer entry is logged and skipped without stopping the loop.
	 */
	private void parseAvatars(JSONObject jsonObj) {
		//Add avatars to manager
		JSONArray jsonUnlockedAvatars = jsonObj.optJSONArray("unlockedAvatars");
		if (jsonUnlockedAvatars != null)
		{
			MSVAvatarCollection collection = MSVAvatarCollection.getInstance();
			int n = jsonUnlockedAvatars.length();
			for (int i = 0; i < n; i++ )
			{
				try 
				{
					int avatarNumber = jsonUnlockedAvatars.getInt(i);
					collection.unlockAvatar(avatarNumber, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A missing "favorites" array returns without calling setFavorites, keeping the prior
	 * favorites; an empty array sets an empty list.
	 */
	private void parseFavorites(JSONObject jsonObj) {
		List<String> favoritesList = new ArrayList<String>();
		JSONArray favorites = jsonObj.optJSONArray("favorites");
		if(favorites == null)
			return;
		int n = favorites.length();
		String favorite;
		for (int i = 0; i < n; i++ )
		{
			favorite = favorites.optString(i);
			if (favorite != null)
				favoritesList.add(favorite);
		}
		this.setFavorites(favoritesList);
	}
	 
	/**
	 * Builds one challenge from server JSON and decides which side is the local player by
	 * comparing our public id with the challenger's "publicID", ignoring case. Any failure
	 * propagates to parseData.
	 */
	public MSVChallenge parseChallenge(JSONObject jsonChallenge) throws Exception {
		JSONObject challenged = jsonChallenge.optJSONObject("challenged");
		JSONObject challenger = jsonChallenge.optJSONObject("challenger");
		String ident = jsonChallenge.optString("_id");
		String challengerID = challenger.getString("publicID");
		boolean amIChallenger;
		JSONObject me, other;
		
		if(MSVPlayerState.getInstance().getPublicID().equalsIgnoreCase(challengerID)){
			amIChallenger = true;
			me = challenger;
			other = challenged;
		}else{
			amIChallenger = false;
			me = challenged;
			other = challenger;
		}
		
		String song = jsonChallenge.getString("song");
		// A missing "ts" leaves the date null. The pattern has no zone field, so SimpleDateFormat
		// reads the time in the device's default time zone.
		String ts = jsonChallenge.optString("ts");
		Date timestamp = null;
		if(!"".equals(ts)){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			timestamp = format.parse(ts);
		}
    	
		String otherId = other.getString("publicID");
    	String otherName = other.getString("name");
    	Object otherAvatar = other.get("avatar");
    	// Missing scores default to 0 on both sides.
    	Integer otherScore = other.optInt("score", 0);
    	Integer ownScore = me.optInt("score", 0);
    	
    	// An existing friend or recent-player profile is reused when found, so the challenge
    	// shares that object; otherwise a new profile is built from the challenge's "other" data.
    	MSVDancerCardProfile otherProfile = (MSVDancerCardProfile) MSVPlayerState.getInstance().getFriendProfiles().get(challengerID);
    	if(otherProfile == null){
    		otherProfile = MSVPlayerState.getInstance().getRecentPlayer(challengerID);
    	}
    	
    	if(otherProfile == null){
    		otherProfile = new MSVDancerCardProfile();
    		otherProfile.setUniqueId(otherId);
    		otherProfile.setPlayerName(otherName);
    		otherProfile.setAvatar(otherAvatar);
    	}
    	
    	MSVChallenge challenge = new MSVChallenge();
    	challenge.setSongId(song);
		challenge.setOtherProfile(otherProfile);
    	challenge.setOwnProfile(MSVPlayerState.getInstance());
    	challenge.setDate(timestamp);
    	challenge.setAmIChallenger(amIChallenger);
    	challenge.setIdent(ident);
    	challenge.setOtherScore(otherScore);
        challenge.setOwnScore(ownScore);
		
		return challenge;
	}
    
    public void parseChallenges(JSONObject json)
    {
    	// Reset before parsing, so after any failure it holds only challenges parsed before that
    	// failure.
    	allNewChallenges = new ArrayList<MSVChallenge>();
		try {
	    		
	    		// A missing "challenges", "active" or "completed" field throws here, before the
	    		// maps are replaced, so the previous challenge maps stay in place.
	    		JSONObject jsonChallenges = json.getJSONObject("challenges");
	    		JSONArray jsonChallengesActive = jsonChallenges.getJSONArray("active");
	    		JSONArray jsonChallengesCompleted = jsonChallenges.getJSONArray("completed");
	    		
	    		totalRecievedChallenges = jsonChallenges.optInt("totalRecieved", 0);
	    		activeChallenges = null;
	    		completedChallenges = null;
	    		// Active and completed lists both add unknown challenges to allNewChallenges.
	    		activeChallenges = parseData(jsonChallengesActive);
	    		completedChallenges = parseData(jsonChallengesCompleted);
		} catch (JSONException e) {
			Log.d("MSVPlayerState", "parseChallenges fail");
		}
    }
    
    /**
     * Groups challenges by song id. Any exception stops the loop and returns what was parsed so
     * far; if the third entry fails, the map holds the first two. isKnownChallenge rereads the
     * stored id list for every challenge.
     */
    HashMap<String, List<MSVChallenge>> parseData(JSONArray data){
    	HashMap<String, List<MSVChallenge>> result = new HashMap<String, List<MSVChallenge>>();
    	try {
	    	for (int i = 0; i < data.length(); i++) {
				JSONObject jsonChallenge = data.getJSONObject(i);
		    	MSVChallenge challenge = parseChallenge(jsonChallenge);
		    	
		    	String song = challenge.getSongId();
		    	
		    	List<MSVChallenge> entries = result.get(song);
		    	if(entries == null){
		    		entries = new ArrayList<MSVChallenge>();
		    	}
		    	
		    	entries.add(challenge);
		    	result.put(song, entries);
		    	
		    	if(!isKnownChallenge(challenge)){
		    		allNewChallenges.add(challenge);
		    	}
    		}
	    	
		} catch (Exception e) {
			Log.d("MSVPlayerState", "parseChallenges fail");
		}
    	
    	return result;
    }
    
    
	public interface MSVRequestFriendsCompletionCallback {
        void onRequestFriendsCompletion(HashMap<String, MSVDancerCardProfile> friendProfiles);
    }
	  
	/**
	 * Merges the server friend list into friendProfiles through addFriend with sendToServer false.
	 * Friends absent from the reply are not removed, known ones get name and avatar refreshed, and
	 * new ones are taken out of recent players. A pending older request's block is destroyed
	 * first.
	 */
	public void requestFriends(final MSVRequestFriendsCompletionCallback callback) {
	         
	        if(friendsFuncBlock != null) {
	            friendsFuncBlock.destroyBlock();
	            friendsFuncBlock = null;
	        }
	        
	        friendsFuncBlock = new MSVFuncBlock("friendsList", true, new MSVFuncBlock.MSVFuncBlockCallback() {
	               @Override
	               public void onFuncBlockCompletion(Intent intent) {
	                       
	                       MSVJSONEvent event = intent.getParcelableExtra("data");
	                       JSONObject jsonObject = event.getJSONObject();
	                       
	                       try {
	                                JSONArray friendsArray = jsonObject.getJSONArray("friends");
	                                    
	                               for (int i = 0; i < friendsArray.length(); i++) {
	                                   JSONObject dancerCard = friendsArray.getJSONObject(i);
	                                   MSVDancerCardProfile friendDancerCardProfile = new MSVDancerCardProfile();
	                                   String publicID = dancerCard.getString("publicID");
	                                   String pName = dancerCard.getString("pName");
	                                   Object avatar = dancerCard.get("avatar");
	                                   // Country falls back to "ZZ" when the entry has none.
	                                   String countryCode = dancerCard.optString("country", "ZZ");
	                                   
	                                   friendDancerCardProfile.setUniqueId(publicID);
	                                   friendDancerCardProfile.setPlayerName(pName);
	                                   friendDancerCardProfile.setAvatar(avatar);
	                                   friendDancerCardProfile.setCountry(countryCode);
	                                   
	                                   if (dancerCard.has("globalLevel")) {
	                                       friendDancerCardProfile.setGlobalLevel(dancerCard.getInt("globalLevel"));
	                                   }
	                                   MSVPlayerState.getInstance().addFriend(friendDancerCardProfile, false);
	                               }
	                       } catch (JSONException e) {
	                               Log.e("Error", e.getMessage());
	                               e.printStackTrace();
	                       }
	                       if(callback != null) {
	                           callback.onRequestFriendsCompletion(MSVPlayerState.getInstance().getFriendProfiles());
	                       }
	                       friendsFuncBlock = null;
	               }
	        });
	        
	        MSVGameConnection.getInstance().send(MSVFuncFactory.createGetFriendsObject());
	}
	
	public interface UpdateChallengesCompletionHandler {
		public void onChallengesUpdated();
	}
    
	public void updateChallenges(final UpdateChallengesCompletionHandler callback, boolean useTimeout) {
		
		// The block is registered right away even when the request itself is delayed below, so the
		// reply always finds a handler.
		challengesFuncBlock = new MSVFuncBlock("getChallenges", true , new MSVFuncBlock.MSVFuncBlockCallback() {
		   @Override
		   public void onFuncBlockCompletion(Intent intent) {
			   
		       MSVJSONEvent event = intent.getParcelableExtra("data");
		       try {
		    	   JSONObject json = event.getJSONObject();
		    	   
		    	   // Parsed before the ids are saved: allNewChallenges is computed against the old
		    	   // known list, and saving first would mark every challenge as already known.
		    	   parseChallenges(json);
		    	   
		    	   MSVPlayerState.getInstance().saveChallengeIds();
				   LocalBroadcastManager bm = LocalBroadcastManager.getInstance(MSVApplication.getContext());
			       bm.sendBroadcast(new Intent("kNotifChallengesUpdated"));
			       if (callback != null)
			       callback.onChallengesUpdated();
		       } catch (Exception e) {
		    	   e.printStackTrace();
		       }
		       
		       challengesFuncBlock = null;
		   }
		});
		
		// With useTimeout the request is sent after 900 ms on a one-shot Timer, which cancels
		// itself from its own task to end its thread.
		if (useTimeout) {
			
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					timer.cancel();
					MSVGameConnection.getInstance().send(MSVFuncFactory.createGetChallenges());
				}
			}, 900);
		} else {
			MSVGameConnection.getInstance().send(MSVFuncFactory.createGetChallenges());
		}
	}

	public interface RequestFriendHighscoresCompletionHandler {
	    void onRequestFriendHighscores();
	}
	
	/**
	 * Requests highscores for one song only when some friend lacks data for it; if every friend
	 * has data, the callback runs at once. The callback is invoked without a null check, and when
	 * friendProfiles is null nothing is sent and the callback is never called.
	 */
	public void requestFriendHighscores(final String song, final RequestFriendHighscoresCompletionHandler callback) {
        Log.d("MSVPlayerState", "Getting highscores");
        HashMap<String, MSVDancerCardProfile> friends = friendProfiles;
        if(friends != null){
        	ArrayList<MSVDancerCardProfile> profilesToUpdate = new ArrayList<MSVDancerCardProfile>();
        	for(MSVDancerCardProfile profile : friends.values()){
        		if(profile.getSongData(song) == null){
        			profilesToUpdate.add(profile);
        		}
        	}
        	
        	if(profilesToUpdate.size() == 0){
        		Log.d("MSVPlayerState", "requestFriendHighscores: No need to update. Already have highscores.");
        		callback.onRequestFriendHighscores();
        	}else{
                Log.d("MSVPlayerState", "requestFriendHighscores: Updating scores!");
                highscoresFuncBlock = new MSVFuncBlock("friendsHighscores", true , new MSVFuncBlock.MSVFuncBlockCallback() {
                    @Override
                    public void onFuncBlockCompletion(Intent intent) {
                        
                        MSVJSONEvent event = intent.getParcelableExtra("data");
                        JSONObject object = event.getJSONObject();
                        
                        try {
                            if(object != null){
                                JSONArray scores = object.getJSONArray("scores");
                                for(int i = 0; i < scores.length(); i++){
                                    JSONObject scoreData = scores.getJSONObject(i);
                                    String pID = scoreData.optString("publicID");
                                    
                                    JSONArray highscoreData = scoreData.optJSONArray("highscores");
                                    if(highscoreData == null){
                                        continue;
                                    }
                                    for(int j = 0; j < highscoreData.length(); j++){
                                        JSONObject scoreEntry = highscoreData.getJSONObject(j);
                                        String entrySong = scoreEntry.optString("song");
                                        int score = scoreEntry.optInt("score");
                                        
                                        // Only entries for the requested song are applied, to the
                                        // friend looked up by the entry's "publicID".
                                        if(entrySong.equals(song)){
                                            MSVDancerCardProfile profile = friendProfiles.get(pID);
                                            profile.setHighscore(song, score);
                                        }
                                    }
                                }
                            }
                            
                            // Called after a successful parse and also after a JSONException, so
                            // the caller is told in both cases.
                            callback.onRequestFriendHighscores();
                                
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onRequestFriendHighscores();
                        }
                        
                        highscoresFuncBlock = null;
                    }
                });
                
                ArrayList<String> songs = new ArrayList<String>();
                songs.add(song);
                // Asks for every friend's id, not just the ones missing data; the trailing 1 is
                // passed as given to the factory.
                MSVGameConnection.getInstance().send(MSVFuncFactory.createGetFriendsHighscoresForSongs(
                		songs, 
                        new ArrayList<String>(friends.keySet()), 1));
        	}
        }
    }
	
	public void completeChallenge(MSVChallenge challenge, int score) {
		
		// Sends song id, score and the other player's unique id; the local challenge maps are not
		// changed here.
		JSONObject msg = MSVFuncFactory.createChallengeCompleted(challenge.getSongId(), 
																 score, 
																 challenge.getOtherProfile().getUniqueId());
		MSVGameConnection.getInstance().send(msg);
	}
	
	/**
	 * Collects idents from both active and completed challenges, so isKnownChallenge treats all of
	 * them as seen on the next parse.
	 */
	public void saveChallengeIds(){
		JSONArray challengeIds = new JSONArray();
		
		if(activeChallenges != null){
			for(List<MSVChallenge> challenges : activeChallenges.values()){
				for(int i = 0; i < challenges.size(); i++){
					MSVChallenge challenge = challenges.get(i);
					challengeIds.put(challenge.getIdent());
				}
			}
		}
		
		if(completedChallenges != null){
			for(List<MSVChallenge> challenges : completedChallenges.values()){
				for(int i = 0; i < challenges.size(); i++){
					MSVChallenge challenge = challenges.get(i);
					challengeIds.put(challenge.getIdent());
				}
			}
		}
		
		Log.d("MSVPlayerState", "Saving challenges: " + challengeIds.toString());
		// An empty id list does not overwrite the stored one, so earlier known ids survive an
		// empty parse.
		if (challengeIds.length() != 0) {
			
			MSVPreferences.getInstance().setString(PLAYER_KNOWN_CHALLENGES, challengeIds.toString());
		}
	}
	
	/**
	 * Throws JSONException when nothing valid is stored yet, for example before the first save.
	 */
	private JSONArray challengeIds() throws JSONException{
		String jsonString = MSVPreferences.getInstance().getString(PLAYER_KNOWN_CHALLENGES);
		JSONArray challengeIds = new JSONArray(jsonString);
		return challengeIds;
	}
	
	/**
	 * Linear scan of the stored ids; when the stored list cannot be read it returns false, so
	 * every challenge counts as new.
	 */
	private boolean isKnownChallenge(MSVChallenge challenge){
		try {
			JSONArray challengeIds = challengeIds();
			for(int i = 0; i < challengeIds.length(); i++){
				String challengeId = challengeIds.optString(i);
				if(challengeId.equals(challenge.getIdent())){
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Counts individual active challenges across all songs, skipping null lists; completed
	 * challenges are not included.
	 */
	public int totalChallengesCount() {
        int count = 0;
        if (activeChallenges != null) {
            for (List<MSVChallenge> challenges : activeChallenges.values()) {
                if (challenges != null) {
                    count += challenges.size();
                }
            }
        }
        
        return count;
    }

    public void setDailyQuest(MSVDailyQuest dailyQuest) {
        this.dailyQuest = dailyQuest;

    }

    public MSVDailyQuest getDailyQuest() {
        return this.dailyQuest;
    }

	public void setAfterDance(MSVAfterDanceData afterDance) {
		this.afterDance = afterDance;
	}

	public MSVAfterDanceData getAfterDance() {
		return afterDance;
	}
}
