/*
 * Holds one dance track's metadata, reads it from a JSON entry or a Parcel, and works out whether
 * the newest version sits in the app's bundled assets or in a per-track folder under the app's
 * files "dlc" directory. The JSON constructor sets latestVersion, then checkIfBundled, then
 * checkIfDownloaded, which deletes the track's folder when it is not needed. Thumbnail, cover and
 * coach images are resolved through getTrackDirectory and getInputStream, which read either assets
 * or plain files. Thumbnails and covers load in an AsyncTask into a static bitmap cache shared by
 * all instances, and the ImageView's tag records the pending task so that only the newest request
 * for a view is shown.
 */
package com.calranor.mobilerio.data;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.caching.MSVImageCache;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFileHelper;
import com.calranor.mobilerio.utility.MSVStreamHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVTrackInfo implements Parcelable 
{
    public static final int NON_EXISTING = 0;
    
    /**
     * One cache shared by every instance and every load task; each access is wrapped in
     * synchronized(ourImageCache) because background tasks write to it while the UI thread reads
     * it.
     */
    private static MSVImageCache ourImageCache = new MSVImageCache();

    /**
     * Absolute root of downloaded content, such as "<filesDir>/dlc". getInputStream and
     * assetExists treat any path with this prefix as a plain file and anything else as an asset
     * path. All these static initialisers call MSVApplication.getContext() when the class loads,
     * so that context must exist before this class is first touched.
     */
    private static String ourDlcPath = 
            String.format(Locale.ENGLISH, "%s/dlc", MSVApplication.getContext().getFilesDir().getAbsolutePath());
    
    public static BitmapDrawable ourDefaultThumb =
            (BitmapDrawable) MSVApplication.getContext().getResources().
            getDrawable(R.drawable.default_thumb);
    
    private static String ourRetinaExtention =
            MSVApplication.getContext().getResources().getDisplayMetrics().densityDpi >= 240
                    ? "@2x" : "";

    /**
     * Loads one image for one ImageView off the UI thread. It holds the view only weakly so a
     * finished or discarded view can be collected while the load runs.
     */
    private static class AssetBitmapLoadTask extends AsyncTask<String, Void, Bitmap> 
    {
        private final WeakReference<ImageView> imageViewRef;
        private String imagePath;
        private BitmapDrawable bitmapDrawable;
        /**
         * Bitmap shown when no file variant is found; it may be null, in which case a miss yields
         * no result.
         */
        private BitmapDrawable fallbackDrawable;
        private Transformation optionalTransformation;
        private boolean fadeIn = true;
        
        public AssetBitmapLoadTask(ImageView imageView, String imagePath, BitmapDrawable fallbackDrawable, 
                Transformation transformation)
        {
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.imagePath = imagePath;
            this.fallbackDrawable = fallbackDrawable;
            this.optionalTransformation = transformation;
        }
        
        public void setFadeIn(boolean fade)
        {
            fadeIn = fade;
        }
        
        /**
         * Tries the given path first, then the same name with jpg, png and jpeg extensions, and
         * stops early once the task is cancelled. A decoded or fallback bitmap is transformed if a
         * transformation is set and then cached. If the task is cancelled midway, null is
         * returned; AsyncTask then calls onCancelled instead of onPostExecute, so nothing is
         * shown.
         */
        @Override
        protected Bitmap doInBackground(String ... params)
        {
            Bitmap result = null;
            
            if (!isCancelled())
            {
                InputStream inputStream = MSVTrackInfo.getInputStream(imagePath);
                
                if (!isCancelled() && inputStream == null)      // Try jpg
                    inputStream = MSVTrackInfo.getInputStream(replaceWithExtension(imagePath, "jpg"));
                if (!isCancelled() && inputStream == null)      // Try png
                    inputStream = MSVTrackInfo.getInputStream(replaceWithExtension(imagePath, "png"));
                if (!isCancelled() && inputStream == null)     // Try jpeg
                    inputStream = MSVTrackInfo.getInputStream(replaceWithExtension(imagePath, "jpeg"));
                
                boolean noFileFound = false;
                if (inputStream != null)
                {
                    // decodeStream returns null for undecodable data, which then skips caching and
                    // leaves bitmapDrawable null.
                    result = BitmapFactory.decodeStream(inputStream);
                    
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                        
                    }
                }
                else if (fallbackDrawable != null)
                {
                    // Marks that the bitmap belongs to the shared fallback drawable, so it must
                    // not be recycled below.
                    noFileFound = true;
                    result = fallbackDrawable.getBitmap();
                }
                
                if (result != null)
                {
                    if (!isCancelled())
                    {
                        if (optionalTransformation != null)
                        {
                            // After transforming, the decoded original is recycled to free its
                            // memory. The fallback bitmap is left alone because other views may
                            // still be drawing it.
                            Bitmap prev = result;
                            result = this.optionalTransformation.transform(result);
                            if (!noFileFound)
                                prev.recycle();
                        }
                        
                        bitmapDrawable = new BitmapDrawable(MSVApplication.getContext().getResources(), result);
                    }
                    
                    if (!isCancelled() && result != null)
                    {
                        synchronized (ourImageCache)
                        {
                            // The key combines path and transformation key, so the same file with
                            // and without a transform is cached twice. On a miss with a fallback,
                            // the fallback bitmap is stored under the requested path.
                            ourImageCache.putImage(MSVTrackInfo.getImageCacheName(imagePath, optionalTransformation), result);
                        }
                    }
                    
                    if (isCancelled())
                        result = null;
                }
            }
            
            return result;
        }
        

        /**
         * Ignores the bitmap argument and shows the bitmapDrawable field built in the background.
         * The work is posted to the view and done there only if the view's tag still points at
         * this task. A newer request for the same view replaces the tag, so a stale result is
         * dropped.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            ImageView view = null;
            
            if (imageViewRef != null)
                view = imageViewRef.get();
            
            if (view != null)
            {                
                final ImageView finalViewRef = view;
                finalViewRef.post(new Runnable()
                {
                    public void run()
                    {
                        synchronized (finalViewRef)
                        {
                            AssetBitmapLoadTask tag = (AssetBitmapLoadTask) finalViewRef.getTag(R.drawable.default_thumb);
                            if (tag == AssetBitmapLoadTask.this)
                            {
                                // Clearing the tag marks the load as finished, so a later request
                                // for the same path starts a new load instead of returning early
                                // in insertImageIntoImageView.
                                finalViewRef.setTag(R.drawable.default_thumb, null);
                                
                                if (finalViewRef.getDrawable() != null && fadeIn)
                                {
                                    if (bitmapDrawable != null)
                                    {
                                        // If the view already shows a TransitionDrawable, its
                                        // second layer (the image it was fading to) becomes the
                                        // new start layer. This keeps transitions from nesting one
                                        // inside another.
                                        Drawable transitionSourceDrawable = finalViewRef.getDrawable();
                                        if (finalViewRef.getDrawable().getClass() == TransitionDrawable.class)
                                            transitionSourceDrawable = ((TransitionDrawable) finalViewRef.getDrawable()).getDrawable(1);
                                        
                                        Drawable[] transition = new Drawable[2];
                                        transition[0] = transitionSourceDrawable;
                                        transition[1] = bitmapDrawable;
                                        
                                        final TransitionDrawable transitionDrawable = new TransitionDrawable(transition);
                                        finalViewRef.setImageDrawable(transitionDrawable);
                                        // Cross-fades from the old image to the new one over 300
                                        // milliseconds.
                                        transitionDrawable.startTransition(300);
                                    }
                                    else
                                    {
                                        finalViewRef.setImageDrawable(bitmapDrawable);
                                    }
                                }
                                else
                                {
                                    finalViewRef.setImageDrawable(bitmapDrawable);
                                }
                                
                                finalViewRef.setVisibility(ImageView.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * Used to spot a repeated request: true when this task still targets the same view object
         * and the identical path string.
         */
        public boolean isEqual(ImageView view, String path)
        {
            ImageView boundView = null;
            
            if (imageViewRef != null)
                boundView = imageViewRef.get();
            
            return boundView == view
                    && path.equals(imagePath);
        }
    }
    
    /**
     * Required by Parcelable; it rebuilds instances with the Parcel constructor.
     */
    public static final Parcelable.Creator<MSVTrackInfo> CREATOR = new Parcelable.Creator<MSVTrackInfo>()
    {
        public MSVTrackInfo createFromParcel(Parcel in)
        {
            return new MSVTrackInfo(in);
        }
        
        public MSVTrackInfo[] newArray(int size)
        {
            return new MSVTrackInfo[size];
        }
    };
    
    private String songIdent;
    private String songName;
    private String songArtist;
    
    /**
     * Defaults to 625 and is set only from a Parcel; the JSON constructor leaves it unchanged.
     */
    private long beatDuration = 625;
    private long songDuration;
    
    private int avatarNumber;
    
    /**
     * One coach unless the JSON or Parcel gives a count.
     */
    private int coachCount = 1;
    
    private boolean isAvailableInTrial;
    
    private boolean isValid;
    
    /**
     * Version found in the bundled assets; 0 means no bundled copy. Together with latestVersion it
     * decides isBundled and getTrackDirectory.
     */
    private int bundledVersion = 0;
    private int latestVersion = 0;
    /**
     * True when either the bundled or the downloaded copy matches latestVersion.
     */
    private boolean hasLatestVersion;
    
    /**
     * Leaves both version numbers at 0, so isBundled() is true and getTrackDirectory returns
     * songIdent as an asset path.
     */
    public MSVTrackInfo()
    {
        
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one must be
     * mirrored in the other, or the values shift into the wrong fields.
     */
    public MSVTrackInfo(Parcel source)
    {
        songIdent = source.readString();
        songName = source.readString();
        songArtist = source.readString();
        
        coachCount = source.readInt();
        
        bundledVersion = source.readInt();
        latestVersion = source.readInt();
        
        beatDuration = source.readLong();
        songDuration = source.readLong();
        
        hasLatestVersion = source.readByte() != 0;
        isValid = source.readByte() != 0;
        isAvailableInTrial = source.readByte() != 0;
        
        avatarNumber = source.readInt();
    }
    
    /**
     * "name", "artist", "coaches" and "duration" are required and throw JSONException if missing.
     * "version" defaults to 1 and "avatarNumber" to 0. latestVersion must be set before the two
     * checks run, because both compare against it.
     */
    public MSVTrackInfo(String ident, JSONObject jsonObject) throws JSONException
    {
        songIdent = ident;
        songName = jsonObject.getString("name");
        songArtist = jsonObject.getString("artist");
        
        coachCount = jsonObject.getInt("coaches");
        
        songDuration = jsonObject.getInt("duration");
        
        latestVersion = jsonObject.optInt("version", 1);
        
        avatarNumber = jsonObject.optInt("avatarNumber", 0);
        
        // The order matters: checkIfDownloaded reads the hasLatestVersion flag that checkIfBundled
        // may have set.
        checkIfBundled();
        checkIfDownloaded();
        isValid = true;
    }
    
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Booleans are written as single bytes, 1 or 0, because the constructor reads them back with
     * readByte.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(songIdent);
        dest.writeString(songName);
        dest.writeString(songArtist);
        
        dest.writeInt(coachCount);
        
        dest.writeInt(bundledVersion);
        dest.writeInt(latestVersion);

        dest.writeLong(beatDuration);
        dest.writeLong(songDuration);
        
        dest.writeByte((byte) (hasLatestVersion ? 1 : 0));
        dest.writeByte((byte) (isValid ? 1 : 0));
        dest.writeByte((byte) (isAvailableInTrial ? 1 : 0));
        
        dest.writeInt(avatarNumber);
    }

    /**
     * A track counts as bundled if the asset "<ident>/<lowercased ident>_coach_1.png" exists. Its
     * version is then 1, unless "<ident>/<ident>.json" in assets gives a "version". A missing or
     * unreadable JSON keeps it at 1. For example, latest 2 with a bundled JSON saying 1 leaves
     * hasLatestVersion false.
     */
    private void checkIfBundled()
    {
        String coachDrawablePath = 
                String.format(Locale.ENGLISH, "%s/%s_coach_1.png", songIdent, imageFromSongIdent(songIdent));
        boolean bundled = assetExists(coachDrawablePath);
        
        if (bundled)
        {
            bundledVersion = 1;
            
            String jsonPath = String.format(Locale.ENGLISH, "%s/%s.json", songIdent, songIdent); 
            
            try 
            {
                String jsonString = 
                        MSVStreamHelper.inputStreamToString(MSVApplication.getContext().getAssets().open(jsonPath), "UTF-8");
                try
                {
                    JSONObject jsonData = new JSONObject(jsonString);
                    bundledVersion = jsonData.optInt("version", 1);
                }
                catch (JSONException e)
                {
                    
                }
            }
            catch (IOException e)
            {

            }
        }
        
        // With no bundled copy, bundledVersion stays 0, which cannot equal latestVersion from the
        // JSON constructor because that defaults to 1.
        if (bundledVersion == latestVersion)
        {
            hasLatestVersion = true;
        }
    }
    
    /**
     * Decides whether the downloaded copy may stay. When the bundled copy is already latest, the
     * track's dlc folder is deleted outright. Otherwise a copy is recognised by its coach_1 image,
     * its version comes from the JSON file in that folder, and the folder is deleted unless that
     * version equals latestVersion.
     */
    private void checkIfDownloaded()
    {
        if (hasLatestVersion)
        {
            MSVFileHelper.deleteDirectoryRecursively(getDlcPath());
        }
        else
        {
            int downloadedVersion = 0;
            
            String coachDrawablePath = String.format(Locale.ENGLISH, "%s/%s_coach_1.png", getDlcPath(), imageFromSongIdent(songIdent));  
            boolean downloaded = assetExists(coachDrawablePath);
            
            if (downloaded)
            {
                downloadedVersion = 1;
                
                String jsonPath = String.format(Locale.ENGLISH, "%s/%s.json", getDlcPath(), songIdent); 
                
                try 
                {
                    String jsonString = 
                            MSVStreamHelper.inputStreamToString(new BufferedInputStream(new FileInputStream(jsonPath)), "UTF-8");
                    try
                    {
                        JSONObject jsonData = new JSONObject(jsonString);
                        // A downloaded JSON without "version" counts as version 1, the same rule
                        // as for bundled assets.
                        downloadedVersion = jsonData.optInt("version", 1);
                    }
                    catch (JSONException jsonExc)
                    {
                        
                    }
                }
                catch (IOException e)
                {

                }
                
                if (downloadedVersion == latestVersion)
                {
                    hasLatestVersion = true;
                }
            }
            
            if (!hasLatestVersion)
            {
                MSVFileHelper.deleteDirectoryRecursively(getDlcPath());
            }
        }
    }
    
    public String getSongIdent()
    {
        return songIdent;
    }
    
    public void setSongIdent(String ident)
    {
        songIdent = ident;
    }
    
    public String getSongName()
    {
        return songName;
    }

    public void setSongName(String name)
    {
        songName = name;
    }
    
    public String getSongArtist()
    {
        return songArtist;
    }

    public void setSongArtist(String artist)
    {
        songArtist = artist;
    }
    
    public int getAvatarNumber()
    {
        return avatarNumber;
    }

    public void setAvatarNumber(int avatarNum)
    {
        avatarNumber = avatarNum;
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
    
    /**
     * True only when coachCount equals the given number exactly, not when it is at least that
     * number.
     */
    public boolean hasMultipleCoaches(int ammount)
    {
        return coachCount == ammount;
    }
    
    public void setCoachCount(int numCoach)
    {
        coachCount = numCoach;
    }
    
    public boolean isAvailableInTrial()
    {
        return isAvailableInTrial;
    }
    
    public void setIsAvailableInTrial(boolean availableInTrial)
    {
        isAvailableInTrial = availableInTrial;
    }
    
    /**
     * Compares versions rather than testing for a bundled file. A default-constructed instance,
     * with both versions at 0, reports true.
     */
    public boolean isBundled()
    {
        return bundledVersion == latestVersion;
    }
    
    public boolean hasLatestVersion()
    {
        return hasLatestVersion;
    }
    
    public int getLatestVersion()
    {
        return latestVersion;
    }
    
    /**
     * Builds "<path>_<transformation key>", or "<path>_" when there is no transformation.
     */
    private static String getImageCacheName(String baseName, Transformation transformation)
    {
        return String.format("%s_%s", baseName, transformation != null ? transformation.key() : "");
    }

    public void thumbImageIntoImageView(final ImageView imageView, Transformation transformation)
    {
        String thumbImagePath = 
                String.format("%s/%s_thumb%s.jpg", getTrackDirectory(), imageFromSongIdent(songIdent), getRetinaExtention());
        insertImageIntoImageView(thumbImagePath, imageView, ourDefaultThumb, transformation, false);
    }

    private String getRetinaExtention()
    {
        return isBundled() ? "" : ourRetinaExtention;
    }
    
    /**
     * Reads the cache first, outside the view lock. Under the view's lock it then handles any
     * pending task for this view. A pending task for the same path means the request is already in
     * flight, so the method returns. A task for another path is cancelled.
     */
    private void insertImageIntoImageView(String fullPath, final ImageView imageView, 
            BitmapDrawable failsafeDrawable, Transformation transformation, boolean fadeIn)
    {
        Bitmap imageBitmap = null;
        
        synchronized (ourImageCache)
        {
            imageBitmap = ourImageCache.getImage(getImageCacheName(fullPath, transformation));
        }
        
        synchronized (imageView)
        {
            AssetBitmapLoadTask tag =
                    (AssetBitmapLoadTask) imageView.getTag(R.drawable.default_thumb);
            if (tag != null)
            {
                if (tag.isEqual(imageView, fullPath))
                    return;
                
                tag.cancel(true);
            }
    
            AssetBitmapLoadTask assetBitmapTask = null;
            // On a cache miss a background task loads the image. On a hit the bitmap is applied
            // right away on the calling thread, so this must be called on the UI thread.
            if (imageBitmap == null)
            {
                assetBitmapTask =
                        new AssetBitmapLoadTask(imageView, fullPath, failsafeDrawable, transformation);
                assetBitmapTask.setFadeIn(fadeIn);
                assetBitmapTask.execute();
            }
            else
            {
                if (fadeIn)
                {
                    if (imageView.getDrawable() != null)
                    {
                        Drawable transitionSourceDrawable = imageView.getDrawable();
                        if (imageView.getDrawable().getClass() == TransitionDrawable.class)
                            transitionSourceDrawable = ((TransitionDrawable) imageView.getDrawable()).getDrawable(1);
                        
                        Drawable[] transition = new Drawable[2];
                        transition[0] = transitionSourceDrawable;
                        transition[1] = new BitmapDrawable(MSVApplication.getContext().getResources(), imageBitmap);
                        
                        final TransitionDrawable transitionDrawable = new TransitionDrawable(transition);
                        imageView.setImageDrawable(transitionDrawable);
                        transitionDrawable.startTransition(300);
                    }
                    else
                    {
                        imageView.setImageBitmap(imageBitmap);
                    }
                }
                else
                {
                    imageView.setImageBitmap(imageBitmap);
                }
    
                imageView.setVisibility(ImageView.VISIBLE);
            }
    
            // Stores the new task, or null on a cache hit. The null makes any earlier task that is
            // still running fail its tag check in onPostExecute and drop its result.
            imageView.setTag(R.drawable.default_thumb, assetBitmapTask);
        }
    }

    /**
     * Covers have no fallback image and no transformation, so a cover that is missing or fails to
     * decode ends up shown as a null drawable.
     */
    public void coverImageIntoImageView(ImageView imageView, boolean fadeIn)
    {
        String coverImagePath = 
                String.format("%s/%s_cover%s.jpg", getTrackDirectory(), imageFromSongIdent(songIdent), getRetinaExtention());
        insertImageIntoImageView(coverImagePath, imageView, null, null, fadeIn);
    }

    public Drawable coachDrawable(int coachNum)
    {
        String coachDrawablePath =
                String.format(Locale.ENGLISH, "%s/%s_coach_%d%s.png", getTrackDirectory(), imageFromSongIdent(songIdent), coachNum+1, getRetinaExtention());
        InputStream coachInputStream = getInputStream(coachDrawablePath);
        if (coachInputStream == null)
            return null;
        Drawable drawable = Drawable.createFromStream(coachInputStream, null);
        try
        {
            coachInputStream.close();
        }
        catch (IOException e)
        {
            
        }
        return drawable;
    }
    
    /**
     * Bundled or invalid tracks use a relative asset folder named after the ident; others use the
     * absolute dlc folder. Callers pass the result to getInputStream, which picks the source from
     * that prefix.
     */
    public String getTrackDirectory()
    {
        return isBundled() || !isValid ? songIdent : getDlcPath();
    }
    
    public String getDlcPath()
    {
        return String.format(Locale.ENGLISH, "%s/%s", ourDlcPath, songIdent);
    }
    
    /**
     * Returns an open stream that the caller must close, or null when the file or asset cannot be
     * opened. Any failure to open is reported as null rather than thrown.
     */
    public static InputStream getInputStream(String path)
    {
        InputStream inputStream = null;
        if (path.startsWith(ourDlcPath))
        {
            try
            {
                inputStream = new BufferedInputStream(new FileInputStream(path));
            }
            catch (FileNotFoundException e)
            {
                inputStream = null;
            }
        }
        else
        {
            try 
            {
                inputStream = MSVApplication.getContext().getAssets().open(path);
            }
            catch (IOException e)
            {
            	inputStream = null;
            }
        }
        
        return inputStream;
    }

    /**
     * Tests plain files with File.exists and assets by opening and closing a file descriptor. Any
     * IOException counts as absent.
     */
    private boolean assetExists(String path)
    {
        boolean res = false;
        
        if (path.startsWith(ourDlcPath))
        {
            res = (new File(path)).exists();
        }
        else
        {
            try 
            {
                AssetFileDescriptor fileDescriptor = MSVApplication.getContext().getAssets().openFd(path);
                fileDescriptor.close();
                res = true;
            }
            catch (IOException e)
            {
                res = false;
            }
        }
        
        return res;
    }
    
    /**
     * Image file names use the lowercased ident, with English locale rules so the result does not
     * vary with the device locale.
     */
    public static String imageFromSongIdent(String ident)
    {
        return ident.toLowerCase(Locale.ENGLISH);
    }
    
    /**
     * Replaces everything after the last dot, e.g. "Song/song_cover.jpg" with "png" gives
     * "Song/song_cover.png". The path must contain a dot, because lastIndexOf returns -1 otherwise
     * and substring then throws.
     */
    private static String replaceWithExtension(String path, String ext)
    {
        String finalString = path.substring(0, path.lastIndexOf('.'));
        finalString = finalString + '.' + ext;
        Log.i("RIO", finalString);
        
        return finalString;
    }
}
