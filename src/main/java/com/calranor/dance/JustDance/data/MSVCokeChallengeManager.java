package com.calranor.dance.JustDance.data;

import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class handles the state of the Coke Challenge campaign.
 * It has a static interface to make it easier to use in
 * game.
 */
public class MSVCokeChallengeManager {
    /**
     * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic
     * before it is widened to long.
     */
    private static final long MS_TO_DAY = 1000 * 60 * 60 * 24;
    public static final int CHALLENGE_DAY_COUNT = 7;
    public static final String PREFS_COKE_CHALLENGE_DAYS = "rioCokeChallengeDays";
    /**
     * These flags live only in memory and start false. The "rio...Activated" preferences make the
     * free song and challenge flags stick across runs.
     */
    private static boolean isChallengeActive, isFreeSongActive, isCampaignActive;
    
    /**
     * Attempts to register today as a day played in a row for
     * the challenge.  If conditions are met, returns true.
     * Otherwise, nothing happens.
     * @return true If a dance is registered, false otherwise.
     */
    public static boolean registerDay() {
        // If criteria have already been met, don't do anything
        if (hasChallengeCriteriaBeenMet())
            return false;
        
        ArrayList<Long> dateList = getConsecutiveDays();
        
        
        // Get number of days since epoch in local time
        Calendar cal = GregorianCalendar.getInstance();
        // Adding the zone offset before dividing gives the local calendar day. For example, 23:30
        // UTC at UTC+2 is 01:30 local, which counts as the next day.
        long localEpochTime = cal.getTimeInMillis();
        localEpochTime += cal.getTimeZone().getOffset(System.currentTimeMillis());
        long localNumEpochDays = localEpochTime / MS_TO_DAY;
        
        // Check if we've already added this day
        if (dateList.size() > 0 && dateList.get(dateList.size() - 1) == localNumEpochDays)
        {
            Log.d("coke", "Already have this day. Stopping.");
            return false;
        }
        // A gap of two or more days, or a clock set back, restarts the streak with today as its
        // only entry.
        if (!addIfDaysAreConsecutive(dateList, localNumEpochDays)) {
            Log.d("coke", "Dates are not consecutive. Clearing.");
            dateList.clear();
            //Start over with current day
            dateList.add(localNumEpochDays);
        }
        // Day numbers are stored as ints; days since the epoch stay well inside int range.
        JSONArray array = new JSONArray();
        for (int i = 0; i < dateList.size(); i++)
        {
            array.put(dateList.get(i).intValue());
        }
        MSVPreferences.getInstance().setString(PREFS_COKE_CHALLENGE_DAYS, array.toString());
        return true;
        
    }

    /**
     * Gets a list of days played in a row, as local epoch days
     * @return Returns an array of longs. Empty if no days played.
     */
    private static ArrayList<Long> getConsecutiveDays() {
        ArrayList<Long> dateList;
        // A missing preference reads as "[]", which gives an empty list.
        String arrayString = MSVPreferences.getInstance().optString(PREFS_COKE_CHALLENGE_DAYS, "[]");
        try {
            JSONArray array = new JSONArray(arrayString);
            // set capacity to length of JSONArray to avoid unnecessary size changes
            dateList = new ArrayList<Long>(array.length());
            
            for (int i = 0; i < array.length(); i++) {
                dateList.add(array.getLong(i));
            }
        } catch (JSONException e) {
            // A stored value that cannot be parsed is treated as no days played, which resets the
            // streak.
            e.printStackTrace();
            dateList = new ArrayList<Long>();
        }
        return dateList;
    }
    
    /*
     * If the list is empty or the date is the day after the last date in the list,
     * adds the date and returns true. Otherwise returns false.
     */
    private static boolean addIfDaysAreConsecutive(ArrayList<Long> arr, long localNumEpochDays) {
        
        boolean areConsecutive = false;
        // The first day of any streak is always accepted.
        if (arr.size() == 0) { // If the array is empty, always return true.
            arr.add(localNumEpochDays);
            areConsecutive = true;
        }
        else if (arr.get(arr.size() - 1) == localNumEpochDays - 1){
            arr.add(localNumEpochDays);
            areConsecutive = true;
        }
        return areConsecutive;
    }

    /*
     * Returns if player has played CHALLENGE_DAY_COUNT days in a row or not
     */
    public static boolean hasChallengeCriteriaBeenMet() {
        ArrayList<Long> consecutiveDays = getConsecutiveDays();
        // Once this reaches CHALLENGE_DAY_COUNT, registerDay stops adding, so the stored list
        // never grows past it.
        return (consecutiveDays.size() >= CHALLENGE_DAY_COUNT);
    }
    
    
    /**
     * Returns how many days in a row have been
     * played - will be at most CHALLENGE_DAY_COUNT
     */
    public static int getChallengeProgress()
    {
        return getConsecutiveDays().size();
    }
    
    /**
     * If the conditions to play the challenge song are met,
     * returns true.
     */
    public static boolean isFreeSongActive()
    {
        return isFreeSongActive;
    }
    
    /**
     * If the conditions to play the challenge mode are met,
     * returns true.
     */
    public static boolean isChallegeActive()
    {
        return isChallengeActive;
    }

    /**
     * If the campaign is still active, returns true. False otherwise.
     */
    public static boolean isCampaignActive()
    {
        return isCampaignActive;
    }
    
    /** Call this method to update the free song active flag */
    public static void setFreeSongActive(boolean active)
    {
        // After the free song is once activated and saved, a later false argument still leaves it
        // on. The campaign flag is read here, so call setCampaignActive first.
        isFreeSongActive = active || MSVPreferences.getInstance().getBoolean("rioCokeFreeSongActivated");
        isFreeSongActive = isFreeSongActive && isCampaignActive;
        if (isFreeSongActive)
            MSVPreferences.getInstance().setBoolean("rioCokeFreeSongActivated", true);
    }

    /** Call this method to update the challenge song active flag */
    public static void setChallengeActive(boolean active)
    {
        // This follows the same sticky rule as setFreeSongActive and also depends on
        // isCampaignActive already being set.
        isChallengeActive = active || MSVPreferences.getInstance().getBoolean("rioCokeChallengeActivated");
        isChallengeActive = isChallengeActive && isCampaignActive;
        if (isChallengeActive)
            MSVPreferences.getInstance().setBoolean("rioCokeChallengeActivated", true);
    }
    
    /** Call this method to update the campaign active flag */
    public static void setCampaignActive(boolean active)
    {
        // The free song and challenge flags are not recomputed here; call their setters again
        // after this changes.
        isCampaignActive = active;
    }
}
