/*
 * Process-wide, size-bounded store of bitmaps by string key, wrapping a least-recently-used bitmap
 * cache behind synchronized get and put.
 */
package com.calranor.dance.JustDance.caching;

import android.graphics.Bitmap;

public class MSVImageCache
{
    private static MSVImageCache instance = null;
    private BitmapLruImageCache cache;

    public MSVImageCache()
    {
        // Uses one eighth of the heap limit; for example, a 64 MB heap gives 8,388,608 bytes.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        cache = new BitmapLruImageCache(cacheSize);
    }

    public MSVImageCache(int sizeInBytes)
    {
        cache = new BitmapLruImageCache(sizeInBytes);
    }

    /**
     * Lazily creates one shared instance with the default size on first call.
     */
    public static MSVImageCache getInstance()
    {
        if(instance == null)
            instance = new MSVImageCache();
        return instance;
    }

    public synchronized void putImage(String key, Bitmap image)
    {
        cache.putBitmap(key, image);
    }

    public synchronized Bitmap getImage(String key)
    {
        return cache.getBitmap(key);
    }
}
