/*
 * Holds bitmaps in one BitmapLruImageCache built with MAX_SIZE and shares it through a lazily
 * created instance; putImage and getImage pass straight through to that cache by string key.
 */
package com.calranor.mobilerio.caching;

import android.graphics.Bitmap;

public class MSVImageCache {
	private static final int MAX_SIZE = 5*1024*1024;
	private static MSVImageCache instance = null;

	private BitmapLruImageCache cache = new BitmapLruImageCache(MAX_SIZE);

	public MSVImageCache(){
	}
	
	public MSVImageCache(int size){
	}
	
	public static MSVImageCache getInstance() {
		if(instance == null) {
			instance = new MSVImageCache();
		}
		return instance;
	}
	
	public void putImage(String key, Bitmap bitmap){
		cache.putBitmap(key, bitmap);
	}
	
	public Bitmap getImage(String key){
		return cache.getBitmap(key);
	}
	
}
