package com.calranor.mobilerio.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.caching.BitmapLruImageCache;

/*
 * This class handles HTTP connection requests via Volley.
 */
public class MSVHttpClient {

    /* Instance of the this class */
    private static MSVHttpClient instance;

    /* The ImageLoader and RequestQueue instances. */
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    private BitmapLruImageCache imageCache;

    /* 
     * The default cache size in Bytes - 5Mb.
     * This is used by the BitmapLruImageCache class.
     */
    private static final int DEFAULT_CACHE_SIZE = (int) (1024*1024*5);
    
    /*
     * A constructor that gets a context, 
     * that is then used to create a new RequestQueue using
     * Volley's Volley class.  A new ImageLoader is created, 
     * providing it with a RequestQueue and an ImageLoader.ImageCache 
     * instance. A BitmapLruImageCache is used here, but any ImageCache 
     * implementation can be used.   
     */
    public MSVHttpClient(){
        // The queue and image cache live as long as this singleton, created on the first
        // getInstance call.
        Context context = MSVApplication.getContext();
        // 1024 * 1024 * 5 = 5,242,880 bytes of bitmap cache.
        imageCache     = new BitmapLruImageCache(DEFAULT_CACHE_SIZE);
        requestQueue   = Volley.newRequestQueue(context);
        imageLoader    = new ImageLoader(requestQueue, imageCache);
    }
    
    /*
     * This singleton technique ensures there is always at least one instance of
     * the the class.
     * @return The service instance.
     */
    public static MSVHttpClient getInstance(){
        if (instance == null) {
            instance = new MSVHttpClient();
        }
        return instance;
    }
    
    /*
     * @return RequestQueue - The Instance of the RequestQueue.
     */
    public RequestQueue getRequestQueue(){
        return requestQueue;
    }
    
    /*
     * @return ImageLoader - The Instance of the ImageLoader.
     */
    public ImageLoader getImageLoader(){
        return imageLoader;
    }
}
