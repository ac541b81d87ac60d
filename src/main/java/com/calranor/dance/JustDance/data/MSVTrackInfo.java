/*
 * Describes one dance track taken from a catalog JSON entry and works out where its files live: in
 * the app assets under the song ident, or in a per-track folder under the app's dlc directory. The
 * JSON constructor compares the catalog version with the bundled and downloaded versions, sets
 * hasLatestVersion, and deletes the track's dlc folder unless that folder holds the current
 * version. The path getters then choose between assets and dlc and add a density suffix only for
 * images that are not bundled. Store offers and a sort priority are set by other code, and
 * calculateSearchMatchRelevance scores the track against a query.
 */
package com.calranor.dance.JustDance.data;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.houston.MSVHoustonPrimaryStoreOffer;
import com.calranor.dance.JustDance.houston.MSVHoustonSecondaryStoreOffer;
import com.calranor.dance.JustDance.utility.MSVFileHelper;
import com.calranor.dance.JustDance.utility.MSVStreamHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVTrackInfo implements Parcelable {
	// Constants
	public static final int NON_EXISTING = 0;
    /**
     * These characters are stripped from the search text unless the query itself contains one of
     * them.
     */
    private static final String SEARCH_SPECIAL_CHARS = ".'";

	// Static members
	private static String dlcPath = String.format(Locale.ENGLISH, "%s/dlc", MSVApplication.getContext().getFilesDir().getAbsolutePath());
	/**
	 * Applies only to images that are not bundled; see getRetinaExtension.
	 */
	private static String retinaExtension = MSVApplication.getContext().getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH ? "@2x" : "";

	// Members
	private String songIdent;
	private String songName;
	private String songArtist;
	private List<Integer> avatarNumbers;
	/**
	 * Only the Parcel constructor replaces this default.
	 */
	private long beatDuration = 625;
	private long songDuration;
	private int coachCount = 1;
	private MSVHoustonPrimaryStoreOffer primaryStoreOffer;
	private MSVHoustonSecondaryStoreOffer secondaryStoreOffer;
	private boolean isAvailableInTrial;
	private long bundledVersion = 0;
	private long latestVersion = 0;
	private int sortPrio = 0;
	private String baseUrl;
	private String avatarBaseUrl;
    private String mHaystack;
    private String mHaystackNoSpecialChars;
    /**
     * Holds -1 until a search has run, and after a search that did not match.
     */
    private int mSearchRelevance = -1;
	private boolean hasLatestVersion;
	private boolean isValid;

    public static final Parcelable.Creator<MSVTrackInfo> CREATOR = new Parcelable.Creator<MSVTrackInfo>() {
		public MSVTrackInfo createFromParcel(Parcel in) {
			return new MSVTrackInfo(in);
		}

		public MSVTrackInfo[] newArray(int size) {
			return new MSVTrackInfo[size];
		}
	};

	// Constructors
	public MSVTrackInfo() {
	}

	/**
	 * Store offers, sort priority and search text are not parcelled, so a copy starts with null
	 * offers, priority 0 and relevance -1, and rebuilds its search text on first use.
	 */
	public MSVTrackInfo(Parcel p)
	{
		this.songIdent = p.readString();
		this.songName = p.readString();
		this.songArtist = p.readString();
		this.coachCount = p.readInt();
		this.bundledVersion = p.readLong();
		this.latestVersion = p.readLong();
		this.beatDuration = p.readLong();
		this.songDuration = p.readLong();
		this.hasLatestVersion = p.readByte() != 0;
		this.isValid = p.readByte() != 0;
		this.isAvailableInTrial = p.readByte() != 0;
		// A null avatar list on the writing side arrives here as an empty list.
		int avatarCount = p.readInt();
		avatarNumbers = new ArrayList<>(avatarCount);
		for (int i = 0; i < avatarCount; i++) {
			avatarNumbers.add(p.readInt());
		}
		this.baseUrl = p.readString();
		this.avatarBaseUrl = p.readString();
	}

	public MSVTrackInfo(String aSongId, JSONObject aJsonObj) throws JSONException
	{
		this.songIdent = aSongId;
		this.songName = aJsonObj.getString("name");
		this.songArtist = aJsonObj.getString("artist");
		this.coachCount = aJsonObj.getInt("coaches");
		this.songDuration = aJsonObj.getInt("duration");
		this.latestVersion = aJsonObj.optLong("version", 1);
		List<Integer> avatarNumbers = new ArrayList<>();
		JSONArray avatarsArray = aJsonObj.optJSONArray("avatars");
		if (avatarsArray != null) {
			int len = avatarsArray.length();
			for (int i = 0; i < len; i++) {
				avatarNumbers.add(avatarsArray.getInt(i));
			}
		} else {
			int avatars = aJsonObj.optInt("avatars", 0);
			avatarNumbers.add(avatars);
		}
		this.avatarNumbers = avatarNumbers;
		this.baseUrl = aJsonObj.getString("base");
		this.avatarBaseUrl = aJsonObj.getString("app_avatars");

		// Order matters: checkIfDownloaded reads the hasLatestVersion that checkIfBundled sets.
		checkIfBundled();
		checkIfDownloaded();

		// Set only here, so instances from the empty constructor keep false and getTrackDirectory
		// points them at the asset folder.
		isValid = true;
	}

	// Parcel implementation
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		pDest.writeString(songIdent);
		pDest.writeString(songName);
		pDest.writeString(songArtist);
		pDest.writeInt(coachCount);
		pDest.writeLong(bundledVersion);
		pDest.writeLong(latestVersion);
		pDest.writeLong(beatDuration);
		pDest.writeLong(songDuration);
		pDest.writeByte((byte) (hasLatestVersion ? 1 : 0));
		pDest.writeByte((byte) (isValid ? 1 : 0));
		pDest.writeByte((byte) (isAvailableInTrial ? 1 : 0));
		if (avatarNumbers != null) {
			pDest.writeInt(avatarNumbers.size());
			for (int i = 0; i < avatarNumbers.size(); i++) {
				pDest.writeInt(avatarNumbers.get(i));
			}
		} else {
			pDest.writeInt(0);
		}
		pDest.writeString(baseUrl);
		pDest.writeString(avatarBaseUrl);
	}

	// Public methods
	public void setSortPrio(int aSortPrio)
	{
		this.sortPrio = aSortPrio;
	}

	public int getSortPrio()
	{
		return this.sortPrio;
	}

	// Private methods
	private void checkIfBundled() {
		String songDir = songIdent;
		long bundledVersion = NON_EXISTING;
		// The track counts as bundled when its first coach image exists in assets, for example
		// "Song/song_coach_1.png".
		String s1 = String.format(Locale.ENGLISH, "%s/%s_coach_1.png", songIdent, getImageNameFromSongIdent(songIdent));
		boolean hasCoach = assetExists(s1);
		if (hasCoach) {
			bundledVersion = 1;
			String jsonFilePath = String.format(Locale.ENGLISH, "%s/%s.json", songDir, songIdent);
			try {
				InputStream is = MSVApplication.getContext().getAssets()
						.open(jsonFilePath);
				String jsonString = MSVStreamHelper.inputStreamToString(is,
						"UTF-8");
				JSONObject jsonObj = new JSONObject(jsonString);
				// If the json is missing or unreadable, the bundled version stays 1. Example:
				// catalog version 2 and bundled json version 2 set hasLatestVersion.
				bundledVersion = jsonObj.optLong("version", 1);
			} catch (IOException e) {
			} catch (JSONException e) {
			}
		}

		this.bundledVersion = bundledVersion;
		if (this.bundledVersion == latestVersion) {
			hasLatestVersion = true;
		}
	}

	private void checkIfDownloaded() {
        long downloadedVersion = NON_EXISTING;
		if (hasLatestVersion) {
			// The bundled copy is current, so any downloaded copy of this track is removed.
			MSVFileHelper.deleteDirectoryRecursively(getDlcPath());
		} else {

			String s2 = String.format(Locale.ENGLISH, "%s/%s_coach_1.png", getDlcPath(), getImageNameFromSongIdent(songIdent));
			// The path starts with dlcPath, so assetExists checks it with File.exists rather than
			// the asset manager.
			if (assetExists(s2)) {
				downloadedVersion = 1;
			}

			if (downloadedVersion != NON_EXISTING) {
				String path = String.format(Locale.ENGLISH, "%s/%s.json", getDlcPath(), songIdent);
				try {
                    InputStream is = new BufferedInputStream(new FileInputStream(path));
					String jsonString = MSVStreamHelper.inputStreamToString(is, "UTF-8");
					JSONObject jsonObj = new JSONObject(jsonString);
					downloadedVersion = jsonObj.optLong("version", 1);
				} catch (IOException e) {
				} catch (JSONException e) {
				}

				// Example: catalog version 3 and downloaded json version 3 mark the download
				// current; version 2 leaves it stale.
				if (downloadedVersion == latestVersion) {
					hasLatestVersion = true;
				}
			}

			// A download that is missing or stale is deleted.
			if (!hasLatestVersion) {
				MSVFileHelper.deleteDirectoryRecursively(getDlcPath());
			}
		}
	}

	public String getSongIdent()
	{
		return songIdent;
	}

	public void setSongIdent(String aSongIdent)
	{
		this.songIdent = aSongIdent;
	}

	public String getSongName()
	{
		return songName;
	}

	public String getSongArtist()
	{
		return songArtist;
	}

	public int getAvatarNumber()
	{
		return avatarNumbers.get(0);
	}

	public List<Integer> getAvatarNumbers() {return avatarNumbers;}

	public int getAvatarNumber(int avatarType)
	{
		// An index outside the list returns NON_EXISTING (0).
		return avatarType >= 0 && avatarType < avatarNumbers.size() ? avatarNumbers.get(avatarType) : NON_EXISTING;
	}

	public int getAvatarType(int avatarNumber) {
		// Returns -1 when the number is not in the list.
		return avatarNumbers.indexOf(avatarNumber);
	}

	public long getBeatDuration()
	{
		return beatDuration;
	}

	public long getSongDuration()
	{
		return songDuration;
	}

	public int getCoachCount()
	{
		return coachCount;
	}

	public MSVHoustonPrimaryStoreOffer getPrimaryStoreOffer() {
		return primaryStoreOffer;
	}

	public void setPrimaryStoreOffer(MSVHoustonPrimaryStoreOffer aOffer) {
		primaryStoreOffer = aOffer;
	}

	public MSVHoustonSecondaryStoreOffer getSecondaryStoreOffer() {
		return secondaryStoreOffer;
	}

	public void setSecondaryStoreOffer(MSVHoustonSecondaryStoreOffer aOffer) {
		secondaryStoreOffer = aOffer;
	}

	public boolean hasMultipleCoaches(int aCount)
	{
		// True only when the coach count equals aCount exactly.
		return (coachCount == aCount);
	}

	public boolean isAvailableInTrial() {
		return isAvailableInTrial;
	}

	public boolean isVip() {
		// Cases: available in trial gives false; otherwise a primary offer gives true, no offer at
		// all gives true, and only a secondary offer gives false.
		return !isAvailableInTrial() && (getPrimaryStoreOffer() != null || getSecondaryStoreOffer() == null);
	}

	public void setIsAvailableInTrial(boolean aAvailableInTrial)
	{
		this.isAvailableInTrial = aAvailableInTrial;
	}

	public boolean isBundled()
	{
		return bundledVersion == latestVersion;
	}

	public boolean hasLatestVersion() {
		return hasLatestVersion;
	}

	public long getLatestVersion() {
		return latestVersion;
	}

	public String getThumbImagePath() {
		return String.format("%s/%s_thumb%s.jpg", getTrackDirectory(), getImageNameFromSongIdent(songIdent), getRetinaExtension());
	}

	/**
	 * Loads the thumb into imageView through the transformation; the default thumb shows until
	 * it is there.
	 */
	public void thumbImageIntoImageView(ImageView imageView, Transformation transformation) {
		String path = getThumbImagePath();
		// Dlc paths are absolute files, while any other path is relative to the assets and is
		// loaded through the android_asset file URI.
		Uri uri = path.startsWith(dlcPath) ? Uri.fromFile(new File(path)) : Uri.parse("file:///android_asset/" + path);
		Picasso.with(imageView.getContext()).load(uri).placeholder(R.drawable.default_thumb).transform(transformation).into(imageView);
	}

	public String getCoverImagePath() {
		return String.format("%s/%s_cover%s.jpg", getTrackDirectory(), getImageNameFromSongIdent(songIdent), getRetinaExtension());
	}

	private String getRetinaExtension() {
		// Bundled images have no density suffix, so only downloaded files use "@2x".
		return isBundled() ? "" : retinaExtension;
	}

	public String getCoachImagePath(int coachIndex) {
		return String.format(Locale.ENGLISH, "%s/%s_coach_%d%s.png", getTrackDirectory(), getImageNameFromSongIdent(songIdent), coachIndex + 1, getRetinaExtension());
	}

	public String getLowResCoachImagePath(int coachIndex)
	{
		return String.format(Locale.ENGLISH, "%s/%s_coach_%d.png", getTrackDirectory(), getImageNameFromSongIdent(songIdent), (coachIndex + 1));
	}

	public String getTrackDirectory() {
		// Example: a valid track whose bundled version 1 is older than catalog version 2 resolves
		// to dlcPath/<ident>; a bundled, current one resolves to "<ident>" inside the assets.
		return (!isBundled() && isValid) ? getDlcPath() : songIdent;
	}

	public String getDlcPath() {
		return String.format(Locale.ENGLISH, "%s/%s", dlcPath, songIdent);
	}

	/**
	 * Returns null when the file or asset cannot be opened; a stream it does return must be closed
	 * by the caller.
	 */
	public static InputStream getInputStream(String path) {
		if (path.startsWith(dlcPath)) {
			try {
				return new BufferedInputStream(new FileInputStream(path));
			} catch (FileNotFoundException e) {
			}
		} else {
			AssetManager assets = MSVApplication.getContext().getAssets();
			try {
				return assets.open(path);
			} catch (IOException e) {
			}
		}
		return null;
	}
	/**
	 * Files under dlcPath are checked on disk; any other path is opened as an asset descriptor,
	 * closed at once, and counts as present only if opening succeeded.
	 */
	private boolean assetExists(String path) {
		boolean exists = false;
		if (path.startsWith(dlcPath)) {
			exists = new File(path).exists();
		} else {
			AssetManager assets = MSVApplication.getContext().getAssets();
			try {
				AssetFileDescriptor descriptor = assets.openFd(path);
				descriptor.close();
				exists = true;
			} catch (IOException e) {
			}
		}
		return exists;
	}

	public static String getImageNameFromSongIdent(String aSongIdent)
	{
		// Image file names use the lowercased ident, while folder names keep the ident as it is.
		return aSongIdent.toLowerCase(Locale.ENGLISH);
	}

	public boolean hasMultipleAvatars() {
		return (avatarNumbers.size() > 1);
	}

	public boolean isDownloaded()
	{
		// Checks the thumb path as a file on disk, not through the asset manager.
		return new File(getThumbImagePath()).exists();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getBundleUrl() {
		return baseUrl + "/bundle.zip";
	}

	public String getAvatarUrl(int avatarNumber) {
		return avatarBaseUrl + "/" + avatarNumber + ".png";
	}

    private void generateHaystack() {
        // Example: name "Don't Stop" and artist "A.B." give "don't stop a.b." and, with special
        // characters removed, "dont stop ab".
        mHaystack = songName + " " + songArtist;
        mHaystack = mHaystack.toLowerCase().trim();
        mHaystackNoSpecialChars = mHaystack;
        for (int i = 0; i < SEARCH_SPECIAL_CHARS.length(); i++) {
            mHaystackNoSpecialChars = mHaystackNoSpecialChars.replace(Character.toString(SEARCH_SPECIAL_CHARS.charAt(i)), "");
        }
    }

    public int getSearchRelevance() {
        return mSearchRelevance;
    }

    /**
     * The haystack is lowercased and indexOf is case-sensitive, so tokens must already be
     * lowercase to match. The search string only decides which haystack is used.
     */
    public int calculateSearchMatchRelevance(String aSearchString, String[] aSearchTokens) {
        if (mHaystack == null) {
            generateHaystack();
        }

        // Check if we have special chars
        boolean specialChars = false;
        String haystack = mHaystackNoSpecialChars;
        for (int i = 0; i < SEARCH_SPECIAL_CHARS.length() && !specialChars; i++) {
            if (aSearchString.indexOf(SEARCH_SPECIAL_CHARS.charAt(i)) != -1) {
                specialChars = true;
                haystack = mHaystack;
            }
        }

        // Sum the match positions of the tokens in order, -1 if one is missing
        int startPosition = 0;
        mSearchRelevance = 0;
        // Each token is searched in the text left after the previous match, so tokens must appear
        // in order. Example: in "hello world artist", "world" is at 6, the remainder trims to
        // "artist", and "art" is at 0, so the relevance is 6.
        for (String token : aSearchTokens) {
            int location = haystack.indexOf(token);
            if (location == -1) {
                mSearchRelevance = -1;
                break;
            }
            mSearchRelevance += location;
            startPosition = location + token.length();
            haystack = haystack.substring(startPosition).trim();
        }
        return mSearchRelevance;
    }
}
