/*
 * Keeps one process-wide map from avatar number to avatar image entry, built at class load from
 * bundled assets under avatars256 and from downloaded PNGs in the app files' avatars folder; a
 * downloaded file replaces a bundled one with the same number. A separate list holds unlocked
 * avatars in unlock order, seeded from the "avatars_unlocked" preference, or from a raw resource
 * when that is empty. downloadAvatar registers a track's avatars through addAvatar and fetches
 * missing images with Volley. SaveToFileTask then writes each image and broadcasts
 * "avatarDownloaded", so listeners can reload it through asyncAttachAvatar or
 * getBitmapFromAvatarNumber. addAvatar and unlockAvatar are synchronized; the readers are not.
 */
package com.calranor.dance.JustDance.utility;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MSVAvatarCollection {
	public static final String AVATAR_DIR = "avatars256";

	private static final String TAG = MSVAvatarCollection.class.getName();
    /**
     * Obtained once when the singleton is built; SaveToFileTask sends the download notification
     * through it.
     */
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());

	private ArrayList<MSVAvatar> unlockedAvatars;
	private HashMap<Integer, MSVAvatar> avatars;
	private ArrayList<String> unlockDownloads = new ArrayList<String>();
	/**
	 * Field initializers run before the constructor body, so the worker exists when the
	 * constructor sets its placeholder image.
	 */
	private MSVImageWorker imageWorker = new MSVImageWorker(MSVApplication.getContext());
	/**
	 * Created eagerly when the class loads, so MSVApplication.getContext() must already return a
	 * context by the first use of this class.
	 */
	private static final MSVAvatarCollection instance = new MSVAvatarCollection();

	public MSVImageWorker getImageWorker()
	{
		return imageWorker;
	}

	private MSVAvatarCollection() {
		imageWorker.setLoadingImage(R.drawable.avatar_generic);
		AssetManager assets = MSVApplication.getContext().getAssets();

		try {
			String[] avatarAssets = assets.list(AVATAR_DIR);

			// Check our DLC folder - could contain updated "built-in" avatars
			File DLCDir = new File(String.format(Locale.ENGLISH, "%s/avatars", MSVApplication.getContext().getFilesDir().getAbsolutePath()));
			// Created up front so that files written later by SaveToFileTask have a folder; list()
			// returns null if the folder still cannot be read, which is treated as empty.
			if (!DLCDir.exists()) {
				DLCDir.mkdirs();
			}
			String [] avatarsDLC = DLCDir.list();
			if (avatarsDLC == null)
				avatarsDLC = new String[0];

			// Setup the avatarCollection
			int collectionSize = (avatarAssets.length + avatarsDLC.length);
			avatars = new HashMap<Integer, MSVAvatar>(collectionSize);
			unlockedAvatars = new ArrayList<MSVAvatar>(collectionSize);
			// Names are expected as avatar_<number>.png: for "avatar_12.png" the text between
			// index 7 and ".png" is "12". Names whose middle is not an integer are logged and
			// skipped.
			int snipNumber = "avatar_".length();
			for (int i = 0; i < avatarAssets.length; i++) {
				try {
					MSVAvatar avatar = new MSVAvatar();
					avatar.avatarNumber = Integer.parseInt(avatarAssets[i].substring(snipNumber, avatarAssets[i].lastIndexOf(".png")));
					avatar.path = String.format(Locale.ENGLISH, "%s/%s", AVATAR_DIR, avatarAssets[i]);
					avatar.isAsset = true;
					avatars.put(avatar.avatarNumber, avatar);
				}
                catch (NumberFormatException e) {
                    Log.e(TAG, String.format(Locale.ENGLISH, "Could not parse avatar number from asset: %s", avatarAssets[i]));
                }
			}
			// Runs after the asset loop so that put overwrites a bundled entry with the downloaded
			// file of the same number.
			for (int i = 0; i < avatarsDLC.length; i++) {
				try {
					MSVAvatar avatar = new MSVAvatar();
					avatar.avatarNumber = Integer.parseInt(avatarsDLC[i].substring(snipNumber, avatarsDLC[i].lastIndexOf(".png")));
					avatar.path = String.format(Locale.ENGLISH, "%s/%s", DLCDir.getPath(), avatarsDLC[i]);
					avatar.isAsset = false;
					MSVAvatar remove = getAvatarFromNumber(avatar.avatarNumber);
					if (remove != null)
						avatars.remove(remove); // Make sure the collection is updated
					avatars.put(avatar.avatarNumber, avatar);
				}
                catch (NumberFormatException e) {
                    Log.e(TAG, String.format(Locale.ENGLISH, "Could not parse avatar number from DLC: %s", avatarsDLC[i]));
                }
			}
			try {
				// An empty stored list, as on first run, is replaced by the default list from the
				// raw resource, which is then saved. unlockAvatar is called with false so that
				// loading marks nothing as new and does not rewrite the preference.
				JSONArray unlocked_avatars = new JSONArray(MSVPreferences.getInstance().optString("avatars_unlocked", "[]"));
				if (unlocked_avatars.length() == 0) {
					unlocked_avatars = new JSONArray(MSVOasis.stringFromResource(MSVApplication.getContext(), R.raw.unlocked_avatars));
					MSVPreferences.getInstance().setString("avatars_unlocked", unlocked_avatars.toString());
				}
				for (int i = 0; i < unlocked_avatars.length(); i++) {
					int avatar = unlocked_avatars.getInt(i);
					unlockAvatar(avatar, false);
				}
			}
            catch (JSONException e) {
				e.printStackTrace();
			}
		}
        catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static MSVAvatarCollection getInstance() {
		return instance;
	}

	// make sure that this avatar is in our collection
	public synchronized MSVAvatar addAvatar(int avatarNumber, boolean unlocked)
	{
		// Registers a downloaded avatar at the same path that downloadAvatar writes to. A bundled
		// entry with this number wins and is returned unchanged. Otherwise any earlier entry is
		// replaced: the new object keeps its locked state and takes its slot in the unlocked list.
		// With unlocked true the avatar is also unlocked without being marked new.
		MSVAvatar avatar = new MSVAvatar();
		avatar.avatarNumber = avatarNumber;
		avatar.path = String.format(Locale.ENGLISH, "%s/avatars/avatar_%s.png", MSVApplication.getContext().getFilesDir().getAbsolutePath(), avatarNumber);
		avatar.isAsset = false;

		MSVAvatar remove = getAvatarFromNumber(avatar.avatarNumber);

		if (remove == null || !remove.isAsset) {
			if (remove != null) {
				avatar.locked = remove.locked;
				avatars.remove(remove);
				int unlockedIndex = unlockedAvatars.indexOf(remove);
				if (unlockedIndex >= 0)
					unlockedAvatars.set(unlockedIndex, avatar);
			}
			avatars.put(avatar.avatarNumber, avatar);
			if(unlocked)
				unlockAvatar(avatarNumber, false);
		} else return remove;

		return avatar;
	}

	/**
	 * Unlocked avatars come first, then ascending number within each group: locked 3, unlocked 7
	 * and unlocked 2 sort as 2, 7, 3.
	 */
	private void sortAvatars(List<MSVAvatar> avatars)
	{
		Collections.sort(avatars, new Comparator<MSVAvatar>()
		{
			@Override
			public int compare(MSVAvatar lhs, MSVAvatar rhs)
			{
				if (lhs.locked && !rhs.locked)
				{
					return 1;
				}
				else if (!lhs.locked && rhs.locked)
				{
					return -1;
				}
				return lhs.avatarNumber - rhs.avatarNumber;
			}
		});
	}

	/**
	 * Returns false for an unknown number or one already in the unlocked list, and true otherwise,
	 * even if the preference update fails. With setNewFlag the number is appended to
	 * "avatars_unlocked" and then to "new_avatars"; if it is already in the first array, the
	 * method returns before touching the second.
	 */
	public synchronized boolean unlockAvatar(int avatarNumber, boolean setNewFlag) {
		MSVAvatar avatar = getAvatarFromNumber(avatarNumber);
		if(avatar == null || unlockedAvatars.contains(avatar))
			return false;

		unlockedAvatars.add(avatar);
		avatar.locked = false;

		try
		{
			if(!setNewFlag) return true;
			JSONArray unlocked_avatars = new JSONArray(MSVPreferences.getInstance().optString("avatars_unlocked", "[]"));
			for (int i = 0; i < unlocked_avatars.length(); i++)
				if (unlocked_avatars.getInt(i) == avatarNumber) return true;

			unlocked_avatars.put(avatarNumber);
			MSVPreferences.getInstance().setString("avatars_unlocked", unlocked_avatars.toString());

			JSONArray new_avatars = new JSONArray(MSVPreferences.getInstance().optString("new_avatars", "[]"));
			for (int i = 0; i < new_avatars.length(); i++)
				if (new_avatars.getInt(i) == avatarNumber) return true;

			new_avatars.put(avatarNumber);
			MSVPreferences.getInstance().setString("new_avatars", new_avatars.toString());
			return true;
		}
        catch (JSONException e)
		{
			e.printStackTrace();
			return true;
		}
	}

	// sort them by songs first
	public ArrayList<MSVAvatar> getAvatarsGroupedBySongs() {
		// The first sort puts avatars linked to a track first, grouped by song ident ignoring case
		// and ordered by avatar type within a song. Avatars without a track follow, unlocked
		// before locked, then by number.
		final MSVSongCollection songCollection = MSVSongCollection.getInstance();
		ArrayList<MSVAvatar> avatars = new ArrayList<MSVAvatar>(this.avatars.values());

		// sort them my songName first
		Collections.sort(avatars, new Comparator<MSVAvatar>() {
			@Override
			public int compare(MSVAvatar a1, MSVAvatar a2) {
				MSVTrackInfo t1 = songCollection.getTrackInfoByAvatar(a1.avatarNumber);
				MSVTrackInfo t2 = songCollection.getTrackInfoByAvatar(a2.avatarNumber);
				if (t1 == null && t2 == null)
					if(a1.locked)
						return a2.locked?a1.avatarNumber - a2.avatarNumber:1;
				   else
						return a2.locked?-1:a1.avatarNumber - a2.avatarNumber;
				else if (t1 == null)
					return 1;
				else if (t2 == null)
					return -1;
				// both not null
				if (t1.getSongIdent().equals(t2.getSongIdent()))
					// return type
					return t1.getAvatarType(a1.avatarNumber) - t2.getAvatarType(a2.avatarNumber);
				return t1.getSongIdent().compareToIgnoreCase(t2.getSongIdent());
			}
		});

		// Collapses each run of same-song neighbours to one avatar. When the current one is
		// unlocked the previous one is dropped, otherwise the current one is, and i steps back so
		// the loop resumes at the survivor. For locked A then unlocked B of one song, only B
		// stays; for A then locked B, only A stays.
		for (int i = 0; i < avatars.size(); i++) {
			MSVAvatar avatar = avatars.get(i);
			if (i > 0) {
				MSVTrackInfo track = songCollection.getTrackInfoByAvatar(avatar.avatarNumber);
				if (track != null) {
					MSVAvatar oldAvatar = avatars.get(i - 1);
					MSVTrackInfo oldTrack = songCollection.getTrackInfoByAvatar(oldAvatar.avatarNumber);
					if (oldTrack != null && oldTrack.getSongIdent().equals(track.getSongIdent())) {
						// the songs are the same so we shouldn't see the old one
						// if its unlocked then remove old
                        if (unlockedAvatars.contains(avatar)) {
							avatars.remove(i - 1);
							--i;
                        }
                        // otherwise remove the new one
						else {
							avatars.remove(i);
							--i;
						}
					}
				}
			}
		}

		// The final order drops the song grouping: the survivors are re-sorted by lock state and
		// number.
		sortAvatars(avatars);

		return avatars;
	}

	public int getUnlockedAvatarCount() {
		return unlockedAvatars.size();
	}

	/**
	 * The index follows unlock order; ArrayList.get throws for an index outside 0 to
	 * getUnlockedAvatarCount() - 1.
	 */
	public int getUnlockedAvatarNumberFromIndex(int index) {
		return unlockedAvatars.get(index).avatarNumber;
	}

	/**
	 * Number 0 means no avatar and always yields null; other unknown numbers also give null.
	 */
	public MSVAvatar getAvatarFromNumber(int avatarNumber) {
		if (avatarNumber == 0) return null;

		return avatars.get(avatarNumber);
	}

	/**
	 * Bundled avatars are read through the asset manager and downloaded ones from their file; a
	 * missing file, an unknown number or any exception gives null.
	 */
	public Bitmap getBitmapFromAvatarNumber(int avatarNumber) {
		try {
			MSVAvatar av = getAvatarFromNumber(avatarNumber);
			if (av == null)
				return null;
			InputStream is;
			if (av.isAsset) {
				AssetFileDescriptor fd = MSVApplication.getContext().getAssets().openFd(av.path);
				is = fd.createInputStream();
			} else {
				File file = new File(av.path);
				if(file.exists())
				{
					is = new FileInputStream(file);
				}
				else
				{
                    Log.e(TAG, "File missing for " + avatarNumber);
					return null;
				}
			}

			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		}
        catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Does nothing for an unknown number or for a downloaded avatar whose file is not on disk yet;
	 * the asset flag is passed through to the image worker.
	 */
	public void asyncAttachAvatar(ImageView aImageView, int avatarNumber) {
		try {
			MSVAvatar av = getAvatarFromNumber(avatarNumber);
			if (av == null)
				return;
			if (av.isAsset) {
				imageWorker.loadImage(av.path, aImageView, true);
			} else {
				File file = new File(av.path);
				if (file.exists()) {
					imageWorker.loadImage(av.path, aImageView, false);
				}
			}
		}
        catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Only positive numbers are handled; 0 is logged. Each avatar is first registered through
	 * addAvatar so it has a map entry before its image exists. A request is queued only when the
	 * entry is not bundled and no file is at the target path. Success hands the bytes to
	 * SaveToFileTask; failures are only logged, so a later call tries again.
	 */
	public void downloadAvatar(MSVTrackInfo track) {
		final MSVHttpClient client = MSVHttpClient.getInstance();
		final String path = MSVApplication.getContext().getFilesDir().getAbsolutePath();
		for (int avatarNumber : track.getAvatarNumbers()) {
			if (avatarNumber > 0) {
				final String targetPath = String.format(Locale.ENGLISH, "%s/avatars/avatar_%s.png", path, avatarNumber);
				String url = track.getAvatarUrl(avatarNumber);
				final int avatarNum = avatarNumber;
				MSVAvatar avatar = addAvatar(avatarNum, false);
				if (!avatar.isAsset) {
					final File file = new File(targetPath);
					if (!file.exists()) {
						Log.i(TAG, "downloadAvatar() fetching avatar from " + url);

						// Create the byte request
						Request request = new RawImageRequest (url,
																new Response.Listener<byte[]>()
																{
																	@Override
																	public void onResponse(byte[] response)
																	{
																		new SaveToFileTask().execute(response, file, Integer.toString(avatarNum));
																	}
																},
																new Response.ErrorListener()
																{
																	@Override
																	public void onErrorResponse(VolleyError error)
																	{
																		Log.d(TAG, "downloadAvatar() onFailure: " + error.getMessage());
																	}
																}
								);

						// Add to queue
						client.getRequestQueue().add(request);
					}
				}
			}
			else {
				Log.i(TAG, "downloadAvatar() Avatar-image is 0 for track " + track.getSongIdent());
			}
		}
	}

	/**
	 * Expects three arguments in order: the image bytes, the target File and the avatar number as
	 * a String. The broadcast goes out only after the bytes are written and flushed. On any error
	 * the partial file is deleted, so the existence check in downloadAvatar fetches it again.
	 */
	private class SaveToFileTask extends android.os.AsyncTask<Object, Integer, String>
	{
		@Override
		protected String doInBackground(Object... objects)
		{
			final byte [] rawBitmap = (byte[])objects [0];
			final File file = (File)objects [1];
			final String avatarNum = (String)objects [2];

			Log.d(TAG, "downloadAvatar() onSuccess! " + avatarNum);

			FileOutputStream fout = null;
			try
			{
				fout = new FileOutputStream(file);
				fout.write(rawBitmap);
				fout.flush();

				// Send message to anyone that listens
				Intent intent = new Intent("avatarDownloaded");
				intent.putExtra("avatarId", Integer.parseInt(avatarNum));
				broadcastManager.sendBroadcast(intent);
			}
			catch (Exception e)
			{
				Log.e(TAG, "downloadAvatar() Error: " + e);
				e.printStackTrace();
				file.delete();
			}
			finally
			{
				if (fout != null)
				{
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Volley request that returns the raw response body; a null body becomes a ParseError, which
	 * Volley reports to the error listener.
	 */
	private class RawImageRequest extends Request<byte[]>
	{
		private Response.Listener<byte[]> resultListener;

		public RawImageRequest(String url, Response.Listener<byte[]> resultListener, Response.ErrorListener errorListener)
		{
			super(Method.GET, url, errorListener);
			this.resultListener = resultListener;
		}

		@Override
		protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
		{

			// Get the bytes
			byte[] result = response.data;

			// Did we receive anything?
			return result != null
						? Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
						: Response.error(new ParseError(response));
		}

		@Override
		protected void deliverResponse (byte [] response)
		{
			if (resultListener != null)
				resultListener.onResponse(response);
		}
	}

	/**
	 * Equality and hash use only avatarNumber, so list lookups such as contains and indexOf match
	 * any entry with the same number.
	 */
	public static class MSVAvatar
	{
		public int avatarNumber;
		public boolean isAsset;
		public String path;
		public boolean locked = true;

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof MSVAvatar)
			{
				int aNumber = ((MSVAvatar)o).avatarNumber;
				return avatarNumber == aNumber;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return avatarNumber;
		}
	}
}
