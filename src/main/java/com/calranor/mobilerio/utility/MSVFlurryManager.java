/*
 * Collects gameplay, store, purchase, social and screen analytics and logs them as FlurryAgent
 * events, keeping running totals in MSVPreferences so counts and times carry over between
 * sessions. A lazily created singleton registers local broadcast receivers in its constructor;
 * these copy purchase, user, score and free-day data from incoming JSON into fields. Public hooks
 * such as startSession, startSong, endSong, viewStore and screenShown update those fields and
 * preferences, then call sendEvent. sendEvent asks populateEvent to build a parameter map from the
 * shared fields and preferences, and logs it under the name found at the enum's ordinal in the
 * events array. Session, authorization and screen events that need the player's unique id are held
 * back by queue flags and a screen queue until the unique-id broadcast arrives.
 */
package com.calranor.mobilerio.utility;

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
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.WindowManager;

import com.AdX.tag.AdXConnect;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.network.MSVServerConnectionManager;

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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its public hooks, the tracker listens to the dancer card and Facebook friends callbacks.
 * A dancer card update releases a held end-of-song report, and either outcome of a friends fetch
 * triggers the authorization events.
 */
@SuppressLint("SimpleDateFormat")
public class MSVFlurryManager implements MSVPlayerState.DancerCardUpdateCallback, MSVFacebookProfile.FBProfileFriendsCallback {
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	static MSVFlurryManager instance;


	/**
	 * Price of the purchase in progress. A value of 0 means it is unknown, so startPurchase only
	 * fills it while it is 0. purchaseComplete sets it to -1 for restored purchases and back to 0
	 * once the IAP event is sent.
	 */
	double purchasePrice = 0;
	/**
	 * Currency of the purchase in progress, or null until startPurchase reads one;
	 * purchaseComplete replaces a null with "Unknown" before reporting.
	 */
	String purchaseCurrency = null;
	/**
	 * Product id of the purchase being made. purchaseComplete does nothing while this is null, and
	 * ids ending in ".sub" are also remembered as the current subscription.
	 */
	String purchaseInProgress;
	/**
	 * Transaction id captured by validatePurchase and reported as Transaction_ID; it is null
	 * between purchases.
	 */
	String purchaseTransactionID;

	/**
	 * Time startSession ran. Session length, User_LocalTime and the in-session play time added to
	 * Global_Playtime are all measured from it.
	 */
	Date startDate;
	/**
	 * Whether the current session was started from a push notification; it is reported as
	 * Push_Impact.
	 */
	boolean push;

	/**
	 * Guards startSession and endSession, so a repeated call neither counts a second session nor
	 * reports a second end.
	 */
	boolean sessionActive = false;

	/**
	 * Song id of the last song started, or "Menu" until a song starts in this session; many events
	 * report it as Last_Map.
	 */
	String lastMap;

	/**
	 * Set by viewStore and read by leaveStore, so leaveStore needs viewStore to have run first.
	 */
	Date storeEntryDate;
	/**
	 * Milliseconds between viewStore and leaveStore, reported in whole seconds as
	 * PStore_Visit_Time.
	 */
	long storeViewDuration;

	// Map start
	Date songStartDate;
	/**
	 * True between startSong and endSong. endSession uses it to close an open song, and gotKicked
	 * uses it to report "Map" or "Cover".
	 */
	boolean songActive;
	int songCoach;
	/**
	 * Players in the room for the current song. It is set by startSong and only ever grows through
	 * peopleInRoom.
	 */
	int songRoomSize;
	/**
	 * Song ids from the last songsAvailable call, joined into Available_Maps by the map start
	 * event.
	 */
	Vector<String> currentAvailableSongs;
	/**
	 * Screen name whose next screenShown call is skipped once; the empty string means no single
	 * screen is being skipped.
	 */
	String supressScreen = "";
	/**
	 * Number of upcoming screenShown calls to skip, whatever their name, except that a "Home"
	 * screen still goes on to the name check.
	 */
	int supressCount = 0;
	/**
	 * A null screen adds one more anonymous skip to the count, while a name replaces the single
	 * named skip.
	 */
	public void supressScreen(String screen) {
		if (screen == null)
			supressCount++;
		else
			supressScreen = screen;
	}

	/**
	 * Position and category of the selected song, set by songSelected. They are reset to -1 and
	 * null at session start and after each end-of-song report, so a song started without a
	 * selection reports "not master" and -1.
	 */
	int songCategoryIndex;
	String songCategory;
	
	// Map end
	int songRank;
	/**
	 * Length of the last song in milliseconds; it is reported in seconds as Map_Time.
	 */
	long lastMapDuration;
	/**
	 * Whether endSong reported the song as completed; it decides whether the end-of-song events
	 * are held back.
	 */
	boolean songCompleted;
	/**
	 * Latest totalScore from the "scoring" broadcast, reported as Score.
	 */
	int songScore;
	/**
	 * Latest day count from the "daysSinceSongIsFree" broadcast, reported as Nb_Days_Map.
	 */
	int songDaysFree;
	
	/**
	 * In-memory copy of the persisted run of day numbers on which the app was used on consecutive
	 * days, loaded from preferences on first use.
	 */
	private JSONArray consecutiveDays = null;
	// Rate app
	private boolean rateAppShown = false;

	/**
	 * Milliseconds spent in songs during this session; startSession resets it to 0 and endSong
	 * adds each song's length.
	 */
	long danceTimeSession;
	
	/**
	 * While set, purchaseComplete treats incoming purchases as restores rather than new sales.
	 */
	private boolean restorePurchases = false;
	public void setIsRestoringPurchases(boolean state) {
		restorePurchases = state;
	}

	/**
	 * Runs when a purchase is reported valid, after startPurchase has recorded it. It stores the
	 * purchase for Pay_Type reporting, updates purchase and spending totals, reports a first
	 * purchase and AdX revenue for new sales, sends the IAP event and finally clears the purchase
	 * fields.
	 */
	private BroadcastReceiver purchaseComplete = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a recorded product id there is nothing to report, so a stray valid-purchase
			// broadcast is ignored.
			if (purchaseInProgress != null) {
				if (purchaseCurrency == null)
					purchaseCurrency = "Unknown";

				if(purchaseTransactionID == null)
					purchaseTransactionID = "Unknown";

				MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
				// Takes the later of the two timestamps, with a missing field counting as 0. A
				// payload carrying only renewalDate therefore still gives an expiration.
				long expiration = Math.max(jsonEvent.getJSONObject().optLong("expiration", 0), jsonEvent.getJSONObject().optLong("renewalDate", 0));
				
				// Only subscription products are kept as the current subscription, which
				// subscriptionRenewed later restores as the purchase id.
				if (purchaseInProgress != null && purchaseInProgress.endsWith(".sub"))
					MSVPreferences.getInstance().setString("Flurry_CurrentSubscription", purchaseInProgress);
				// Pay_Type compares this expiration, shifted by the server time offset, with the
				// current time to decide whether a subscription is still active.
				MSVPreferences.getInstance().setString("Flurry_PurchaseID", purchaseInProgress);
				MSVPreferences.getInstance().setLong("Flurry_PurchaseExpiration", expiration);
				
				// A restore counts toward the totals only when no purchase was recorded yet, such
				// as on a fresh install, so repeated restores are not added again. The price of -1
				// and the currency "REDOWNLOAD" then mark the IAP event as a restore, and no AdX
				// events are sent.
				if (restorePurchases) {
					if (MSVPreferences.getInstance().getInt("Flurry_TotalPurchases") == 0) {
						MSVPreferences.getInstance().incrementInt("Flurry_TotalPurchases", 1);
						MSVPreferences.getInstance().incrementFloat("Flurry_MoneySpent", (float)purchasePrice);
					}
					purchasePrice = -1;
					purchaseCurrency = "REDOWNLOAD";
				} else {
					// The first purchase ever gets an extra event carrying the number of calendar
					// days since the first session.
					if (MSVPreferences.getInstance().getInt("Flurry_TotalPurchases") == 0)
					{
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(MSVPreferences.getInstance().getLong("Flurry_FirstRunDate"));
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						long firstRun = cal.getTimeInMillis();
						
						cal.setTimeInMillis(System.currentTimeMillis());
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						long today = cal.getTimeInMillis();
						
						// Both times are cut to local midnight before subtracting. A first run at
						// 23:00 on one day and a purchase at 01:00 two days later give 2 days, not
						// 1.
						int daysSinceStart = (int) ((today - firstRun) / DateUtils.DAY_IN_MILLIS);
						// This event is sent before the counters below are incremented, so its
						// parameters describe the player as they were before this purchase.
						sendEvent(MSVFlurryEvent.FLURRY_31_IAP_FIRST, Integer.toString(daysSinceStart));
					}
					MSVPreferences.getInstance().incrementInt("Flurry_TotalPurchases", 1);
					MSVPreferences.getInstance().incrementFloat("Flurry_MoneySpent", (float)purchasePrice);

					AdXConnect.getAdXConnectEventInstance(MSVBaseActivity.getActivity().getApplicationContext(), "Purchase", "", "");
					// Formatting in the English locale always uses a dot, so a price of 4.99 is
					// sent as "4.99" whatever the device locale.
					AdXConnect.getAdXConnectEventInstance(MSVBaseActivity.getActivity().getApplicationContext(), "Revenue", String.format(Locale.ENGLISH, "%.2f", purchasePrice), purchaseCurrency);
				}
				
				// The IAP event reads the purchase fields, so it must be sent before they are
				// cleared below.
				sendEvent(MSVFlurryEvent.FLURRY_07_IAP);

				// Clearing returns price and currency to their unknown values, so the next
				// startPurchase fills them again instead of keeping this purchase's values.
				purchaseInProgress = null;
				purchasePrice = 0;
				purchaseCurrency = null;
				purchaseTransactionID = null;
			}
		}
	};
	
	/**
	 * Records the product, price and currency when a purchase starts. Price and currency are taken
	 * only if they are still unknown, so values already set for this purchase are kept. A payload
	 * without productIdentifier leaves the previous product id in place.
	 */
	private BroadcastReceiver startPurchase = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);

			try {
				purchaseInProgress = jsonEvent.getJSONObject().getString("productIdentifier");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (purchasePrice == 0) {
				try {
					purchasePrice = jsonEvent.getJSONObject().getDouble("price");
				} catch (JSONException e) {}
			}
			if (purchaseCurrency == null) {
				try {
					purchaseCurrency = jsonEvent.getJSONObject().getString("currency");
				} catch (JSONException e) {}
			}
			
		}
	};

	// Stores the transaction ID of the purchase being validated
	private BroadcastReceiver validatePurchase = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			try {
				// If the payload has no transactionID the previous value stays; a null id is
				// reported as "Unknown" when the purchase completes.
				purchaseTransactionID = jsonEvent.getJSONObject().getString("transactionID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Set when the start-session or authorization events could not be sent because the unique id
	 * was still empty; gotUniqueId replays them.
	 */
	boolean queueStartSession;
	boolean queueDidAuthorize;
	/**
	 * Once the unique id is known, this sends the held start-session and authorization events,
	 * then the held screen events. Because the start-session event goes first, the sent order
	 * matches the order in which things happened.
	 */
	private BroadcastReceiver gotUniqueId = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (queueStartSession) {
				sendStartSession();
			}
			if (queueDidAuthorize) {
				didAuthorize();
			}
			
			// Removing index 0 each time sends the queued screens oldest first. Each entry is the
			// three-element vector built by screenShown.
			while (screenQueue.size() > 0) {
				sendEvent(MSVFlurryEvent.FLURRY_30_SCREEN, screenQueue.get(0));
				screenQueue.remove(0);
			}
		}
	};

	/**
	 * Each field is read on its own, so a payload missing one key still stores the others, and a
	 * missing key keeps whatever was stored before.
	 */
	private BroadcastReceiver gotUserInfo = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			try {
				MSVPreferences.getInstance().setString("Flurry_Gender", jsonEvent.getJSONObject().getString("gender"));
			} catch (JSONException e) {}
			
			try {
				MSVPreferences.getInstance().setInt("Flurry_Friends", jsonEvent.getJSONObject().getInt("friends"));
			} catch (JSONException e) {}
			
			try {
				MSVPreferences.getInstance().setInt("Flurry_Age", jsonEvent.getJSONObject().getInt("age"));
			} catch (JSONException e) {}
		}
	};
	
	/**
	 * Keeps the latest total score for the map score event.
	 */
	private BroadcastReceiver scoreReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			try {
				songScore = jsonEvent.getJSONObject().getInt("totalScore");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Receives the reply to the request that startSong sends for the song being started.
	 */
	private BroadcastReceiver mapDaysFree = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			try {
				songDaysFree = jsonEvent.getJSONObject().getInt("days");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Registers each receiver on the application-wide local broadcast manager under its action
	 * name.
	 */
	public MSVFlurryManager() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());

		broadcastManager.registerReceiver(purchaseComplete, new IntentFilter("purchaseValid"));
		broadcastManager.registerReceiver(startPurchase, new IntentFilter("kNotifPurchaseStarted"));
		broadcastManager.registerReceiver(validatePurchase, new IntentFilter("kNotifValidatePurchase"));

		broadcastManager.registerReceiver(gotUniqueId, new IntentFilter("kNotifGotUniqueId"));
		broadcastManager.registerReceiver(gotUserInfo, new IntentFilter("kNotifGotUserInfo"));
		
		broadcastManager.registerReceiver(scoreReceived, new IntentFilter("scoring"));
		broadcastManager.registerReceiver(mapDaysFree, new IntentFilter("daysSinceSongIsFree"));
		
		// The screen queue must exist before startSession, which clears it.
		screenQueue = new Vector<Vector<Object> >();
	}

	/**
	 * The constructor registers the receivers, so they start listening from the first call here.
	 */
	public static MSVFlurryManager getInstance() {
		if (instance == null) {
			instance = new MSVFlurryManager();
		}
		return instance;
	}

	/**
	 * Set by endSong for completed songs and cleared by sendEndSong. onDancerCardUpdated only
	 * sends the end-of-song events while it is set, and ignores the result flag.
	 */
	boolean queueEndSong;
	@Override
	public void onDancerCardUpdated(boolean result) {
		if (queueEndSong)
		{
			sendEndSong();
		}
	}
	
	/**
	 * Success and error both lead to didAuthorize, so the authorization events do not depend on
	 * the friend list loading.
	 */
	@Override
	public void onFacebookGetFriendsSuccess(ArrayList<MSVDancerCardProfile> vItems) {
		didAuthorize();
	}

	@Override
	public void onFacebookGetFriendsError(String error) {
		didAuthorize();
	}
	
	/**
	 * Acts only when a subscription was recorded and the new date is non-zero. It puts the
	 * subscription back as the purchase id, so Pay_Type reports it as active again even if a later
	 * one-off purchase replaced the stored id.
	 */
	public void subscriptionRenewed(long newDate) {
		String currentSub = MSVPreferences.getInstance().optString("Flurry_CurrentSubscription", null);
		if (currentSub != null && newDate != 0)
		{
			MSVPreferences.getInstance().setString("Flurry_PurchaseID", currentSub);
			MSVPreferences.getInstance().setLong("Flurry_PurchaseExpiration", newDate);
		}
	}


	/**
	 * Appends today's local day number to the persisted run. Nothing is added if today is already
	 * the last entry, and the run restarts when the last entry is older than yesterday. With
	 * [19000, 19001] stored, day 19002 gives [19000, 19001, 19002], and day 19004 gives [19004].
	 */
	public void incrementConsecutiveDays() {
		try {
			// First time
			if (consecutiveDays == null)
				consecutiveDays = new JSONArray(MSVPreferences.getInstance().optString("Flurry_Consecutive_Days", "[]"));
			
			Calendar gregorian = GregorianCalendar.getInstance();
			// Adding the zone offset moves the day boundary to local midnight. At 23:30 UTC in a
			// UTC+2 zone the local time is 01:30, so the next day's number is used.
			long currentDay = (gregorian.getTimeInMillis() + gregorian.getTimeZone().getOffset(System.currentTimeMillis())) / DateUtils.DAY_IN_MILLIS;

			// Already incremented today
			if (consecutiveDays.length() > 0 && consecutiveDays.getLong(consecutiveDays.length()-1) == currentDay) {
			}
			// Not the same day
			else {
				// Last has not been yesterday, reset
				if (consecutiveDays.length() > 0 && consecutiveDays.getLong(consecutiveDays.length()-1) != currentDay-1) {
					// The run is broken, so today becomes the only entry of a new run.
					consecutiveDays = new JSONArray("[]");
				}
				
				// Save today
				consecutiveDays.put(currentDay);
				MSVPreferences.getInstance().setString("Flurry_Consecutive_Days", consecutiveDays.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the length of the run without adding today. A run whose last day is today or
	 * yesterday is still counted, so [19000, 19001] gives 2 on day 19001 and on day 19002, but on
	 * day 19003 the stored run is cleared and 0 is returned. A JSON error also yields 0.
	 */
	private int getConsecutiveDays() {
		try {
			// First time
			if (consecutiveDays == null)
				consecutiveDays = new JSONArray(MSVPreferences.getInstance().optString("Flurry_Consecutive_Days", "[]"));
			
			Calendar gregorian = GregorianCalendar.getInstance();
			long currentDay = (gregorian.getTimeInMillis() + gregorian.getTimeZone().getOffset(System.currentTimeMillis())) / DateUtils.DAY_IN_MILLIS;

			// Nothing today
			if (consecutiveDays.length() > 0 && consecutiveDays.getLong(consecutiveDays.length()-1) != currentDay) {
				// Last has not been yesterday, reset
				if (consecutiveDays.getLong(consecutiveDays.length()-1) != currentDay-1) {
					consecutiveDays = new JSONArray("[]");
					MSVPreferences.getInstance().setString("Flurry_Consecutive_Days", consecutiveDays.toString());
				}
			}
			
			return consecutiveDays.length();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Screen event parameter vectors waiting for the unique id. startSession clears it, so screens
	 * queued in an earlier session without an id are dropped.
	 */
	Vector<Vector<Object> > screenQueue;
	/**
	 * Resets all per-session state and records the first-run date only once. The session counter
	 * is incremented before the start event is built, so Session_nb includes this session. An
	 * already open Facebook session reports authorization at once; otherwise the friends callbacks
	 * do it later.
	 */
	public void startSession(boolean fromPush) {
		if (!sessionActive)
		{
			sessionActive = true;
			supressScreen = "";
			supressCount = 0;
			queueStartSession = false;
			queueDidAuthorize = false;
			queueEndSong = false;
			screenQueue.removeAllElements();
			lastMap = "Menu";
			danceTimeSession = 0;		
			songCategoryIndex = -1;
			songCategory = null;
			startDate = new Date();
			
			if (MSVPreferences.getInstance().getLong("Flurry_FirstRunDate") == 0)
				MSVPreferences.getInstance().setLong("Flurry_FirstRunDate", startDate.getTime());
			
			push = fromPush;
			MSVPreferences.getInstance().incrementInt("Flurry_Sessions", 1);
			sendStartSession();
	
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				didAuthorize();
			}
		}
	}

	/**
	 * The start event needs a non-empty unique id. Without one, the flag makes gotUniqueId send it
	 * later.
	 */
	private void sendStartSession() {
		if ((MSVPlayerState.getInstance().getUniqueId() != null && MSVPlayerState.getInstance().getUniqueId().length() > 0)) {
			queueStartSession = false;
			sendEvent(MSVFlurryEvent.FLURRY_01_START_SESSION);
		} else
			queueStartSession = true;
	}

	/**
	 * An open song is closed as not completed with rank 0, which sends its end events at once. A
	 * rating popup still pending is reported as "PopUp Skipped". Both steps must come before
	 * sessionActive is cleared, because rateAction only reports during an active session.
	 */
	public void endSession() {
		if (songActive)
			endSong(false, 0);
		if (rateAppShown)
			rateAction("PopUp Skipped");
		
		if (sessionActive)
		{
			sessionActive = false;
			// Without a unique id, the session's length is neither added to the total play time
			// nor reported.
			if ((MSVPlayerState.getInstance().getUniqueId() != null && MSVPlayerState.getInstance().getUniqueId().length() > 0)) {
				long startTime = startDate.getTime();
				long now = System.currentTimeMillis();

				long sessionDuration = now - startTime; 
				MSVPreferences.getInstance().incrementLong("Flurry_PlayTime", sessionDuration);

				// The duration is sent in whole seconds, so 125400 ms is sent as "125".
				sendEvent(MSVFlurryEvent.FLURRY_02_END_SESSION, Long.toString(sessionDuration / 1000));
			}
		}
	}
	
	/**
	 * Sends the authentication and dancer card events once the unique id exists; otherwise the
	 * flag makes gotUniqueId send them later.
	 */
	public void didAuthorize() {
		if ((MSVPlayerState.getInstance().getUniqueId() != null && MSVPlayerState.getInstance().getUniqueId().length() > 0)) {
			queueDidAuthorize = false;
			sendEvent(MSVFlurryEvent.FLURRY_03_AUTHENTICATION);
			sendEvent(MSVFlurryEvent.FLURRY_03b_DANCER_CARD);
		} else
			queueDidAuthorize = true;
	}

	public void viewLeaderboard() {
		sendEvent(MSVFlurryEvent.FLURRY_11_LEADERBOARD_CHECK);
	}
	
	public void viewDancerCard() {
		// Only counts the view; the count is reported as Dancer_Card_View by the dancer card
		// event.
		MSVPreferences.getInstance().incrementInt("Flurry_DancerCardViews", 1);
	}

	/**
	 * The visit counter is incremented before the entry event, so PStore_Visits includes this
	 * visit.
	 */
	public void viewStore(String entryMethod) {
		storeEntryDate = new Date();
		
		MSVPreferences.getInstance().incrementInt("Flurry_StoreViews", 1);
		sendEvent(MSVFlurryEvent.FLURRY_06_PRIMARY_STORE_ENTRY, entryMethod);
	}
	public void leaveStore(String outcome) {
		// The duration in milliseconds is kept for the exit event, which reports it in seconds.
		storeViewDuration = System.currentTimeMillis() - storeEntryDate.getTime();
		sendEvent(MSVFlurryEvent.FLURRY_08_PRIMARY_STORE_EXIT, outcome);
	}

	/**
	 * Marks the song as played, counts the launch and its players, asks the server how long the
	 * song has been free, then sends the map start event. Because the counters are incremented
	 * before the event, Player_Map_Nb includes this song.
	 */
	public void startSong(String song, int coach, int roomSize) {
		songActive = true;
		lastMap = song;
		songCoach = coach;
		songRoomSize = roomSize;
		
		JSONObject availableSongs;
		try {
			// Any stored value that fails to parse is replaced by an empty map, so the song list
			// starts over instead of failing.
			availableSongs = new JSONObject(MSVPreferences.getInstance().getString("Flurry_AvailableSongs"));
		} catch (JSONException e) {
			availableSongs = new JSONObject();
		}
		try {
			availableSongs.put(song, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		MSVPreferences.getInstance().setString("Flurry_AvailableSongs", availableSongs.toString());

		// Launch timestamps are recorded only until the first purchase. Keys are formatted to the
		// second, so each launch at a different second adds an entry, and Days_Played later
		// reports the number of entries.
		if (MSVPreferences.getInstance().getInt("Flurry_TotalPurchases") == 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			
			JSONObject daysPlayed;
			try {
				daysPlayed = new JSONObject(MSVPreferences.getInstance().getString("Flurry_DaysPlayed"));
			} catch (JSONException e) {
				daysPlayed = new JSONObject();
			}
			try {
				daysPlayed.put(df.format(new Date()), true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MSVPreferences.getInstance().setString("Flurry_DaysPlayed", daysPlayed.toString());
		}

		// Total players feed AVG_RoomSize as total players divided by songs played; 30 players
		// over 10 songs gives 3.
		MSVPreferences.getInstance().incrementInt("Flurry_TotalPlayers", songRoomSize);
		MSVPreferences.getInstance().incrementInt("Flurry_SongsPlayed", 1);
		
		songStartDate = new Date();
		// The reply arrives through mapDaysFree and sets songDaysFree.
		MSVGameConnection.getInstance().send(MSVFuncFactory.createGetDaysSinceSongIsFree(lastMap));
		sendEvent(MSVFlurryEvent.FLURRY_32_MAP_START);
	}

	/**
	 * Only acts while a song is active, so a second call after the song ended changes nothing. It
	 * records the result and adds the song's length to the session and overall dance times.
	 */
	public void endSong(boolean success, int rank) {
		if (songActive)
		{
			songActive = false;
			songRank = rank;
			songCompleted = success;
			
			long startTime = songStartDate.getTime();
			long now = System.currentTimeMillis();

			lastMapDuration = now - startTime;
			// The session total is reported as Session_Dancetime by the store and purchase events.
			danceTimeSession += lastMapDuration;
			MSVPreferences.getInstance().incrementLong("Flurry_DanceTime", lastMapDuration);

			// Completed songs wait for the dancer card update before sending the end-of-song events
			if (songCompleted)
				queueEndSong = true;
			else
				sendEndSong();
		}
	}
	
	/**
	 * Sends the four end-of-song events in a fixed order. The song category is cleared only
	 * afterward, because the map details event reads it.
	 */
	public void sendEndSong() {
		queueEndSong = false;
		sendEvent(MSVFlurryEvent.FLURRY_03c_DANCER_CARD_STATS);
		sendEvent(MSVFlurryEvent.FLURRY_04_MAP_STOP);
		sendEvent(MSVFlurryEvent.FLURRY_04b_MAP_SCORE);
		sendEvent(MSVFlurryEvent.FLURRY_04c_MAP_DETAILS);

		songCategoryIndex = -1;
		songCategory = null;
	}
	
	/**
	 * Adds songs not seen before with false, meaning not played yet, and keeps existing entries,
	 * so a song already marked as played stays marked. The map start event iterates the list kept
	 * here, so this must have run before startSong.
	 */
	public void songsAvailable(Collection<String> songs) {
		JSONObject availableSongs;
		try {
			availableSongs = new JSONObject(MSVPreferences.getInstance().getString("Flurry_AvailableSongs"));
		} catch (JSONException e) {
			availableSongs = new JSONObject();
		}
		try {
			Iterator<String> iter = songs.iterator(); 
			while (iter.hasNext()) {
				String key = iter.next();
				if (!availableSongs.has(key))
					availableSongs.put(key, false);
			}

			MSVPreferences.getInstance().setString("Flurry_AvailableSongs", availableSongs.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		currentAvailableSongs = new Vector<String>(songs);
	}

	/**
	 * Only growth is counted. With 3 players recorded, a room of 5 adds 2 to the total and becomes
	 * the new size, while a later drop to 4 changes nothing.
	 */
	public void peopleInRoom(int roomSize) {
		if (roomSize > songRoomSize)
		{
			MSVPreferences.getInstance().incrementInt("Flurry_TotalPlayers", roomSize - songRoomSize);
			songRoomSize = roomSize;
		}
	}
	
	/**
	 * Kept for the next song's details event until sendEndSong clears it.
	 */
	public void songSelected(int index, String category) {
		songCategoryIndex = index;
		songCategory = category;
	}
	
	/**
	 * Counts the share and reports how many whole days have passed since the previous one, or 0
	 * for a first share. Both times are local midnights, so sharing on day X and again on day X+3
	 * reports 3.
	 */
	public void facebookShare(String Type) {
		MSVPreferences.getInstance().incrementInt("Flurry_ViralityCount", 1);

		int daysSinceLastVirality = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long today = cal.getTimeInMillis();

		if (MSVPreferences.getInstance().getLong("Flurry_LastVirality") > 0) {
			long lastVirality = MSVPreferences.getInstance().getLong("Flurry_LastVirality"); 
			daysSinceLastVirality = (int) ((today - lastVirality) / DateUtils.DAY_IN_MILLIS);
		}
		// Stores today's midnight rather than the exact time, so later differences count whole
		// calendar days.
		MSVPreferences.getInstance().setLong("Flurry_LastVirality", today);
		
		Vector<Object> parameters = new Vector<Object>(2);
		parameters.add(Type);
		parameters.add(daysSinceLastVirality);
		sendEvent(MSVFlurryEvent.FLURRY_14_VIRALITY, parameters);
	}

	public void receivePush(String pushID) {
		sendEvent(MSVFlurryEvent.FLURRY_17_NOTIFICATION, pushID);
	}

	public void customerSupport() {
		sendEvent(MSVFlurryEvent.FLURRY_26_CUSTOMER_SUPPORT);

	}

	public void gotKicked() {
		// An active song means the kick happened during play ("Map"); otherwise it is reported as
		// "Cover".
		sendEvent(MSVFlurryEvent.FLURRY_29_ROOM_KICK, songActive ? "Map" : "Cover");
	}

	/**
	 * The two-element vector carries the item type first and the item id second, which the item
	 * unlock event reads by position.
	 */
	public void unlockSong(String songID) {
		Vector<Object> parameters = new Vector<Object>(2);
		parameters.add("Song");
		parameters.add(songID);
		sendEvent(MSVFlurryEvent.FLURRY_33_ITEM_UNLOCK, parameters);
	}
	public void unlockAvatar(String avatarID) {
		Vector<Object> parameters = new Vector<Object>(2);
		parameters.add("avatar");
		parameters.add(avatarID);
		sendEvent(MSVFlurryEvent.FLURRY_33_ITEM_UNLOCK, parameters);
	}
	
	/**
	 * Arms rateAction, which reports only the first action after the popup is shown.
	 */
	public void showRateDialog() {
		rateAppShown = true;
		MSVPreferences.getInstance().incrementInt("Flurry_Rating_Shown", 1);
	}
	
	/**
	 * Reports at most once per shown popup, and only during an active session.
	 */
	public void rateAction(String action) {
		if (rateAppShown && sessionActive)
		{
			rateAppShown = false;
			sendEvent(MSVFlurryEvent.FLURRY_16_RATING, action);
		}
	}
	
	/**
	 * Decides whether a screen is reported. While the skip count is positive, each call uses up
	 * one skip, and any screen other than "Home" is skipped. A screen equal to the named skip is
	 * skipped once. For example, after supressScreen(null) twice, a "Game" screen is skipped, then
	 * a "Home" screen uses the last skip and is reported unless it is the named skip.
	 */
	public void screenShown(String screenType) {
		if (supressCount > 0) {
			supressCount--;
			if (!screenType.equals("Home")) {
				supressScreen = "";
				return;
			}
		}
		
		if (supressScreen.equals(screenType))
			supressScreen = "";
		else {
			supressScreen = "";
			// The counter is incremented before being added, so Screen_Nb starts at 1.
			MSVPreferences.getInstance().incrementInt("Flurry_ScreensShown", 1);
			Vector<Object> parameters = new Vector<Object>(3);
			parameters.add(screenType);
			// The time is captured now, so a queued screen's play time is measured when it was
			// shown rather than when it is sent.
			parameters.add(new Date());
			parameters.add(MSVPreferences.getInstance().getInt("Flurry_ScreensShown"));

			if ((MSVPlayerState.getInstance().getUniqueId() != null && MSVPlayerState.getInstance().getUniqueId().length() > 0))
				sendEvent(MSVFlurryEvent.FLURRY_30_SCREEN, parameters);
			else
				screenQueue.add(parameters);
		}
	}
	
	/**
	 * The error text is sent as Game_Error together with the last map and session number.
	 */
	public void logError(String error) {
		sendEvent(MSVFlurryEvent.FLURRY_15_ERROR, error);
	}
	
	/**
	 * Flurry event names, indexed by the MSVFlurryEvent ordinal.
	 * Both lists must be kept in the same order.
	 */
	private static final String[] events = {
		"01_START_SESSION",
		"02_END_SESSION",
		"03_AUTHENTICATION",
		"03b_DANCER_CARD",
		"3c_DANCER_CARD_STATS",
		"04_MAP_STOP",
		"04b_MAP_SCORE",
		"04c_MAP_DETAILS",
		"06_PRIMARY_STORE_ENTRY",
		"07_IAP",
		"08_PRIMARY_STORE_EXIT",
		"11_LEADERBOARD_CHECK",
		"14_VIRALITY",
		"15_ERROR",
		"16_RATING",
		"17_NOTIFICATION",
		"26_CUSTOMER_SUPPORT",
		"29_ROOM_KICK",
		"30_SCREEN",
		"31_IAP_FIRST",
		"32_MAP_START",
		"33_ITEM_UNLOCK"
	};
	
	/**
	 * sendEvent looks names up by ordinal, so a constant with no string at the same position makes
	 * sendEvent throw ArrayIndexOutOfBoundsException.
	 */
	enum MSVFlurryEvent {
		FLURRY_01_START_SESSION,
		FLURRY_02_END_SESSION,
		FLURRY_03_AUTHENTICATION,
		FLURRY_03b_DANCER_CARD,
		FLURRY_03c_DANCER_CARD_STATS,
		FLURRY_04_MAP_STOP,
		FLURRY_04b_MAP_SCORE,
		FLURRY_04c_MAP_DETAILS,
		FLURRY_06_PRIMARY_STORE_ENTRY,
		FLURRY_07_IAP,
		FLURRY_08_PRIMARY_STORE_EXIT,
		FLURRY_11_LEADERBOARD_CHECK,
		FLURRY_14_VIRALITY,
		FLURRY_15_ERROR,
		FLURRY_16_RATING,
		FLURRY_17_NOTIFICATION,
		FLURRY_26_CUSTOMER_SUPPORT,
		FLURRY_29_ROOM_KICK,
		FLURRY_30_SCREEN,
		FLURRY_31_IAP_FIRST,
		FLURRY_32_MAP_START,
		FLURRY_33_ITEM_UNLOCK
	}
	
	private void sendEvent(MSVFlurryEvent event) {
		sendEvent(event, null);
	}
	
	/**
	 * eventType is passed to populateEvent unchanged as that method's eventDetail.
	 */
	private void sendEvent(MSVFlurryEvent event, Object eventType) {
		Map<String, String> eventParams = populateEvent(event, eventType);
		FlurryAgent.logEvent(events[event.ordinal()], eventParams);
	}
	
	/**
	 * Builds the parameter map sent with the given event.
	 * @param event the event being logged
	 * @param eventDetail event specific data, may be null
	 * @return the event parameters
	 */
	@SuppressWarnings("deprecation")
	private Map<String, String> populateEvent(MSVFlurryEvent event, Object eventDetail) {

		// Every branch adds its own keys to a fresh map, and an event with no branch is logged
		// with an empty map.
		Map<String, String> eventParams = new HashMap<String, String>(10);
		// The format uses the device's local time zone unless a branch switches it to UTC.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

		
		// The detail's type depends on the event: a String for the session end, store entry and
		// exit, error, rating, notification and kick events; a Vector for the virality, screen and
		// item unlock events; any object for the first-purchase event; and it is ignored by the
		// rest.
		switch(event) {
			case FLURRY_01_START_SESSION:
				ConnectivityManager cm = (ConnectivityManager) MSVApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// A connected Wi-Fi network is "Wifi", any other connected network is "WWAN", and
				// no active connection is "None".
				if (netInfo != null && netInfo.isConnected()) {
				    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				    	eventParams.put("Connection_Type", "Wifi");
				    } else{
				    	eventParams.put("Connection_Type", "WWAN");
				    }
				} else {
			    	eventParams.put("Connection_Type", "None");
				}
		
				eventParams.put("Game_Language", MSVOasis.getInstance().getLanguageCode());
				eventParams.put("Global_Playtime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_PlayTime") / 1000));
				eventParams.put("Operating_System", "Android "+Build.VERSION.RELEASE);
				eventParams.put("Push_Impact", push ? "Yes" : "No");
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				// The server's country is preferred; otherwise the device locale's country is used
				// with "_settings" added, so the two sources can be told apart.
				eventParams.put("User_Country", MSVServerConnectionManager.getInstance().getCountry() != null ? MSVServerConnectionManager.getInstance().getCountry() : Locale.getDefault().getCountry()+"_settings");
				eventParams.put("User_LocalTime", df.format(startDate));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				WindowManager wm = (WindowManager)MSVApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// These deprecated sizes leave out system decorations and are kept only if the
				// calls below fail.
				int width = display.getWidth();
				int height = display.getHeight();

				// getRealSize is called by reflection on API 17 and above, and getRawWidth and
				// getRawHeight on API 14 to 16. Any failure leaves the sizes from above.
				if (android.os.Build.VERSION.SDK_INT >= 17) {
				    try {
				        Point realSize = new Point();
				        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				        width = realSize.x;
				        height = realSize.y;
				    } catch (Exception ignored) {}
				}  
				else if (android.os.Build.VERSION.SDK_INT >= 14) {
				    try {
				        width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				        height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
				    } catch (Exception ignored) {}
				}
				// Reported as width, then height, for example "1080 * 1920".
				eventParams.put("Screen_Resolution", width+" * "+height);
		
				break;
			case FLURRY_02_END_SESSION:
				// The detail is the session length in seconds, already turned into a string by
				// endSession.
				eventParams.put("Session_Duration", (String)eventDetail);
				eventParams.put("Global_Playtime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_PlayTime") / 1000));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Nb_Map_Tot", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				eventParams.put("Player_First_Connection", df.format(new Date(MSVPreferences.getInstance().getLong("Flurry_FirstRunDate"))));
				eventParams.put("Player_Last_Connection", df.format(startDate));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				// An empty purchase id gives "Free". Otherwise the id is reported, with
				// "ActiveSubscription_" in front when the stored expiration plus the server time
				// offset is still in the future. For example, the id "abc.sub" gives
				// "ActiveSubscription_abc.sub" before it expires and "abc.sub" after.
				eventParams.put("Pay_Type", MSVPreferences.getInstance().getString("Flurry_PurchaseID").length() > 0 ? (((MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration") + MSVGameConnection.getInstance().getServerTimeOffset()) > System.currentTimeMillis()) ? "ActiveSubscription_" : "") + MSVPreferences.getInstance().getString("Flurry_PurchaseID") : "Free");
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_03_AUTHENTICATION:
				// A stored age of 0 means none was received, and it is reported as "Unknown".
				eventParams.put("Age", MSVPreferences.getInstance().getInt("Flurry_Age") != 0 ? Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Age")) : "Unknown");
				eventParams.put("Connection_Reward", "NA");
				eventParams.put("Gender", MSVPreferences.getInstance().optString("Flurry_Gender", "Unknown"));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("User_Authentication", "FB");
				eventParams.put("Nb_Friends", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Friends")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_03b_DANCER_CARD:
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				eventParams.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				// Only a stored "M" gives "1"; any other or missing gender gives "0".
				eventParams.put("Gender", MSVPreferences.getInstance().getString("Flurry_Gender").equals("M") ? "1" : "0");
				eventParams.put("Age", MSVPreferences.getInstance().getInt("Flurry_Age") != 0 ? Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Age")) : "Unknown");
				eventParams.put("User_Country", MSVServerConnectionManager.getInstance().getCountry() != null ? MSVServerConnectionManager.getInstance().getCountry() : Locale.getDefault().getCountry()+"_settings");
				eventParams.put("Profile_Origin", "FB");								// Static
				eventParams.put("Avatar_ID", MSVPlayerState.getInstance().hasFacebookAvatar() ? "FB" : Integer.toString(MSVPlayerState.getInstance().getAvatarNumber()));
				eventParams.put("Dancer_Card_View", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_DancerCardViews")));
				// Reading the run can also clear the stored run when it has lapsed.
				eventParams.put("Consecutive_Days", Integer.toString(getConsecutiveDays()));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));

				break;
			case FLURRY_03c_DANCER_CARD_STATS:
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				eventParams.put("Pay_Type", MSVPreferences.getInstance().getString("Flurry_PurchaseID").length() > 0 ? (((MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration") + MSVGameConnection.getInstance().getServerTimeOffset()) > System.currentTimeMillis()) ? "ActiveSubscription_" : "") + MSVPreferences.getInstance().getString("Flurry_PurchaseID") : "Free");
				eventParams.put("Record_Room_Size", Integer.toString(MSVPlayerState.getInstance().getLargestDanceRoom()));
				
				int songsPlayed = 0;
				int songsCount = 0;
				try {
					JSONObject availableSongs;
					availableSongs = new JSONObject(MSVPreferences.getInstance().getString("Flurry_AvailableSongs"));
					// Counts every known song, and the songs whose flag is true, meaning they were
					// started at least once.
					songsCount = availableSongs.length();
					Iterator<String> iter = availableSongs.keys();
					while (iter.hasNext()) {
						if (availableSongs.getBoolean(iter.next()))
							songsPlayed++;
					}
				} catch (Exception e) {}

				eventParams.put("Nb_Songs_Tried_Nb", Integer.toString(songsPlayed));
				eventParams.put("Nb_Songs_Available", Integer.toString(songsCount));
				
				int stars = 0;
				Map<String, Integer> highscores = MSVPlayerState.getInstance().getHighscores();
				Iterator it = highscores.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String,Integer> entry = (Map.Entry<String, Integer>) it.next();

					// Each high score earns one star per 2000 points, up to 5; 7500 earns 3 and
					// 12000 earns 5. Stars_Max allows 5 stars for each known song.
					stars += Math.min(5, entry.getValue() / 2000);
				}
				eventParams.put("Stars_Nb", Integer.toString(stars));
				eventParams.put("Stars_Max", Integer.toString(songsCount * 5));
				
				eventParams.put("Dance_Streak", Integer.toString(MSVPlayerState.getInstance().getDanceStreak()));
				eventParams.put("Ckal_Burned", Long.toString(MSVPlayerState.getInstance().getKcalBurned()));
				eventParams.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));

				break;
			case FLURRY_04_MAP_STOP:
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Is_Complete", songCompleted ? "1" : "0");
				eventParams.put("Map_Time", Long.toString(lastMapDuration / 1000));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				eventParams.put("Pay_Type", MSVPreferences.getInstance().getString("Flurry_PurchaseID").length() > 0 ? (((MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration") + MSVGameConnection.getInstance().getServerTimeOffset()) > System.currentTimeMillis()) ? "ActiveSubscription_" : "") + MSVPreferences.getInstance().getString("Flurry_PurchaseID") : "Free");
				// Reports whether this player, the master screen or another player controls the
				// room.
				eventParams.put("Master", (MSVDanceRoom.getInstance().isController() ? "Current Player" : (MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : "Other Player")));		
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				// The match start time is formatted in UTC, so devices in different zones report
				// the same value.
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				eventParams.put("Match_Start_DateTime", df.format(MSVDanceRoom.getInstance().getStartDate()));
				eventParams.put("Room_ID", Integer.toString((MSVDanceRoom.getInstance().getRoomNumber())));
				
				break;
			case FLURRY_04b_MAP_SCORE:
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Is_Complete", songCompleted ? "1" : "0");
				eventParams.put("Avatar_ID", MSVPlayerState.getInstance().hasFacebookAvatar() ? "FB" : Integer.toString(MSVPlayerState.getInstance().getAvatarNumber()));
				eventParams.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				eventParams.put("Score", Integer.toString(songScore));
				
				// The best of all stored high scores, or 0 when there are none.
				int maxScore = 0;
				Map<String, Integer> scores = MSVPlayerState.getInstance().getHighscores();
				Iterator it2 = scores.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry<String,Integer> entry = (Map.Entry<String, Integer>) it2.next();

					if (entry.getValue() > maxScore)
						maxScore = entry.getValue();
				}
				eventParams.put("Record_Score", Integer.toString(maxScore));
				eventParams.put("Avg_Score", Integer.toString(MSVPlayerState.getInstance().getAverageScore()));
				eventParams.put("Room_Size", Integer.toString(songRoomSize));
				eventParams.put("Rank", Integer.toString(songRank));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_04c_MAP_DETAILS:
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Nb_Days_Map", Integer.toString(songDaysFree));
				// A null category, meaning no song was selected, is reported as "not master".
				eventParams.put("Map_Filter", songCategory != null ? songCategory : "not master");
				eventParams.put("Map_Pos", Integer.toString(songCategoryIndex));
				eventParams.put("Master_Type", MSVDanceRoom.getInstance().getUserAgent());
				eventParams.put("Coach_ID", Integer.toString(songCoach));
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				eventParams.put("Match_Start_DateTime", df.format(MSVDanceRoom.getInstance().getStartDate()));
				eventParams.put("Room_ID", Integer.toString((MSVDanceRoom.getInstance().getRoomNumber())));
				eventParams.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_06_PRIMARY_STORE_ENTRY:
				eventParams.put("Nb_Map_Tot", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				// Total money spent, with two decimals and a dot in every locale.
				eventParams.put("Money_Spent", String.format(Locale.ENGLISH, "%.2f", MSVPreferences.getInstance().getFloat("Flurry_MoneySpent")));
				eventParams.put("PStore_Visits", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				eventParams.put("Session_Dancetime", Long.toString(danceTimeSession / 1000));
				eventParams.put("PStore_Purchase", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_TotalPurchases")));
				// The detail is the entry method passed to viewStore.
				eventParams.put("PStore_LaunchMethod", (String)eventDetail);					
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				
				break;
			case FLURRY_07_IAP:
				eventParams.put("Last_Map", lastMap);					
				eventParams.put("Money_Currency", purchaseCurrency);
				eventParams.put("Money", String.format(Locale.ENGLISH, "%.2f", purchasePrice));
				eventParams.put("Item_ID", purchaseInProgress);
				eventParams.put("PStore_Visits", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				eventParams.put("Session_Dancetime", Long.toString(danceTimeSession / 1000));
				// Null until a transaction id arrives; purchaseComplete replaces a null with
				// "Unknown" before this event.
				eventParams.put("Transaction_ID", purchaseTransactionID);
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_08_PRIMARY_STORE_EXIT:
				eventParams.put("PStore_Visit_Time", Long.toString(storeViewDuration / 1000));
				eventParams.put("PStore_Visits", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Pay_Type", MSVPreferences.getInstance().getString("Flurry_PurchaseID").length() > 0 ? (((MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration") + MSVGameConnection.getInstance().getServerTimeOffset()) > System.currentTimeMillis()) ? "ActiveSubscription_" : "") + MSVPreferences.getInstance().getString("Flurry_PurchaseID") : "Free");
				eventParams.put("Store_Outcome", (String)eventDetail);
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_11_LEADERBOARD_CHECK:
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_14_VIRALITY:
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Virality_Count", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_ViralityCount")));
				eventParams.put("Virality_Platform", "Facebook");
				// The vector from facebookShare holds the share type at index 0 and the days since
				// the last share at index 1.
				eventParams.put("Virality_Regularity", ((Vector<Object>)eventDetail).get(1).toString());		// Days since the last share
				eventParams.put("Virality_Type", (String)((Vector<Object>)eventDetail).get(0));
				eventParams.put("Virality_Origin", "Player");
				// The time already spent in this session is added to the stored total, which
				// endSession only updates when the session ends.
				eventParams.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + System.currentTimeMillis() - startDate.getTime()) / 1000));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_15_ERROR:
				eventParams.put("Game_Error", (String)eventDetail);
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				
				break;
			case FLURRY_16_RATING:
				eventParams.put("Display_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Rating_Shown")));
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Popup_Review_Action", (String)eventDetail);
				eventParams.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + System.currentTimeMillis() - startDate.getTime()) / 1000));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_17_NOTIFICATION:
				eventParams.put("Push_ID", (String)eventDetail);
				eventParams.put("Push_Origin", "Server");
				eventParams.put("Push_Outcome", "Shown");
				eventParams.put("Push_Type", "Update");
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				
				break;
			case FLURRY_26_CUSTOMER_SUPPORT:
				eventParams.put("Last_Map", lastMap);
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_29_ROOM_KICK:
				eventParams.put("Context", (String)eventDetail);
				// The room number comes from fetchCachedRoomNumber, unlike the other room events,
				// which use getRoomNumber.
				eventParams.put("Room_ID", Integer.toString((MSVDanceRoom.getInstance().fetchCachedRoomNumber())));
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				eventParams.put("Match_Start_DateTime", df.format(MSVDanceRoom.getInstance().getStartDate()));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_30_SCREEN:
				// The vector from screenShown holds the screen name, the time it was shown and the
				// screen count, in that order.
				eventParams.put("Screen_Type_Phone", (String)((Vector<Object>)eventDetail).get(0));
				
				// Master is only reported while in a room
				if (MSVDanceRoom.getInstance().getRoomNumber() != 0)
					eventParams.put("Master", MSVDanceRoom.getInstance().isController() ? "Current Player" : (MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : "Other Player"));
				else
					eventParams.put("Master", "NA");
				// Time from session start to when the screen was shown; a negative value adds
				// nothing to the play time below.
				long sessionTime = ((Date)((Vector<Object>)eventDetail).get(1)).getTime() - startDate.getTime();
				
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				
				eventParams.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + (sessionTime > 0 ? sessionTime : 0)) / 1000));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				// Reported as "Unknown" until the server connection knows the address.
				eventParams.put("IP", MSVServerConnectionManager.getInstance().getMyIP() != null ? MSVServerConnectionManager.getInstance().getMyIP() : "Unknown");
				eventParams.put("Consecutive_Days", Integer.toString(getConsecutiveDays()));
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Screen_Nb", ((Vector<Object>)eventDetail).get(2).toString());

				break;
			case FLURRY_31_IAP_FIRST:
				eventParams.put("PStore_Visits", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_StoreViews")));
				// Integer division rounds down, so 25 players over 10 songs gives 2; with no songs
				// played it reports 0.
				eventParams.put("AVG_RoomSize", Integer.toString((MSVPreferences.getInstance().getInt("Flurry_SongsPlayed") > 0) ? (MSVPreferences.getInstance().getInt("Flurry_TotalPlayers") / MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")) : 0));
				
				int songsTried = 0;
				try {
					JSONObject availableSongs = new JSONObject(MSVPreferences.getInstance().getString("Flurry_AvailableSongs"));

					Iterator<String> iter = availableSongs.keys();
					while (iter.hasNext()) {
						if (availableSongs.getBoolean(iter.next()))
							songsTried++;
					}
				} catch (Exception e) {}
				// Counts the songs flagged as played in the stored song map; a parse failure
				// leaves 0.
				eventParams.put("Global_DiffSongsLaunched", Integer.toString(songsTried));

				eventParams.put("Global_SongsLaunched", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				eventParams.put("Session_Dancetime", Long.toString(danceTimeSession / 1000));
				// The detail is the day count that purchaseComplete passes in as a string.
				eventParams.put("CalendarDays_Since_FirstSession", eventDetail.toString());
				
				int daysPlayed = 0;
				try {
					// The number of launch timestamps recorded before the first purchase, or 0 if
					// the stored map cannot be parsed.
					daysPlayed = new JSONObject(MSVPreferences.getInstance().getString("Flurry_DaysPlayed")).length();
					} catch (Exception e) {}
				eventParams.put("Days_Played", Integer.toString(daysPlayed));
				
				eventParams.put("Session_nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_Sessions")));
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());

				break;
			case FLURRY_32_MAP_START:
				eventParams.put("Room_ID", Integer.toString((MSVDanceRoom.getInstance().getRoomNumber())));
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				// A room without a start date is reported as "<null>" instead of formatting a null
				// date.
				Date tempDate = MSVDanceRoom.getInstance().getStartDate();
				if (tempDate != null)
					eventParams.put("Match_Start_DateTime", df.format(tempDate));
				else
					eventParams.put("Match_Start_DateTime", "<null>");

				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				eventParams.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				eventParams.put("Pay_Type", MSVPreferences.getInstance().getString("Flurry_PurchaseID").length() > 0 ? (((MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration") + MSVGameConnection.getInstance().getServerTimeOffset()) > System.currentTimeMillis()) ? "ActiveSubscription_" : "") + MSVPreferences.getInstance().getString("Flurry_PurchaseID") : "Free");
				eventParams.put("Room_Size", Integer.toString(songRoomSize));
				eventParams.put("Master", (MSVDanceRoom.getInstance().isController() ? "Current Player" : (MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : "Other Player")));		
				eventParams.put("Last_Map", lastMap);
				
				// Joins the ids with commas, so ["a", "b"] gives "a,b" after the trailing comma is
				// cut, and an empty list gives "".
				StringBuilder availableSongs = new StringBuilder("");
				// Create a comma separated list
				for (String songID : currentAvailableSongs) {
					availableSongs.append(songID).append(",");					
				}
				// Remove last one if needed
				if (availableSongs.length() > 0)
					availableSongs.setLength(availableSongs.length()-1);
					
				eventParams.put("Available_Maps", availableSongs.toString());
				
				break;
			case FLURRY_33_ITEM_UNLOCK:
				eventParams.put("Dancer_Card_ID", MSVPlayerState.getInstance().getUniqueId());
				eventParams.put("Player_Map_Nb", Integer.toString(MSVPreferences.getInstance().getInt("Flurry_SongsPlayed")));
				
				// The unlock methods put the item type at index 0 and the item id at index 1.
				eventParams.put("Item_Type", (String)((Vector<Object>)eventDetail).get(0));
				eventParams.put("Item_Name", (String)((Vector<Object>)eventDetail).get(1));
				
				eventParams.put("Global_Playtime", Long.toString((MSVPreferences.getInstance().getLong("Flurry_PlayTime") + System.currentTimeMillis() - startDate.getTime()) / 1000));
				eventParams.put("Global_Dancetime", Long.toString(MSVPreferences.getInstance().getLong("Flurry_DanceTime") / 1000));
				eventParams.put("Pay_Type", MSVPreferences.getInstance().getString("Flurry_PurchaseID").length() > 0 ? (((MSVPreferences.getInstance().getLong("Flurry_PurchaseExpiration") + MSVGameConnection.getInstance().getServerTimeOffset()) > System.currentTimeMillis()) ? "ActiveSubscription_" : "") + MSVPreferences.getInstance().getString("Flurry_PurchaseID") : "Free");

				// Master is only reported while in a room
				if (MSVDanceRoom.getInstance().getRoomNumber() != 0)
					eventParams.put("Master", MSVDanceRoom.getInstance().isController() ? "Current Player" : (MSVDanceRoom.getInstance().webIsController() ? "Master Screen" : "Other Player"));
				else
					eventParams.put("Master", "NA");
					
				break;
		};

		// The caller logs this map under the event's name.
		return eventParams;
	}

	/**
	 * Logs the line, then appends it to a per-session text file inside a folder named after the
	 * app on external storage. The folder is created when missing and then handed to the media
	 * scanner; if it cannot be created, nothing is written.
	 */
	private void writeToFile(String data) {
		Log.v("Flurry", data);

		data += "\n";
		File folder = new File(Environment.getExternalStorageDirectory(), MSVApplication.getContext().getResources().getString(R.string.app_name));
		
	
		if (!folder.exists()) {
			if(!folder.mkdirs())
			{
				Log.e(MSVApplication.APP_LOG_TAG, "No SD card");
				return;
			}
			MediaScannerConnection.scanFile(MSVApplication.getContext(),new String[] { folder.getAbsolutePath() }, null, null);
		}

		// The session counter is part of the file name, so each session writes to its own file.
		File toSave = new File(folder.getPath() + File.separator + "flurry_session"+MSVPreferences.getInstance().getInt("Flurry_Sessions")+".txt");

		FileOutputStream fOut = null;
		try {
			// Opening in append mode adds to the session's existing file instead of replacing it.
			fOut = new FileOutputStream(toSave, true);
			String toWrite = data;
			fOut.write(toWrite.getBytes(Charset.forName("UTF-8")));
			fOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			// Closing in finally releases the stream even when the write fails.
			if (fOut != null)
				try { fOut.close(); } catch (Exception e) {}
		} 
	}

}
