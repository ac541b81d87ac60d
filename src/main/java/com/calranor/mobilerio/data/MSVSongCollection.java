/*
 * Holds one shared song catalog: a map of track details keyed by song ident and an ordered list of
 * categories, with a "Trial" category of free songs kept at the front. fetch downloads the catalog
 * JSON, parses tracks before categories, broadcasts an intent, then downloads and unzips one
 * bundle per outdated track in turn, and finally deletes dlc folders whose names are no longer
 * catalog keys. Two optional coke songs are filtered out of the track views according to campaign,
 * challenge and highscore state. Their positions are recorded in OptionalSong entries so the hide
 * and show methods can remove them from categories and put them back.
 */
package com.calranor.mobilerio.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.interfaces.MSVBooleanResultHandler;
import com.calranor.mobilerio.interfaces.MSVOnProgressUpdate;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFileHelper;
import com.calranor.mobilerio.utility.MSVOasis;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVSongCollection {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MSVSongCollection instance;
	/**
	 * Stays -1 until a catalog parses fully; then it holds the catalog's "version" value.
	 */
	private int catalogVersion = -1;

	private String baseZipUrl;
	private ArrayList<MSVCategoryTracks> categories;
	private HashMap<String, MSVTrackInfo> tracks;
	/**
	 * Rebuilt on each download pass; processDownloadQueue walks it by index.
	 */
	private ArrayList<MSVTrackInfo> downloadQueue;
	private String catalogUrl;
	private String freeCokeSong = "";				//The Song provided by the free Coke Code
	private String unlockableCokeSong = "";			//The Song provided by the unlockable Coke Code
	/**
	 * Null until setFreeSongs runs. While null, no Trial category is built from it, and a catalog
	 * category with id "Trial" is treated as the trial channel instead.
	 */
	private JSONArray freeSongIds;
	private ArrayList<OptionalSong> unlockableCokeSongCategories = new ArrayList<OptionalSong>(); //Keeps track of which song-categories the unlockableCokeSong is in
	private ArrayList<OptionalSong> freeCokeSongCategories = new ArrayList<OptionalSong>(); //Keeps track of which song-categories the freeCokeSong is in
	
	public static MSVSongCollection getInstance() {
		if (instance == null) {
			instance = new MSVSongCollection();
		}
		return instance;
	}
	
	/**
	 * Looks the ident up in the full track map. When the campaign is inactive, either coke song
	 * returns false without a lookup, e.g. trackId equal to freeCokeSong gives false.
	 */
	public boolean trackExists(String trackId) {
		if(trackId == null) {
			return false;
		}
		
		//Hide the coke-tracks if campaign mode is not active
		boolean allowedToDownload = MSVCokeChallengeManager.isCampaignActive();
		if(!allowedToDownload) {
			allowedToDownload = (!trackId.equals(unlockableCokeSong) && !trackId.equals(freeCokeSong));
		} 
	
		return allowedToDownload ? tracks.containsKey(trackId) : false;
	}
	
	public ArrayList<MSVCategoryTracks> getCategories() {
		return categories;
	}
	
	/**
	 * Works on a shallow HashMap clone, so removing keys here never changes the stored map. The
	 * free song stays if the free song is active, or if it has a nonzero highscore while the
	 * campaign is active. The unlockable song stays if the challenge is active and its criteria
	 * are met, or if it has a nonzero highscore while the campaign is active.
	 */
	public HashMap<String, MSVTrackInfo> getTracks() {
		//Clone my tracks-list
		HashMap<String, MSVTrackInfo> tracks = (HashMap<String, MSVTrackInfo> )this.tracks.clone();
		
		//Filter out the optionalSongs if necessary (keep them while the campaign is active and the coke-track has a highscore)
		if (freeCokeSong.length() != 0 && !MSVCokeChallengeManager.isFreeSongActive() && (MSVPlayerState.getInstance().getHighscore(freeCokeSong) == 0 || !MSVCokeChallengeManager.isCampaignActive())) {
			tracks.remove(freeCokeSong);//Filter out free-song if not unlocked				
		}
		
		if (unlockableCokeSong.length() != 0) {
			//If the challenge is not active or its criteria have not been met
			if (!MSVCokeChallengeManager.isChallegeActive() || !MSVCokeChallengeManager.hasChallengeCriteriaBeenMet()) {
				//If the song has never been played or the campaign is not active - filter out the song
				if (MSVPlayerState.getInstance().getHighscore(unlockableCokeSong) == 0 || !MSVCokeChallengeManager.isCampaignActive()) {
					tracks.remove(unlockableCokeSong);//Filter out unlockable-track							
				}				
			}
		}
		
		//Return the tracks-list
		return tracks;
	}
	
	/**
	 * Uses different rules from getTracks and ignores highscores. The free song counts only when
	 * both the free song and the campaign are active, and the unlockable song only when both the
	 * challenge and the campaign are active, so this count can differ from getTracks().size().
	 */
	public int songListCount()
	{
		if(tracks == null)
			return 0;
		else {
			//Clone my tracks-list
			HashMap<String, MSVTrackInfo> tracks = (HashMap<String, MSVTrackInfo> )this.tracks.clone();
			
			//Filter out the optionalSongs if necessary
			if (freeCokeSong.length() != 0 && (!MSVCokeChallengeManager.isFreeSongActive() || !MSVCokeChallengeManager.isCampaignActive())) {
				tracks.remove(freeCokeSong);				
			}				
			
			if (unlockableCokeSong.length() != 0) {
				if (!MSVCokeChallengeManager.isChallegeActive() || !MSVCokeChallengeManager.isCampaignActive()){
					tracks.remove(unlockableCokeSong);					
				}				
			}
			
			return tracks.values().size();
		}
		
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made through it alter this collection.
	 */
	public HashMap<String, MSVTrackInfo> getUnfilteredTracks() {
		return this.tracks;
	}
	
	/**
	 * After this, songListCount reports 0 until a catalog is parsed again. catalogVersion keeps
	 * its last value.
	 */
	public void clearCategoriesAndTracks() {
		categories = null;
		tracks = null;
	}

	public int getCatalogVersion() {
		return catalogVersion;
	}

	public void setCatalogUrl(String catalogUrl) {
		this.catalogUrl = catalogUrl;
	}
	
	public String getBaseZipUrl() {
		return baseZipUrl;
	}

	public void setBaseZipUrl(String baseZipUrl) {
		this.baseZipUrl = baseZipUrl;
	}
	
	public void setUnlockableCokeSong(String idTrackUnlockableCokeSong) {
		this.unlockableCokeSong = idTrackUnlockableCokeSong;
	}
	
	public String getUnlockableCokeSong() {
		return this.unlockableCokeSong;
	}
	
	public MSVTrackInfo getUnlockableCokeTrack() {
		return getTrackInfo(unlockableCokeSong);
	}
	
	/**
	 * Decides whether the Trial category must be rebuilt by comparing the new ids with the stored
	 * ones, first by length and then element by element in order. For example, old ["a","b"] and
	 * new ["a","c"] have equal lengths, but index 1 differs, so the category is rebuilt. A null
	 * freeCokeSong keeps the current free coke song.
	 */
	public void setFreeSongs(JSONArray freeSongs, String freeCokeSong) {
		
		//Check to see if the list of free songs have changed
		boolean hasChanged = false;
		
		try
		{
			
			// && binds tighter than ||, so the free coke check only counts when the new value is
			// non-null.
			if (freeSongIds == null || freeSongs.length() != freeSongIds.length()
					|| freeCokeSong != null && !freeCokeSong.equals(this.freeCokeSong)) {
				hasChanged = true;
			}

			if (!hasChanged) {
				for (int i=0; i<freeSongs.length(); i++) {
					if (!freeSongs.getString(i).equals(freeSongIds.getString(i))) {
						hasChanged = true;
						break;
					}
				}
			}
		
		
		// Stored even when nothing changed, so later reads use the newest array.
		freeSongIds = freeSongs;
		if (freeCokeSong != null) {
			this.freeCokeSong = freeCokeSong;
		}
		
		// The rebuild needs tracks loaded. Before that, parseCategories builds the Trial category
		// when the catalog arrives.
		if (hasChanged && freeSongIds != null && tracks != null && !tracks.isEmpty()) {
			createFreeSongsCategory();
		}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the free ids in order, then appends each coke song whose display flags on
	 * MSVDanceRoom allow it. The unlockable song needs both its show flag and its unlock flag.
	 */
	public ArrayList<String> getFreeSongIds() {
		ArrayList<String> freeIds = new ArrayList<String>();
		
		try {
			for (int i=0; i<freeSongIds.length(); i++) {
				freeIds.add(freeSongIds.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (MSVDanceRoom.getInstance().getShowFreeCoke() && freeCokeSong.length() != 0) {
			freeIds.add(freeCokeSong);
		}
		
		if (MSVDanceRoom.getInstance().getShowUnlockableCoke() && MSVDanceRoom.getInstance().getUnlockCoke() && unlockableCokeSong.length() != 0) {
			freeIds.add(unlockableCokeSong);
		}
		
		return freeIds;
	}
	
	/**
	 * Returns the last id. On an empty array the index -1 is out of range, so getString throws,
	 * and the caught JSONException leads to null.
	 */
	public String getLatestFreeSongId() {
		try {
			return freeSongIds.getString(freeSongIds.length()-1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Order follows the HashMap key set, not catalog order. Coke songs are removed under the same
	 * MSVDanceRoom flags that getFreeSongIds uses to add them.
	 */
	public ArrayList<String> getAllSongIds() {
		ArrayList<String> songIds = new ArrayList<String>(tracks.keySet());
		
		if (!MSVDanceRoom.getInstance().getShowFreeCoke() && freeCokeSong.length() != 0) {
			songIds.remove(freeCokeSong);
		}
		if ((!MSVDanceRoom.getInstance().getShowUnlockableCoke() || !MSVDanceRoom.getInstance().getUnlockCoke()) && unlockableCokeSong.length() != 0) {
			songIds.remove(unlockableCokeSong);
		}
		
		return songIds;
	}

	public MSVTrackInfo getTrackInfo(String songIdent) {
		
		return tracks.get(songIdent);
	}

	/**
	 * Chains the two phases: a catalog failure reports false once; otherwise the final result
	 * comes from the download queue. With nothing to download, success fires before fetchCatalog
	 * sends its broadcast.
	 */
	public void fetch(final Context context, final MSVBooleanResultHandler success, final MSVOnProgressUpdate progressUpdate) {
		fetchCatalog(context,
				new MSVBooleanResultHandler() {
					@Override
					public void onOperationComplete(boolean success_catalog) {
						Log.d("fetchCatalog", String.valueOf(success_catalog));
						if (!success_catalog) {
							success.onOperationComplete(false);
						} else {
							//Was successful downloading the catalog
							downloadDlcTracks(progressUpdate, success);
						}
					}
				});
	}

	private void fetchCatalog(final Context context, final MSVBooleanResultHandler success) {
		AsyncHttpClient client = new AsyncHttpClient();
		String urlStr = catalogUrl;
		Log.i("NET", "fetching catalog from " + urlStr);
		// Parse errors count as failure. success(true) is called before the
		// "kNotifReceivedSongCollection" broadcast, so the download pass starts first.
		client.get(urlStr, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				Log.i(MSVApplication.APP_LOG_TAG, "Successfully fetched catalog");
				try {
					parseCatalog(json);
					Log.i(MSVApplication.APP_LOG_TAG, "Finished parsing catalog");

					success.onOperationComplete(true);

					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);

					broadcaster.sendBroadcast(new Intent("kNotifReceivedSongCollection"));
				} catch (JSONException e) {
					Log.e(MSVApplication.APP_LOG_TAG, "Invalid json object (catalog): " + e.getMessage());
					success.onOperationComplete(false);
				}
			}

			// Shared by the four failure overloads, one for each payload type the handler can
			// deliver.
			private void onFailure() {
				Log.e(MSVApplication.APP_LOG_TAG, "Failed to fetch catalog");
				success.onOperationComplete(false);
			}

			@Override
			public void onFailure(Throwable e) {
				Log.e("NET", "MSVSongCollection.onFailure(exception)");
				onFailure();
			}
			
			@Override
			public void onFailure(Throwable e, String string) {
				Log.e("NET", "MSVSongCollection.onFailure(string)");
				onFailure();
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject jo) {
				Log.e("NET", "MSVSongCollection.onFailure(object)");
				onFailure();
			}
			
			@Override
			public void onFailure(Throwable e, JSONArray ja) {
				Log.e("NET", "MSVSongCollection.onFailure(array)");
				onFailure();
			}
		});
	}
	
	/**
	 * Tracks must be parsed first, because parseCategories and createFreeSongsCategory look songs
	 * up in tracks. If parsing throws part way, tracks may already be replaced while
	 * catalogVersion keeps its old value.
	 */
	private void parseCatalog(JSONObject json) throws JSONException {
		parseTracks(json.getJSONObject("songs"));
		parseCategories(json);


		catalogVersion = json.getInt("version");
	}

	/**
	 * Starts a fresh list, so createFreeSongsCategory finds nothing to remove and only puts the
	 * Trial category at index 0 when freeSongIds is set. Each catalog category's display name
	 * comes from MSVOasis under "Phone_Categories_<id>". For example, ids ["Pop","Trial"] with
	 * freeSongIds null give the order Trial, Pop.
	 */
	private void parseCategories(JSONObject json) throws JSONException {
		categories = new ArrayList<MSVCategoryTracks>();
		unlockableCokeSongCategories.clear();
		freeCokeSongCategories.clear();
		createFreeSongsCategory();

		JSONArray jsonCats = json.getJSONArray("categories");

		for (int i=0; i<jsonCats.length(); i++) {
			JSONObject jsonCat = jsonCats.getJSONObject(i);
			String catId = jsonCat.getString("id");
			JSONArray songs = jsonCat.getJSONArray("songs");

			String catName = MSVOasis.getInstance().getStringFromId(String.format("Phone_Categories_%s", catId));

			boolean isTrial = false;
			if (freeSongIds == null && catId.equalsIgnoreCase("Trial")) {
				isTrial = true;
			}
			MSVCategoryTracks category = new MSVCategoryTracks(catId, catName, isTrial);

			for (int j=0; j<songs.length(); j++) {

				String songIdent = songs.getString(j);

				MSVTrackInfo track = tracks.get(songIdent);
				
				// Records the song's category and its neighbours so showOptionalSong can reinsert
				// it in the same place. For songs [a, X, b] the neighbours are a and b; the first
				// song gets prev null, and the last gets next null.
				if (songIdent.equals(unlockableCokeSong)) {
					MSVCategoryTracks cat = category;
					MSVTrackInfo prev = j==0 ? null : tracks.get(songs.getString(j-1));
					MSVTrackInfo next = j==songs.length()-1 ? null : tracks.get(songs.getString(j+1));
					unlockableCokeSongCategories.add(new OptionalSong(cat, track, prev, next));
				}
				
				if (songIdent.equals(freeCokeSong)) {
					MSVCategoryTracks cat = category;
					MSVTrackInfo prev = j==0 ? null : tracks.get(songs.getString(j-1));
					MSVTrackInfo next = j==songs.length()-1 ? null : tracks.get(songs.getString(j+1));
					freeCokeSongCategories.add(new OptionalSong(cat, track, prev, next));
				}
				
				// Coke songs are added like any other song; removing them is left to the hide
				// methods.
				category.addTrack(track);
			}

			if(isTrial) {
				categories.add(0, category);
			} else {
				categories.add(category);
			}
		}
	}
	
	public void showFreeCokeSong() {
		showOptionalSong(freeCokeSongCategories);
	}
	
	public void showLockedCokeSong() {
		showOptionalSong(unlockableCokeSongCategories);
	}
	
	/**
	 * Reinserts the song into each recorded category that lacks it. With next null it goes to the
	 * end; with prev null it goes to the front. Otherwise it goes before next if present, after
	 * prev if present, or at the end. For example, with prev a and next b and the list [a, c, b],
	 * it is inserted at indexOf(b)=2, giving [a, c, X, b].
	 */
	private void showOptionalSong(ArrayList<OptionalSong> optionalCategories) {
		for (int i = 0; i < optionalCategories.size(); ++i) {
			OptionalSong optionalCategory = optionalCategories.get(i);
			if (!optionalCategory.category.getTracks().contains(optionalCategory.song)) {
				// try to find the
				// appropriate neighbor then place
				// the song accordingly
				if(optionalCategory.nextSong == null) {
					optionalCategory.category.getTracks().add(optionalCategory.song);
				} else if(optionalCategory.prevSong == null) {
					optionalCategory.category.getTracks().add(0,
							optionalCategory.song);
				} else if (optionalCategory.category.getTracks().contains(optionalCategory.nextSong)) {
					optionalCategory.category.getTracks().add(optionalCategory.category.getTracks().indexOf(optionalCategory.nextSong),
							optionalCategory.song);					
				} else if (optionalCategory.category.getTracks().contains(optionalCategory.prevSong)) {
					optionalCategory.category.getTracks().add(optionalCategory.category.getTracks().indexOf(optionalCategory.prevSong)+1,
							optionalCategory.song);
				} else {
					optionalCategory.category.getTracks().add(optionalCategory.song);
				}
				
				//Make sure that the correct index is selected
				if(optionalCategory.category.getSelectionIndex() == 0 && optionalCategory.category.getTracks().size() == 2)
					optionalCategory.category.setSelectionIndex(1);
			}
		}
	}

	
	public void hideFreeCokeSong() {
		hideOptionalSong(freeCokeSongCategories);
	}
	
	public void hideLockedCokeSong() {
		hideOptionalSong(unlockableCokeSongCategories);
	}
	
	/**
	 * Removes the song but keeps the records, so a later show call can restore it.
	 */
	private void hideOptionalSong(ArrayList<OptionalSong> optionalCategories) {
		for (int i = 0; i < optionalCategories.size(); ++i) {
			OptionalSong optionalCategory = optionalCategories.get(i);
			optionalCategory.category.removeTrack(optionalCategory.song);
		}
	}
	
	/**
	 * First drops a leading category that reports isTrialChannel, along with the first
	 * OptionalSong in each list tied to it by identity. It then rebuilds Trial from freeSongIds in
	 * order, skipping ids with no track, and appends the free coke song and then the unlockable
	 * coke song.
	 */
	private void createFreeSongsCategory() throws JSONException {
		if (categories != null && categories.size() > 0 && categories.get(0).isTrialChannel()) {
			for (int i=0; i <freeCokeSongCategories.size(); ++i) {
				if (freeCokeSongCategories.get(i).category == categories.get(0)) {
					freeCokeSongCategories.remove(i);
					break;
				}
			}
			for (int i=0; i <unlockableCokeSongCategories.size(); ++i) {
				if (unlockableCokeSongCategories.get(i).category == categories.get(0)) {
					unlockableCokeSongCategories.remove(i);
					break;
				}
			}
			
			categories.remove(0);
		}

		if (freeSongIds != null) {
			String catName = MSVOasis.getInstance().getStringFromId("Phone_Categories_Trial");
			MSVCategoryTracks category = new MSVCategoryTracks("Trial", catName, true);
			// Ends up holding the lookup for the last free id, which is null if that id is unknown
			// even when earlier ids matched.
			MSVTrackInfo track = null;

			for (int i=0; i<freeSongIds.length(); i++) {
		
				String songIdent = freeSongIds.getString(i);

				track = tracks.get(songIdent);

				if (track != null) {
					category.addTrack(track);
				}
			}
			MSVTrackInfo freeTrack = tracks.get(freeCokeSong);
			MSVTrackInfo unlockableTrack = tracks.get(unlockableCokeSong);
			
			if(freeTrack != null) {
				category.addTrack(freeTrack);
				freeCokeSongCategories.add(new OptionalSong(category, freeTrack, track, unlockableTrack));
			}
			if(unlockableTrack != null) {
				category.addTrack(unlockableTrack);
				// Example: free ids [a,b], both known, plus coke songs F and U give [a,b,F,U]. F
				// is recorded with prev b and next U, and U with prev F and next null, so
				// showOptionalSong appends U.
				unlockableCokeSongCategories.add(new OptionalSong(category, unlockableTrack, freeTrack != null ? freeTrack : track, null));
			}

			categories.add(0, category);
		}
	}

	/**
	 * Builds a new map and swaps it in only at the end, so a JSONException part way leaves the
	 * previous map in place. Entries are keyed by each track's getSongIdent.
	 */
	private void parseTracks(JSONObject json) throws JSONException {

		HashMap<String, MSVTrackInfo> newTracks = new HashMap<String, MSVTrackInfo>();
		
		for (Iterator<String> i=json.keys();i.hasNext();) {
			String key = (String)i.next();
			Log.i("DLC",key);
			JSONObject jsonSong = json.getJSONObject(key);
			MSVTrackInfo track = new MSVTrackInfo(key, jsonSong);
			newTracks.put(track.getSongIdent(), track);
		}

		tracks = newTracks;
	}

	/**
	 * Queues every track whose hasLatestVersion is false. Order follows HashMap iteration, not the
	 * catalog.
	 */
	private void downloadDlcTracks(MSVOnProgressUpdate progressUpdate, final MSVBooleanResultHandler success) {
		downloadQueue = new ArrayList<MSVTrackInfo>();
		for (MSVTrackInfo track : tracks.values()) {
			Log.i("DLC", String.format(Locale.ENGLISH, "Detected DLC song: %s, hasLatestVersion: %s",
					track.getSongIdent(), track.hasLatestVersion() ? "true" : "false"));
			if (!track.hasLatestVersion()) {
				downloadQueue.add(track);
			}
		}

		processDownloadQueue(0, progressUpdate, success);
	}

	/**
	 * Advances through the queue by recursion from the unzip callback, one download at a time.
	 * Reaching the end deletes stale folders and reports true. The first failed download or unzip
	 * reports false and stops the pass, so later entries are not fetched and deleteRemovedSongs
	 * does not run.
	 */
	private void processDownloadQueue(final int index, final MSVOnProgressUpdate progressUpdate, final MSVBooleanResultHandler success) {
		if (index >= downloadQueue.size()) {
			deleteRemovedSongs();
			success.onOperationComplete(true);
		} else {
			AsyncHttpClient client = new AsyncHttpClient();

			final MSVTrackInfo track = downloadQueue.get(index);
			// Example: ident "song1" with latest version 3 gives "song1_3.zip" and
			// ".../dist/bundle/song1_3.zip?"; version 1 or lower adds no suffix.
			String versionStr = track.getLatestVersion() > 1 ? String.format(Locale.ENGLISH, "_%d", track.getLatestVersion()) : "";
			String filename = String.format(Locale.ENGLISH, "%s%s.zip", track.getSongIdent(), versionStr);
			String urlStr = String.format(Locale.ENGLISH, "%s/dist/bundle/%s?", baseZipUrl, filename);

			Log.i("NET", "fetching dlc from " + urlStr);

			// The ".*" pattern accepts a response of any content type.
			client.get(urlStr, new BinaryHttpResponseHandler(new String[] {".*"}) {
				@Override
				public void onSuccess(byte[] binaryData) {
					Log.d("DLC", "onSuccess!");
					String dstPath = track.getDlcPath();
					new UnzipTask(binaryData, dstPath, new MSVBooleanResultHandler() {
						@Override
						public void onOperationComplete(boolean success_unzip) {
							if (success_unzip) {
								// Write the version file of the downloaded song.
								FileOutputStream outVersion = null;
								try {
									try {
										// Writes {"version":N} to <dlcPath>/<ident>.json. A failed
										// write is only printed, and the queue still advances.
										outVersion = new FileOutputStream(track.getDlcPath() + "/" + track.getSongIdent() + ".json");
										outVersion.write(("{\"version\":" + track.getLatestVersion() + "}").getBytes());
										outVersion.flush();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} finally {
										if (outVersion != null) {
											outVersion.close();
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								}

								processDownloadQueue(index + 1, progressUpdate, success);
							} else {
								success.onOperationComplete(false);
							}
						}
					}).execute();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					// Each failure reports false once and ends the whole pass.
					super.onFailure(statusCode, headers, binaryData, error);
					Log.d("DLC", "onFailure: " + error.getMessage());

					if (headers == null) {
						Log.d("header", "null");
					} else {
						for (int i=0; i<headers.length; i++) {
							Log.d("header", headers[i].getName() + ": " + headers[i].getValue());
						}
					}
					success.onOperationComplete(false);
				}

				@Override
				public void onProgress(int progress, int max) {
					Log.d("onProgress", String.format(Locale.ENGLISH, "downloaded %d / %d bytes", progress, max));
					// Update the progress bar
					String songInfoText = MSVOasis.getInstance().getStringFromId("Phone_Download_SongInfo");
					String songsInfoText = MSVOasis.getInstance().getStringFromId("Phone_Download_Songs");

					songInfoText = songInfoText.replace("[song]", track.getSongName());
					songInfoText = songInfoText.replace("[artist]", track.getSongArtist());
					// The counter shows the queue position: the second of five downloads reads 2
					// of 5.
					songsInfoText = songsInfoText.replace("[downloaded songs]", "" + (index + 1));
					songsInfoText = songsInfoText.replace("[all songs]", "" + downloadQueue.size());

					// Example: 512 of 2048 bytes gives round(25.0) = 25.
					int progressPercent = (int)Math.round(((progress * 100.0) / max));

					progressUpdate.onProgress(songInfoText, songsInfoText, progressPercent);
				}
			});
		}
	}

	/**
	 * Lists <filesDir>/dlc and deletes each entry whose name is not a track key. If the directory
	 * is missing, list() returns null and nothing is deleted.
	 */
	private void deleteRemovedSongs() {
		// Delete removed songs
		File baseDLCDir = new File(String.format(Locale.ENGLISH, "%s/dlc", MSVApplication.getContext().getFilesDir().getAbsolutePath()));
		String[] songsDLC = baseDLCDir.list();

		if(songsDLC != null)
		for (int i=0; i<songsDLC.length; i++) {
			if (!tracks.containsKey(songsDLC[i])) {
				// Delete folder.
				MSVFileHelper.deleteDirectoryRecursively(String.format("%s/%s", baseDLCDir, songsDLC[i]));
			}
		}
	}

	/**
	 * Skips empty categories, and skips trial categories unless MSVDanceRoom is in trial mode.
	 * Returns the second track when a category has more than one, otherwise its only track, and
	 * null when no category qualifies.
	 */
	public MSVTrackInfo getDefaultSelectedSong()
	{
		for (MSVCategoryTracks category : categories)
		{
			if (category.getTracks().size() != 0 && (!category.isTrialChannel() || MSVDanceRoom.getInstance().isInTrialMode()))
			{
				MSVTrackInfo firstSong;
				if (category.getTracks().size() == 1)
				{
					firstSong = category.getTracks().get(0);
				}
				else
				{
					firstSong = category.getTracks().get(1);
				}
				return firstSong;
			}
		}
		return null;
	}

	/**
	 * Records where an optional song sits in one category; a null neighbour means the song was at
	 * that end of the list.
	 */
	private static class OptionalSong {
		public MSVCategoryTracks category;
		public MSVTrackInfo song;
		public MSVTrackInfo prevSong;
		public MSVTrackInfo nextSong;

		public OptionalSong(MSVCategoryTracks category, MSVTrackInfo song, MSVTrackInfo prevSong, MSVTrackInfo nextSong) {
			this.category = category;
			this.song = song;
			this.prevSong = prevSong;
			this.nextSong = nextSong;
		}
	}
	
	/**
	 * Extracts in the background into destPath + "_temp", then replaces destPath with it by
	 * renaming, so the live folder is replaced only after every entry has been extracted. The
	 * result is delivered through onPostExecute, which AsyncTask runs on the main thread.
	 */
	private class UnzipTask extends AsyncTask<Object, Void, Boolean> {

		private byte[] zipData;
		private String destPath;
		private MSVBooleanResultHandler successHandler;

		public UnzipTask(byte[] zipData, String destPath, MSVBooleanResultHandler successHandler) {
			this.zipData = zipData;
			this.destPath = destPath;
			this.successHandler = successHandler;
		}

		// Phase 1: Perform the async operation
		@Override
		protected Boolean doInBackground(Object... params) {
			
			String destPathTemp = destPath + "_temp";
			// Clears leftovers from an earlier aborted run so they don't get mixed into this
			// extraction.
			MSVFileHelper.deleteDirectoryRecursively(destPathTemp);

			ZipInputStream zipin = new ZipInputStream(new ByteArrayInputStream(zipData));
			ZipEntry entry = null;

			byte[] buffer = new byte[4096];
			try {
				File destDirTemp = new File(destPathTemp);
				while ((entry = zipin.getNextEntry()) != null) {
					int size;
					File cur = new File(destPathTemp, entry.getName());
					// Rejects any entry whose canonical path leaves the temp directory, such as
					// "../x", and fails the whole unzip.
					if (!isWithinDirectory(destDirTemp, cur)) {
						Log.e("unzip", "Zip entry outside of destination: " + entry.getName());
						return false;
					}
					
					
					if(entry.isDirectory()) {
						if(!createDir(cur)) {
							return false;
						}
					} else {
						// An existing file is deleted only when its parent directory already
						// exists.
						if (cur.getParentFile() != null && !cur.getParentFile().exists()) {
							
							createDir(cur.getParentFile());
						}else if (cur.exists()) {
							cur.delete();
						}

						FileOutputStream fout = new FileOutputStream(cur);
						BufferedOutputStream out = new BufferedOutputStream(fout, buffer.length);
		
						try {
							// read returns -1 at the end of the current entry, not the end of the
							// archive.
							while( (size = zipin.read(buffer)) != -1 ) {
								out.write(buffer, 0, size);
							}
						} finally {
							try {
								out.close();
							} finally {
								fout.close();
							}
						}
						
						zipin.closeEntry();
						
					}



				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			// Any early false return leaves the temp folder behind, and the next run clears it.
			// The task result is whether the rename succeeded.
			File dstDirectory = new File(destPath);
			MSVFileHelper.deleteDirectoryRecursively(dstDirectory);
			File srcDirectory = new File(destPathTemp);

			return srcDirectory.renameTo(dstDirectory);
		}

		// Phase 3: Act on result.
		@Override
		public void onPostExecute(Boolean result) {
			Log.d("unzip", String.format(Locale.ENGLISH, "Was successful: %s", result ? "YES" : "NO"));

			successHandler.onOperationComplete(result);
		}
		
		private boolean isWithinDirectory(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator suffix stops a sibling such as /a/b_temp2/x from matching the prefix
			// /a/b_temp.
			return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
		}
		
		/**
		 * Makes up to eleven mkdirs attempts, sleeping one second after each of the first ten
		 * failures. It returns false once the retry count reaches zero, and true at once if the
		 * directory already exists.
		 */
		private boolean createDir(File dir)
		{

			Log.d("createDir", dir.getAbsolutePath());
			if (!dir.exists()) {
				int tries = 10;
				while (!dir.mkdirs() && tries > 0) {
					--tries;
					try {
						// hardcoded wait time
						// before retrying
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
				}
				
				if (tries <= 0) {
					return false;
				}
			}
			
			return true;
		}
	}

}
