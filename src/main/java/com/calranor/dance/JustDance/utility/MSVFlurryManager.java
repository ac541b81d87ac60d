/*
 * Turns gameplay, store, purchase, social, screen and connection activity into analytics events
 * logged through FlurryAgent. A single lazily created instance registers local broadcast receivers
 * in its constructor for purchase, identity, song-free-days and connection notifications. Public
 * methods called by the UI record state in fields and keep lifetime counters in MSVPreferences.
 * Most events go through sendEvent, where populateEvent builds a string parameter map for the
 * MSVFlurryEvent from that shared state and the passed data. Order matters: screen views and
 * authorization wait for a non-empty unique player id and are flushed by the kNotifGotUniqueId
 * receiver, a completed song's stop events wait for a later sendEndSong call, and purchases expect
 * start, validate, then complete broadcasts.
 */
package com.calranor.dance.JustDance.utility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.purchase.MSVInAppBillingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MSVFlurryManager implements MSVFacebookProfile.FBProfileFriendsCallback
{	
	/**
	 * Price taken from the purchase-started broadcast and reported as Money in 07_IAP;
	 * purchaseComplete resets it to 0 after each purchase and sets it to -1 while reporting a
	 * restore.
	 */
	double purchasePrice = 0;
	/**
	 * Null means no started broadcast supplied a currency; purchaseComplete replaces null with
	 * "Unknown" before reporting.
	 */
	String purchaseCurrency = null;
	String purchaseTransactionID;
	/**
	 * Product id of the purchase being made. When it is still null at completion, purchaseComplete
	 * treats the completion as a restore and takes the id from the completion payload instead.
	 */
	String purchaseInProgress;
	/**
	 * Track id of the latest startSong, reset to "Menu" at each session start and reported as
	 * Last_Map by many events.
	 */
	String lastMap;
	/**
	 * Duration in milliseconds of the last ended song, reported in seconds as Map_Time.
	 */
	long lastMapDuration;
	String songCategory;
	/**
	 * One-based position of the selected song in its list after songSelected, or -1 when unknown;
	 * cleared after every sendEndSong and at session start.
	 */
	int songCategoryIndex;
	int songScore;
	int songCoach;
	int songRoomSize;
	int songRank;
	/**
	 * Whether the last ended song was completed; read by 04_MAP_STOP and 04b_MAP_SCORE.
	 */
	boolean songCompleted;
	Date songStartDate;
	/**
	 * True between startSong and endSong. endSession and gotKicked read it to tell whether a song
	 * is still running.
	 */
	boolean songActive;
	/**
	 * Guards startSession and endSession so repeated calls in either state do nothing.
	 */
	boolean sessionActive=false;
	Date storeEntryDate;
	long storeViewDuration;
	/**
	 * Start of the current session. Events add the time elapsed since it to the stored
	 * Flurry_PlayTime to report a running global playtime.
	 */
	Date startDate;
	/**
	 * Milliseconds danced in this session, summed by endSong and reported in seconds as
	 * Session_Dancetime.
	 */
	long danceTimeSession;
	/**
	 * Days-since-free value last received for a song, reported as Nb_Days_Map in 04c_MAP_DETAILS.
	 */
	int songDaysFree;
	boolean push;
	int freeTrialPopupCount = 0;
	private String lastScreen;
	/**
	 * Connection attempts since the last successful connection, reported as Nb_Attempts.
	 */
	private int connectionAttempts;
	private String serverSessionId;
	private String openedStoreFromView;
	private boolean rateAppShown = false;
	/**
	 * Start time in milliseconds of the current song download batch; downloadSongsStop uses it to
	 * report the duration.
	 */
	private long downloadSongsStartTime;
	private int totalSongsToDownload;
	private String purchaseOffer;
    private int songNDAGhostCount;

    /**
     * Created on the first getInstance call and kept for the process lifetime, so the receivers
     * registered by the constructor stay registered with it.
     */
    static MSVFlurryManager instance;

	// Flurry functions
	public MSVFlurryManager ()
	{			
		// Purchase manager
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(purchaseComplete,new IntentFilter("purchaseValid"));
		// The purchase receivers expect this order: kNotifPurchaseStarted fills product, price and
		// currency, kNotifValidatePurchase adds the transaction id, and purchaseValid reports and
		// then clears all of them.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(startPurchase,new IntentFilter("kNotifPurchaseStarted"));
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(validatePurchase,new IntentFilter("kNotifValidatePurchase"));
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(gotUniqueId,new IntentFilter("kNotifGotUniqueId"));	
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(gotUserInfo,new IntentFilter("kNotifGotUserInfo"));
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(mapDaysFree,new IntentFilter("daysSinceSongIsFree"));
		
		// Error, timeout and success notifications all feed the 44_CONNECTION event and the shared
		// connectionAttempts counter.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onConnectionError,new IntentFilter("kNotifConnectionError"));
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onConnectionTimeout,new IntentFilter("kNotifConnectionTimeout"));
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onConnectionEstablished,new IntentFilter("kNotifConnectedToServer"));
		
		// Must exist before the first screenShown call, because screens shown before a unique id
		// is known are appended here.
		screenQueue = new Vector<Vector<Object>>();						
			
		// Start timer
		startDate = new Date();
	}
	
	/**
	 * Returns the shared instance, creating it and registering its receivers on first use.
	 */
	public static MSVFlurryManager getInstance()
	{
		if (instance == null)
		{
			instance = new MSVFlurryManager();
		}
		return instance;
	}

    /**
     * The stored count is reported as Trial_PopUp_Seen in 07_IAP.
     */
    public void freeTrialPopupSeen(){
        // increment prefs (+1) for total views on FreeTrial popup
        MSVPreferences.getInstance().incrementInt("Flurry_FreeTrialPopUp_Count", 1);
    }


    /**
     * A null screen adds one to supressCount, which makes screenShown skip the next screen unless
     * it is "Home". A title instead sets supressScreen, which skips the next screenShown call only
     * if it carries that exact title.
     */
    public void supressScreen(String screen)
	{
		if (screen == null)
		{
			supressCount ++;
		}
		else
		{
			supressScreen = screen;
		}
	}
	
	String supressScreen="";
	int supressCount=0;
	
	private boolean restorePurchases = false;
	/**
	 * Read by purchaseComplete to report the completion as a restore. Only this setter sets it
	 * back to false; purchaseComplete sets it to true itself when a completion arrives without a
	 * started purchase.
	 */
	public void setIsRestoringPurchases(boolean status)
	{
		restorePurchases = status;
	}
	
	public void setServerSessionId(String sessionId)
	{
		serverSessionId = sessionId;
	}
	
	/**
	 * Copies the stored current subscription id into Flurry_PurchaseID and stores the new
	 * expiration. It does nothing when no subscription is stored or the date is 0.
	 */
	public void subscriptionRenewed(long date)
	{
		String item = MSVPreferences.getInstance().optString("Flurry_CurrentSubscription", null);
		if (item != null && date != 0)
		{
			MSVPreferences.getInstance().setString("Flurry_PurchaseID", item);
			MSVPreferences.getInstance().setLong("Flurry_PurchaseExpiration",date);
		}	
	}
	
	public void setSongScore(int score)
	{
		songScore = score;
	}
	
	/**
	 * Cached streak of local day numbers, loaded from prefs on first use. It holds only
	 * consecutive days, ending with the last day played.
	 */
	private JSONArray consecutiveDays = null;
	/**
	 * Appends today's local day number to the streak if it is not already the last entry. Example:
	 * with [100,101], today 102 appends to give [100,101,102]; today 101 changes nothing; today
	 * 104 restarts the streak as [104]. The result is saved to prefs.
	 */
	public void incrementConsecutiveDays()
	{
		try
		{
			if (consecutiveDays == null)
			{
				consecutiveDays = new JSONArray(MSVPreferences.getInstance().optString("Flurry_Consecutive_Days","[]"));			
			}	
			Calendar cal = GregorianCalendar.getInstance();
			long now = cal.getTimeInMillis();
			TimeZone tz = cal.getTimeZone();
			// Adding the zone offset before dividing by milliseconds per day makes day numbers
			// change at local midnight instead of UTC midnight.
			now += tz.getOffset(System.currentTimeMillis());
			now /= 86400000;
			// Skip when today is already the last recorded day, so many calls on one day count
			// once.
			if (!(consecutiveDays.length()>0 && consecutiveDays.getLong(consecutiveDays.length()-1) == now))
			{
				// A gap of more than one day breaks the streak, so the old entries are dropped
				// before today is appended.
				if (consecutiveDays.length()>0 && consecutiveDays.getLong(consecutiveDays.length()-1) != now-1)
				{
					// Delete old data
					consecutiveDays = new JSONArray("[]");
				}
				
				consecutiveDays.put(now);
				MSVPreferences.getInstance().setString("Flurry_Consecutive_Days", consecutiveDays.toString());
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the streak length. A streak whose last day is today or yesterday still counts; an
	 * older one is cleared and saved as empty. Example: [100,101] gives 2 on day 101 or 102 and 0
	 * on day 103.
	 */
	private int getConsecutiveDays()
	{
		int arraySize = 0;
		try
		{		
			if (consecutiveDays == null)
			{
				consecutiveDays = new JSONArray(MSVPreferences.getInstance().optString("Flurry_Consecutive_Days","[]"));			
			}
			Calendar cal = GregorianCalendar.getInstance();
			long now = cal.getTimeInMillis();
			TimeZone tz = cal.getTimeZone();
			now += tz.getOffset(System.currentTimeMillis());
			now /= 86400000;
			if (consecutiveDays.length()>0 && consecutiveDays.getLong(consecutiveDays.length()-1) != now && consecutiveDays.getLong(consecutiveDays.length()-1) != now-1)
			{
				// Delete old data
				consecutiveDays = new JSONArray("[]");
				MSVPreferences.getInstance().setString("Flurry_Consecutive_Days", consecutiveDays.toString());
			}
			arraySize =  consecutiveDays.length(); 				
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// Stays 0 if the stored JSON cannot be parsed.
		return arraySize;
	}
	
	/**
	 * Reported as Room_ID by the map start, stop, details and kick events.
	 */
	public void setFlurryRoomNr(long roomNr)
	{
		flurryRoomNr = roomNr;
	}
	
	
	// On start session flow
	public void startSession(boolean fromPush)
	{
        Log.d("StartSession",String.valueOf(sessionActive));
		// Only the first call after endSession has any effect. It clears the screen suppression
		// and queues left from the previous session and restarts the session timer before sending
		// 01_START_SESSION.
		if (!sessionActive)
		{
			sessionActive = true;
			supressScreen="";
			supressCount=0; 
			queueDidAuthorize = false;
			queueEndSong = false;
			// Screens still queued from the previous session, waiting for a unique id, are dropped
			// rather than sent into the new one.
			screenQueue.removeAllElements();			
			lastMap = "Menu";
			danceTimeSession = 0;
			songCategoryIndex = -1;
			songCategory = null;			
			startDate = new Date();
			
			// Set only once, on the first session ever, and later reported as
			// Player_First_Connection.
			if (MSVPreferences.getInstance().getLong("Flurry_FirstRunDate") == 0)
			{
				MSVPreferences.getInstance().setLong("Flurry_FirstRunDate",startDate.getTime());
			}
			
			push = fromPush;	
			// The lifetime session count is reported as Session_nb and also names the writeToFile
			// log file.
			MSVPreferences.getInstance().incrementInt("Flurry_Sessions", 1);
            Log.d("prefsession",String.valueOf(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
			// Clears the in-memory purchase ids, so getPayType reports "Free" until a purchase
			// completes during this session.
			getInstance().resetPurchaseInfo();
			sendStartSession();
		}	
	}

	/**
	 * Sends the session start event; populateEvent reads push and startDate, so those fields are
	 * set before this call.
	 */
	private void sendStartSession() {
		sendEvent(MSVFlurryEvent.FLURRY_01_START_SESSION);
	}
	
	/**
	 * Closes any running song first, as incomplete with no after-dance data, so its stop events
	 * are sent right away. An unanswered rating popup is reported as skipped while sessionActive
	 * is still true, because rateAction requires it. Only then is the session closed.
	 */
	public void endSession()
	{	
		Log.d("endSession","called");
		if (songActive)
		{
			endSong(false, 0, null);
		}
		
		if (rateAppShown)
		{
			rateAction("PopUp Skipped");
		}
		if (sessionActive)
		{
			sessionActive = false;			
			long dateEnd = startDate.getTime();
			long now = System.currentTimeMillis();
			// Session length in milliseconds is added to the lifetime playtime and sent in
			// seconds; for example 95400 ms is sent as "95".
			dateEnd = now - dateEnd;
			MSVPreferences.getInstance().incrementLong("Flurry_PlayTime", dateEnd);
			sendEvent(MSVFlurryEvent.FLURRY_02_END_SESSION,Long.toString(dateEnd/1000));
		}
	}
	
	/**
	 * Empties the subscription and coin purchase ids that getPayType reads.
	 */
	public void resetPurchaseInfo ()
	{
		Flurry_CurrentSubscription = "";
		Flurry_Coins_PurchaseID = "";
	}

	boolean queueDidAuthorize;
	/**
	 * Sends the authentication and dancer card events only when a non-empty unique id exists.
	 * Otherwise it sets queueDidAuthorize so the kNotifGotUniqueId receiver calls this method
	 * again once an id arrives.
	 */
	public void didAuthorize ()
	{
		if (MSVPlayerState.getInstance().getUniqueId() != null && MSVPlayerState.getInstance().getUniqueId().length() > 0)	
		{
			queueDidAuthorize = false;
			sendEvent(MSVFlurryEvent.FLURRY_03_AUTHENTICATION);
			sendEvent(MSVFlurryEvent.FLURRY_03b_DANCER_CARD);
		}
		else
		{
			queueDidAuthorize = true;
		}
	}
	
	/**
	 * Remembers the batch size and start time for downloadSongsStop and sends the count as a
	 * string.
	 */
	public void downloadSongsStart(int total)
	{
		totalSongsToDownload = total;
		downloadSongsStartTime = System.currentTimeMillis();
		sendEvent(MSVFlurryEvent.FLURRY_45_SONGS_DOWNLOAD_START, Integer.toString(total));
	}
	
	public void downloadSongsStop(int downloaded)
	{
		// Songs left never go below zero: with 10 to download, 7 downloaded gives 3 and 12
		// downloaded gives 0. Duration is sent in whole seconds.
		int remain = downloaded > totalSongsToDownload ? 0 : totalSongsToDownload - downloaded;
		String time = Long.toString((System.currentTimeMillis() - downloadSongsStartTime)/1000);
		sendEvent(MSVFlurryEvent.FLURRY_46_SONGS_DOWNLOAD_STOP, new Object[] {Integer.toString(downloaded), time, Integer.toString(remain)});
	}
	
	public void autoPairing(long roomid)
	{
		sendEvent(MSVFlurryEvent.FLURRY_47_AUTOPAIRING, Long.toString(roomid));
	}
	
	public void viewLeaderboard()
	{
		sendEvent(MSVFlurryEvent.FLURRY_11_LEADERBOARD_CHECK);
	}
	
	/**
	 * Only increments the count that 03b_DANCER_CARD reports as Dancer_Card_View.
	 */
	public void viewDancerCard()
	{
		MSVPreferences.getInstance().incrementInt("Flurry_DancerCardViews", 1);
	}

	/**
	 * Records when the store opened for the exit duration. The place is sent as
	 * PStore_LaunchMethod and kept as previous_screen for the 07b_IAP_2 event.
	 */
	public void viewStore(String place)
	{
		storeEntryDate = new Date();
		MSVPreferences.getInstance().incrementInt("Flurry_StoreViews", 1);		
		Log.d("timepasspopup count", String.valueOf(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
		openedStoreFromView = place;
		sendEvent(MSVFlurryEvent.FLURRY_06_PRIMARY_STORE_ENTRY,place);
	}
	
	/**
	 * Sends the exit only after some viewStore call has set storeEntryDate. The duration runs from
	 * the latest entry, and eventData is a two-element vector [outcome, tabs].
	 */
	public void leaveStore(String result, String tabs)
	{
		Vector<Object> leaveStoreData = new Vector<Object>(2);
		leaveStoreData.add(result);
		leaveStoreData.add(tabs);
		if (storeEntryDate != null)
		{
			storeViewDuration = System.currentTimeMillis() - storeEntryDate.getTime();		
			sendEvent(MSVFlurryEvent.FLURRY_08_PRIMARY_STORE_EXIT, leaveStoreData);
		}
	}
	
	/**
	 * Starts timing a song and records the room size, coach and score reset. The track is marked
	 * true in Flurry_AvailableSongs, which 03c_DANCER_CARD_STATS counts as tried.
	 */
	public void startSong(String track, int coach, int coop,int songNDAGhostCount)
	{
		songActive = true;
		lastMap = track;
		songCoach = coach;
		songRoomSize = coop;
        this.songNDAGhostCount = songNDAGhostCount;
		songScore = 0;
		
		JSONObject valuesObject;	
		try
		{
			// Missing or malformed stored JSON starts an empty object, so the played mark is still
			// saved.
			valuesObject = new JSONObject(MSVPreferences.getInstance().getString("Flurry_AvailableSongs"));			
		} 
		catch (JSONException e1) 
		{
			valuesObject = new JSONObject();
		}
		
		try {
			valuesObject.put(track, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		MSVPreferences.getInstance().setString("Flurry_AvailableSongs", valuesObject.toString());
		
		// Kept only while no purchase is recorded. Index 0 keeps the first play time and index 1
		// is overwritten with the latest one: [t0] becomes [t0,t1], and [t0,t1] becomes [t0,t2].
		if (MSVPreferences.getInstance().getInt("Flurry_TotalPurchases") == 0)
		{
			JSONArray playDates;
			try
			{
				playDates = new JSONArray(MSVPreferences.getInstance().getString("Flurry_DaysPlayedTimestamp"));
			} 
			catch (JSONException e1) 
			{
				playDates = new JSONArray();
			}
			
			try
			{
				if (playDates.length() > 0)
				{
					playDates.put(1,System.currentTimeMillis());
				}
				else
				{
					playDates.put(System.currentTimeMillis());
				}	
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();			
			}
			MSVPreferences.getInstance().setString("Flurry_DaysPlayedTimestamp", playDates.toString());
		}

		// Adds the room size at start to the lifetime player count; peopleInRoom later adds any
		// growth during the song.
		MSVPreferences.getInstance().incrementInt("Flurry_TotalPlayers", coop);
		MSVPreferences.getInstance().incrementInt("Flurry_SongsPlayed", 1);
		
		// Start timer
		songStartDate = new Date();
								
		// The server's reply arrives as the daysSinceSongIsFree broadcast and updates
		// songDaysFree. 04c_MAP_DETAILS includes it only if it arrives before sendEndSong.
		MSVGameConnection.getInstance().send(MSVFuncFactory.createGetDaysSinceSongIsFree(lastMap));
		sendEvent(MSVFlurryEvent.FLURRY_32_MAP_START);
	}
	
	/**
	 * Acts once per startSong. An incomplete song sends its stop events immediately with the given
	 * after-dance data. A completed one only sets queueEndSong, and the caller must later call
	 * sendEndSong with its after-dance data.
	 */
	public void endSong(boolean completed, int rank, MSVAfterDanceData afterDanceData)
	{
		if (songActive)
		{	
			songActive = false;
			songRank = rank;
			songCompleted = completed;
			
			long dateEnd = songStartDate.getTime();
			long now = System.currentTimeMillis();
			// Elapsed song time is added to the session total and the lifetime Flurry_DanceTime.
			dateEnd = now - dateEnd;
			lastMapDuration = dateEnd;
			danceTimeSession +=dateEnd;
			MSVPreferences.getInstance().incrementLong("Flurry_DanceTime", dateEnd);
			
			if (songCompleted == false)
			{
				// Send the stop data immediately
				sendEndSong(afterDanceData);
			}
			else
			{
				queueEndSong = true;
			}
		}
	}

	boolean queueEndSong;
	/**
	 * Sends the dancer card stats and the four map stop events in a fixed order, all reading the
	 * song fields set by startSong and endSong. It then clears the category selection so the next
	 * song does not reuse it.
	 */
	public void sendEndSong(MSVAfterDanceData afterDanceData) 
	{	
		queueEndSong = false;
		
		// Computed before sending so 04_MAP_STOP gets it as eventData; see getPayTypeMap.
		String payTypeMap = getPayTypeMap(lastMap);
        Log.d("paytypemap",payTypeMap);
		sendEvent(MSVFlurryEvent.FLURRY_03c_DANCER_CARD_STATS);
		sendEvent(MSVFlurryEvent.FLURRY_04_MAP_STOP,payTypeMap);									
		sendEvent(MSVFlurryEvent.FLURRY_04b_MAP_SCORE);
		sendEvent(MSVFlurryEvent.FLURRY_04c_MAP_DETAILS);
		sendEvent(MSVFlurryEvent.FLURRY_04d_MAP_STOP_XP, afterDanceData);
		songCategoryIndex = -1;
		songCategory = null;
	}

    private String freeTrialPopupPosition = "";
    /**
     * Kept only for callers to read back; no event reads it here.
     */
    public void setFreeTrialPopupPosition(String postion){
        freeTrialPopupPosition = postion;
    }
    public String getFreeTrialPopupPosition(){
        return freeTrialPopupPosition;
    }

    public void sendPopAction(String actionTaken,String popupType)
	{
        // Without a screen, the literal string "null" is sent as PopUp_Screen.
        sendPopAction(actionTaken,popupType,"null");
	}
    public void sendPopAction(String actionTaken,String popupType,String popupScreen)
    {
        // Vector order [action, type, screen] is what the FLURRY_34_ACTION_POPUP case indexes.
        Vector<Object> popActionAttributes = new Vector<Object>(3);
        popActionAttributes.add(actionTaken);
        popActionAttributes.add(popupType);
        popActionAttributes.add(popupScreen);
        sendEvent(MSVFlurryEvent.FLURRY_34_ACTION_POPUP,popActionAttributes);
    }
	
	/**
	 * Every element is converted to a String because the FLURRY_48_SEARCH case casts each one to
	 * String. The order [id, term, filter, matches, clicked, reason] must match that case.
	 */
	public void sendSearchEvent(int searchID, String searchTerm, String filter, int matches, boolean clicked, String reason)
	{
		Vector<Object> searchObj = new Vector<Object>(6);
		searchObj.add(String.valueOf(searchID));
		searchObj.add(searchTerm);
		searchObj.add(filter);
		searchObj.add(String.valueOf(matches));
		searchObj.add(String.valueOf(clicked));
		searchObj.add(reason);
		sendEvent(MSVFlurryEvent.FLURRY_48_SEARCH,searchObj);
	}
	
	Vector<String> currentAvailableSongs;
	/**
	 * Adds each unseen track as false without overwriting tracks already marked played, so
	 * Flurry_AvailableSongs keeps growing across calls. The collection is also copied for the
	 * Available_Maps list in 32_MAP_START.
	 */
	public void songsAvailable(Collection<String> array)
	{
		
		JSONObject valuesObject;	
		try
		{
			valuesObject = new JSONObject(MSVPreferences.getInstance().getString("Flurry_AvailableSongs"));			
		} 
		catch (JSONException e1) 
		{
			valuesObject = new JSONObject();
		}
		
		try
		{
			for (String track : array)
			{
				if (!valuesObject.has(track))
				{
					valuesObject.put(track, false);
				}
			}
			MSVPreferences.getInstance().setString("Flurry_AvailableSongs", valuesObject.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		currentAvailableSongs = new Vector<String>(array);
	}
	
	/**
	 * Counts only growth of the room: with songRoomSize 2, a count of 5 adds 3 players and sets
	 * the size to 5, and a later count of 4 adds nothing.
	 */
	public void peopleInRoom(int count)
	{
		if (count>songRoomSize)
		{			
			MSVPreferences.getInstance().incrementInt("Flurry_TotalPlayers", count - songRoomSize);
			songRoomSize = count;
		}
	}

	/**
	 * Works out the selected song's list and position, then passes them to songSelected. Favorites
	 * and challenges use the song's index in the player's own lists. Any other category uses the
	 * category's track index and tracking id; "N/A" and -1 remain when nothing matches.
	 */
	public void sendSongSelectedToFlurry() 
	{
		String selectedSongCategory 	= MSVDanceRoom.getInstance().getCurrentCategory();
		String selectedTrackIdentifier	= MSVDanceRoom.getInstance().getCurrentSong();
		String trackCategoryTrackingId 	= "N/A";
		int selectedTrackIndex = -1;
		ArrayList<MSVCategoryTracks> allCategories =  MSVSongCollection.getInstance().getCategories();
		// With no current category, the first category that contains the track is used.
		if (TextUtils.isEmpty(selectedSongCategory))
		{
			for (MSVCategoryTracks tmp : allCategories)
			{
				int trackIndex = tmp.getTrackIndex(selectedTrackIdentifier);
				
				if (trackIndex != -1)
				{
					selectedSongCategory = tmp.getId();
					break;
				}
			}			
		}
		
		if ("FAVORITES".equalsIgnoreCase(selectedSongCategory))
		{	
			int i = 0;
			List<String> favorites = MSVPlayerState.getInstance().getFavorites();	
			for (String identifier : favorites)
			{
				if (identifier.equalsIgnoreCase(selectedTrackIdentifier))
				{
					trackCategoryTrackingId = "FAVORITES";
					selectedTrackIndex = i;
					break;
				}
				i++;				
			}
		}
		else if ("CHALLENGES".equalsIgnoreCase(selectedSongCategory))
		{
			int i = 0;
			List<String> challenges = MSVPlayerState.getInstance().getActiveChallengesKeys();				
			for (String identifier : challenges)
			{
				if (identifier.equalsIgnoreCase(selectedTrackIdentifier))
				{
					trackCategoryTrackingId = "CHALLENGES";
					selectedTrackIndex = i;
					break;
				}
				i++;				
			}
		}
		else
		{			
			for (MSVCategoryTracks tmp : allCategories)
			{
				if (selectedSongCategory.equalsIgnoreCase(tmp.getId()))
				{
					selectedTrackIndex = tmp.getTrackIndex(selectedTrackIdentifier);
					trackCategoryTrackingId = tmp.getTrackingId();
					break;
				}
			}	
		}	
		// The index is zero-based here; songSelected turns it into the one-based Map_Pos.
		songSelected(selectedTrackIndex,trackCategoryTrackingId);
	}
	
	/**
	 * Stores the selection read by 04c_MAP_DETAILS. A found index is shifted to one-based, so 0
	 * becomes 1, while -1 stays -1.
	 */
	public void songSelected(int songCategoryIndex, String songCategory)
	{
		this.songCategoryIndex = songCategoryIndex;
		this.songCategory = songCategory;
		if (songCategoryIndex != -1)
		{
			this.songCategoryIndex++;
		}
	}
	
	/**
	 * Regularity is the number of whole days since the last share or challenge, with both times
	 * truncated to local midnight. A share three days after the last one gives 3, and the first
	 * one ever gives 0. Today is then stored as the last date.
	 */
	public void facebookShare(String place)
	{
		MSVPreferences.getInstance().incrementInt("Flurry_ViralityCount", 1);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY,00);
		cal.set(Calendar.MINUTE,00);
		cal.set(Calendar.SECOND,00);
		cal.set(Calendar.MILLISECOND,00);
		long now = cal.getTimeInMillis();		
		int consecutiveDays = 0;
		
		if(MSVPreferences.getInstance().getLong("Flurry_LastVirality") > 0)
		{		
			long last = MSVPreferences.getInstance().getLong("Flurry_LastVirality");			
			consecutiveDays = (int) ((now - last) / 86400000);
		}
		
		MSVPreferences.getInstance().setLong("Flurry_LastVirality", now);		
		
		Vector<Object> data = new Vector<Object>(4);
		data.add("Facebook");
		data.add(consecutiveDays);
		data.add(place);
		data.add("Player");
		
		sendEvent(MSVFlurryEvent.FLURRY_14_VIRALITY, data);
	}

	/**
	 * Per-challenge selection and results, reset by clearCurrentChallengeData and reported by
	 * sendCurrentChallengeData.
	 */
	List<String> selectedPlayerToChallenge = new ArrayList<String>();
	int challengeWon;
	int challengeLost;
	int challengeSent;
	
	public void clearCurrentChallengeData()
	{	
		selectedPlayerToChallenge.clear();
		challengeWon = 0;
		challengeLost= 0;
		challengeSent = 0;
	}
	
	/**
	 * Returns true only when the dancer was not already selected; duplicates are ignored and
	 * return false.
	 */
	public boolean addSelectedPlayer(String dancerId)
	{
		boolean order = false;
		if (!selectedPlayerToChallenge.contains(dancerId))
		{
			selectedPlayerToChallenge.add(dancerId);
			order = true;
		}
		return order;
	}

	
	public void setWin(int win, int lose)
	{
		challengeWon = win;
		challengeLost = lose;
	}
	
	/**
	 * Shares the regularity calculation and Flurry_LastVirality date with facebookShare, so a
	 * share and a challenge on the same day give 0 for the second one. It also bumps the lifetime
	 * sent count reported as Nb_Chall_Sent_Ltd.
	 */
	public void sendChallenge(int challengeSent)
	{	
		this.challengeSent = challengeSent;
		MSVPreferences.getInstance().incrementInt("Flurry_ViralityCount", 1);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY,00);
		cal.set(Calendar.MINUTE,00);
		cal.set(Calendar.SECOND,00);
		cal.set(Calendar.MILLISECOND,00);
		long now = cal.getTimeInMillis();
	
		int consecutiveDays = 0;
		
		if(MSVPreferences.getInstance().getLong("Flurry_LastVirality") > 0)
		{		
			long last = MSVPreferences.getInstance().getLong("Flurry_LastVirality");			
			consecutiveDays = (int) ((now - last) / 86400000);
		}
		
		MSVPreferences.getInstance().setLong("Flurry_LastVirality", now);
		
		Vector<Object> data = new Vector<Object>(4);
		data.add("Challenge");
		data.add(consecutiveDays);
		data.add("Challenge_Invite");
		data.add("Player");
		
		sendEvent(MSVFlurryEvent.FLURRY_14_VIRALITY, data);
		
		MSVPreferences.getInstance().incrementInt("Flurry_Sent_Ltd", 1);
	}
	
	/**
	 * Sends the result while challengeSent is 0 or more, then sets all three to -1 so a repeated
	 * call sends nothing. clearCurrentChallengeData or sendChallenge arms it again.
	 */
	public void sendCurrentChallengeData()
	{
		if (challengeSent > -1)
		{
			sendEvent(MSVFlurryEvent.FLURRY_36_ACTION_CHALLENGERESULT);
				
			challengeWon = -1;
			challengeLost= -1;
			challengeSent = -1;		
		}
	}
	
	public void sendTotalChallengeData()
	{
		sendEvent(MSVFlurryEvent.FLURRY_35_ACTION_CHALLENGE);
	}
	
	/**
	 * Regularity -1 and origin "External" mark a challenge received rather than sent; the last
	 * virality date is left unchanged.
	 */
	public void receivedChallenge()
	{
		MSVPreferences.getInstance().incrementInt("Flurry_ViralityCount", 1);	
	
		int consecutiveDays = -1;			
		
		Vector<Object> data = new Vector<Object>(4);
		data.add("Challenge");
		data.add(consecutiveDays);
		data.add("Challenge_Invite");
		data.add("External");
		
		sendEvent(MSVFlurryEvent.FLURRY_14_VIRALITY, data);		
	}

	/**
	 * eventData order [from, origin, type, category] must match the FLURRY_17_NOTIFICATION case.
	 */
	public void receivePush(String from, String origin, String type, String category)
	{
		Vector<Object> data = new Vector<Object>(4);
		data.add(from);
		data.add(origin);		
		data.add(type);
		data.add(category);
		Log.d("pushcategory",category);
		sendEvent(MSVFlurryEvent.FLURRY_17_NOTIFICATION, data);
	}

	public void customerSupport()
	{
		sendEvent(MSVFlurryEvent.FLURRY_26_CUSTOMER_SUPPORT);
	}
	
	/**
	 * Context is "Map" when kicked during a song and "Cover" otherwise.
	 */
	public void gotKicked()
	{
		sendEvent(MSVFlurryEvent.FLURRY_29_ROOM_KICK,  (songActive == true ? "Map" : "Cover"));		
	}
	
	public void unlockSong (String song, String unlockType)
	{
		Vector<Object> data = new Vector<Object>(3);
		data.add("Song");
		data.add(song);
		data.add(unlockType);
		
		sendEvent(MSVFlurryEvent.FLURRY_33_ITEM_UNLOCK, data);		
	}
	
	public void unlockAvatar (String avatar, String unlockType)
	{
		Vector<Object> data = new Vector<Object>(3);
		data.add("Avatar");
		data.add(avatar);
		data.add(unlockType);
		
		sendEvent(MSVFlurryEvent.FLURRY_33_ITEM_UNLOCK, data);
	}
	
	/**
	 * rateAppShown marks an open rating popup so that endSession can report it as skipped if no
	 * action arrives.
	 */
	public void showRateDialog()
	{
		rateAppShown = true;
		MSVPreferences.getInstance().incrementInt("Flurry_Rating_Shown", 1);
	}
	
	/**
	 * Sends at most one rating event per shown popup, and only within an active session.
	 */
	public void rateAction(String action)
	{
		if (rateAppShown && sessionActive)
		{
			rateAppShown = false;
			sendEvent(MSVFlurryEvent.FLURRY_16_RATING, action);
		}
	}
	
	/**
	 * Records the last screen for 44_CONNECTION and applies the suppression set by supressScreen.
	 * With supressCount 1, a following "Store" is skipped, while "Home" uses up the count and is
	 * still counted. supressScreen is cleared on every call, so it affects only the very next
	 * screen.
	 */
	public void screenShown(String title)
	{
		lastScreen = title;
		
		if (supressCount > 0)
		{
			supressCount --;
			// There are more attempts? Let's check if this is a home screen
			if (!title.equals("Home"))
			{
				supressScreen = "";
				return;
			}
		}
		
		if (supressScreen.equals(title))
		{
			supressScreen = "";
			return;
		}		
		
		supressScreen = "";
		// The counter is incremented before it is captured, so Screen_Nb is a running one-based
		// count over all sessions.
		MSVPreferences.getInstance().incrementInt("Flurry_ScreensShown", 1);
		Vector<Object> data = new Vector<Object>(3);
		data.add(title);		
		// The time is captured now so a queued screen later reports playtime as of when it was
		// shown, not when it was flushed.
		data.add(new Date());
		data.add(MSVPreferences.getInstance().getInt("Flurry_ScreensShown"));
		
		if (MSVPlayerState.getInstance().getUniqueId() != null && MSVPlayerState.getInstance().getUniqueId().length() > 0)
		{
			sendEvent(MSVFlurryEvent.FLURRY_30_SCREEN, data);
		}
		else
		{
			// Sent by the kNotifGotUniqueId receiver in arrival order.
			screenQueue.add(data);
		}
	}
	/**
	 * With a unique id this is the same as screenShown. Without one the screen is logged
	 * immediately instead of queued, with neither suppression nor counter increment, using
	 * setupScreenData to build the same fields as 30_SCREEN.
	 */
	public void tutorialScreenShown(String title)
	{
		if (MSVPlayerState.getInstance().getUniqueId() != null && MSVPlayerState.getInstance().getUniqueId().length() != 0)
		{
			screenShown(title);
		}
		else
		{
			Vector<Object> data = new Vector<Object>(3);
			data.add(title);		
			data.add(new Date());
			data.add(MSVPreferences.getInstance().getInt("Flurry_ScreensShown"));
			// send to Flurry without a Dancer ID

			Map<String, String> parameters = setupScreenData(data);
            FlurryAgent.logEvent(MSVFlurryEvent.FLURRY_30_SCREEN.getEventName(), parameters);
			
		}
	}
	
	/**
	 * Logged directly and unconditionally, so Dancer_Card_ID may be empty or null here.
	 */
	public void eulaScreenShown(String status, String age)
	{
		MSVPreferences.getInstance().incrementInt("Flurry_ScreensShown", 1);
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("Dancer_Card_ID",MSVPlayerState.getInstance().getUniqueId());
		parameters.put("Age",age);
		parameters.put("Status",status);

        FlurryAgent.logEvent(MSVFlurryEvent.FLURRY_38_EULA.getEventName(), parameters);
	}
	
	/**
	 * The owned flag is true when the player has a membership or has unlocked that song.
	 */
	public void previewStart(String songId)
	{
		MSVPreferences prefs = MSVPreferences.getInstance();
		prefs.incrementLong("Flurry_Preview_Started_Nb", 1);
		
		MSVPlayerState playerState = MSVPlayerState.getInstance();
		boolean purchased = playerState.hasMembership() || playerState.isSongIdentUnlocked(songId);

		Map<String, String> parameters = new HashMap<String, String>(6);
		parameters.put("Dancer_Card_ID",playerState.getUniqueId());
		parameters.put("Map",songId);
		parameters.put("Player_Preview_Nb", Long.toString(prefs.getLong("Flurry_Preview_Started_Nb")));
		parameters.put("Pay_Type_User",getPayType());
		parameters.put("Map_Owned", (purchased ? "1" : "0"));

        FlurryAgent.logEvent(MSVFlurryEvent.FLURRY_42_PREVIEW_START.getEventName(),parameters);
	}
	/**
	 * Reports the same owned and pay-type fields as previewStart, plus completion as "1"/"0" and
	 * the duration in seconds as passed in.
	 */
	public void previewStop(String songId, boolean completed, int durationSec)
	{
		MSVPreferences prefs = MSVPreferences.getInstance();
		prefs.incrementLong("Flurry_Preview_Started_Nb", 1);
		
		MSVPlayerState playerState = MSVPlayerState.getInstance();
		boolean purchased = playerState.hasMembership() || playerState.isSongIdentUnlocked(songId);
			
		Map<String, String> parameters = new HashMap<String, String>(8);
		parameters.put("Dancer_Card_ID",playerState.getUniqueId());
		parameters.put("Map",songId);
		parameters.put("Player_Preview_Nb", Long.toString(prefs.getLong("Flurry_Preview_Started_Nb")));
		parameters.put("Pay_Type_User",getPayType());
		parameters.put("Preview_Completed", (completed ? "1" : "0"));
		parameters.put("Preview_Duration", Integer.toString(durationSec));
		parameters.put("Map_Owned", (purchased ? "1" : "0"));

        FlurryAgent.logEvent(MSVFlurryEvent.FLURRY_43_PREVIEW_STOP.getEventName(),parameters);
	}
	/**
	 * The balance before the change is derived as total minus variation: total 150 with variation
	 * 50 gives 100, and a spend of -30 leaving 70 gives 100. The earned and spent totals are read
	 * as stored; this class does not write those keys.
	 */
	public void coinsChanged(String action, String item, long variation, long total)
	{
		MSVPreferences prefs = MSVPreferences.getInstance();
		
		Map<String, String> parameters = new HashMap<String, String>(9);
		parameters.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
		parameters.put("Player_Map_Nb", Integer.toString(prefs.getInt("Flurry_SongsPlayed")));
		parameters.put("Action", action);
		parameters.put("Item_ID", item);

		parameters.put("Coins_Before_Variation", Long.toString(total - variation));
		parameters.put("Coins_Variation", Long.toString(variation));
		parameters.put("Coins_Remaining", Long.toString(total));
		
		long earnedTotal = prefs.getLong("coins_earned_total");
		long spentTotal = prefs.getLong("coins_spent_total");
		
		parameters.put("Coins_Earned_Total", Long.toString(earnedTotal));
		parameters.put("Coins_Spent_Total", Long.toString(spentTotal));

        FlurryAgent.logEvent(MSVFlurryEvent.FLURRY_39_COINS_CHANGE.getEventName(),parameters);
	}

	/**
	 * NbFavorites is the favorites count at the time of the call, as MSVPlayerState reports it.
	 */
	public void favoritesChanged(String action, String word )
	{
		MSVPreferences prefs = MSVPreferences.getInstance();
		MSVPlayerState playerState = MSVPlayerState.getInstance();
		
		Map<String, String> parameters = new HashMap<String, String>(6);
		parameters.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
		parameters.put("Player_Map_Nb",Integer.toString(prefs.getInt("Flurry_SongsPlayed")));
		parameters.put("Action",action);
		parameters.put("Map_Id",word);
		parameters.put("NbFavorites",Integer.toString(playerState.getFavoritesCount()));

        FlurryAgent.logEvent(MSVFlurryEvent.FLURRY_40_FAVORITE_CHANGE.getEventName(),parameters);
	}
	
	public void chromecastStatus(String status)
	{
		sendEvent(MSVFlurryEvent.FLURRY_37_CHROMECAST,status);
	}

	/**
	 * Builds the 30_SCREEN parameters from a vector [title, Date, screen count], matching the
	 * FLURRY_30_SCREEN case in populateEvent. A screen dated before the current startDate
	 * contributes 0 elapsed time.
	 */
	public Map<String, String> setupScreenData (Object object)
	{
		Map<String, String> parameters = new HashMap<String, String>(10);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// Type of screen we are viewing
		parameters.put("Screen_Type_Phone", (String) ((Vector<Object>) object).get(0));
		
		// Who is the master screen?
		if (MSVDanceRoom.getInstance().getRoomNumber() != 0)
		{
			parameters.put("Master", MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : (MSVDanceRoom.getInstance().isController() ? "Current Player" : "Other Player"));
		}
		else
		{
			parameters.put("Master", "NA");
		}
		
		// How long has the player been playing? In seconds
		long ms = ((Date)(((Vector<Object>)object).get(1))).getTime() - startDate.getTime();
		long check = MSVPreferences.getInstance().getLong("Flurry_PlayTime");
		
		if (ms<=0)
		{
			ms = 0;
		}
				
		parameters.put("Global_Playtime", Long.toString((check + ms )/1000));
		parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime")/1000));
		parameters.put("IP", (MSVServerConnectionManager.getInstance().getMyIP() != null ? MSVServerConnectionManager.getInstance().getMyIP() : "Unknown" ));
		parameters.put("Consecutive_Days", Integer.toString(getConsecutiveDays()));
		parameters.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
		parameters.put("Master_Type", MSVDanceRoom.getInstance().getUserAgent());
		parameters.put("Screen_Nb", ((Vector<Object>)object).get(2).toString());
		parameters.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
		return parameters;
	}
	
	/**
	 * The text is sent as Game_Error along with the last map and session number.
	 */
	public void logError(String info)
	{
		sendEvent(MSVFlurryEvent.FLURRY_15_ERROR, info);
	}		
	
	// Private functions	

	enum MSVFlurryEvent
	{
		/**
		 * Each constant carries the exact event name sent to Flurry; populateEvent picks the
		 * parameters by constant.
		 */
		FLURRY_01_START_SESSION("01_START_SESSION"),
		FLURRY_02_END_SESSION("02_END_SESSION"),
		FLURRY_03_AUTHENTICATION("03_AUTHENTICATION"),
		FLURRY_03b_DANCER_CARD("03b_DANCER_CARD"),
		FLURRY_03c_DANCER_CARD_STATS("3c_DANCER_CARD_STATS"),
		FLURRY_04_MAP_STOP("04_MAP_STOP"),
		FLURRY_04b_MAP_SCORE("04b_MAP_SCORE"),
		FLURRY_04c_MAP_DETAILS("04c_MAP_DETAILS"),
		FLURRY_04d_MAP_STOP_XP("04d_MAP_STOP_XP"),
		FLURRY_06_PRIMARY_STORE_ENTRY("06_PRIMARY_STORE_ENTRY"),
		FLURRY_07_IAP("07_IAP"),
		FLURRY_07b_IAP_2("07b_IAP_2"),
		FLURRY_08_PRIMARY_STORE_EXIT("08_PRIMARY_STORE_EXIT"),
		FLURRY_11_LEADERBOARD_CHECK("11_LEADERBOARD_CHECK"),
		FLURRY_14_VIRALITY("14_VIRALITY"),
		FLURRY_15_ERROR("15_ERROR"),
		FLURRY_16_RATING("16_RATING"),
		FLURRY_17_NOTIFICATION("17_NOTIFICATION"),
		FLURRY_26_CUSTOMER_SUPPORT("26_CUSTOMER_SUPPORT"),
		FLURRY_29_ROOM_KICK("29_ROOM_KICK"),
		FLURRY_30_SCREEN("30_SCREEN"),
		FLURRY_31_IAP_FIRST("31_IAP_FIRST"),
		FLURRY_32_MAP_START("32_MAP_START"),
		FLURRY_33_ITEM_UNLOCK("33_ITEM_UNLOCK"),
		FLURRY_34_ACTION_POPUP("34_ACTION_POPUP"),
		FLURRY_35_ACTION_CHALLENGE("35_ACTION_CHALLENGE"),
		FLURRY_36_ACTION_CHALLENGERESULT("36_ACTION_CHALLENGERESULT"),
		FLURRY_37_CHROMECAST("37_CHROMECAST"),
		FLURRY_38_EULA("38_EULA"),
		FLURRY_39_COINS_CHANGE("39_COINS_CHANGE"),
		FLURRY_40_FAVORITE_CHANGE("40_FAVORITE_CHANGE"),
		FLURRY_42_PREVIEW_START("42_PREVIEW_START"),
		FLURRY_43_PREVIEW_STOP("43_PREVIEW_STOP"),
		FLURRY_44_CONNECTION("44_CONNECTION"),
		FLURRY_45_SONGS_DOWNLOAD_START("45_SONGS_DOWNLOAD_START"),
		FLURRY_46_SONGS_DOWNLOAD_STOP("46_SONGS_DOWNLOAD_STOP"),
		FLURRY_47_AUTOPAIRING("47_AUTOPAIRING"),
		FLURRY_48_SEARCH("48_SEARCH");

		private String event;
	
		MSVFlurryEvent(String event)
		{ 
			this.event = event;
		}
	
		public String getEventName()
		{ 
			return event; 
		}
	}

	/**
	 * Room number given by setFlurryRoomNr and reported as Room_ID by several events.
	 */
	private long flurryRoomNr = 0L;
	
	// Broadcast receivers
	private BroadcastReceiver purchaseComplete = new BroadcastReceiver()
	{
		// Handles a completed purchase. Without a started purchase it becomes a restore: the
		// product comes from the payload, and nothing happens when there is none or it equals the
		// stored subscription. Ids containing ".sub" are recorded as the subscription, and ids
		// ending ".coins" as the coin purchase. Totals are updated, 07_IAP and 07b_IAP_2 are sent,
		// and the purchase fields are reset.
		@Override
		public void onReceive(Context context, Intent intent)
		{		
			Log.d("purchaseComplete","called");
			MSVJSONEvent jsonObjEvent = intent.getParcelableExtra("data");

			if (purchaseInProgress == null)
			{
				restorePurchases = true;
				purchaseInProgress = jsonObjEvent.getJSONObject().optString("product",null);
				if (purchaseInProgress == null || MSVPreferences.getInstance().getString("Flurry_CurrentSubscription").equals(purchaseInProgress))
				{
					return;
				}
			}			
		
			if (purchaseCurrency == null)
			{
                purchaseCurrency = "Unknown";
			}
		
			if (purchaseTransactionID == null)
			{
                purchaseTransactionID = "Unknown";
			}
							
			// The later of the two payload times is stored: expiration 0 with a renewalDate value
			// stores the renewalDate.
			long purchaseExpiration = Math.max(jsonObjEvent.getJSONObject().optLong("expiration", 0), jsonObjEvent.getJSONObject().optLong("renewalDate", 0));
		
			if (purchaseInProgress != null)
			{
				if (purchaseInProgress.contains(".sub"))
				{
					Flurry_CurrentSubscription = purchaseInProgress;	
					MSVPreferences.getInstance().setString("Flurry_CurrentSubscription", purchaseInProgress);
				}
				else if (purchaseInProgress.endsWith(".coins"))
				{
					Flurry_Coins_PurchaseID = purchaseInProgress;	
					MSVPreferences.getInstance().setString("Flurry_Coins_PurchaseID", purchaseInProgress);
				}
			}
					
			MSVPreferences.getInstance().setString("Flurry_PurchaseID", purchaseInProgress);
			MSVPreferences.getInstance().setLong("Flurry_PurchaseExpiration",purchaseExpiration);			
			// A restore adds a purchase and its price only when none is recorded yet. It then
			// reports price -1, sent as "-1.00", and currency "REDOWNLOAD" in 07_IAP.
			if (restorePurchases)
			{
				if (MSVPreferences.getInstance().getInt("Flurry_TotalPurchases") == 0)
				{
					MSVPreferences.getInstance().incrementInt("Flurry_TotalPurchases", 1);
					MSVPreferences.getInstance().incrementFloat("Flurry_MoneySpent", (float)purchasePrice);
				}				
		
				purchasePrice = -1;
				purchaseCurrency = "REDOWNLOAD";
			}
			else
			{
				if (MSVPreferences.getInstance().getInt("Flurry_TotalPurchases") == 0)
				{
								
					// Counts whole days between the local midnight of the first run and today's
					// local midnight; a first run three days ago gives 3.
					Calendar calDate = Calendar.getInstance();
					calDate.setTimeInMillis(MSVPreferences.getInstance().getLong("Flurry_FirstRunDate"));								
					calDate.set(Calendar.HOUR_OF_DAY,00);
					calDate.set(Calendar.MINUTE,00);
					calDate.set(Calendar.SECOND,00);
					calDate.set(Calendar.MILLISECOND,00);
					long startDate = calDate.getTimeInMillis();
					calDate.setTimeInMillis(System.currentTimeMillis());
					calDate.set(Calendar.HOUR_OF_DAY,00);
					calDate.set(Calendar.MINUTE,00);
					calDate.set(Calendar.SECOND,00);
					calDate.set(Calendar.MILLISECOND,00);
					long endDate = calDate.getTimeInMillis();
					int daysUntilFirstPurchase = (int) ((endDate-startDate)/86400000);	
				}
										
				MSVPreferences.getInstance().incrementInt("Flurry_TotalPurchases", 1);
				MSVPreferences.getInstance().incrementFloat("Flurry_MoneySpent", (float)purchasePrice);
			}
					
			sendEvent(MSVFlurryEvent.FLURRY_07_IAP);
			sendEvent(MSVFlurryEvent.FLURRY_07b_IAP_2);
			// Clearing the product means the next completion without a started broadcast is
			// treated as a restore.
			purchaseInProgress = null;
			purchasePrice = 0;
			purchaseCurrency = null;
			purchaseTransactionID  = null;			
		}
	};

	
	private BroadcastReceiver startPurchase = new BroadcastReceiver() 
	{		
		// Each field is read on its own, so a missing price or currency keeps the previous value
		// (0 and null after a completed purchase). A missing offer becomes the empty string that
		// optString returns.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MSVJSONEvent jsonObjEvent = intent.getParcelableExtra("data");
			JSONObject json = jsonObjEvent.getJSONObject();
			
			try 
			{
				purchaseInProgress = json.getString("productIdentifier");				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			try 
			{
				purchasePrice = json.getDouble("price");				
			} 
			catch (JSONException e) 
			{
				// Do nothing
			}
			try 
			{
				purchaseCurrency = json.getString("currency");				
			} 
			catch (JSONException e) 
			{
				// Do nothing
			}
            purchaseOffer = json.optString("offer");

		}		
	};

	/**
	 * Stores the transaction id sent as Transaction_ID in 07_IAP; a missing id leaves the previous
	 * value.
	 */
	private BroadcastReceiver validatePurchase = new BroadcastReceiver() 
	{		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MSVJSONEvent jsonObjEvent = intent.getParcelableExtra("data");
			
			try 
			{
				purchaseTransactionID = jsonObjEvent.getJSONObject().getString("transactionID");
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}		
	};
	
	private BroadcastReceiver gotUniqueId = new BroadcastReceiver() 
	{
		// Once an id exists, any postponed authorization is replayed and the queued screens are
		// sent oldest first. Each keeps its own captured time and screen number.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (queueDidAuthorize)
			{
				didAuthorize();
			}
			while (screenQueue.size()>0)
			{
				sendEvent(MSVFlurryEvent.FLURRY_30_SCREEN, screenQueue.get(0));				
				screenQueue.remove(0);
			}
		}
	};

	
	/**
	 * Each profile field is stored only if present, so missing ones keep earlier values.
	 * didAuthorize then sends the authentication events, which read these prefs, or queues them
	 * when no id exists yet.
	 */
	private BroadcastReceiver gotUserInfo = new BroadcastReceiver()
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MSVJSONEvent jsonObjEvent = intent.getParcelableExtra("data");
			
			try
			{
				MSVPreferences.getInstance().setString("Flurry_Gender", jsonObjEvent.getJSONObject().getString("gender"));
				
			} catch (JSONException e)
			{
				// Do nothing
			}
			
			try
			{
				MSVPreferences.getInstance().setInt("Flurry_Friends", jsonObjEvent.getJSONObject().getInt("friends"));
				
			} catch (JSONException e)
			{
				// Do nothing
			}
			try
			{
				MSVPreferences.getInstance().setInt("Flurry_Age", jsonObjEvent.getJSONObject().getInt("age"));
				
			} catch (JSONException e)
			{
				// Do nothing
			}
			didAuthorize();
		}
	};
	
	/**
	 * The days value from the server reply to startSong's request; a missing value keeps the
	 * previous song's number.
	 */
	private BroadcastReceiver mapDaysFree = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			MSVJSONEvent jsonObjEvent = intent.getParcelableExtra("data");		
			try 
			{
				songDaysFree = jsonObjEvent.getJSONObject().getInt("days");				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private BroadcastReceiver onConnectionError = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Error and timeout count as attempts and report failure. After two errors and a
			// success, Nb_Attempts reads 1, 2 and then 3.
			connectionAttempts++;
			sendEvent(MSVFlurryEvent.FLURRY_44_CONNECTION, new Object[] { "0", "Error" });
		}
	};
	
	private BroadcastReceiver onConnectionTimeout = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			connectionAttempts++;
			sendEvent(MSVFlurryEvent.FLURRY_44_CONNECTION, new Object[] { "0", "Error" });
		}
	};
	
	private BroadcastReceiver onConnectionEstablished = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// The success is counted and reported before the counter resets to 0 for the next
			// connection cycle.
			connectionAttempts++;
			sendEvent(MSVFlurryEvent.FLURRY_44_CONNECTION, new Object[] { "1", "Connection" });
			connectionAttempts = 0;
		}
	};
		
	/**
	 * Each entry is a vector [title, Date, screen count] in the layout the FLURRY_30_SCREEN case
	 * reads.
	 */
	Vector<Vector<Object>> screenQueue;	
	/**
	 * In-memory purchase ids used by getPayType; empty until purchaseComplete sets them during the
	 * current session.
	 */
	private String Flurry_CurrentSubscription = "";
	private String Flurry_Coins_PurchaseID = "";
	
	private void sendEvent(MSVFlurryEvent event)
	{		
		sendEvent(event, null);
	}
	
	/**
	 * Builds the parameters for the event from current state and eventData, then logs it under the
	 * event's name.
	 */
	private void sendEvent(MSVFlurryEvent event, Object eventData)
	{			
		Map<String, String> parameters = populateEvent(event, eventData);
        FlurryAgent.logEvent(event.getEventName(), parameters);
	}

	/**
	 * Prefers the country the server reported and otherwise falls back to the device locale with a
	 * suffix, for example "FR_settings".
	 */
	private String getCountry() {
		String country = MSVServerConnectionManager.getInstance().getCountry();
		if (country == null || country.isEmpty()) {
			country = Locale.getDefault().getCountry() + "_settings";
		}
		return country;
	}

	/**
	 * eventData has a different shape per event: null, a String, a Vector or an Object[]. A caller
	 * passing the wrong shape causes a ClassCastException here. Events without a case, such as
	 * 31_IAP_FIRST, get an empty map.
	 */
	private Map<String, String> populateEvent(MSVFlurryEvent event, Object eventData)
	{
		Map<String, String> parameters = new HashMap<String, String>(10);
		// A new formatter per call, so cases that switch it to UTC do not affect others, which
		// format in local time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		MSVPlayerState playerState = MSVPlayerState.getInstance();
		
		switch (event)
		{
		case FLURRY_01_START_SESSION:
		{
			ConnectivityManager cm = (ConnectivityManager) MSVApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// No active network counts as "None"; any connected type other than Wi-Fi is reported
			// as "WWAN".
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

			if (!isConnected) {
				parameters.put("Connection_Type", "None");
			} else {
				// connected to the internet
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					// connected to wifi
					parameters.put("Connection_Type", "Wifi");
				} else {
					// not connected to wifi?
					parameters.put("Connection_Type", "WWAN");
				}
			}

			parameters.put("Game_Language", MSVOasis.getInstance().getLanguageCode());

			parameters.put("Global_Playtime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_PlayTime") / 1000));
			parameters.put("Operating_System", "Android " + Build.VERSION.RELEASE);
			parameters.put("Push_Impact", (push ? "Yes" : "No"));
			parameters.put("User_Country", getCountry());
			parameters.put("User_LocalTime", sdf.format(startDate));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());

			// Starts from the default display size and, through reflection, tries the full
			// physical size: getRealSize on API 17 and up, getRawWidth and getRawHeight on 14 to
			// 16. Any failure keeps the default, and the result is sent like "1080 * 1920".
			Display display = ((WindowManager) MSVApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int realWidth = display.getWidth();
			int realHeight = display.getHeight();
			if (Build.VERSION.SDK_INT >= 17) {
				Point realSize = new Point();
				try {
					Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
					realWidth = realSize.x;
					realHeight = realSize.y;
				} catch (Exception e) {
					// keep the default display size
				}

			} else if (Build.VERSION.SDK_INT >= 14) {
				try {
					realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
					realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
				} catch (Exception e) {
					// keep the default display size
				}
			}
			parameters.put("Screen_Resolution", realWidth + " * " + realHeight);
			break;
		}
		case FLURRY_02_END_SESSION:
		{
			// eventData is the session length in seconds as a String, computed by endSession.
			parameters.put("Session_Duration", (String) eventData);
			parameters.put("Global_Playtime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_PlayTime") / 1000));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
			parameters.put("Last_Map", lastMap);
			parameters.put("Nb_Map_Tot", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));														
			parameters.put("Player_First_Connection", sdf.format(new Date(MSVPreferences.getInstance().getLong("Flurry_FirstRunDate"))));
			parameters.put("Player_Last_Connection", sdf.format(startDate));
			
			parameters.put("Pay_Type_User", getPayType());
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_03_AUTHENTICATION:
		{
			// A stored age of 0 means unknown.
			parameters.put("Age", (MSVPreferences.getInstance().getInt("Flurry_Age") != 0 ? Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Age")) : "Unknown"));
			parameters.put("Connection_Reward", "NA");
			parameters.put("Gender", MSVPreferences.getInstance().optString("Flurry_Gender", "Unknown"));
			parameters.put("User_Authentication", "FB");
			parameters.put("Nb_Friends", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Friends")));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_03b_DANCER_CARD:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));			
			// Gender is sent as "1" for "M" in any case and "0" for anything else.
			parameters.put("Gender", (MSVPreferences.getInstance().getString("Flurry_Gender").equalsIgnoreCase("M") ? "1" : "0"));
			parameters.put("Age", (MSVPreferences.getInstance().getInt("Flurry_Age") != 0 ? Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Age")) : "Unknown"));
			parameters.put("User_Country", getCountry());
			parameters.put("Profile_Origin", "FB");
			parameters.put("Avatar_ID", getFlurryAvatarId());
			parameters.put("Dancer_Card_View", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_DancerCardViews")));
			parameters.put("Consecutive_Days", Integer.toString(getConsecutiveDays()));
			break;
		}
		case FLURRY_03c_DANCER_CARD_STATS:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			
			parameters.put("Pay_Type_User", getPayType());
			parameters.put("Record_Room_Size", Integer.toString(playerState.getLargestDanceRoom()));
			
			// Available songs are the keys of Flurry_AvailableSongs, and tried ones are those
			// marked true: {a:true, b:false, c:true} gives 2 tried out of 3. Unreadable data
			// leaves both at 0.
			int nb_played = 0;
			int nb_avail = 0;
			
			try
			{
				JSONObject playedObj = new JSONObject(MSVPreferences.getInstance().getString("Flurry_AvailableSongs"));
				nb_avail = playedObj.length();
				
				Iterator<String> it = playedObj.keys();
				
				while (it.hasNext())
				{
					String key = it.next();
					boolean value = playedObj.getBoolean(key);
					if (value)
					{
						nb_played++;
					}
				}
			}
			catch (Exception e)
			{
				// We weren't able to find any songs, send empty info
			}
			
			parameters.put("Nb_Songs_Tried_Nb", Integer.toString(nb_played));
			parameters.put("Nb_Songs_Available", Integer.toString(nb_avail));
			
			HashMap<String, MSVDancerCardProfile.SongData> scoreMap = playerState.getHighscores();
			int stars = 0;			
			for (String key : scoreMap.keySet())
			{
				// Each song gives its highscore divided by 2000, capped at 5: 7000 gives 3 and
				// 12000 gives 5. Stars_Max allows 5 per available song.
				stars += Math.min(5,scoreMap.get(key).getHighscore()/2000);
			}
					
			parameters.put("Stars_Nb", Integer.toString(stars));
			parameters.put("Stars_Max", Integer.toString(nb_avail * 5));			
			parameters.put("Dance_Streak", Integer.toString(playerState.getDanceStreak()));
			parameters.put("Ckal_Burned", Long.toString(playerState.getKcalBurned()));
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			break;
		}
		case FLURRY_04_MAP_STOP:
		{
			parameters.put("Last_Map", lastMap);
			parameters.put("Is_Complete",(songCompleted ? "1" : "0"));
			parameters.put("Map_Time", Long.toString(lastMapDuration / 1000));	
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			parameters.put("Pay_Type_User", getPayType());
			// eventData is the map pay type computed by sendEndSong through getPayTypeMap.
			parameters.put("Pay_Type_Map",  (String) eventData);
			parameters.put("Master",MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : (MSVDanceRoom.getInstance().isController() ? "Current Player" : "Other Player"));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			// Match start times are formatted in UTC, unlike the local times in the session
			// events.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			parameters.put("Match_Start_DateTime", sdf.format(MSVDanceRoom.getInstance().getStartDate()));
			parameters.put("Room_ID", Long.toString(flurryRoomNr));
			break;
		}
		case FLURRY_04b_MAP_SCORE:
		{
			parameters.put("Last_Map", lastMap);
			parameters.put("Is_Complete", (songCompleted ? "1" : "0"));
			parameters.put("Avatar_ID", getFlurryAvatarId());
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			
			parameters.put("Score", Integer.toString(songScore));			
			int score = 0;
			// Record_Score is the highest highscore over all songs, or 0 when there are none.
			try
			{
				HashMap<String, MSVDancerCardProfile.SongData> scoreMap = playerState.getHighscores();			
				for (String key : scoreMap.keySet())
				{
					if (scoreMap.get(key).getHighscore() > score)
					{
						score = scoreMap.get(key).getHighscore();
					}
				}	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			parameters.put("Record_Score", Integer.toString(score));
			parameters.put("Avg_Score", Integer.toString(playerState.getAverageScore()));
			parameters.put("Room_Size", Integer.toString(songRoomSize));
			parameters.put("Rank", Integer.toString(songRank));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_04c_MAP_DETAILS:
		{
			parameters.put("Last_Map", lastMap);
			parameters.put("Nb_Days_Map", Integer.toString(songDaysFree));
			// "not master" is sent when no category was selected for this song.
			parameters.put("Map_Filter", (songCategory != null ? songCategory : "not master"));
            Log.d("04_Map_pos",Integer.toString(songCategoryIndex));
			parameters.put("Map_Pos", Integer.toString(songCategoryIndex));
			parameters.put("Master_Type",MSVDanceRoom.getInstance().getUserAgent());
			parameters.put("Coach_ID", Integer.toString(songCoach));

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			parameters.put("Match_Start_DateTime",  sdf.format(MSVDanceRoom.getInstance().getStartDate()));
			parameters.put("Room_ID",  Long.toString(flurryRoomNr));
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}	
		case FLURRY_04d_MAP_STOP_XP:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			parameters.put("Last_Map", lastMap);
			// The after-dance data may be null, as when endSession ends a song, and then the XP
			// fields are left out.
			MSVAfterDanceData camData = (MSVAfterDanceData) eventData;			
			if (camData != null)
			{
				parameters.put("Xp_Earned", Integer.toString(camData.getXPGain()));
				parameters.put("Xp_Map", Integer.toString(camData.getSongXP()));
				parameters.put("Level_Map", Integer.toString(camData.getSongLevel()));
			}
			parameters.put("Level_Player", Integer.toString(playerState.getGlobalLevel()));
			// Here Room_ID comes from the dance room itself, not from flurryRoomNr.
			parameters.put("Room_ID", Long.toString(MSVDanceRoom.getInstance().getRoomNumber()));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			parameters.put("Match_Start_DateTime", sdf.format(MSVDanceRoom.getInstance().getStartDate()));
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));	
			break;
		}
		
		case FLURRY_06_PRIMARY_STORE_ENTRY:
		{
			parameters.put("Nb_Map_Tot", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));						
			parameters.put("PStore_Visits", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
			parameters.put("Session_Dancetime", Long.toString(danceTimeSession / 1000));
			parameters.put("PStore_Purchase", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_TotalPurchases")));
			parameters.put("PStore_LaunchMethod",  (String) eventData);
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_07_IAP:
		{
			parameters.put("Last_Map", lastMap);
			parameters.put("Money_Currency", purchaseCurrency);
			// Formatted with an English locale to two decimals, so 4.99 gives "4.99" and a
			// restore's -1 gives "-1.00".
			parameters.put("Money", String.format(Locale.ENGLISH, "%.2f", purchasePrice));
			parameters.put("Item_ID", purchaseInProgress);
			parameters.put("PStore_Visits", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));					
			parameters.put("Session_Dancetime", Long.toString(danceTimeSession / 1000));
			parameters.put("Transaction_ID", purchaseTransactionID);
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			parameters.put("Trial_PopUp_Seen", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_FreeTrialPopUp_Count")));
			break;
		}	
		case FLURRY_07b_IAP_2:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());	
			parameters.put("PStore_Visits",Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
			parameters.put("Country_Tier", MSVInAppBillingManager.getInstance(MSVApplication.getContext()).getPriceTier());
			parameters.put("User_Country", getCountry());
			parameters.put("item_banner",purchaseOffer);
			parameters.put("previous_screen",openedStoreFromView);
            parameters.put("vip_benefits",Boolean.toString(MSVPreferences.getInstance().getBoolean("displayed_promote")));
			break;
		}	
		case FLURRY_08_PRIMARY_STORE_EXIT:
		{
			// Store visit time is sent in whole seconds from leaveStore's measurement.
			parameters.put("PStore_Visit_Time", Long.toString(storeViewDuration/1000));
			parameters.put("PStore_Visits", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
			parameters.put("Pay_Type_User", getPayType());			
			parameters.put("Store_Outcome", (String) ((Vector<Object>) eventData).get(0));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
            parameters.put("TabVisited", (String) ((Vector<Object>) eventData).get(1));
			break;
		}
		case FLURRY_11_LEADERBOARD_CHECK:
		{
			parameters.put("Last_Map", lastMap);		
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_14_VIRALITY:
		{
			// Layout [platform, regularity, type, origin]; regularity is an Integer, hence
			// String.valueOf.
			Vector<Object> data = (Vector<Object>) eventData;
			parameters.put("Last_Map", lastMap);			
			parameters.put("Virality_Count", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_ViralityCount")));
			parameters.put("Virality_Platform", (String) data.get(0));
			parameters.put("Virality_Regularity", String.valueOf(data.get(1)));
			parameters.put("Virality_Type", (String) data.get(2));
			parameters.put("Virality_Origin", (String) data.get(3));
			// Global playtime adds the current session's elapsed time to the stored total, since
			// the stored total is updated only at endSession.
			parameters.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + System.currentTimeMillis() - startDate.getTime()) / 1000));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_15_ERROR:
		{
			parameters.put("Game_Error", (String) eventData);
			parameters.put("Last_Map", lastMap);
			parameters.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_16_RATING:
		{
			parameters.put("Display_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Rating_Shown")));
			parameters.put("Last_Map", lastMap);						
			parameters.put("Popup_Review_Action", (String) eventData);
			parameters.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + System.currentTimeMillis() - startDate.getTime()) / 1000));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}
		case FLURRY_17_NOTIFICATION:
		{
			parameters.put("Push_ID", (String) ((Vector<Object>) eventData).get(0));
			parameters.put("Push_Origin", (String) ((Vector<Object>) eventData).get(1));
			parameters.put("Push_Outcome", "Shown");
			parameters.put("Push_Type", (String) ((Vector<Object>) eventData).get(2));
			parameters.put("Push_Category", (String) ((Vector<Object>) eventData).get(3));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			
			break;
		}
		case FLURRY_26_CUSTOMER_SUPPORT:
		{
			parameters.put("Last_Map", lastMap);
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}		
		case FLURRY_29_ROOM_KICK:
		{
			parameters.put("Context", (String) eventData);
			parameters.put("Room_ID", Long.toString(flurryRoomNr));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			parameters.put("Match_Start_DateTime",sdf.format(MSVDanceRoom.getInstance().getStartDate()));
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			break;
		}		
		case FLURRY_30_SCREEN:
		{
            // eventData is a queued or live screen vector [title, Date, screen count].
            Log.d("screen_type",(String) ((Vector<Object>) eventData).get(0));
			parameters.put("Screen_Type_Phone", (String) ((Vector<Object>) eventData).get(0));
			if (MSVDanceRoom.getInstance().getRoomNumber() != 0)
			{
				parameters.put("Master", MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : (MSVDanceRoom.getInstance().isController() ? "Current Player" : "Other Player"));
			}
			else
			{
				parameters.put("Master", "NA");
			}		
			
			// How long has the player been playing? In seconds
			long ms = ((Date)(((Vector<Object>)eventData).get(1))).getTime() - startDate.getTime();
			parameters.put("Dancer_Card_ID",playerState.getUniqueId());
            Log.d("30_global_playtime",Long.toString(((ms>0?ms:0)+MSVPreferences.getInstance().getLong("Flurry_PlayTime"))/1000));
			parameters.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + (ms>0?ms:0))/1000));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
			parameters.put("IP", (MSVServerConnectionManager.getInstance().getMyIP() != null ? MSVServerConnectionManager.getInstance().getMyIP() : "Unknown" ));
            parameters.put("Consecutive_Days", Integer.toString(getConsecutiveDays()));
			parameters.put("Master_Type", MSVDanceRoom.getInstance().getUserAgent());
			parameters.put("Screen_Nb", ((Vector<Object>)eventData).get(2).toString());

			// Overrides the Dancer_Card_ID set above, so an empty id is sent as "NULL".
			String uniqueId = playerState.getUniqueId();
			if (TextUtils.isEmpty(uniqueId)) {
				uniqueId = "NULL";
			}
			parameters.put("Dancer_Card_ID", uniqueId);
			break;
		}
		case FLURRY_32_MAP_START:
		{
			parameters.put("Room_ID", Long.toString(flurryRoomNr));

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date tempDate = MSVDanceRoom.getInstance().getStartDate();
            // Without a room start date the literal "<null>" is sent instead of a time.
            if(tempDate!=null){
                parameters.put("Match_Start_DateTime",sdf.format(tempDate));
            }else{
                parameters.put("Match_Start_DateTime", "<null>");
            }

			parameters.put("Dancer_Card_ID",playerState.getUniqueId());
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			parameters.put("Pay_Type_User", getPayType());
			parameters.put("Room_Size", Integer.toString(songRoomSize));
			parameters.put("Master", (MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : (MSVDanceRoom.getInstance().isController() ? "Current Player" : "Other Player")));
			parameters.put("Last_Map", lastMap);
			// Members report "VIP_Maps". Others get the last songsAvailable list joined with
			// commas and the trailing comma removed, so [a,b,c] gives "a,b,c"; no list gives "".
			if (playerState.hasMembership())
			{
				parameters.put("Available_Maps", "VIP_Maps");
			}
			else
			{
				StringBuilder comma_list = new StringBuilder("");
				if (currentAvailableSongs != null)
				{
					for (String s : currentAvailableSongs)
					{
						comma_list.append(s).append(",");
					}
					if (comma_list.length()>0)
					{
						comma_list.setLength(comma_list.length() - 1);
					}
				}
				parameters.put("Available_Maps", comma_list.toString());
			}
			break;
		}
		case FLURRY_33_ITEM_UNLOCK:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
            parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			
			String item_type = (String) ((Vector<Object>) eventData).get(0);
			String item_name = (String) ((Vector<Object>) eventData).get(1);
			String origin = (String) ((Vector<Object>) eventData).get(2);
			// Avatar unlocks carry a numeric id that is converted to the same form
			// getFlurryAvatarId reports.
			if (item_type.equalsIgnoreCase("avatar"))
			{
				item_name = getFlurryAvatarId(item_name);				
			}
			
			parameters.put("Item_Type", item_type);
			parameters.put("Item_Name", item_name);
			parameters.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime")+System.currentTimeMillis() - startDate.getTime())/1000));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime")/1000));
			parameters.put("Origin", origin);
			parameters.put("Pay_Type_User", getPayType());
			
			if (MSVDanceRoom.getInstance().getRoomNumber() != 0)
			{
				parameters.put("Master", (MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : (MSVDanceRoom.getInstance().isController() ? "Current Player" : "Other Player")));
			}
			else
			{
				parameters.put("Master", "NA");
			}
			break;
		}
		case FLURRY_34_ACTION_POPUP:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
            parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			parameters.put("PopUp_Type", (String) ((Vector<Object>) eventData).get(1));
			parameters.put("Action",(String) ((Vector<Object>) eventData).get(0));
			parameters.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + System.currentTimeMillis() - startDate.getTime()) / 1000));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
			parameters.put("Pay_Type_User", getPayType());
			parameters.put("PopUp_Screen",(String) ((Vector<Object>) eventData).get(2));
			break;
		}
		case FLURRY_35_ACTION_CHALLENGE:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
            parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));			
			parameters.put("Nb_Chall_Active", String.valueOf(playerState.totalChallengesCount()));
			parameters.put("Nb_Chall_Received_Ltd", String.valueOf(playerState.getTotalRecievedChallenges()));
			parameters.put("Nb_Chall_Sent_Ltd", String.valueOf(MSVPreferences.getInstance().getInt("Flurry_Sent_Ltd")));
			parameters.put("Nb_Chall_Won_Ltd", String.valueOf(playerState.getChallengeWins()));
			parameters.put("Nb_Chall_Lost_Ltd", String.valueOf(playerState.getChallengeLosses()));
			parameters.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime")/1000));

            parameters.put("Room_ID", Long.toString(MSVDanceRoom.getInstance().fetchCachedRoomNumber()));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            parameters.put("Match_Start_DateTime", sdf.format(MSVDanceRoom.getInstance().getStartDate()));
            break;
		}		
		case FLURRY_36_ACTION_CHALLENGERESULT:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());			
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));			
			parameters.put("Nb_Chall_Sent", String.valueOf(challengeSent));
			parameters.put("Nb_Chall_Won", String.valueOf(challengeWon));
			parameters.put("Nb_Chall_Lost", String.valueOf(challengeLost));
			parameters.put("Room_ID", Long.toString(MSVDanceRoom.getInstance().fetchCachedRoomNumber()));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = MSVDanceRoom.getInstance().getStartDate();
            if (date != null)
            {
                parameters.put("Match_Start_DateTime", sdf.format(date));
            }
			break;
		}
		
		case FLURRY_37_CHROMECAST:
		{
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());			
			parameters.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
			parameters.put("Pay_Type_User", getPayType());
			parameters.put("Status", (String) eventData);
			break;
		}

		case FLURRY_44_CONNECTION:
		{
            Log.d("44_connection","called");
			// eventData is a two-element array [success flag, status] from the connection
			// receivers.
			Object[] values = (Object[]) eventData;
			String value1 = (String) values[0];
			String value2 = (String) values[1];

			SimpleDateFormat noTimeSDF = new SimpleDateFormat("yyyy-MM-dd");
			String preferenceSubscription = MSVPreferences.getInstance().getString("Flurry_CurrentSubscription");

			Date dateIn = null;
			// Start and end of the membership are sent as yyyy-MM-dd, or as empty strings when the
			// stored times are 0 or missing.
			if(MSVPreferences.getInstance().getLong("Flurry_PurchaseDate")>0)
			{
				dateIn = new Date(MSVPreferences.getInstance().getLong("Flurry_PurchaseDate"));
			}
			Date dateOut = null;
			if(MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration")>0)
			{
				dateOut = new Date(MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration"));
			}

			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
			parameters.put("Last_Screen", lastScreen);	
			parameters.put("Connection_Success", value1);
			parameters.put("Nb_Attempts", Integer.toString(connectionAttempts));
			parameters.put("Server_Session_ID", serverSessionId);
			parameters.put("Status", value2);
			// Active subscribers get "ActiveSubscription_" plus the stored subscription id;
			// everyone else gets "no".
			parameters.put("VIP", playerState.hasSubscription() ? "ActiveSubscription_" + preferenceSubscription : "no");

            Log.d("44_End_vip",dateOut != null ? noTimeSDF.format(dateOut):"");
			parameters.put("End_VIP", dateOut != null ? noTimeSDF.format(dateOut):"");
			parameters.put("Start_VIP", dateIn != null ? noTimeSDF.format(dateIn):"");

			break;
		}	

		case FLURRY_45_SONGS_DOWNLOAD_START:
		{
            String totalSongs = (String) eventData;

			parameters.put("Dancer_Card_ID", playerState.getUniqueId());
            parameters.put("NB_Songs_To_Download", totalSongs);
            Log.d("songsdownload_total",totalSongs);
			break;
		}	
		case FLURRY_46_SONGS_DOWNLOAD_STOP:
		{
			// Array [downloaded, duration in seconds, remaining] as built by downloadSongsStop.
			Object[] values = (Object[]) eventData;
			String downloadedSongs = (String) values[0];
			String downloadDuration = (String) values[1];
			String pendingSongs = (String) values[2];
			
			Log.d("songsdownload_downloaded",downloadedSongs);
			Log.d("songsdownload_remain",pendingSongs);
			
			parameters.put("Dancer_Card_ID", playerState.getUniqueId());			
			parameters.put("DL_duration", downloadDuration);	
            parameters.put("NB_Songs_Downloaded", downloadedSongs);
            parameters.put("NB_Songs_To_Download", pendingSongs);
			break;
		}
		case FLURRY_47_AUTOPAIRING:
		{						
			String idRoom = (String) eventData;

			parameters.put("Dancer_Card_ID", playerState.getUniqueId());			
			parameters.put("Room_id", idRoom);		
			break;
		}
		case FLURRY_48_SEARCH:
		{						
			// Vector order [id, term, filter, matches, clicked, reason] as built by
			// sendSearchEvent.
			parameters.put("User_Search", (String) ((Vector<Object>) eventData).get(0));
			parameters.put("Keyword", (String) ((Vector<Object>) eventData).get(1));
			parameters.put("Search_Count_Ltd", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Searches_Made")));
			parameters.put("Filters_Applied", (String) ((Vector<Object>) eventData).get(2));
			parameters.put("Nb_Of_Results", (String) ((Vector<Object>) eventData).get(3));
			parameters.put("Clicked_On_Result", (String) ((Vector<Object>) eventData).get(4));
			parameters.put("Reason_NoSearch", (String) ((Vector<Object>) eventData).get(5));
			break;
		}
		default:
			break;	
		}
		return parameters;
	}
		
	/**
	 * Uses only the ids set by purchaseComplete this session. A subscription outranks a coin
	 * purchase, so with both set the result is "Paid_" plus the subscription id.
	 */
	private String getPayType()
	{									
		String subscriptionID = Flurry_CurrentSubscription;
		String coinsPurchaseID = Flurry_Coins_PurchaseID;
	    
		String payType = "Free";
		
		if (!coinsPurchaseID.isEmpty())
		{
			payType = "Paid_" + coinsPurchaseID;
		}
		if (!subscriptionID.isEmpty())
		{			
			payType = "Paid_" + subscriptionID;
		}
	    
		return payType;
	}
	
	/**
	 * Returns "Free", "Coin_Unlock" for a song unlocked for the player, or "Paid_" plus the stored
	 * subscription id when the player has a membership. Membership takes precedence over an
	 * unlock.
	 */
	public String getPayTypeMap(String map)
	{
		// Coin_Unlock if the map was unlocked, Paid_<subscription> if the user has an active membership
		String payType = "Free";
		MSVPlayerState playerState = MSVPlayerState.getInstance();

		if (playerState.isSongIdentUnlocked(map))
		{
			payType = "Coin_Unlock";
		}

		String preferenceSubscription = MSVPreferences.getInstance().getString("Flurry_CurrentSubscription");
		if (playerState.hasMembership())
		{
			payType = "Paid_" + preferenceSubscription;
		}
		return payType;	
	}
	
	/**
	 * With no stored subscription, returns "SongPurch" if lastMap was bought and "Free" otherwise.
	 * With one, the subscription counts as active when the stored expiration plus the server time
	 * offset is later than now; for example, an expiration one hour ahead with offset 0 gives
	 * "ActiveSubscription_" plus the id, and otherwise the bare id.
	 */
	private String getPayTypeIncludingSongPurchases()
	{
		String currentSubscription = MSVPreferences.getInstance().getString("Flurry_CurrentSubscription");
		boolean active = MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration") + MSVGameConnection.getInstance().getServerTimeOffset() > System.currentTimeMillis() ? true : false;
		String payType = "";
		
		if (currentSubscription.isEmpty())
		{
			if (MSVPlayerState.getInstance().isSongIdentPurchased(lastMap))
			{
				payType = "SongPurch";
			}
			else
			{
				payType = "Free";
			}
		}
		else
		{
			if (active)
			{
				payType = "ActiveSubscription_" + currentSubscription;
			}
			else
			{
				payType = currentSubscription;
			}
		}
		
		return payType;
	}
	
	
	/**
	 * Appends a line, in UTF-8, to a per-session text file in an external storage folder named
	 * after the app. It returns without writing when the storage permission is not granted (any
	 * result other than 0) or when the folder cannot be created.
	 */
	private void writeToFile(String newLine)
	{		
		if (ContextCompat.checkSelfPermission(MSVApplication.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			return;
		}
		Log.v("Flurry", newLine);
		newLine += "\n";
		
		File dir = new File(Environment.getExternalStorageDirectory(),MSVApplication.getContext().getResources().getString(R.string.app_name));
		
		if (!dir.exists())
		{
	        if (!dir.mkdirs()) 
	        {
	            Log.e("RIO", "No SD card");
	            return;
	        }
	        // A newly created folder is passed to the media scanner so it shows up to other apps.
	        MediaScannerConnection.scanFile(MSVApplication.getContext(), new String[]{dir.getAbsolutePath()}, null, null);
		}
        // The file name uses the lifetime session count, so each session writes to its own file,
        // for example flurry_session7.txt.
        File logFile = new File(dir.getPath()+File.separator + "flurry_session" + MSVPreferences.getInstance().getInt("Flurry_Sessions")+".txt");		

  
        FileOutputStream fout = null;
        try 
        {
           // Opened in append mode so earlier lines of the session are kept; the stream is closed
           // in finally even when the write fails.
           fout = new FileOutputStream(logFile,true);
           fout.write(newLine.getBytes(Charset.forName("UTF-8")));
           fout.flush();
       } 
       catch (Exception e) 
        {
           e.printStackTrace();
       } 
       finally
       {
           try
           {
              if (null != fout)
                 fout.close();
           }
           catch (Exception e) {}
       }

	}

	/**
	 * Returns "FB" when the player uses a profile-picture avatar. Otherwise it looks up the track
	 * that owns the avatar number: type 1 gives "G" and type 2 gives "D", each followed by the
	 * track's first avatar number, and anything else gives the plain number.
	 */
	private String getFlurryAvatarId()
	{
		String avatarID; 	
		if (MSVPlayerState.getInstance().hasFacebookAvatar())
		{
			avatarID = "FB";
		}
		else
		{		
			int playerAvatarID = MSVPlayerState.getInstance().getAvatarNumber();
			
			MSVTrackInfo songWithPlayerAvatar = MSVSongCollection.getInstance().getTrackInfoByAvatar(playerAvatarID);
			if(songWithPlayerAvatar != null)
			{
				int avatarType = songWithPlayerAvatar.getAvatarType(playerAvatarID);
				if(avatarType == 1)
					avatarID =  "G" + songWithPlayerAvatar.getAvatarNumber(0);
				else if (avatarType == 2)
					avatarID =  "D" + songWithPlayerAvatar.getAvatarNumber(0);
				else
					avatarID =  Integer.toString(playerAvatarID);
			}				
			else
			{
				avatarID =  Integer.toString(playerAvatarID);
			}
		}
		return avatarID;
	}
	
	/**
	 * Converts an avatar id string the same way as getFlurryAvatarId, returning the input
	 * unchanged when no track owns it or the type is neither 1 nor 2. A non-numeric id throws
	 * NumberFormatException from parseInt.
	 */
	private String getFlurryAvatarId(String id)
	{
		int avatarID = Integer.parseInt(id);
		String avatarIDReturn = id; 
		MSVTrackInfo songWithPlayerAvatar = MSVSongCollection.getInstance().getTrackInfoByAvatar(avatarID);
		if(songWithPlayerAvatar != null)
		{		
			int avatarType = songWithPlayerAvatar.getAvatarType(avatarID);
			if(avatarType == 1)
			{
				avatarIDReturn = "G" + songWithPlayerAvatar.getAvatarNumber(0);
			}
			else if (avatarType == 2)
			{
				avatarIDReturn = "D" + songWithPlayerAvatar.getAvatarNumber(0);
			} 
		}
		return avatarIDReturn;
	}
	
	
	/**
	 * The friends callbacks required by the interface do nothing here.
	 */
	@Override
	public void onFacebookGetFriendsSuccess(ArrayList<MSVDancerCardProfile> friends){}

	@Override
	public void onFacebookGetFriendsError(String error) {}
}
