/*
 * Keeps one app-wide list of avatar images, merging bundled assets under avatars256 with
 * downloaded files in the app's files/avatars directory, and tracks which avatars are unlocked.
 * The constructor scans both sources and reads each number from the file name, letting a
 * downloaded file replace an entry with the same number. It then unlocks the numbers stored in
 * preferences, seeding them from a raw resource the first time. fetch asks the server for avatar
 * numbers with unlock flags, unlocks known ones, and has downloadAvatar fetch missing ones one
 * after another, registering each saved file through addAvatar.
 */
package com.calranor.mobilerio.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.interfaces.MSVBooleanResultHandler;
import com.calranor.mobilerio.network.MSVServerConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVAvatarCollection {

    /**
     * Created lazily by getInstance and shared from then on.
     */
    private static MSVAvatarCollection instance = null;
    public static final String AVATAR_DIR = "avatars256";

    /**
     * path is relative to the asset root when isAsset is true, otherwise an absolute file path;
     * locked starts true and only unlockAvatar clears it.
     */
    public static class MSVAvatar {

        public int avatarNumber;
        public boolean locked = true;
        public String path;
        public boolean isAsset;
    }

    /**
     * unlockedAvatars holds the same objects as avatars, in unlock order until sortAvatars
     * reorders them.
     */
    private ArrayList<MSVAvatar> avatars;
    private ArrayList<MSVAvatar> unlockedAvatars;

    public MSVAvatarCollection() {

        AssetManager assetManager = MSVApplication.getContext().getAssets();

        String[] assets;
        try {
            // An IOException from listing assets skips everything below, including the unlock
            // step, and the lists stay unassigned.
            assets = assetManager.list(AVATAR_DIR);

            // build the list of loadable avatars
            final File directory = new File(String.format(Locale.ENGLISH, "%s/avatars", MSVApplication.getContext().getFilesDir().getAbsolutePath()));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            String[] filesDLC = directory.list();
            // File.list returns null when the path is not a readable directory, so that case
            // counts as no downloaded files.
            if (filesDLC == null) {
                filesDLC = new String[0];
            }

            // Only a capacity hint; entries skipped or replaced later make the lists smaller.
            int count = assets.length + filesDLC.length;

            avatars = new ArrayList<MSVAvatar>(count);
            unlockedAvatars = new ArrayList<MSVAvatar>(count);

            String avatarPrefix = "avatar_";

            int prefixLength = avatarPrefix.length();
            for (int i = 0; i < assets.length; ++i) {
                try {
                    MSVAvatar avatar = new MSVAvatar();
                    // Skips the first seven characters and stops at the last ".png":
                    // "avatar_12.png" yields "12" and so number 12; a non-numeric middle is logged
                    // and that file is skipped.
                    String avatarNumberString = assets[i].substring(prefixLength, assets[i].lastIndexOf(".png"));
                    avatar.avatarNumber = Integer.parseInt(avatarNumberString);
                    avatar.path = String.format(Locale.ENGLISH, "%s/%s", AVATAR_DIR, assets[i]);
                    avatar.isAsset = true;
                    avatars.add(avatar);
                } catch (NumberFormatException e) {
                    Log.e("avatarNumber", String.format(Locale.ENGLISH, "Could not parse avatar number from asset: %s", assets[i]));
                }
            }


            for (int i = 0; i < filesDLC.length; ++i) {
                try {
                    MSVAvatar avatar = new MSVAvatar();
                    String avatarNumberString = filesDLC[i].substring(prefixLength, filesDLC[i].lastIndexOf(".png"));
                    avatar.avatarNumber = Integer.parseInt(avatarNumberString);
                    avatar.path = String.format(Locale.ENGLISH, "%s/%s", directory.getPath(), filesDLC[i]);
                    avatar.isAsset = false;

                    // A downloaded file wins over an asset or earlier entry with the same number,
                    // so the newer image is used.
                    final MSVAvatar existing = getAvatarFromNumber(avatar.avatarNumber);
                    if (existing != null) {
                        avatars.remove(existing);
                    }

                    avatars.add(avatar);

                } catch (NumberFormatException e) {
                    Log.e("avatarNumber", String.format(Locale.ENGLISH, "Could not parse avatar number from DLC: %s", filesDLC[i]));
                }

            }

            // handle the list of unlocked
            try {
                // Unlocked numbers are persisted as a JSON array of ints, such as "[1,4,9]", under
                // the key "avatars_unlocked".
                JSONArray unlockedAvatarsSerialized = new JSONArray(
                        MSVPreferences.getInstance().optString("avatars_unlocked", "[]"));
                // A missing or empty list is seeded from the raw resource and saved, so later
                // launches read it from preferences.
                if (unlockedAvatarsSerialized.length() == 0) {
                    unlockedAvatarsSerialized = new JSONArray(MSVOasis.stringFromResource(MSVApplication.getContext(), R.raw.unlocked_avatars));
                    MSVPreferences.getInstance().setString("avatars_unlocked", unlockedAvatarsSerialized.toString());
                }
                for (int i = 0; i < unlockedAvatarsSerialized.length(); ++i) {
                    // Passing false unlocks in memory only, without rewriting preferences or
                    // marking the avatar as new.
                    unlockAvatar(unlockedAvatarsSerialized.getInt(i), false);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if the avatar collection is initialized (does not cause
     * collection to initialize)
     */
    public static boolean isInitalized() {
        return (instance != null);
    }

    /**
     * if not already created, create it; the instance is shared by the app
     *
     * @return the shared avatar collection
     */
    public static MSVAvatarCollection getInstance() {
        if (instance == null) {
            instance = new MSVAvatarCollection();
        }
        return instance;
    }

    /**
     * The path built here matches the target path used by downloadAvatar, so the entry points at
     * the file just written. An existing entry with the same number is removed from both lists,
     * and if unlocked is false the replacement starts locked even if the old one was unlocked.
     * Unlocking here does not persist anything.
     */
    public synchronized void addAvatar(int avatarNumber, boolean unlocked) {

        MSVAvatar avatar = new MSVAvatar();
        avatar.avatarNumber = avatarNumber;
        avatar.path = String.format(Locale.ENGLISH, "%s/avatars/avatar_%d.png", MSVApplication.getContext().getFilesDir().getAbsolutePath(), avatarNumber);
        avatar.isAsset = false;

        final MSVAvatar existing = getAvatarFromNumber(avatar.avatarNumber);
        if (existing != null) {
            avatars.remove(existing);
            unlockedAvatars.remove(existing);
        }

        avatars.add(avatar);

        if (unlocked) {
            unlockAvatar(avatarNumber, false);
        }
    }

    /**
     * Unlocked avatars come before locked ones, each group in ascending number order: unlocked 3,
     * locked 1, unlocked 2 sorts to 2, 3, 1. unlockedAvatars is sorted by number alone.
     */
    public void sortAvatars() {
        Collections.sort(avatars, new Comparator<MSVAvatar>() {
            @Override
            public int compare(MSVAvatar lhs, MSVAvatar rhs) {
                if (lhs.locked && !rhs.locked) {
                    return 1;
                } else if (!lhs.locked && rhs.locked) {
                    return -1;
                } else {
                    return lhs.avatarNumber - rhs.avatarNumber;
                }
            }
        });
        Collections.sort(unlockedAvatars, new Comparator<MSVAvatar>() {
            @Override
            public int compare(MSVAvatar lhs, MSVAvatar rhs) {
                return lhs.avatarNumber - rhs.avatarNumber;
            }
        });
    }

    /**
     * Returns true only when a known avatar that was not yet unlocked gets unlocked, and false for
     * an unknown or already unlocked number. With setNewFlag it also appends the number to
     * "avatars_unlocked" and "new_avatars" in preferences, skipping either list that already
     * contains it.
     */
    public synchronized boolean unlockAvatar(int avatarNumber, boolean setNewFlag) {
        MSVAvatar avatar = getAvatarFromNumber(avatarNumber);
        if (avatar != null && !unlockedAvatars.contains(avatar)) {
            unlockedAvatars.add(avatar);
            avatar.locked = false;
            if (setNewFlag) {
                try {
                    JSONArray unlockedAvatarsSerialized = new JSONArray(MSVPreferences.getInstance().optString("avatars_unlocked", "[]"));
                    for (int i = 0; i < unlockedAvatarsSerialized.length(); ++i) {
                        // Already persisted as unlocked, so it returns true without touching
                        // "new_avatars".
                        if (unlockedAvatarsSerialized.getInt(i) == avatarNumber) {
                            return true;
                        }
                    }
                    unlockedAvatarsSerialized.put(avatarNumber);
                    MSVPreferences.getInstance().setString("avatars_unlocked", unlockedAvatarsSerialized.toString());

                    JSONArray newAvatarsSerialized = new JSONArray(MSVPreferences.getInstance().optString("new_avatars", "[]"));
                    for (int i = 0; i < newAvatarsSerialized.length(); ++i) {
                        if (newAvatarsSerialized.getInt(i) == avatarNumber) {
                            return true;
                        }
                    }
                    newAvatarsSerialized.put(avatarNumber);
                    MSVPreferences.getInstance().setString("new_avatars", newAvatarsSerialized.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    public int getAvatarCount() {
        return avatars.size();
    }

    /**
     * Indices follow the current order of avatars, which sortAvatars and addAvatar change, so
     * cached indices go stale after those calls.
     */
    public int getAvatarNumberFromIndex(int index) {
        return avatars.get(index).avatarNumber;
    }

    public ArrayList<MSVAvatar> getAvatars() {
        return avatars;
    }

    public MSVAvatar getAvatarFromIndex(int i) {
        return avatars.get(i);
    }

    public MSVAvatar getUnlockedAvatarFromIndex(int i) {
        return unlockedAvatars.get(i);
    }

    public int getUnlockedAvatarCount() {
        return unlockedAvatars.size();
    }

    public int getUnlockedAvatarNumberFromIndex(int index) {
        return unlockedAvatars.get(index).avatarNumber;
    }

    /**
     * Linear scan returning the first avatar with this number, or null when none has it.
     */
    private MSVAvatar getAvatarFromNumber(int avatarNumber) {
        for (int i = 0; i < avatars.size(); ++i) {
            if (avatars.get(i).avatarNumber == avatarNumber) {
                return avatars.get(i);
            }
        }
        return null;
    }

    /**
     * Asset avatars are opened through an AssetFileDescriptor, which Android only provides for
     * uncompressed assets, and downloaded ones through a FileInputStream. An unknown number or any
     * exception gives null, and decodeStream also returns null for data it cannot decode.
     */
    public Bitmap getBitmapFromAvatarNumber(int avatarNumber) {
        try {

            MSVAvatar av = getAvatarFromNumber(avatarNumber);
            if (av == null) {
                return null;
            }

            Bitmap bitmap = null;
            InputStream ims = null;
            AssetFileDescriptor ais = null;

            if (av.isAsset) {
                ais = MSVApplication.getContext().getAssets().openFd(av.path);
                ims = ais.createInputStream();
            } else {
                ims = new FileInputStream(av.path);
            }

            bitmap = BitmapFactory.decodeStream(ims);
            ims.close();

            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }


    /**
     * downloadQueue holds the numbers, as strings, still to download, and unlockDownloads lists
     * those to unlock on arrival. downloading counts fetch runs in progress, and both lists are
     * cleared when it drops back to zero.
     */
    private ArrayList<String> downloadQueue = null;
    private ArrayList<String> unlockDownloads = null;
    private int downloading = 0;

    public void fetch(final Context context, final MSVBooleanResultHandler resultHandler) {

        String url = MSVServerConnectionManager.getInstance().getFetchAvatarsUrl();
        // With no URL configured, the fetch reports success without contacting anything.
        if (url == null) {
            resultHandler.onOperationComplete(true);
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(MSVApplication.APP_LOG_TAG, "Successfully fetched avatars");

                try {
                    // Incremented before parsing so that the JSONException branch can undo it.
                    ++downloading;

                    ArrayList<String> downloads = new ArrayList<String>();
                    ArrayList<String> unlocks = new ArrayList<String>();

                    // Each key is an avatar number and its value a flag. A missing avatar is
                    // queued for download and unlocked if the flag is nonzero, while a known one
                    // is unlocked only for exactly 1: {"5":2} downloads and unlocks a missing 5
                    // but leaves an existing 5 locked.
                    JSONArray array = jsonObject.names();
                    for (int i = 0; array != null && i < array.length(); ++i) {
                        String avatarNumber = array.getString(i);

                        int avatarNumberInt = Integer.parseInt(avatarNumber);
                        MSVAvatar av = getAvatarFromNumber(avatarNumberInt);
                        if (av == null) {
                            downloads.add(avatarNumber);
                            if (jsonObject.getInt(avatarNumber) != 0) {
                                unlocks.add(avatarNumber);
                            }
                        } else {
                            if (jsonObject.getInt(avatarNumber) == 1) {
                                unlockAvatar(avatarNumberInt, false);
                            }
                        }
                    }

                    downloadQueue = downloads;
                    unlockDownloads = unlocks;

                    // The caller is told true once the queue is drained, even if single downloads
                    // failed along the way.
                    downloadAvatar(new MSVBooleanResultHandler() {
                        @Override
                        public void onOperationComplete(boolean succeeded) {
                            --downloading;
                            if (downloading == 0) {
                                downloadQueue = null;
                                unlockDownloads = null;
                            }
                            resultHandler.onOperationComplete(true);
                        }
                    });

                } catch (JSONException e) {
                    --downloading;
                    Log.e(MSVApplication.APP_LOG_TAG, "Invalid json object (avatars): " + e.getMessage());
                    resultHandler.onOperationComplete(false);
                }
            }

            // Shared by all four onFailure overloads below, which report false to the caller.
            private void onFailure() {
                Log.e(MSVApplication.APP_LOG_TAG, "Failed to fetch catalog");
                resultHandler.onOperationComplete(false);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e("NET", "MSVAvatarCollection.onFailure(exception)");
                onFailure();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e("NET", "MSVAvatarCollection.onFailure(string)");
                onFailure();
            }

            @Override
            public void onFailure(Throwable error, JSONObject jsonObject) {
                Log.e("NET", "MSVAvatarCollection.onFailure(object)");
                onFailure();
            }

            @Override
            public void onFailure(Throwable error, JSONArray jsonArray) {
                Log.e("NET", "MSVAvatarCollection.onFailure(array)");
                onFailure();
            }
        });
    }

    /**
     * Takes the head of the queue and starts the next download only from the callback of the
     * current one, so files arrive one at a time. It relies on fetch having set downloadQueue, and
     * an empty queue ends the chain.
     */
    private void downloadAvatar(final MSVBooleanResultHandler resultHandler) {
        if (downloadQueue.size() == 0) {
            resultHandler.onOperationComplete(true);
            return;
        }

        final String avatarNumber = downloadQueue.get(0);
        downloadQueue.remove(0);

        AsyncHttpClient client = new AsyncHttpClient();

        // The key is used as it stands, so "7" is saved as files/avatars/avatar_7.png and fetched
        // from the fetch URL with "?avatar=7" appended.
        final String targetPath = String.format(Locale.ENGLISH, "%s/avatars/avatar_%s.png", MSVApplication.getContext().getFilesDir().getAbsolutePath(), avatarNumber);
        String url = String.format(Locale.ENGLISH, "%s?avatar=%s", MSVServerConnectionManager.getInstance().getFetchAvatarsUrl(), avatarNumber);
        Log.i("NET", "fetching avatar from " + url);

        // The ".*" pattern accepts a response of any content type.
        client.get(url, new BinaryHttpResponseHandler(new String[]{".*"}) {
            @Override
            public void onSuccess(byte[] result) {

                Log.d("DLC", "onSuccess!");
                FileOutputStream os = null;
                boolean written = false;
                try {
                    os = new FileOutputStream(targetPath);
                    os.write(result);
                    os.flush();
                    written = true;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            // A failed close counts as a failed write, so the file is deleted
                            // below.
                            written = false;
                            e.printStackTrace();
                        }
                    }
                }

                if (written) {
                    // Registers the file, unlocking it if the server's flag for this number was
                    // nonzero, without persisting the unlock.
                    addAvatar(Integer.parseInt(avatarNumber), unlockDownloads.contains(avatarNumber));
                } else {
                    // Removes a partial file so that a later constructor scan does not pick it up.
                    new File(targetPath).delete();
                }

                downloadAvatar(resultHandler);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Log.d("Avatar", "onFailure: " + error.getMessage());
                if (headers == null) {
                    Log.d("header", "null");
                } else {
                    for (int i = 0; i < headers.length; ++i) {
                        Log.d("header", headers[i].getName() + ": " + headers[i].getValue());
                    }
                }
                downloadAvatar(resultHandler);
            }
        });

    }
}
