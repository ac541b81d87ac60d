/*
 * Counts a streak of consecutive local calendar days and stores it in preferences as a JSON array
 * of day numbers. registerDay reads the stored streak, appends today if it continues the run, and
 * otherwise restarts the run from today. It stops recording once CHALLENGE_DAY_COUNT days are
 * stored. Three static flags track the campaign, free-song and challenge states. The free-song and
 * challenge setters read isCampaignActive, so setCampaignActive must be called before them. Once
 * the free-song or challenge flag is switched on, that state is persisted and stays on in later
 * calls while the campaign is active.
 */
package com.calranor.mobilerio.data;

import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;

public class MSVCokeChallengeManager
{
    public static final String PREFS_COKE_CHALLENGE_DAYS = "rioCokeChallengeDays";
    private static final long MS_TO_DAY = 86400000;
    public static final int CHALLENGE_DAY_COUNT = 7;
    private static boolean isFreeSongActive;
    private static boolean isChallengeActive;
    private static boolean isCampaignActive;

    public static boolean registerDay()
    {
        // Once seven days are stored, no more days are added, so the stored list stops growing.
        if (hasChallengeCriteriaBeenMet()) return false;

        ArrayList<Long> consecutiveDays = getConsecutiveDays();
        Calendar now = GregorianCalendar.getInstance();
        // The current zone offset is added before dividing, so the day number changes at local
        // midnight rather than at UTC midnight. For example, with a +1h offset, 23:30 UTC already
        // counts as the next day.
        long today = (now.getTimeInMillis() + now.getTimeZone().getOffset(System.currentTimeMillis())) / MS_TO_DAY;

        // Calling this again on the same day returns false and writes nothing.
        if (consecutiveDays.size() > 0 && consecutiveDays.get(consecutiveDays.size() - 1) == today)
        {
            Log.d("coke", "Already have this day. Stopping.");
            return false;
        }

        // A gap of more than one day, or a day earlier than the last stored one, resets the streak
        // to today alone.
        if (!addIfDaysAreConsecutive(consecutiveDays, today))
        {
            Log.d("coke", "Dates are not consecutive. Clearing.");
            consecutiveDays.clear();
            consecutiveDays.add(today);
        }

        JSONArray array = new JSONArray();
        for (int i=0; i<consecutiveDays.size(); i++)
        {
            // Day numbers are stored as ints and read back as longs in getConsecutiveDays.
            array.put(consecutiveDays.get(i).intValue());
        }
        String dataString = array.toString();

        MSVPreferences.getInstance().setString(PREFS_COKE_CHALLENGE_DAYS, dataString);

        return true;
    }

    private static ArrayList<Long> getConsecutiveDays()
    {
        // A missing preference gives "[]", which yields an empty streak, and unparsable JSON also
        // falls back to an empty list.
        String jsonString = MSVPreferences.getInstance().optString(PREFS_COKE_CHALLENGE_DAYS, "[]");
        ArrayList<Long> days;

        try
        {
            JSONArray array = new JSONArray(jsonString);
            days = new ArrayList<Long>(array.length());
            for (int i=0; i<array.length(); i++)
            {
                days.add(array.getLong(i));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            days = new ArrayList<Long>();
        }

        return days;
    }

    private static boolean addIfDaysAreConsecutive(ArrayList<Long> days, long dateToAdd)
    {
        if (days.size() == 0)
        {
            days.add(dateToAdd);
            return true;
        }
        else if (days.get(days.size()-1) == dateToAdd-1)
        {
            days.add(dateToAdd);
            return true;
        }

        return false;
    }

    public static boolean hasChallengeCriteriaBeenMet()
    {
        ArrayList<Long> consecutiveDays = getConsecutiveDays();
        return consecutiveDays.size() >= CHALLENGE_DAY_COUNT;
    }

    public static int getChallengeProgress()
    {
        ArrayList<Long> consecutiveDays = getConsecutiveDays();
        return consecutiveDays.size();
    }

    public static boolean isFreeSongActive()
    {
        return isFreeSongActive;
    }

    public static boolean isChallegeActive()
    {
        return isChallengeActive;
    }

    public static boolean isCampaignActive()
    {
        return isCampaignActive;
    }

    public static void setFreeSongActive(boolean isActive)
    {
        // The persisted flag keeps this true in later calls even when false is passed. If the
        // campaign is inactive, the result is false, but the stored flag is left as it is.
        isFreeSongActive = (isActive || MSVPreferences.getInstance().getBoolean("rioCokeFreeSongActivated")) && isCampaignActive;
        if (isFreeSongActive) MSVPreferences.getInstance().setBoolean("rioCokeFreeSongActivated", true);
    }

    public static void setChallengeActive(boolean isActive)
    {
        // This follows the same rule as setFreeSongActive, using its own persisted key.
        isChallengeActive = (isActive || MSVPreferences.getInstance().getBoolean("rioCokeChallengeActivated")) && isCampaignActive;
        if (isChallengeActive) MSVPreferences.getInstance().setBoolean("rioCokeChallengeActivated", true);
    }

    public static void setCampaignActive(boolean isActive)
    {
        isCampaignActive = isActive;
    }
}
