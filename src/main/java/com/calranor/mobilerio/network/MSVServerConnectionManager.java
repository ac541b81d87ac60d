/*
 * Runs the handshake with the game server and keeps what the server sends back. connect shows a
 * progress dialog and registers three local-broadcast receivers the first time it runs, then calls
 * fetchSatellite. fetchSatellite makes an HTTP request on a background task to get the satellite
 * ip and port, gives them to MSVGameConnection, and then either connects it or reports to a
 * listener. When the "hello" broadcast arrives, onGotUniqueId parses its JSON into player,
 * scoring, purchase, song and campaign state, stores URLs and rating thresholds for the getters,
 * and opens the song download dialog. Timeouts and errors go through showErrorDialog, which can
 * call connect again.
 */
package com.calranor.mobilerio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.customviews.MSVDownloadDialog;
import com.calranor.mobilerio.customviews.MSVProgressDialog;
import com.calranor.mobilerio.data.MSVCokeChallengeManager;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVInAppPurchaseManager;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.popups.MSVNewFreeSongFragment;
import com.calranor.mobilerio.scoring.MSVScoringParameters;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in one lazily created instance, so the dialogs and activity set by connect are
 * shared by every receiver and callback.
 */
public class MSVServerConnectionManager {

	private static MSVServerConnectionManager instance;

	/**
	 * Set after the first connect so that later connects do not register the same receivers again,
	 * which would deliver each broadcast more than once.
	 */
	private boolean					isInited				= false;
	/**
	 * Stays null until a hello carries a non-empty geoLocation other than "ZZ"; a later hello
	 * without one keeps the old value.
	 */
	private String					country					= null;
	private String					myIP					= null;
	private String					fetchAvatarsUrl			= null;
	/**
	 * The three rating thresholds are 0 until a hello is handled, which then applies the server's
	 * values or the defaults 15, 4 and 5.
	 */
	private int						rateAfterSongsPlayed;
	private int						rateAfterStars;
	private int						rateAfterDancers;
	/**
	 * Becomes true only when a hello gets past the protocol check, so a version mismatch leaves it
	 * false.
	 */
	private boolean					helloDone				= false;
	/**
	 * Last server and port asked for; they are written to preferences only after the satellite
	 * response parses.
	 */
	private String					rocketServer;
	private String					rocketPort;
	private String					cdn;
	private String					creditsUrl;
	private String					licensesUrl;

	/**
	 * One-shot listener for a single fetchSatellite call; onPostExecute clears it whether the call
	 * succeeds or fails.
	 */
	private MSVRocketConnectionListener	listener;
	/**
	 * progressDialog and baseActivity are set only by connect, and showErrorDialog and the hello
	 * receiver use them, so connect must run before either is reached.
	 */
	private MSVProgressDialog			progressDialog;
	private MSVBaseActivity				baseActivity;
	/**
	 * The alert currently shown; while it is non-null, showErrorDialog does nothing.
	 */
	private MSVAlertDialog				errorDialog;
	private MSVDownloadDialog			downloadDialog;

	public static MSVServerConnectionManager getInstance() {
		if (instance == null) {
			instance = new MSVServerConnectionManager();
		}
		return instance;
	}

	/**
	 * Dismiss open <MSVAlertDialog>-s
	 * 
	 */
	public void dismissOpenDialogs() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	// external API
	/**
	 * Connect to the game server
	 * 
	 * @param progressDialog
	 * @param baseActivity
	 */
	public void connect(final MSVProgressDialog progressDialog, final MSVBaseActivity baseActivity) {
		// Kept in fields because the receivers and the error dialog's reconnect button need them
		// later.
		MSVServerConnectionManager.this.progressDialog = progressDialog;
		MSVServerConnectionManager.this.baseActivity = baseActivity;
		progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Connecting"));
		// The timer callback calls the timeout receiver directly on the UI thread with null
		// context and intent; that receiver reads neither of them.
		progressDialog.setTimeoutEvent(new MSVProgressDialog.MSVProgressDialogListener() {
			@Override
			public void onTimerEnd() {
				baseActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						onConnectionTimeout.onReceive(null, null);
					}
				});
				
				
			}
		});
		progressDialog.show();

		// Receivers are registered with the application context and are never unregistered here,
		// so they outlive the activity passed in.
		if (isInited == false) {
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());

			broadcastManager.registerReceiver(onConnectionError, new IntentFilter("kNotifConnectionError"));
			broadcastManager.registerReceiver(onConnectionTimeout, new IntentFilter("kNotifConnectionTimeout"));
			broadcastManager.registerReceiver(onGotUniqueId, new IntentFilter("hello"));

			isInited = true;
		}

		// Clears a leftover alert before reconnecting. Any exception from dismiss is printed and
		// ignored, and the field is cleared anyway so showErrorDialog can show a new alert.
		if (errorDialog != null) {
			try {
				errorDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			errorDialog = null;
		}

		// A null listener makes a successful satellite lookup call MSVGameConnection.connect
		// directly.
		fetchSatellite(null, MSVPreferences.getInstance().getString("server"), MSVPreferences.getInstance().getString("port"));
	}

	/**
	 * Show connection error messages
	 * 
	 * @param errorStringId
	 * @param popToFragment
	 * @param reconnect
	 */
	private void showErrorDialog(final String errorStringId, final String popToFragment, final boolean reconnect) {
		// Shows at most one alert at a time. It also turns off the progress timeout so the timeout
		// receiver cannot fire again while the alert is up.
		if (errorDialog == null) {
			progressDialog.setShouldTimeout(false);
			errorDialog = new MSVAlertDialog(baseActivity, false);
			errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId(errorStringId));
			errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Reconnect"));
			errorDialog.show();
			errorDialog.setOnConfirmListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The order is: pop back to the fragment, clear errorDialog, then reconnect.
					// connect and any later showErrorDialog therefore see no alert held.
					if (popToFragment != null) {
						MSVBaseActivity.popToFragment(popToFragment);
					}

					if (errorDialog != null) {
						errorDialog.dismiss();
						errorDialog = null;
					}

					if (reconnect)
						connect(progressDialog, baseActivity);
				}
			});
		}
	}

	// broadcast receivers
	private BroadcastReceiver	onConnectionTimeout		= new BroadcastReceiver() {

															@Override
															public void onReceive(Context context, Intent intent) {
																// Disconnects first, then offers a reconnect without
																// popping any fragment.
																Log.i("NET", "Connection timeout");
																MSVGameConnection.getInstance().disconnect();

																showErrorDialog("Phone_Generic_Text_TimeOut", null, true);
															}
														};

	private BroadcastReceiver	onConnectionError		= new BroadcastReceiver() {

															@Override
															public void onReceive(Context context, Intent intent) {
																Log.i("NET", "Connection error");

																// Nothing is shown when there is no current
																// fragment. Otherwise it always pops to
																// MSVHomeFragment, but offers a reconnect only when
																// the current fragment's simple name ends with
																// "MSVHomeFragment".
																if (MSVBaseActivity.getCurrentFragment() != null) {
																	boolean reconnect = MSVBaseActivity.getCurrentFragment().getClass().getSimpleName()
																			.endsWith("MSVHomeFragment");
																	showErrorDialog("Phone_Generic_Text_ConnectionError", "MSVHomeFragment", reconnect);
																}

															}
														};

	private BroadcastReceiver	onGotUniqueId			= new BroadcastReceiver() {

															@Override
															public void onReceive(Context context, Intent intent) {
																Log.i(MSVApplication.APP_LOG_TAG, "Got unique id");

																// The hello has arrived, so the connection timeout
																// must no longer fire.
																progressDialog.setShouldTimeout(false);

																MSVPlayerState player = MSVPlayerState.getInstance();

																// The intent must carry an MSVJSONEvent under
																// PARCELABLE_DATA, or the lines below fail.
																MSVJSONEvent event = (MSVJSONEvent) intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
																JSONObject json = event.getJSONObject();

																// This id can be replaced later by the dancer card's
																// _id when the payload has one.
																if (event.getJSONObject().optJSONObject("text") != null)
																	player.setUniqueId(event.getJSONObject().optJSONObject("text").optString("_id"));

																// Stays true when dancercard is missing or its
																// parsing throws before pName is read, so the player
																// is then sent to the server as new.
																boolean isFirstTime = true;

																int debugFlag = 0;
																// An integer debug value indexes
																// Log.LogLevel.values() for the remote level, and
																// the same number goes to setDebugLevel even when it
																// is out of range. Example: debug=2 selects the
																// third level; debug=true falls back to 1 and leaves
																// the remote level unchanged; a missing key leaves
																// 0.
																try {
																	debugFlag = json.getInt("debug");
																	Log.LogLevel[] logLevels = Log.LogLevel.values();
																	if (debugFlag >= 0 && debugFlag < logLevels.length)
																		Log.setRemoteLogLevel(logLevels[debugFlag]);
																} catch (JSONException e) {
																	try {
																		debugFlag = json.getBoolean("debug") ? 1 : 0;
																	} catch (JSONException e1) {

																	}
																}
																
																try{
																// The offset is local time minus server time.
																// Example: local 1000500 ms and server 1000000 ms
																// give +500, meaning the device is ahead. A missing
																// serverTime leaves the previous offset.
																long serverTimeMs = json.getLong("serverTime");
																Date serverDate = new Date(serverTimeMs);
																Date currDate = new Date();
																
																long offset = currDate.getTime() - serverDate.getTime();
																MSVGameConnection.getInstance().setServerTimeOffset(offset);
																}catch(JSONException e){
																	e.printStackTrace();
																}

																MSVApplication.setDebugLevel(debugFlag);

																try {
																	// On a mismatch it dismisses the progress dialog,
																	// shows an alert with no reconnect, disconnects and
																	// returns, so none of the state below is set and
																	// songs are not fetched. A missing protocolVersion
																	// skips the check.
																	int remoteVersion = json.getInt("protocolVersion");
																	if (remoteVersion != MSVGameConnection.PROTOCOL_VERSION) {
																		Log.e("VERSION", "App protocol mismatch: " + MSVGameConnection.PROTOCOL_VERSION + ", server: " + remoteVersion);
																		progressDialog.dismiss();
																		errorDialog = new MSVAlertDialog(baseActivity, false);
																		errorDialog.setDialogText("Invalid protocol version, please update the app to the latest version!");
																		errorDialog.show();
																		errorDialog.setOnConfirmListener(new View.OnClickListener() {
																			@Override
																			public void onClick(View view) {
																				if (errorDialog != null) {
																					errorDialog.dismiss();
																					errorDialog = null;
																				}
																			}
																		});

																		MSVGameConnection.getInstance().disconnect();
																		return;
																	}
																} catch (JSONException e) {

																}

																try {
																	String geoLocation = json.getString("geoLocation");
																	if (geoLocation != null && geoLocation.length() > 0 && !geoLocation.equalsIgnoreCase("ZZ"))
																		country = geoLocation;
																} catch (JSONException e) {

																}
																try {
																	// Replaces the in-app product list only when
																	// availablePurchases parses fully; otherwise the
																	// earlier list stays.
																	JSONArray availablePurchases = json.getJSONArray("availablePurchases");

																	ArrayList<String> productIdentifiers = new ArrayList<String>();
																	for (int i = 0; i < availablePurchases.length(); i++) {
																		String productId = availablePurchases.getString(i);
																		productIdentifiers.add(productId);
																	}
																	MSVInAppPurchaseManager.getInstance().setProductIdentifiers(productIdentifiers);

																} catch (JSONException e) {
																	e.printStackTrace();
																}
																// get player info from dancer card
																try {
																	// The unique id is set before parseDancerCard, so it
																	// is kept even if parsing then throws a
																	// JSONException or NumberFormatException. An empty
																	// pName marks a first-time player.
																	JSONObject card = json.getJSONObject("dancercard");
																	String uniqueId = card.getString("_id");
																	player.setUniqueId(uniqueId);
																	player.parseDancerCard(card);
																	isFirstTime = card.getString("pName").length() == 0 ? true : false;
																} catch (JSONException | NumberFormatException e) {

																}

																// The server-chosen language file is loaded only
																// outside release mode.
																if (!MSVApplication.isInReleaseMode()) {
																	try {
																		String lang = json.getString("lang");
																		if (lang.length() > 0) {

																			MSVOasis.getInstance().loadLanguageFile(context, lang, Locale.getDefault().getCountry());
																		}
																	} catch (JSONException e) {

																	}
																}

																try {
																	// Each setter runs in order, and a missing key stops
																	// the rest. A value of -1 for clampValue, thdScaling
																	// or slidingWindowsLength keeps the current setting.
																	// Example: clampValue -1 leaves the clamp value as
																	// it is but still applies clampingEnabled.
																	JSONObject scoringParams = json.getJSONObject("scoringParams");

																	MSVScoringParameters.getInstance().setScalingEnabled(scoringParams.getBoolean("scalingEnabled"));
																	MSVScoringParameters.getInstance().setClampingEnabled(scoringParams.getBoolean("clampingEnabled"));
																	double clampValue = scoringParams.getDouble("clampValue");
																	if (clampValue != -1) {
																		MSVScoringParameters.getInstance().setClampValue((float) clampValue);
																	}

																	double thdScaling = scoringParams.getDouble("thdScaling");
																	if (thdScaling != -1)
																		MSVScoringParameters.getInstance().setThdScaling((float) thdScaling);

																	int slidingWindowsLength = scoringParams.getInt("slidingWindowsLength");
																	if (slidingWindowsLength != -1)
																		MSVScoringParameters.getInstance().setSlidingWindowsLength(slidingWindowsLength);

																	MSVScoringParameters.getInstance().setAutoAdjustEnabled(scoringParams.getBoolean("autoAdjust"));

																} catch (JSONException e) {
																}
																// optString gives an empty string for a missing key,
																// so the catalog URL and cdn become empty rather
																// than null.
																String catalogURL = json.optString("catalogURL");
																MSVSongCollection.getInstance().setCatalogUrl(catalogURL);

																String freeCokeSong = json.optString("freeCokeSong");
																String unlockableCokeSong = json.optString("unlockableCokeSong");

																MSVCokeChallengeManager.setCampaignActive(json.optBoolean("cokeChallengeActive"));
																MSVCokeChallengeManager.setChallengeActive(json.optBoolean("sevenDaysChallengeActive"));

																MSVCokeChallengeManager.setFreeSongActive(json.optBoolean("freeCokeSongActive"));

																JSONArray freeSongs = json.optJSONArray("freeSongs");

																// The same cdn value is stored here and used as the
																// base URL for song zips.
																String cdn = json.optString("cdn");
																setCdn(cdn);

																MSVSongCollection.getInstance().setBaseZipUrl(cdn);
																MSVSongCollection.getInstance().setUnlockableCokeSong(unlockableCokeSong);
																MSVSongCollection.getInstance().setFreeSongs(freeSongs, freeCokeSong);

																int suggestedRoom = json.optInt("suggestedRoom", 0);
																MSVDanceRoom.getInstance().setSuggestedRoom(suggestedRoom);

																try {
																	fetchAvatarsUrl = json.getString("fetchAvatarsURL");
																} catch (JSONException e) {

																}

																// Set before the first-time handling, so
																// getHelloReceived is already true while the player
																// is being sent.
																helloDone = true;

																Log.i("isFirstTime", String.valueOf(isFirstTime));
																// A first-time player closes any navigation popup
																// and is always sent to the server. A returning
																// player is sent only when a dancer card update is
																// queued.
																if (isFirstTime) {
																	MSVNavigationDialogFragment popup = baseActivity.getNavigationPopup();
																	if (popup != null) {
																		popup.close();
																	}
																	player.sendToServer();
																} else if (player.hasQueuedDancerCardUpdate()) {
																	player.sendToServer();
																}

																// The progress dialog goes away before the song
																// download dialog opens.
																progressDialog.dismiss();

																getSongCollection();
																try {
																	String ip = json.getString("ip");
																	if (ip != null && ip.length() > 0)
																		myIP = ip;
																} catch (JSONException e) {

																}

																try {

																	// Both URLs are in one try block, so a missing
																	// creditsURL also stops licensesURL from being read.
																	creditsUrl = json.getString("creditsURL");

																	licensesUrl = json.getString("licensesURL");

																} catch (JSONException e) {
																	e.printStackTrace();
																}

																rateAfterSongsPlayed = json.optInt("rateAfterSongsPlayed", 15);
																rateAfterDancers = json.optInt("rateAfterDancers", 5);
																rateAfterStars = json.optInt("rateAfterStars", 4);

																if (json.optBoolean("isRenewed")) {
																	MSVFlurryManager.getInstance().subscriptionRenewed(json.optLong("renewalDate"));
																}

																// Marks the first launch as 1; showNewFreeSongDialog
																// uses that value to record the current free song
																// without showing it.
																if (MSVPreferences.getInstance().getInt("appLaunchCount") == 0) {
																	MSVPreferences.getInstance().setInt("appLaunchCount", 1);
																}
															}
														};

	/**
	 * Download zip file containing song collection
	 * 
	 */
	private void getSongCollection() {

		Log.i(MSVApplication.APP_LOG_TAG, "Fetching songs");

		if (downloadDialog != null) {
			downloadDialog.dismissDialog();
		}
		downloadDialog = new MSVDownloadDialog(baseActivity);
		downloadDialog.show();
	}

	/**
	 * Show "new free song" dialog
	 * 
	 * @return true if dialog is shown, false otherwise
	 */
	public boolean showNewFreeSongDialog() {
		// Players with a membership never see the popup. On launch count 1 it only stores the
		// latest free song id. On other counts it opens the popup when that id differs from the
		// stored one, and leaves storing the id to other code.
		boolean shouldNavigate = false;

		String latestFreeSongId = MSVSongCollection.getInstance().getLatestFreeSongId();

		if (!MSVPlayerState.getInstance().hasMembership()) {
			if (MSVPreferences.getInstance().getInt("appLaunchCount") != 1) {
				if (latestFreeSongId != null && latestFreeSongId.length() != 0) {
					if (!MSVPreferences.getInstance().getString("rioPreviousFreeSongId").equals(latestFreeSongId)) {
						MSVNewFreeSongFragment fragment = new MSVNewFreeSongFragment();
						fragment.setTrackInfo(MSVSongCollection.getInstance().getTrackInfo(latestFreeSongId));
						MSVBaseActivity.createPopupFragment(fragment, false, false, 0);
						shouldNavigate = true;
					}
				}
			} else if (latestFreeSongId != null && latestFreeSongId.length() > 0) {
				MSVPreferences.getInstance().setString("rioPreviousFreeSongId", latestFreeSongId);
			}
		}

		return shouldNavigate;
	}

	/**
	 * Get rocket server connection
	 * 
	 * @param rocketConnectionListener
	 * @param server
	 * @param port
	 */
	public void fetchSatellite(MSVRocketConnectionListener rocketConnectionListener, final String server, String port) {
		// The listener, server and port are kept in fields because onPostExecute reads them from
		// there, not from its arguments.
		listener = rocketConnectionListener;
		rocketServer = server;
		rocketPort = port;

		AsyncTask<String, Void, String> rocketTask = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {

				String res = null;
				HttpURLConnection conn = null;
				InputStream is = null;
				try {

					// The query tells the server the client's protocol version and asks for a tcp
					// endpoint on the given server and port.
					URL urlObj = new URL("http://" + params[0] + ":" + params[1] + "/?protocol=" + MSVGameConnection.PROTOCOL_VERSION + "&type=tcp");
					conn = (HttpURLConnection) urlObj.openConnection();
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					// The status code is only logged. For an error status, getInputStream throws,
					// and the catch leaves res null.
					int RspCode = conn.getResponseCode();
					Log.i("rocket response code", RspCode + "");
					is = conn.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));

					String line;
					StringBuilder sb = new StringBuilder();

					// Lines are joined without separators, which a JSON body does not need.
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}
					res = sb.toString();
					Log.i(MSVApplication.APP_LOG_TAG, "rocket response: " + res);
					is.close();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path so the connection and stream are released even when
					// reading fails.
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e) {
						}
					}
					if (is != null) {
						try {

							is.close();
						} catch (Exception e) {
						}
					}
				}

				return res;
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject jsonObj = null;
				try {
					// A null result from the background step makes this parse throw, which sends
					// control to the failure branch.
					jsonObj = new JSONObject(result);
					MSVGameConnection.getInstance().setSatelliteInfo(jsonObj.getString("ip"), jsonObj.getString("port"));
					// The server and port are saved only after a valid response and only when the
					// server differs from the saved one.
					if (!rocketServer.equals(MSVPreferences.getInstance().getString("server"))) {
						MSVPreferences.getInstance().setString("server", rocketServer);
						MSVPreferences.getInstance().setString("port", rocketPort);
					}

					if (listener == null) {
						MSVGameConnection.getInstance().connect();
					} else {
						listener.connectionDidSucceed();
					}
				} catch (Exception e) {
					// Without a listener the user gets the error dialog, with a reconnect when
					// there is no current fragment or it is the home fragment. With a listener,
					// the response's "error" text is passed on, or the generic connection-error
					// key if that text is empty or the response never parsed.
					if (listener == null) {
						boolean reconnect = MSVBaseActivity.getCurrentFragment() == null
								|| MSVBaseActivity.getCurrentFragment().getClass().getSimpleName().endsWith("MSVHomeFragment");
						showErrorDialog("Phone_Generic_Text_ConnectionError", "MSVHomeFragment", reconnect);
					} else {

						String error = "";
						if (jsonObj != null)
							error = jsonObj.optString("error");
						if (error.equals("")) {
							error = "Phone_Generic_Text_ConnectionError";
						}

						listener.connectionDidFail(error);
					}
				}

				// Cleared so a later fetchSatellite call without a listener cannot reach the
				// previous caller.
				listener = null;
			}

		};
		rocketTask.execute(rocketServer, rocketPort);
	}

	// getter/setter
	public String getCountry() {
		return country;
	}

	public String getMyIP() {
		return myIP;
	}

	public String getCdn() {
		return cdn;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	public String getCreditsUrl() {
		return creditsUrl;
	}

	public String getLicensesUrl() {
		return licensesUrl;
	}

	public String getFetchAvatarsUrl() {
		return fetchAvatarsUrl;
	}

	public int getRateAfterSongsPlayed() {
		return rateAfterSongsPlayed;
	}

	public int getRateAfterStars() {
		return rateAfterStars;
	}

	public int getRateAfterDancers() {
		return rateAfterDancers;
	}

	public boolean getHelloReceived() {
		return helloDone;
	}

	/**
	 * getHelloReceived returns false after this until another hello gets past the protocol check.
	 */
	public void clearHello() {
		helloDone = false;
	}

}
