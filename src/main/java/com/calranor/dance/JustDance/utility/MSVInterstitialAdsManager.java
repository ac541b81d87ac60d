package com.calranor.dance.JustDance.utility;

import android.os.Handler;
import android.os.Looper;

import com.calranor.dance.JustDance.data.MSVPlayerState;

/**
 * Interstitial ads between screens. This build has no ad network, so no ad is ever loaded: every
 * attempt continues at once, on the UI thread. The rules of when an ad would be due are kept: never
 * for members, never for an attempt marked skipped, and only once the player has danced or
 * previewed a song.
 */
public class MSVInterstitialAdsManager {

	public interface PostAdHandler {
		void onContinue();
	}

	private static MSVInterstitialAdsManager instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean skipNextAd = false;

	public static MSVInterstitialAdsManager getInstance() {
		if (instance == null) {
			instance = new MSVInterstitialAdsManager();
		}
		return instance;
	}

	/**
	 * Applies to the next attempt only.
	 */
	public void setSkipNextAd(boolean aSkip) {
		skipNextAd = aSkip;
	}

	/**
	 * Would load the next ad; without an ad network there is none to load.
	 */
	public void requestNextInterstitial() {
		Log.i("ADS", "No ad network: no interstitial to load");
	}

	/**
	 * Shows an ad when one is due and loaded, then continues; here it always continues at once. The
	 * handler may be null.
	 */
	public void attemptShowAdAndContinue(final PostAdHandler aHandler) {
		boolean skip = skipNextAd;
		skipNextAd = false;

		MSVPreferences preferences = MSVPreferences.getInstance();
		boolean seenContent = preferences.getBoolean(MSVPlayerState.KEY_PLAYER_DANCED_ONCE, false)
				|| preferences.getBoolean(MSVPlayerState.KEY_PLAYER_PREVIEWED_SONG_ONCE, false);
		if (!skip && seenContent && !MSVPlayerState.getInstance().hasMembership()) {
			Log.i("ADS", "Interstitial due, none loaded");
		}

		if (aHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					aHandler.onContinue();
				}
			});
		}
	}
}
