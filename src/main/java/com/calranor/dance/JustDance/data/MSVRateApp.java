/*
 * Decides whether to prompt for an app rating. Songs played are counted in stored preferences,
 * while star and player counts are static fields set by callers. tryShowDialog shows the rate
 * dialog once any count reaches its server-supplied threshold, unless "rate_done" is set.
 */
package com.calranor.dance.JustDance.data;

import android.os.Handler;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.customviews.MSVRateDialog;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;

public class MSVRateApp {
  private static int stars = 0;
  private static int players = 0;

  public static void incrementSongsPlayed() {
    MSVPreferences.getInstance().incrementInt("rate_songs_played", 1);
  }

  public static void setPlayers(int value) {
    MSVRateApp.players = value;
  }

  public static void setStars(int value) {
    MSVRateApp.stars = value;
  }

  public static void tryShowDialog() {

    if(!MSVPreferences.getInstance().getBoolean("rate_done") && (
        MSVPreferences.getInstance().getInt("rate_songs_played") >= MSVServerConnectionManager.getInstance().getRateAfterSongsPlayed() ||
        stars >= MSVServerConnectionManager.getInstance().getRateAfterStars() ||
        players >= MSVServerConnectionManager.getInstance().getRateAfterDancers())) {

      // Only the in-memory counts are reset; the stored songs-played count keeps its value.
      stars = 0;
      players = 0;

      MSVFlurryManager.getInstance().showRateDialog();
      // A Handler built with no arguments needs a Looper on the calling thread; posting defers the
      // popup until the current work on that thread finishes.
      Handler handler = new Handler();
      handler.post(new Runnable() {
        @Override
        public void run() {
          MSVRateDialog dialog = new MSVRateDialog();
          MSVBaseActivity.createPopupFragment(dialog, false, false);
        }
      });
    }
  }
}
