/*
 * Decides when to show the rate-the-app dialog unless "rate_done" is set. It compares a persisted
 * songs-played count and in-memory star and player counts with thresholds from the server
 * connection manager. Meeting any one threshold is enough.
 */
package com.calranor.mobilerio.data;

import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVRateDialog;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVPreferences;

public class MSVRateApp {

    /**
     * Kept only in memory, so these reset to 0 on a process restart, unlike the persisted songs
     * count.
     */
    private static int stars = 0;
    private static int players = 0;

    public static void incrementSongsPlayed() {
        MSVPreferences.getInstance().incrementInt("rate_songs_played", 1);
    }

    public static void setPlayers(int value) {
        players = value;
    }

    public static void setStars(int value) {
        stars = value;
    }

    public static void tryShowDialog() {
        // if we haven't done it before
        if (!MSVPreferences.getInstance().getBoolean("rate_done")) {
            // check that we meet the criterions
            if (MSVPreferences.getInstance().getInt("rate_songs_played") >= MSVServerConnectionManager.getInstance().getRateAfterSongsPlayed()
                    || stars >= MSVServerConnectionManager.getInstance().getRateAfterStars()
                    || players >= MSVServerConnectionManager.getInstance().getRateAfterDancers()) {

                // Stars and players are zeroed so the next check needs fresh values. The songs
                // count is not reset, so it keeps passing its threshold until rate_done is true.
                stars = 0;
                players = 0;

                MSVFlurryManager.getInstance().showRateDialog();
                MSVRateDialog dialog = new MSVRateDialog();
                MSVBaseActivity.createPopupFragment(dialog, false, false);
            }
        }
    }
}
