/*
 * Manages one shared connection to the game server and applies the configuration the server
 * returns. connect shows the progress dialog, registers local-broadcast receivers once, and opens
 * the game connection using the stored server and port. The "hello" receiver reads the server's
 * reply, sets up player, store, song, language and device-discovery state, and then starts a chain
 * of requests. That chain fetches the song collection, then the secondary store offers, then an
 * interstitial, and separately the friends and recent-player lists. Timeout, error and fetch
 * failures all go through showErrorDialog, which keeps at most one error dialog open and can
 * reconnect. connect must run before any broadcast arrives, because the receivers use the progress
 * dialog it stores.
 */
package com.calranor.dance.JustDance.network;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.volley.VolleyError;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVHomeFragment;
import com.calranor.dance.JustDance.MSVTutorialVideoActivity;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicManager;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVProgressDialog;
import com.calranor.dance.JustDance.data.MSVDailyQuest;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.dynamicpages.DynamicStartupManager;
import com.calranor.dance.JustDance.houston.MSVHoustonManager;
import com.calranor.dance.JustDance.houston.MSVHoustonSecondaryStoreOffer;
import com.calranor.dance.JustDance.interfaces.MSVBooleanResultHandler;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment;
import com.calranor.dance.JustDance.purchase.MSVInAppBillingManager;
import com.calranor.dance.JustDance.utility.FreeTrialImageHandler;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVLocalNotificationManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVServerConnectionManager
{
    private static final String TAG = MSVServerConnectionManager.class.getName();

    /**
     * Created lazily by getInstance on its first call, then reused; every receiver and dialog
     * below belongs to this one object.
     */
    private static MSVServerConnectionManager instance;
    /**
     * Set once the four broadcast receivers are registered, so repeated connect calls do not
     * register them again.
     */
    private boolean isInited = false;

    public boolean isInited() {
        return isInited;
    }

    public static MSVServerConnectionManager getInstance()
    {
        if (instance == null)
        {
            instance = new MSVServerConnectionManager();
        }

        return instance;
    }

    /**
     * Read from preferences when the singleton is built, so preferences must be usable before the
     * first getInstance call. A valid geoLocation in a hello reply overwrites it.
     */
    private String country = MSVPreferences.getInstance().getString("rioGeoLocation");
    /**
     * Stays null until a hello reply carries a non-empty "ip" value.
     */
    private String myIP = null;

    private String cdn;
    private String creditsUrl;
    private String licensesUrl;
    private int rateAfterSongsPlayed;
    private int rateAfterDancers;
    private int rateAfterStars;

    /**
     * Becomes true only when a hello reply is processed to the end, not when it stops early on a
     * protocol mismatch. clearHello resets it.
     */
    private boolean helloDone = false;
    private OnHelloListener helloListener;
    /**
     * Holds the one open error or version dialog. showErrorDialog does nothing while this is
     * non-null, so it must be set back to null whenever the dialog is dismissed.
     */
    private MSVAlertDialog errorDialog;
    private MSVProgressDialog progressDialog;

    /**
     * Main-thread handler for the friends requests; getFriendsList replaces it, after removing
     * anything still pending on the old one.
     */
    private Handler downloadHandler = null;

    private BroadcastReceiver onConnectionTimeout = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Connection timeout");
            // The connection is dropped first, so the reconnect offered by the dialog starts from
            // a closed state. No fragment is popped on a timeout.
            MSVGameConnection.getInstance().disconnect();
            showErrorDialog("Phone_Generic_Text_TimeOut", null, true);
        }
    };

    private BroadcastReceiver onConnectionError = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Connection error");

            // Nothing is shown when there is no current fragment. Otherwise the dialog pops back
            // to the home fragment, but it reconnects only if the user was already on a fragment
            // whose simple class name ends in MSVHomeFragment.
            if (MSVBaseActivity.getCurrentFragment() != null) {
                boolean reconnect = MSVBaseActivity.getCurrentFragment().getClass().getSimpleName().endsWith("MSVHomeFragment");
                showErrorDialog("Phone_Generic_Text_ConnectionError", "MSVHomeFragment", reconnect);
            }
        }
    };

    private BroadcastReceiver onPing = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "PING");
            // Each ping from the server is answered straight away with a ping response.
            MSVGameConnection.getInstance().send(MSVFuncFactory.createPingResponse());
        }
    };

    private BroadcastReceiver onHello = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Got unique id");

            // The server has answered, so the connecting timeout must not fire a timeout dialog
            // later.
            progressDialog.setShouldTimeout(false);

            final MSVPlayerState player = MSVPlayerState.getInstance();
            MSVJSONEvent event = intent.getParcelableExtra("data");
            JSONObject jsonObject = event.getJSONObject();

            // The unique id is taken from "text"._id when that object exists. A dancercard read
            // further down replaces it with the dancercard's own _id.
            if (event.getJSONObject().optJSONObject("text") != null)
            {
                player.setUniqueId(event.getJSONObject().optJSONObject("text").optString("_id"));
            }

            // The level ends up 0 when "debug" is missing. For "debug": 2 it is 2, and the remote
            // log level is also set. For "debug": true, getInt throws, the fallback gives 1, and
            // the remote log level is left unchanged.
            int debugLevel = 0;

            try
            {
                // Numeric debug level
                debugLevel = jsonObject.getInt("debug");
                com.calranor.dance.JustDance.utility.Log.setRemoteLogLevel(com.calranor.dance.JustDance.utility.Log.LogLevel.values()[debugLevel]);
            }
            catch (JSONException e)
            {
                // Fall back to a boolean debug flag
                try
                {
                    debugLevel = jsonObject.getBoolean("debug") ? 1 : 0;
                }
                catch (JSONException ignored)
                {
                }
            }

            // Get houston url from server
            MSVInAppBillingManager manager = MSVInAppBillingManager.getInstance(context);

            // optString yields an empty string when the key is absent, so the Houston URL is
            // always set, possibly to empty.
            String houstonUrl = jsonObject.optString("houston");
            manager.getHoustonManager().setHoustonUrl(houstonUrl);

            MSVSongCollection.getInstance().setUnlockableCokeSong(jsonObject.optString("unlockableCokeSong"));

            /*
            Store the offset between local time and server time
             */
            try
            {
                long serverTime = jsonObject.getLong("serverTime");
                Date serverDate = new Date(serverTime);
                // A positive offset means the local clock is ahead. For example, local 1000500 ms
                // and server 1000000 ms give 500.
                long offsetMSecs = new Date().getTime() - serverDate.getTime() ;
                MSVGameConnection.getInstance().setServerTimeOffset(offsetMSecs);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // This runs after the protocol check is skipped or passed, so it uses the level worked
            // out above even if "debug" was missing (0).
            MSVApplication.setDebugLevel(debugLevel);

            // Check if the client and the server are of the same version before continuing
            try
            {
                final int serverProtocolVersion = jsonObject.getInt("protocolVersion");
                // A missing protocolVersion is ignored and setup goes on. A mismatch shows a
                // version dialog, disconnects and returns before any later setup, so helloDone
                // stays false and the hello listener is not called.
                if (serverProtocolVersion != MSVGameConnection.PROTOCOL_VERSION)
                {
                    Log.e("VERSION", "App protocol mismatch: " + MSVGameConnection.PROTOCOL_VERSION + ", server: " + serverProtocolVersion);

                    progressDialog.dismiss();

                    final MSVBaseActivity baseActivity = MSVBaseActivity.getActivity();

                    // Unlike showErrorDialog, this dialog has no reconnect action. Confirming it
                    // only opens the app's store page.
                    errorDialog = new MSVAlertDialog(baseActivity, false);
                    errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Version"));
                    errorDialog.show();
                    errorDialog.setOnConfirmListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (errorDialog != null)
                            {
                                errorDialog.dismiss();
                                errorDialog = null;

                                // Redirect the user to the Google Play store
                                try
                                {
                                    // The store-app URI is tried first. The web page is used only
                                    // when no activity can handle that URI.
                                    baseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calranor.dance.JustDance")));
                                }
                                catch (ActivityNotFoundException anfe)
                                {
                                    baseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calranor.dance.JustDance")));
                                }
                            }
                        }
                    });

                    MSVGameConnection.getInstance().disconnect();

                    return;
                }
            }
            catch (JSONException ignored)
            {
            }

            try
            {
                String geo = jsonObject.getString("geoLocation");
                // The country is updated and saved only for a non-empty code other than "ZZ",
                // compared without case. Any other value keeps the country loaded from
                // preferences.
                if (geo != null && geo.length() > 0 && !geo.equalsIgnoreCase("ZZ"))
                {
                    country = geo;
                    MSVPreferences.getInstance().setString("rioGeoLocation", country);
                }
            }
            catch (JSONException e1)
            {
            }

            MSVHeuristicManager chromecastManager = MSVHeuristicManager.getInstance();

            try {
                // When the key is missing, the app id set earlier stays in place, and initialize
                // and startScan below still run.
                String chromecastAppId = jsonObject.getString("chromecastAppID");
                chromecastManager.setChromecastAppId(chromecastAppId);

            }
            catch (JSONException e1)
            {

            }

            Log.d("chromecast", "initialized called");
            chromecastManager.initialize();
            MSVHeuristicManager.getInstance().startScan();

            boolean localFirstTime = true;
            try
            {
                JSONObject dc = jsonObject.getJSONObject("dancercard");
                String id = dc.getString("_id");
                String publicId = dc.getString("publicID");
                player.setUniqueId(id);
                player.setPublicID(publicId);
                // Unlocked songs are cleared before parseDancerCard, so the list reflects only
                // this reply's dancercard.
                player.clearUnlockSongs();
                player.parseDancerCard(dc);

                if (dc.has("payedForGame"))
                {
                    Log.d("payerstats", "got it");
                    // The payer flag changes only when the dancercard has "payedForGame";
                    // otherwise the previous value stays.
                    FreeTrialManager.getInstance().setUserIsPayer(dc.getBoolean("payedForGame"));
                    Log.d("payerstats_", String.valueOf(dc.getBoolean("payedForGame")));
                }

                String serverSession = dc.getString("session");
                // A missing "session" throws here, which also skips the pName check below, so
                // localFirstTime stays true.
                MSVFlurryManager.getInstance().setServerSessionId(serverSession);

                // Stays true when the dancercard is missing or any read above it throws. Otherwise
                // it is true only when "pName" is empty.
                localFirstTime = dc.getString("pName").length() == 0;
            }
            catch (JSONException | NumberFormatException ignored)
            {
            }

            MSVSongCollection libCol = MSVSongCollection.getInstance();

            // Send Free/Premium users info to Flurry, by tracking how many songs they have available
            MSVFlurryManager.getInstance().songsAvailable(
                    !player.hasSubscription() ?
                            libCol.getAvailableSongIds() :
                            libCol.getAllSongIds());

            // Server tells us which language to use
            try
            {
                String lang = jsonObject.getString("lang");
                // The server-chosen language file is loaded only outside release mode and only for
                // a non-empty code, paired with the device's country.
                if (!MSVApplication.isInReleaseMode() && lang.length() > 0)
                {
                    MSVOasis.getInstance().loadLanguageFile(context, lang, Locale.getDefault().getCountry());
                }
            }
            catch (JSONException e)
            {
            }

            String tier = jsonObject.optString("tier");
            manager.setPriceTier(tier);

            String freeTrialUrl = jsonObject.optString("imageMessagesURL");
            // The same image URL goes to both the dynamic startup pages and the free-trial image
            // handler. It is set before the download thread starts, so the fetch sees the new URL.
            DynamicStartupManager.get().setBaseUrl(freeTrialUrl);
            Log.d("FREE TRIAL URL", freeTrialUrl);
            Log.d("freetrial stuff", "serverConnection");
            FreeTrialImageHandler.getInstance().setFreeTrialURL(freeTrialUrl);

            Runnable bitmapDownloader = new Runnable()
            {
                @Override
                public void run()
                {
                    FreeTrialImageHandler.getInstance().fetchImageBitmap();
                }
            };

            // The image download runs on its own thread while the rest of the hello setup
            // continues; nothing waits for it.
            new Thread(bitmapDownloader).start();

            String cdnPath = jsonObject.optString("cdn");
            setCdn(cdnPath);

            boolean unlockableSongsAvailable = jsonObject.optBoolean("unlockableSongsAvailable");
            libCol.setUnlockableSongsAvailable(unlockableSongsAvailable);

            String contentAPIBasePath = jsonObject.optString("api");
            MSVSongCollection.getInstance().setContentAPIBasePath(contentAPIBasePath);

            // Billing setup is started here and started again inside fetchSecondaryStoreData.
            MSVInAppBillingManager.getInstance(MSVBaseActivity.getActivity()).startSetup();

            // This starts the song-collection, store-offer and interstitial chain described in
            // fetchSongCollection.
            fetchSongCollection();

            // Songs the server wants filtered out
            JSONArray songsToFilterJSON = jsonObject.optJSONArray("songsToFilter");
            if (songsToFilterJSON != null)
            {
                // If reading an entry throws, the ids read before it are still passed to
                // setSongsToFilter.
                ArrayList<String> songsToFilterArray = new ArrayList<String>(songsToFilterJSON.length());
                try
                {
                    for (int i = 0; i < songsToFilterJSON.length(); i++)
                    {
                        songsToFilterArray.add(songsToFilterJSON.getString(i));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                libCol.setSongsToFilter(songsToFilterArray);
            }

            // The flag is set before the listener runs, so a listener registered during onHello is
            // also called at once by setHelloListener.
            helloDone = true;
            if (helloListener != null)
            {
                helloListener.onHello();
            }

            Log.i("isFirstTime", String.valueOf(localFirstTime));
            // For a first-time player, the navigation popup is closed and the player state is sent
            // to the server. Otherwise the country comes from the dancercard, and only a queued
            // dancercard update is sent.
            if (localFirstTime)
            {
                MSVNavigationDialogFragment navDialog = MSVBaseActivity.getActivity().getNavigationPopup();
                if (navDialog != null) navDialog.close();
                player.sendToServer();
            }
            else
            {
                try
                {
                    JSONObject dc = jsonObject.getJSONObject("dancercard");

                    // Take the player's country from the dancercard
                    player.setCountry(dc.getString("country"));
                }
                catch (JSONException | NumberFormatException ignored)
                {
                }

                if (player.hasQueuedDancerCardUpdate())
                {
                    player.sendToServer();
                }
            }

            // Store the user's IP as reported by the server
            try
            {
                String ip = jsonObject.getString("ip");
                // A missing or empty "ip" keeps any IP stored by an earlier hello.
                if (ip != null && ip.length() > 0)
                {
                    myIP = ip;
                }
            }
            catch (JSONException e1)
            {
            }

            try {
                // Both URLs are in one try, so a missing "creditsURL" also skips the licenses URL,
                // and both keep their earlier values.
                creditsUrl = jsonObject.getString("creditsURL");
                licensesUrl = jsonObject.getString("licensesURL");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Defaults of 15 songs, 5 dancers and 4 stars apply when a key is absent or not
            // numeric.
            rateAfterSongsPlayed = jsonObject.optInt("rateAfterSongsPlayed", 15);
            rateAfterDancers = jsonObject.optInt("rateAfterDancers", 5);
            rateAfterStars = jsonObject.optInt("rateAfterStars", 4);

            if (jsonObject.optBoolean("isRenewed"))
            {
                MSVFlurryManager.getInstance().subscriptionRenewed(jsonObject.optLong("renewalDate"));
            }

            // Sets the launch count to 1 only when it is still 0; existing counts are left alone.
            if (MSVPreferences.getInstance().getInt("appLaunchCount") == 0) {
                MSVPreferences.getInstance().setInt("appLaunchCount", 1);
            }

            JSONObject dailyQuestObject = jsonObject.optJSONObject("dailyQuest");
            // A null object is ignored; see handleDailyQuest.
            handleDailyQuest(dailyQuestObject);

            // Clear any stored age data
            MSVPreferences.getInstance().setString("rioTOSAgeData", null);

            // The friends fetch starts last, after the player's ids and dancercard have been set
            // above.
            getFriendsList();
        }
    };

    /**
     * Only the error or version dialog is dismissed; the progress dialog is left alone.
     */
    public void dismissOpenDialogs()
    {
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * A listener set after a hello has already been handled is called at once. Otherwise it is
     * called when the next hello finishes.
     */
    public void setHelloListener(OnHelloListener listener)
    {
        helloListener = listener;

        // Fire immediately if we already missed it
        if (helloDone && helloListener != null)
        {
            helloListener.onHello();
        }
    }

    /**
     * Starts or restarts a connection. It sets up the progress dialog and its timeout, registers
     * the receivers on the first call, clears any open error dialog, connects to the stored server
     * and port, and may show the tutorial.
     */
    public void connect(MSVProgressDialog progressDialog, final MSVBaseActivity baseActivity)
    {
        this.progressDialog = progressDialog;
        if (this.progressDialog == null)
        {
            // A null argument falls back to the activity's shared progress dialog, and that dialog
            // is then the one the receivers use.
            this.progressDialog = MSVBaseActivity.getProgressDialog();
        }

        this.progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Connecting"));

        // When the timer ends, the timeout receiver is called directly on the UI thread with null
        // arguments. Its onReceive reads neither argument.
        this.progressDialog.setTimeoutEvent(new MSVProgressDialog.MSVProgressDialogListener()
        {
            @Override
            public void onTimerEnd()
            {
                baseActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onConnectionTimeout.onReceive(null, null);
                    }
                });
            }
        });
        this.progressDialog.show();

        if (!isInited)
        {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            manager.registerReceiver(onConnectionError, new IntentFilter("kNotifConnectionError"));
            manager.registerReceiver(onConnectionTimeout, new IntentFilter("kNotifConnectionTimeout"));
            manager.registerReceiver(onHello, new IntentFilter("hello"));
            manager.registerReceiver(onPing, new IntentFilter("ping"));
            isInited = true;
        }

        // A stale error dialog is cleared so that failures on this attempt can show a new one. Any
        // exception from dismiss is printed, and the field is still reset.
        if (errorDialog != null)
        {
            try
            {
                errorDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            errorDialog = null;
        }

        // A null callback makes the three-argument connect open the game connection itself.
        connect(null, MSVPreferences.getInstance().getString("server"), MSVPreferences.getInstance().getString("port"));

        // The tutorial starts only when it has not yet been marked as shown and is not already
        // running.
        if (!MSVPreferences.getInstance().getBoolean("HasShownHowToDance", false) && !MSVTutorialVideoActivity.getIsRunning())
        {
            MSVBaseActivity.getActivity().startActivityForResult(new Intent(MSVBaseActivity.getActivity(), MSVTutorialVideoActivity.class), 21412);
        }
    }

    /**
     * While a dialog is open, later calls are ignored, so several failures at once show one
     * dialog. The progress timeout is turned off so it does not add a timeout dialog on top.
     */
    private void showErrorDialog(String errorText, final String popToFragment, final boolean reconnect)
    {
        if (errorDialog == null)
        {
            progressDialog.setShouldTimeout(false);

            final MSVBaseActivity baseActivity = MSVBaseActivity.getActivity();
            errorDialog = new MSVAlertDialog(baseActivity, false);
            errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId(errorText));
            errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Reconnect"));
            errorDialog.show();
            errorDialog.setOnConfirmListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Order on confirm: pop to the named fragment, clear the dialog field so a new
                    // one may appear, reset the home play button if home is now showing, and then
                    // reconnect if asked.
                    if (popToFragment != null)
                    {
                        MSVBaseActivity.popToFragment(popToFragment);
                    }

                    if (errorDialog != null)
                    {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }

                    if (MSVBaseActivity.getCurrentFragment() instanceof MSVHomeFragment) {
                        MSVHomeFragment home = (MSVHomeFragment) MSVBaseActivity.getCurrentFragment();
                        home.resetPlayButton();
                    }

                    if (reconnect)
                    {
                        // Reconnecting reuses the stored progress dialog and the activity captured
                        // when this dialog was built.
                        connect(progressDialog, baseActivity);
                    }
                }
            });
        }
    }

    /**
     * A null object does nothing. Any missing key or wrong type drops the whole quest, and the
     * player's earlier daily quest stays set.
     */
    public void handleDailyQuest(JSONObject dailyQuestObject)
    {
        if (dailyQuestObject != null)
        {
            try
            {
                MSVDailyQuest dailyQuest = new MSVDailyQuest();
                JSONArray steps = dailyQuestObject.getJSONArray("steps");
                int stepsLength = steps.length();
                for (int i = 0; i < stepsLength; i++)
                {
                    JSONObject step = steps.getJSONObject(i);
                    JSONArray songsArray = step.getJSONArray("songs");
                    int songsArrayLength = songsArray.length();
                    List<String> songs = new ArrayList<String>();
                    for (int j = 0; j < songsArrayLength; j++)
                    {
                        songs.add(songsArray.getString(j));
                    }
                    int progress = step.getInt("progress");
                    JSONObject objective = step.getJSONObject("objective");
                    String type = objective.getString("type");
                    // A step such as {"songs":["a","b"],"progress":2,"objective":{"type":"x"}}
                    // becomes a step with songs a and b, type x, progress 2 and total 1.
                    int total = objective.optInt("total", 1);

                    MSVDailyQuest.MSVDailyQuestStep dailyQuestStep = new MSVDailyQuest.MSVDailyQuestStep(songs, type, progress, total);
                    dailyQuest.addStep(dailyQuestStep);
                }
                MSVPlayerState.getInstance().setDailyQuest(dailyQuest);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error when parsing DailyQuests: " + e);
            }
        }
    }

    private void getFriendsList()
    {
        Log.i(TAG, "Fetching friends list");

        // Pending posts from an earlier call are removed, so an earlier fetch that has not started
        // is not run again.
        if(downloadHandler!=null){
            downloadHandler.removeCallbacksAndMessages(null);
            downloadHandler = null;
        }

        downloadHandler = new Handler(Looper.getMainLooper());

        downloadHandler.post((new Runnable()
        {
            @Override
            public void run()
            {
                MSVPlayerState.getInstance().requestFriends(new MSVPlayerState.MSVRequestFriendsCompletionCallback()
                {
                    @Override
                    public void onRequestFriendsCompletion(HashMap<String, MSVDancerCardProfile> friendsMap)
                    {
                        Log.i(TAG, "Fetching recent players");
                        // The recent-players request is made only after the friends request
                        // reports completion. It is posted through whichever handler the field
                        // holds at that moment.
                        downloadHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MSVPlayerState.getInstance().requestRecentPlayers(null);
                            }
                        });
                    }
                });
            }
        }));
    }

    /**
     * Asynchronous chain: songs, then secondary store offers, then an interstitial request. Only a
     * failed song fetch shows an error dialog, with reconnect and no fragment pop.
     */
    private void fetchSongCollection()
    {
        Log.i(TAG, "Fetching songs");

        MSVSongCollection.getInstance().fetch(MSVBaseActivity.getActivity(), new MSVBooleanResultHandler()
        {
            @Override
            public void onOperationComplete(boolean success)
            {
                if (success)
                {
                    fetchSecondaryStoreData(new MSVBooleanResultHandler()
                    {
                        @Override
                        public void onOperationComplete(boolean success)
                        {
                            if (success)
                            {
                                // An interstitial is requested only when the store step reports
                                // success.
                                MSVInterstitialAdsManager.getInstance().requestNextInterstitial();
                            }
                        }
                    });

                }
                else
                {
                    showErrorDialog("Phone_Generic_Text_ConnectionError", null, true);
                }
            }
        });
    }

    /**
     * Shows the downloading message, requests the secondary store offers, and on completion
     * publishes the song collection and finishes setup on the UI thread.
     */
    public void fetchSecondaryStoreData(final MSVBooleanResultHandler listener)
    {
        // This can run without connect having set a progress dialog, so it falls back to the
        // shared one.
        if (progressDialog == null)
        {
            progressDialog = MSVBaseActivity.getProgressDialog();
        }

        final MSVBaseActivity baseActivity = MSVBaseActivity.getActivity();
        MSVInAppBillingManager.getInstance(MSVBaseActivity.getActivity()).startSetup();

        progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Downloading_Song_List"));
        progressDialog.show();

        final MSVInAppBillingManager inAppManager = MSVInAppBillingManager.getInstance(baseActivity);

        inAppManager.getHoustonManager().requestAvailableSecondaryStoreOffers(new MSVHoustonManager.MSVHoustonSecondaryStoreOffersListener()
        {
            @Override
            public void onFinishedOfferRequest(final VolleyError error)
            {
                MSVBaseActivity.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A Houston error is only logged. The collection broadcast, track offers
                        // and the listener's true result happen with or without an error.
                        if (error != null)
                        {
                            Log.e(TAG, "Error getting secondary offers from Houston... " + error.getCause());
                        }

                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(MSVBaseActivity.getActivity());
                        // Receivers of this broadcast learn that the song list and categories are
                        // ready.
                        broadcaster.sendBroadcast(new Intent("kNotifReceivedSongCollection"));
                        Log.i("RIO", "Downloaded list of songs and categories..");

                        HashMap<String, MSVHoustonSecondaryStoreOffer> trackOffers = MSVInAppBillingManager.getInstance(baseActivity).getHoustonManager().getTrackOffers();

                        // Track offers are applied after the offer request ends, whether the
                        // request succeeded or not.
                        MSVSongCollection.getInstance().setupTrackOffers(trackOffers);

                        // Set up local notifications
                        MSVLocalNotificationManager.getInstance().setupNotifications();
                        MSVBaseActivity.checkVIPStatus();

                        if (listener != null)
                        {
                            listener.onOperationComplete(true);
                        }

                        // The progress dialog is dismissed last, after the listener has run.
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Stores the server and port on the game connection and in preferences. With a null callback
     * it opens the connection; with a callback it only reports success to it and does not connect.
     */
    public void connect(MSVRocketConnectionListener callback, String server, String port)
    {
        MSVGameConnection.getInstance().setSatelliteInfo(server, port);

        // Persist the server and port if they changed
        if (!server.equals(MSVPreferences.getInstance().getString("server")) || !port.equals(MSVPreferences.getInstance().getString("port")))
        {
            MSVPreferences.getInstance().setString("server", server);
            MSVPreferences.getInstance().setString("port", port);
        }

        if (callback == null)
        {
            MSVGameConnection.getInstance().connect();
        }
        else
        {
            callback.connectionDidSucceed();
        }
    }

    public String getCountry()
    {
        return country;
    }

    public String getMyIP()
    {
        return myIP;
    }

    /**
     * Null until set; each hello sets it from "cdn", which is empty when absent.
     */
    public String getCdn()
    {
        return cdn;
    }

    public void setCdn(String cdn)
    {
        this.cdn = cdn;
    }

    /**
     * Null until a hello reply contains "creditsURL".
     */
    public String getCreditsUrl()
    {
        return creditsUrl;
    }

    public String getLicensesUrl()
    {
        return licensesUrl;
    }

    /**
     * These three thresholds keep the defaults 15, 4 and 5 (songs, stars, dancers) when a hello
     * reply omits them, and are 0 before any hello.
     */
    public int getRateAfterSongsPlayed()
    {
        return rateAfterSongsPlayed;
    }

    public int getRateAfterStars()
    {
        return rateAfterStars;
    }

    public int getRateAfterDancers()
    {
        return rateAfterDancers;
    }

    public interface OnHelloListener
    {
        void onHello();
    }

    public boolean getHelloReceived()
    {
        return helloDone;
    }

    /**
     * After this, setHelloListener no longer fires at once; a listener then waits for the next
     * completed hello.
     */
    public void clearHello()
    {
        helloDone = false;
    }
}
