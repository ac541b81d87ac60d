package com.calranor.dance.JustDance.utility;

import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.interfaces.FreeTrialPopupClosedCallback;

import java.util.ArrayList;

import org.json.JSONArray;

// todo: map played count needs to be saved in prefs

/**
 *  FreeTrialManager is a utility class which handles the free trial popups.
 *  Determines if the player is eligible for the free trial popup and the conditions to display it
 */
public class FreeTrialManager {

    private static FreeTrialManager instance = null;

    private FreeTrialPopupClosedCallback freeTrialCallback;

    // Free Trial Flags
    private boolean freeTrialEnabled = true;
    private boolean playerIsEligible = true;
    private boolean playerIsEligible_map = true;
    private boolean playerIsEligible_shop = true;
    private boolean userIsPayer = false;
    private boolean initialPopupActive = false;
    private boolean chromecastDetected = false;
    private boolean firstMapPlayed = false;
    private boolean iniSessionCountUpdated = false;

    // Free Trial Session Counters
    private int sessionCount = 0;
    private int initialPopupSessionCount = 0;
    private int mapPlayedCount = 0;

    // Free Trial Populated Values
    private int initialPopupSessionLimit;
    private int mapPopupSessionLimit = 0;
    private int shopFreeTrialSessionLimit = 0;

    // Free Trial Constants
    public static final String SESSION_COUNT = "session_count";
    public static final String INI_POPUP_SESSION_COUNT = "ini_popup_session_count";

    private ArrayList<Integer> dummySessionArray = null;
    private ArrayList<Integer> sessionArray = null;
    private ArrayList<Integer> mapsPlayedArray = null;

    private String freeTrialUrl = "";

    public FreeTrialManager() {

    }

    public static FreeTrialManager getInstance() {
        if (instance == null) {
            instance = new FreeTrialManager();
        }
        return instance;
    }

    public void setFreeTrialCallback(FreeTrialPopupClosedCallback callback) {
        freeTrialCallback = callback;
    }

    public void setFreeTrialStatus(boolean ftEnabled) {
        freeTrialEnabled = ftEnabled;
    }

    public boolean isFreeTrialEnabled() {
        return freeTrialEnabled;
    }

    /**
     * Writes to the preferences only. The in-memory count is not changed, so the new value is seen
     * after the next loadInfoFromPreferences.
     */
    public void updateIniPopupSessionCount() {
        // This method increments the Initial Popup session count preference only once on the session
        if (!iniSessionCountUpdated) {
            // A missing key is loaded as 1, so the first pass stores 2. For example: load 1, store
            // 2; next session load 2, store 3.
            if (initialPopupSessionCount == 1) {
                // populate popup session count to 2
                MSVPreferences.getInstance().setInt(INI_POPUP_SESSION_COUNT, 2);
            } else {
                // every session = 1 ini popup count
                MSVPreferences.getInstance().incrementInt(INI_POPUP_SESSION_COUNT, 1);
            }
            // flag so it only updates once
            iniSessionCountUpdated = true;
        }
    }

    public void removeIniSessionCount() {
        // remove key from MSVPreferences
        MSVPreferences.getInstance().remove(INI_POPUP_SESSION_COUNT);
    }

    public boolean isIniPopupActive() {
        return initialPopupActive;
    }

    public void setInitialPopupActive(boolean val) {
        initialPopupActive = val;
    }

    public void incrementMapPlayedCount() {
        mapPlayedCount += 1;
        Log.d("MAP_COUNT", String.valueOf(mapPlayedCount));
    }

    public void setUserIsPayer(boolean isPayer){
        userIsPayer = isPayer;
    }

    /**
     * Expected layout is [iniLimit, mapLimit, shopLimit, milestones...]. For example,
     * [3,5,2,3,6,10] gives limits 3, 5 and 2 and milestones [3,6,10]. With fewer than 3 entries
     * the limits keep their previous values and no milestones are set. Non-numeric entries become
     * 0 through optInt.
     */
    public void populateSessionArray(JSONArray sessionMilestones) {
        dummySessionArray = new ArrayList<>();
        sessionArray = new ArrayList<>();
        for (int i = 0; i < sessionMilestones.length(); i++) {
            dummySessionArray.add(sessionMilestones.optInt(i));
        }

        // the first 3 values always correspond to the ini popup limit, map popup limit and shop free trial limit
        // populate the ini popup, map popup and shop limits
        if (dummySessionArray.size() >= 3){
            initialPopupSessionLimit = dummySessionArray.get(0);
            mapPopupSessionLimit = dummySessionArray.get(1);
            shopFreeTrialSessionLimit = dummySessionArray.get(2);
        }

        // remaining array values correspond to the ini popups to show
        for (int i = 3; i < dummySessionArray.size(); i++)
        {
            sessionArray.add(dummySessionArray.get(i));
        }

        for (int i = 0; i < sessionArray.size(); i++) {
            Log.d("Session Array: ", sessionArray.get(i).toString());
        }
    }

    /**
     * Entries are exact map counts at which the map popup may show. Non-numeric entries become 0.
     */
    public void populateMapsPlayedArray(JSONArray mapsPlayed) {
        mapsPlayedArray = new ArrayList<>();
        for (int i = 0; i < mapsPlayed.length(); i++) {
            mapsPlayedArray.add(mapsPlayed.optInt(i));
        }

        for (int i = 0; i < mapsPlayedArray.size(); i++) {
            Log.d("Played Array: ", mapsPlayedArray.get(i).toString());
        }
    }

    public void setFreeTrialUrl(String url) {
        freeTrialUrl = url;
    }

    /**
     * set free trial based on receptor audiences
     * @param audience
     */
    public void setFreeTrialBasedOnAudience(String audience) {

        // If free trial template requires scanning VIP code,
        // set to false.
        if(freeTrialUrl.contains("vip=true")) {
            freeTrialEnabled = false;
            return;
        }

        // Checking for audience
        if(!userIsPayer) {      // free start-up

            if(audience.equals("all") || audience.equals("free")) {
                return;
            } else {
                freeTrialEnabled = false;
            }

        } else {            // subscription start-up

            // user's membership has expired, show row
            // or show all if "all"
            // else do not show row

            if(audience.equals("all") || audience.equals("expired")) {
                return;
            } else {
                freeTrialEnabled = false;
            }
        }

    }

    /**
     * Only clears flags and never sets them. Call it after the flags were reset to true, or a
     * previous false stays. For example, limits 3/5/2 and count 4 leave ini and shop eligible and
     * clear map.
     */
    public void setFreeTrialEligibilityCriteria() {
        // free trial popup abilities depend on this criteria

        // if membership (from purchase) is valid, do not show any popups or prompts
        if(MSVPlayerState.getInstance().hasMembership()) {
            playerIsEligible = false;
            playerIsEligible_map = false;
            playerIsEligible_shop = false;
        } // if chromecast/camera is detected, free trial popup can be displayed
        else if (!chromecastDetected) {
            // if player has not yet reached the limit, disable ini popups
            if (!(initialPopupSessionCount >= initialPopupSessionLimit)) {
                playerIsEligible = false;

            }
        }
        // do not show map popup
        if (!(initialPopupSessionCount >= mapPopupSessionLimit)) {
            playerIsEligible_map = false;
        }
        // do not show shop popup
        if (!(initialPopupSessionCount >= shopFreeTrialSessionLimit)) {
            playerIsEligible_shop = false;
        }
    }

    /**
     * Reports the shop flag only, not the ini or map flags.
     */
    public boolean isPlayerFreeTrialEligible() {
        return playerIsEligible_shop;
    }

    public void setPlayerFreeTrialEligibility(Boolean eligibility) {

        playerIsEligible = eligibility;
        playerIsEligible_map = eligibility;
        playerIsEligible_shop = eligibility;
    }

    public boolean canShowInitialFreeTrialPopup() {
        if (playerIsEligible) {
            // provide leeway for cast or camera missing
            if (chromecastDetected) {
                return true;
            }
            // check the session count against remote milestone values
            return sessionArray != null && sessionArray.contains(initialPopupSessionCount);
        }
        return false;
    }

    public boolean canShowMapsPlayedFreeTrialPopup() {
        // mapPlayedCount lives only in memory, so it starts from 0 in each process and must hit a
        // listed value exactly.
        return playerIsEligible_map && mapsPlayedArray != null && mapsPlayedArray.contains(mapPlayedCount);
    }

    public void setChromecastStatus(boolean status) {
        chromecastDetected = status;
    }

    public boolean isChromecastDetected() {
        return chromecastDetected;
    }

    public void loadInfoFromPreferences() {
        // Loads the session counters for the Free Trial Popups from the preferences
        Log.d("Home FreeTrialManager", "Loaded");
        sessionCount = MSVPreferences.getInstance().getInt(SESSION_COUNT);
        // Defaults to 1 when the key is absent, which is the value updateIniPopupSessionCount
        // treats as the first session.
        initialPopupSessionCount = MSVPreferences.getInstance().optInt(INI_POPUP_SESSION_COUNT, 1);

    }
}
