/*
 * Keeps the app's song catalog in one shared instance and brings local DLC folders in line with
 * the content API. fetch starts a fixed chain: fetchSongs loads and parses the song list into the
 * track maps, then fetchCatalog builds the categories from those tracks, then downloadDlcTracks
 * queues a bundle download for each outdated track and deletes folders of songs no longer listed.
 * Each download runs as a SongRequest on the shared Volley queue. An UnzipTask extracts it off the
 * main thread, writes a version marker, and reports back so the pending-request map can be cleared
 * and a "songDownloaded" broadcast sent. The filter list, the category lists and the track maps
 * are shared state that the getters and the store-offer setup methods read.
 */
package com.calranor.dance.JustDance.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.houston.MSVHoustonPrimaryStoreOffer;
import com.calranor.dance.JustDance.houston.MSVHoustonSecondaryStoreOffer;
import com.calranor.dance.JustDance.interfaces.MSVBooleanResultHandler;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVFileHelper;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*	**	**	**	**	**	**	**	**	**	**	**
 *	MSVSongCollection
 *
 *	Singleton that provides access to the current Just Dance song collection. 
 *	The collection is populated from the content API, and a DLC is downloaded if
 *	the one on local storage is not the latest version. Basically, this class is syncing up the local storage
 *	to be equal to what the content is on the servers.
 *
 **	**	**	**	**	**	**	**	**	**	**
 */

public class MSVSongCollection {

	/**
	 * Stays -1 until parseCatalog reads the catalog's "version" field, so -1 means no catalog has
	 * been parsed yet.
	 */
	private long catalogVersion = -1;
	private String contentAPIBasePath;
	private String songsUrl;
	private String catalogUrl;

	/**
	 * Reset by downloadDlcTracks and raised only when a download and unzip succeed. The total is
	 * reported to MSVFlurryManager once the pending-request map is empty.
	 */
	private int 					downloadedTracks;
	
	private boolean isBundleTrackOffersSetup;
	/**
	 * Set to true by setupTrackOffers even when no tracks are loaded, so it records only that
	 * setup was called.
	 */
	private boolean isTrackOffersSetup;
	private boolean unlockableSongsAvailable;
	private String unlockableCokeSong = "";			//The Song provided by the unlockable Coke Code

	//List of song categories, which act as lists in the song menu
	private ArrayList<MSVCategoryTracks> categories;
	
	// A list of the song ids in the trial channel
	private ArrayList<String> freeSongIds;

	// A mapping from song_idents to MSVTrackInfo objects
	private HashMap<String, MSVTrackInfo> tracks = new HashMap<String, MSVTrackInfo>();

	// A mapping from Avatar Ids to MSVTrackInfo objects
	private HashMap<Integer, MSVTrackInfo> tracksByAvatar = new HashMap<Integer, MSVTrackInfo>();

	//Stores data about our current download requests, so we can prevent duplicates
	private HashMap<MSVTrackInfo, SongRequest> requests = new HashMap<MSVTrackInfo, SongRequest>();
	/**
	 * Taken from the application context when the instance is built. It is used only to send the
	 * "songDownloaded" intent after each finished download.
	 */
	private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
	
	//Single instance of MSVSongCollection
	private static MSVSongCollection instance = null;

	//Songs to be filtered out of the list
	private ArrayList<String> songsToFilter;
	
	private MSVSongCollection() {
	}
	
	/**
	 * Created on the first call and then reused, so all callers share one set of tracks,
	 * categories and pending downloads.
	 */
	public static MSVSongCollection getInstance() {
		if (instance == null){
			instance = new MSVSongCollection();
		}
		
		return instance;
	}

	public String getContentAPIBasePath() {
		return contentAPIBasePath;
	}
	
	/**
	 * The base path is joined directly with the relative paths, so it must end with a separator.
	 * For example, "api/" gives "api/songs/published".
	 */
	public void setContentAPIBasePath(String basePath) {
		contentAPIBasePath = basePath;
		catalogUrl = contentAPIBasePath + "categories/published";
		songsUrl = contentAPIBasePath + "songs/published";
	}
	
	/**
	 * Filtered songs count as missing even though they stay in the track map.
	 */
	public boolean trackExists(String songIdentifier) {
		return ((songIdentifier != null) && (!songsToFilter.contains(songIdentifier)) && tracks.containsKey(songIdentifier));
	}	
	
	public ArrayList<MSVCategoryTracks> getCategories() {
		// Can be null if the catalog has not been parsed yet, so callers need to check
		return categories;
	}

	/**
	 * Returns a shallow copy with filtered ids removed, so callers may change the map without
	 * touching the stored one. After clearCategoriesAndTracks it returns an empty map.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, MSVTrackInfo> getTracks() {
		HashMap<String, MSVTrackInfo> filteredTracks;
		if (tracks == null) {
			filteredTracks = new HashMap<String, MSVTrackInfo>();
		}
		else {
			filteredTracks = (HashMap<String, MSVTrackInfo>)tracks.clone();
			if (songsToFilter != null) {
				filteredTracks.keySet().removeAll(songsToFilter);
			}
		}
		return filteredTracks;
	}
	
	//Returns a count of all available songs.
	public int songListCount() {
		return getTracks().values().size();
	}
	
	/**
	 * Returns the live map, filtered songs included. It is null after clearCategoriesAndTracks.
	 */
	public HashMap<String, MSVTrackInfo> getUnfilteredTracks() {
		return tracks;
	}

	public void clearCategoriesAndTracks() {
		categories = null;
		tracks = null;
		tracksByAvatar = null;
	}
	
	public long getCatalogVersion() {
		return catalogVersion;
	}
	
	// Avaliable song ids (combination of free none unlockables and manually unlocked songs on this device)
	public ArrayList<String> getAvailableSongIds() {
		// The result merges free trial-channel ids with ids the player has unlocked, then drops
		// filtered ids.
		ArrayList<String> availableSongs = new ArrayList<String>();
		//add songs that are free
		if(freeSongIds != null) {
			availableSongs.addAll(freeSongIds);
		}
		
		//add songs that have already been unlocked
		MSVPlayerState playerState = MSVPlayerState.getInstance();
		playerState.addUnlockedSongs(availableSongs);		
		
		//remove song ids that should be filtered
		if (songsToFilter != null) {
			availableSongs.removeAll(songsToFilter);
		}	
		
		return availableSongs;
	}
	
	/**
	 * Lists every parsed song id minus the filtered ones, whether or not the song is free or
	 * unlocked.
	 */
	public ArrayList<String> getAllSongIds() {
		ArrayList<String> availableSongs;
		if (tracks != null) {
			availableSongs = new ArrayList<String>(tracks.keySet());
			availableSongs.removeAll(songsToFilter);
		}
		else {
			availableSongs = new ArrayList<String>();
		}
		return availableSongs;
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
	 * Looks up the unfiltered map, so a filtered song is still found here.
	 */
	public MSVTrackInfo getTrackInfo(String songIdent) {
		return tracks.get(songIdent);
	}
		
	/**
	 * When two songs share an avatar number, the one parsed later in the song list is returned.
	 */
	public MSVTrackInfo getTrackInfoByAvatar(final int avatarId)
	{
		return tracksByAvatar.get(avatarId);
	}

	/**
	 * The caller's handler runs before any DLC download is queued, so it sees the parsed catalog
	 * but no download state.
	 */
	public void fetch(final Context context, final MSVBooleanResultHandler resultHandler) {
		fetchSongs(context, new MSVBooleanResultHandler() {
			@Override
			public void onOperationComplete(boolean success) {
				Log.d("fetch", String.valueOf(success));
				if (resultHandler != null) {
					resultHandler.onOperationComplete(success);
				}

				// DLC downloads start only after both the songs and the catalog parsed without
				// error.
				if (success) {
					downloadDlcTracks();
				}
			}
		});
	}
		
	/**
	 * Only a track whose download is still in the requests map can be raised. Volley reads
	 * getPriority to order requests that are waiting.
	 */
	public void setHighestPrio(MSVTrackInfo track) {
		if (track != null && requests.containsKey(track)) {
			Log.i("TRACK", "Re-prioritizing track " + track.getSongIdent());
			SongRequest request = requests.get(track);
			request.setPriority(Request.Priority.IMMEDIATE);
		}
	}

	private void fetchCatalog(Context context, final MSVBooleanResultHandler resultHandler) {
		// The catalog is asked for in the app's current language, so category display names follow
		// that setting.
		String url = catalogUrl + "?lang=" + MSVApplication.getLanguage();

		Log.i("NET", "fetching catalog from " + url);

		Request<JSONObject> jsObjRequest = new JsonObjectRequest(url, null, 
				new Response.Listener<JSONObject>() { 
				@Override
			public void onResponse(JSONObject response) {
				Log.i("RIO", "Successfully fetched catalog");
				try {
					parseCatalog(response);
					Log.i("RIO", "Finished parsing catalog");
					resultHandler.onOperationComplete(true);
				} catch (JSONException ex) {
					Log.e("RIO", "Invalid json object (catalog): " + ex.getMessage());
					resultHandler.onOperationComplete(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("RIO", "Failed to fetch catalog, " + error.toString());					
				resultHandler.onOperationComplete(false);
			}				
		});

		MSVHttpClient httpClient = MSVHttpClient.getInstance();
		RequestQueue queue = httpClient.getRequestQueue();
		queue.add(jsObjRequest);
	}

	/**
	 * Builds fresh category and free-song lists from the catalog and sets each track's sort
	 * priority. It relies on the tracks map from parseSongs, and catalog ids missing from that map
	 * are skipped.
	 */
	private void parseCatalog(JSONObject jsonObj) throws JSONException {
		// When the tracks map is null, for example after clearCategoriesAndTracks, nothing is
		// parsed and the previous categories and version stay.
		if (tracks != null) {									//Guard against multiple calls to this function
			// The track count is used as a stride, so every slot in an earlier category sorts
			// before every slot in a later one.
			final int tracksLength = tracks.size();
			
			categories = new ArrayList<MSVCategoryTracks>();
			freeSongIds = new ArrayList<String>();
			
			JSONArray rawCategories = jsonObj.getJSONArray("categories");
			for (int i = 0; i < rawCategories.length(); ++i) {
				JSONObject rawCategory = rawCategories.getJSONObject(i);
				String currCategoryName = rawCategory.getString("id");
				String categoryDisplayName = rawCategory.getString("name");
				String trackingId = rawCategory.optString("trackingId", "N/A");
				
				JSONArray songArray = rawCategory.getJSONArray("songs");
				int position = rawCategory.getInt("pos");
				boolean freeToPlayChannel = rawCategory.getBoolean("freeToPlay");

				MSVCategoryTracks category = new MSVCategoryTracks(currCategoryName, trackingId, categoryDisplayName, freeToPlayChannel, position);

				for (int j = 0; j < songArray.length(); ++j) {
					String songName = songArray.getString(j);
					MSVTrackInfo track = tracks.get(songName);

					if (track != null) {
						// With 50 tracks, the fourth song (j = 3) of the third category (i = 2)
						// gets 3 * 50 + 3 = 153. Trial tracks get -1 so they sort first.
						int sortPrio = ((i + 1) * tracksLength) + j;
						if (track.isAvailableInTrial()) {
							sortPrio = -1;
						}
						
						// Zero is treated as unset. After that the lowest priority wins, so a song
						// listed in several categories keeps its earliest placement.
						if (track.getSortPrio() == 0 || sortPrio < track.getSortPrio()) {
							track.setSortPrio(sortPrio);
						}
						//if song should not be filterd out
						if(songsToFilter != null && !songsToFilter.contains(track.getSongIdent())) {
							category.addTrack(track);
						}
						// Free ids are collected from every trial-channel category whether or not
						// the song is filtered.
						if (category.isTrialChannel()) {
							freeSongIds.add(track.getSongIdent());
						}
					}
				}

				// Free-to-play categories are put at the front in reverse order of arrival. For
				// catalog order A (free), B, C (free), the list becomes C, A, B.
				if (freeToPlayChannel) {
					categories.add(0, category);
				}
				else {
					categories.add(category);
				}
			}

			// The version is stored only after every category parsed. A JSONException earlier
			// leaves the old version even though the category lists were already replaced.
			catalogVersion = jsonObj.getLong("version");	
		}
	}

	private void fetchSongs(final Context context, final MSVBooleanResultHandler resultHandler) {
		String url = songsUrl;
		Log.i("NET", "fetching songs from " + url);

		Request<JSONArray> jsArrayRequest = new JsonArrayRequest(url,
			new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.i("RIO", "Successfully fetched songs");
				try {
					parseSongs(response);
					Log.i("RIO", "Finished parsing songs");

					// The catalog is fetched only after the songs are parsed, because parseCatalog
					// looks tracks up by id and skips ids it cannot find.
					fetchCatalog(context, new MSVBooleanResultHandler() {
						@Override
						public void onOperationComplete(boolean success) {
							resultHandler.onOperationComplete(success);
						}
					});
				} catch (JSONException ex) {
					Log.e("RIO", "Invalid json object (songs): " + ex.getMessage());
					resultHandler.onOperationComplete(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("RIO", "Failed to fetch songs, " + error.toString());					
				resultHandler.onOperationComplete(false);
			}				
		});

		MSVHttpClient httpClient = MSVHttpClient.getInstance();
		RequestQueue queue = httpClient.getRequestQueue();
		queue.add(jsArrayRequest);
	}

	/**
	 * Fills new maps and swaps them in at the end, so a JSONException on any song leaves the
	 * previous maps in place.
	 */
	private void parseSongs(JSONArray rawSongs) throws JSONException {	
		//Populate tracks list
		HashMap<String, MSVTrackInfo> newTracks = new HashMap<String, MSVTrackInfo>();
		HashMap<Integer, MSVTrackInfo> newTracksByAvatar = new HashMap<Integer, MSVTrackInfo>();
		final int rawSongLen = rawSongs.length();
		for (int i = 0; i < rawSongLen; ++i) {
			JSONObject rawSong = rawSongs.getJSONObject(i);                    	
			String songIdent	= rawSong.getString("id");
			
			Log.i("Song", songIdent);
			
			//Create new entry in MSVTrackInfo-list.
			MSVTrackInfo track = new MSVTrackInfo(songIdent, rawSong);
			
			newTracks.put(track.getSongIdent(), track);
			// A track has up to three avatar slots. Only positive numbers are indexed, and a later
			// track with the same number replaces the earlier entry.
			for(int j = 0; j < 3; j++) {
				int avatarNumber = track.getAvatarNumber(j);
				if(avatarNumber > 0) {
					newTracksByAvatar.put(avatarNumber, track);
				}												
			}
			// An avatar download is started for each song as it is parsed, before the whole list
			// is known to be valid.
			MSVAvatarCollection.getInstance().downloadAvatar(track);
		}
		tracks = newTracks;
		tracksByAvatar = newTracksByAvatar;
	}
	
	//Inserts optional songs into their categories, next to their neighbouring songs
	private void showOptionalSong(ArrayList<OptionalSong> optionalSongs) {
		for (int i = 0; i < optionalSongs.size(); ++i) {
			OptionalSong optSong = optionalSongs.get(i);
			// A song already present is left where it is, so calling this twice inserts nothing
			// twice.
			if (!optSong.category.getTracks().contains(optSong.song)) {
				// Placement order: at the end when there is no next neighbour, at the front when
				// there is no previous one, else before the next or after the previous neighbour
				// if it is present, else at the end.
				if (optSong.nextSong == null) {
					optSong.category.getTracks().add(optSong.song);
				}
				else if (optSong.prevSong == null) {
					optSong.category.getTracks().add(0, optSong.song);
				}
				else if (optSong.category.getTracks().contains(optSong.nextSong)) {
					optSong.category.getTracks().add(optSong.category.getTracks().indexOf(optSong.nextSong), optSong.song);
				}
				else if (optSong.category.getTracks().contains(optSong.prevSong)) {
					optSong.category.getTracks().add(optSong.category.getTracks().indexOf(optSong.prevSong) + 1, optSong.song);
				}
				else {
					optSong.category.getTracks().add(optSong.song);
				}
				
				// When an insert brings a category from one track to two while index 0 is
				// selected, the selection moves to the second track, matching
				// getDefaultSelectedSong's rule.
				if (optSong.category.getSelectionIndex() == 0 && optSong.category.getTracks().size() == 2) {
					optSong.category.setSelectionIndex(1);
				}
			}
		}
	}
    
	//Removes optional songs from their categories
	private void hideOptionalSong(ArrayList<OptionalSong> optionalSongs) {
		for (int i = 0; i < optionalSongs.size(); ++i) {
			OptionalSong optSong = optionalSongs.get(i);
			// Removes each song from its own category and leaves the track maps untouched.
			optSong.category.removeTrack(optSong.song);	
		}
	}
    
	/**
	 * Does nothing when no tracks are loaded. Otherwise it queues downloads in sort order and then
	 * prunes local folders.
	 */
	private void downloadDlcTracks() {
		if (tracks != null) {
			// All requests are queued at NORMAL priority, so this sort sets the order in which
			// Volley serves them. Trial songs (-1) go first, then songs in catalog order.
			List<MSVTrackInfo> list = sortTracksForCategories(new ArrayList<MSVTrackInfo>(tracks.values()));
			downloadedTracks = 0;

			MSVFlurryManager.getInstance().downloadSongsStart(list.size());
			
    		for(MSVTrackInfo track : list) {
    			Log.i("DLC", String.format(Locale.ENGLISH, "Detected DLC song: %s, hasLatestVersion: %s",
    					track.getSongIdent(), (track.hasLatestVersion() ? "true" : "false")));
    			//track doesn't have the newest files, download them
    			if(!track.hasLatestVersion()) {
    				createSongsRequests(track);
    			}
    		}
    		// Pruning runs right after queuing and compares folder names against the full track
    		// map, so folders of filtered songs are kept.
    		deleteRemovedSongs();
		}
	}  
	
	private List<MSVTrackInfo> sortTracksForCategories(List<MSVTrackInfo> list) {
		Collections.sort(list, new Comparator<MSVTrackInfo>() {
			@Override
			public int compare(final MSVTrackInfo track1, final MSVTrackInfo track2) {
				// Sorts ascending by priority. On a tie, ids are compared ignoring case, so "abc"
				// and "ABD" order as abc, ABD.
				int prio1 = track1.getSortPrio();
				int prio2 = track2.getSortPrio();
				
				//if the prio is the same we order it by song ident
				return (prio1 == prio2) ? track1.getSongIdent().compareToIgnoreCase(track2.getSongIdent()) : (prio1 - prio2);
			}
		});
		
		return list;
	}

	//Queues a download of the track's DLC bundle, unless one is already running
	public void createSongsRequests(final MSVTrackInfo track) {
		// The map is keyed by the track object, so a repeated call while a download is pending,
		// from downloadDlcTracks or elsewhere, queues nothing.
		if(!requests.containsKey(track)) {
			String url = track.getBundleUrl();
			
			Log.i("NET", "fetching dlc from " + track.getBundleUrl());
			
			SongRequest request = new SongRequest(url, Request.Priority.NORMAL, track, new MSVBooleanResultHandler() {				
					@Override
					public void onOperationComplete(boolean success) {	
						// The entry is removed before broadcasting, so a receiver that calls
						// isDownloading already gets false.
						requests.remove(track);

						if (success) {
							downloadedTracks++;
						}

						//post custom notification when song has been downloaded
						Intent intent = new Intent("songDownloaded");
						intent.putExtra("songId", track.getSongIdent());	
						intent.putExtra("succeeded", success);	
						broadcastManager.sendBroadcast(intent);

                        // The session ends whenever the map empties. If new requests arrive
                        // afterwards, a later completion reports again with the running count.
                        if(requests.isEmpty()) {
                            MSVFlurryManager.getInstance().downloadSongsStop(downloadedTracks);
                        }
					}
				},
				new Response.ErrorListener() {					
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("DLC", "onFailure: " + error.getMessage());
						// A network failure clears the pending entry. It sends no
						// songDownloaded broadcast and does not count as a download.
						requests.remove(track);

						if(requests.isEmpty()) {
							MSVFlurryManager.getInstance().downloadSongsStop(downloadedTracks);
						}
					}				
				});
			
			// The entry is stored before the request is queued, so isDownloading and
			// setHighestPrio see it at once.
			requests.put(track, request);
	
			MSVHttpClient client = MSVHttpClient.getInstance();
			client.getRequestQueue().add(request);
		}
	}

	public boolean isDownloading(MSVTrackInfo track) {
		return requests.containsKey(track);
	}

	/**
	 * Extracts a downloaded zip from memory into a sibling temp folder and then swaps that folder
	 * in for the destination. The result goes to the handler on completion.
	 */
	private static class UnzipTask extends AsyncTask<Object, Void, Boolean> {
		private byte[] zipData;
		private String destPath;
		private MSVBooleanResultHandler successHandler;
		
		public UnzipTask(byte[] zipData, String destPath, MSVBooleanResultHandler success) {
			this.zipData = zipData;
			this.destPath = destPath;
			successHandler = success;
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			// Extracting into "<dest>_temp" keeps the current folder intact if extraction fails.
			// Any leftover temp folder from an earlier run is deleted first.
			String destTempFolder = destPath + "_temp";

			MSVFileHelper.deleteDirectoryRecursively(destTempFolder);

			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipData));
			ZipEntry ze;
			byte[] buffer = new byte[4096];

			try {
				File baseDir = new File(destTempFolder).getCanonicalFile();
				while ((ze = zis.getNextEntry()) != null) {
					File file = new File(destTempFolder, ze.getName());

					// Each entry's canonical path must lie under the temp folder. An entry such as
					// "../x" stops the whole extraction with false, leaving the destination
					// unchanged.
					if (!isInsideDir(baseDir, file)) {
						Log.e("unzip", "Entry outside of destination folder: " + ze.getName());
						return false;
					}

					if (ze.isDirectory()) {
						if (!createDir(file)) {
							return false;
						}
					}
					else {
						// When the parent folder exists, an existing file at the path is deleted
						// before it is rewritten.
						if (file.getParentFile() != null && !file.getParentFile().exists()) {
							createDir(file.getParentFile());
						}
						else if (file.exists()) {
							file.delete();
						}

						FileOutputStream fout = new FileOutputStream(file);
						try {
							BufferedOutputStream bufferedStream = new BufferedOutputStream(fout, buffer.length);

							int size;
							while ((size = zis.read(buffer)) != -1) {
								bufferedStream.write(buffer, 0, size);
							}

							bufferedStream.close();
						} finally {
							fout.close();
						}
						// Each file entry is closed after its bytes are copied, so the next
						// getNextEntry starts at a fresh entry.
						zis.closeEntry();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// Replace the destination folder with the freshly unzipped temp folder
			File destDirectory = new File(destPath);
			// The old folder is deleted only after every entry extracted without an IOException.
			MSVFileHelper.deleteDirectoryRecursively(destDirectory);

			File srcDirectory = new File(destTempFolder);
			// The result is the rename's outcome. If the rename fails, the old folder is already
			// gone.
			return srcDirectory.renameTo(destDirectory);
		}

		@Override
		public void onPostExecute(Boolean result) {
			Log.d("unzip", String.format(Locale.ENGLISH, "Was successful: %s", (result ? "YES" : "NO")));
			// onPostExecute runs on the main thread, so the completion handler does too.
			successHandler.onOperationComplete(result);
		}

		private static boolean isInsideDir(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator suffix keeps a sibling such as "x_temp2" from matching the base
			// "x_temp". The base path itself also counts as inside.
			return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
		}

		/**
		 * Returns true at once for an existing folder. Otherwise it tries mkdirs up to 11 times,
		 * sleeping one second after each of the first 10 failures, and reports false only if all
		 * attempts fail.
		 */
		private boolean createDir(File dir) {
			Log.d("createDir", dir.getAbsolutePath());
			if (dir.exists()) {
				return true;
			}
			int retries = 10;
			while (!dir.mkdirs() && retries > 0) {
				retries--;
				try {
					Thread.sleep(1000);
				} catch(InterruptedException ignored) {}
			}
			return retries > 0;
		}				
	}	
	
	
	/**
	 * A Volley request whose body is handled inside parseNetworkResponse by starting an UnzipTask.
	 * It stores its own priority so it can be changed after creation.
	 */
	private static class SongRequest extends Request<byte[]> {

        private final MSVTrackInfo track;
        private Request.Priority priority;
        private final MSVBooleanResultHandler success;

        public SongRequest(String url, Request.Priority prio, MSVTrackInfo track, MSVBooleanResultHandler success, Response.ErrorListener listener) {
            super(Request.Method.GET, url, listener);

            this.track = track;
            this.success = success;
            
            setPriority(prio);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        	// The success response is returned right away, while extraction and the completion
        	// callback happen later on the unzip task.
        	Response<byte[]> r = Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));

        	String destPath = track.getDlcPath();

			UnzipTask unzipTask = new UnzipTask(response.data, destPath, new MSVBooleanResultHandler() {
				@Override
				public void onOperationComplete(boolean result) {
					if(result) {
						FileOutputStream fileOut = null;
						
						try {
							// After a good unzip, "<songId>.json" inside the DLC folder records
							// the track's latest version as {"version":N}. The download counts as
							// successful only if that write works.
							fileOut = new FileOutputStream(track.getDlcPath() + "/" + track.getSongIdent() + ".json");
							String content = "{\"version\":"+ track.getLatestVersion() +"}";
						    fileOut.write(content.getBytes());
						    fileOut.flush();
							
							Log.d("NET", "dlc downloaded and unzipped: " + track.getSongIdent());
							success.onOperationComplete(true);
						} 
						catch (Exception e) {
							Log.e("DLC", "Error: " + e);
							e.printStackTrace();
							success.onOperationComplete(false);
						} 
						finally {
							if (fileOut != null) {
								try {
									fileOut.close();
								} catch (IOException ignored) {
								}
							}
						}
					} 
					else {
						success.onOperationComplete(false);
					} 
				} 
			});

			// The task runs asynchronously, so this method returns before any file is written.
			unzipTask.execute();

        	return r;
        }		

        /**
         * Left empty because completion is reported through the unzip callback, not through
         * Volley's delivery.
         */
        @Override
        protected void deliverResponse(byte[] response) {
        	
        }

		public void setPriority(Priority prio) {
			priority = prio;		
		}

		@Override
		public Priority getPriority() {
			// Returns the stored priority, so setHighestPrio's change is what Volley reads.
			return priority;
		}        
	}
	
	
	/**
	 * Sets the primary store offer on each loaded track named in the map. When isTrackOffersNull
	 * is true, the same tracks get a null offer. Ids with no loaded track are skipped.
	 */
	public void setupBundleTrackOffers(HashMap<String, MSVHoustonPrimaryStoreOffer> trackOffers, boolean isTrackOffersNull) {
		if(tracks != null) {
			Iterator<String> it = trackOffers.keySet().iterator();
			while(it.hasNext())	{
				String songIdent = it.next();
				if(tracks.containsKey(songIdent)) {
					MSVTrackInfo track = tracks.get(songIdent);
					
					if(!isTrackOffersNull) {
						track.setPrimaryStoreOffer(trackOffers.get(songIdent));
					}
					else {
						track.setPrimaryStoreOffer(null);
					}	
				}
			}
		}
		
		isBundleTrackOffersSetup = true;
	}
	
	/**
	 * Sets the secondary store offer on each loaded track named in the map. Tracks not in the map
	 * keep their previous offer.
	 */
	public void setupTrackOffers(HashMap<String, MSVHoustonSecondaryStoreOffer> trackOffers) {
		if(tracks != null) {
			Iterator<String> it = trackOffers.keySet().iterator();
			while(it.hasNext())	{
				String songIdent = it.next();
				if(tracks.containsKey(songIdent)) {									
					MSVTrackInfo track = tracks.get(songIdent);
					track.setSecondaryStoreOffer(trackOffers.get(songIdent));
				}
			}
		}
		
		isTrackOffersSetup = true;
	}	
	
	public boolean isTrackOffersSetup() {
		return isTrackOffersSetup;
	}
	
	/**
	 * Walks the categories in list order and skips empty ones, plus trial channels unless the
	 * dance room is in trial mode. The first match yields its second track, or its only track when
	 * it holds one. The result is null when no category fits.
	 */
	public MSVTrackInfo getDefaultSelectedSong() {
		MSVTrackInfo selectedTrack;
		for(MSVCategoryTracks category : categories)
        {        	        	
        	int size = category.getTracks().size();
        	
        	if(size == 0 || 
        		(category.isTrialChannel() && !MSVDanceRoom.getInstance().isInTrialMode())) {
	        	continue;
        	}
        	
        	if (size == 1) {
        		selectedTrack = category.getTracks().get(0); // if we only have one track, set first up...
        	} 
        	else {        		
        		selectedTrack = category.getTracks().get(1); // set the second track as default
        	}
        	
        	return selectedTrack;
        }
		
		return null;
	}

	/*	**	**	**	**	**	**	**	**	**	**	**
	 *	@param true to point out that content from unlockable song have been properly fetched to later display them in the Song Menu.
	 **	**	**	**	**	**	**	**	**	**
	 */
	public void setUnlockableSongsAvailable(boolean available) {
		unlockableSongsAvailable = available;
	}
	
	/*	**	**	**	**	**	**	**	**	**	**
	 *	Fetches the value registered in <setUnlockableSongsAvailable>
	 **	**	**	**	**	**	**	**	**	**
	 */	
	public boolean isUnlockableSongsAvailable() {
		return unlockableSongsAvailable;
	}
	
	public ArrayList<String> getSongsToFilter() {
		return songsToFilter;
	}
	
	/*	**	**	**	**	**	**	**	**	**	**	**
	 *	Filter out the submitted songs from categories collection. Similar to <hideOptionalSong>
	 *	@param A set of ubiart song identifiers that should be removed from Menu collection but not Persistance.
	 **	**	**	**	**	**	**	**	**	**
	 */
	//set what songs should be filterd out from songmenu and from available songs
	public void setSongsToFilter(ArrayList<String> songsToFilter) {		
		// The list is stored even when null or empty. In those cases no category is changed and
		// tracks filtered before are not put back.
		this.songsToFilter = songsToFilter;
			
		if ((songsToFilter != null && songsToFilter.size() > 0) && categories != null) {
			// Matches are collected first and removed afterwards, because removing from a list
			// while iterating it with for-each would throw.
			ArrayList<MSVTrackInfo> tracksToRemove = new ArrayList<MSVTrackInfo>();
	        for(MSVCategoryTracks category : categories) {
	        	tracksToRemove.clear();
	        	for (MSVTrackInfo track : category.getTracks()) {
	        		if (songsToFilter.contains(track.getSongIdent())) {
	        			tracksToRemove.add(track);
	        		}
	        	}
	        	category.getTracks().removeAll(tracksToRemove);
	        }
		}
	}
	
	/**
	 * Holds a song and its neighbours in one category. showOptionalSong uses the neighbours to
	 * place the song, and a null neighbour means the song belongs at that end.
	 */
	private static class OptionalSong {
		public MSVCategoryTracks category;
		public MSVTrackInfo song;
		public MSVTrackInfo prevSong;
		public MSVTrackInfo nextSong;
		
		public OptionalSong(MSVCategoryTracks category, MSVTrackInfo song, MSVTrackInfo prevSong, MSVTrackInfo nextSong) {
			this.category = category;
			this.song     = song;
			this.prevSong = prevSong;
			this.nextSong = nextSong;
		}
	}
	
	// Deletes locally stored DLC folders of songs that are no longer in the collection
	private void deleteRemovedSongs() {
		// Lists "<filesDir>/dlc". Each entry whose name is not a key of the track map is deleted
		// recursively. A missing folder yields null and nothing is deleted.
		File baseDLCDir = new File(String.format(Locale.ENGLISH, "%s/dlc", MSVApplication.getContext().getFilesDir().getAbsolutePath()));
		//get all locally stored songs
		String[] songsDLC = baseDLCDir.list();
		if(songsDLC !=null){
			for (int i = 0; i < songsDLC.length; i++) {
				if(!tracks.containsKey(songsDLC[i])) {
					MSVFileHelper.deleteDirectoryRecursively(String.format("%s/%s", baseDLCDir, songsDLC[i]));
				}
			}
		}
	}	
}
