/*
 * Lazily built singleton that shares one Volley request queue and an ImageLoader. The loader's
 * cache is a BitmapLruImageCache sized 5 * 1024 * 1024 = 5,242,880, and both objects are created
 * from the application context.
 */
package com.calranor.dance.JustDance.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.caching.BitmapLruImageCache;

public class MSVHttpClient {

	private static MSVHttpClient instance;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private BitmapLruImageCache imageCache;
	
	public MSVHttpClient() {
		imageCache = new BitmapLruImageCache(5 * 1024 * 1024);
		Context context = MSVApplication.getContext();
		requestQueue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(requestQueue, imageCache);
	}
	
	public static MSVHttpClient getInstance() {
		if (instance == null) {
			instance = new MSVHttpClient();
		}
		return instance;
	}
	
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
