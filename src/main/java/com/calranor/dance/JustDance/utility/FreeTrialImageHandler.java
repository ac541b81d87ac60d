/*
 * Fetches the free-trial popup images from the dynamic startup pages, loads each page's image with
 * the shared Volley image loader, and keeps the last bitmap that arrives for later reads.
 * setFreeTrialURL should run before any load finishes, because its string is the cache key the
 * bitmap is stored under. Each arrival notifies the registered callback, which can then read the
 * image through getFreeTrialBitmap. One shared instance, created lazily, holds this state.
 */
package com.calranor.dance.JustDance.utility;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.calranor.dance.JustDance.caching.MSVImageCache;
import com.calranor.dance.JustDance.dynamicpages.DynamicStartupManager;
import com.calranor.dance.JustDance.dynamicpages.DynamicStartupPage;
import com.calranor.dance.JustDance.interfaces.FreeTrialImageCallback;
import com.calranor.dance.JustDance.network.MSVHttpClient;

import java.util.List;

/**
 *  This class handles the Asynchronous loading of the Free Trial popup image 
 *  using DynamicStartUp
 */
public class FreeTrialImageHandler {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FreeTrialImageHandler instance = null;
    private Bitmap freeTrialBitmap = null;
    private String freeTrialURL;
    private FreeTrialImageCallback imageCallback = null;

    public FreeTrialImageHandler() {

    }

    public static FreeTrialImageHandler getInstance() {
        if (instance == null) {
            instance = new FreeTrialImageHandler();
        }
        return instance;
    }

    public void setFreeTrialImageCallback(FreeTrialImageCallback callback) {
        imageCallback = callback;
    }

    public void setFreeTrialURL(String baseURL){
        // Parameters are appended directly to baseURL, so it must already end where a parameter
        // can follow; for example, base "x?" gives "x?freetrial=true&language=" plus the language
        // code.
        freeTrialURL = baseURL + "freetrial=true&language=" + MSVOasis.getInstance().getLanguageCode();
    }

    public void fetchImageBitmap(){
        DynamicStartupManager.get().requestFreeTrialImages(0, new DynamicStartupManager.OnDynamicPagesListener() {
            @Override
            public void onDynamicPages(List<DynamicStartupPage> dynamicPages) {
                if (!dynamicPages.isEmpty()) {

                    MSVHttpClient httpClient = MSVHttpClient.getInstance();
                    ImageLoader imageLoader = httpClient.getImageLoader();

                    // Each page starts its own image request, so with several pages each
                    // successful response replaces freeTrialBitmap and fires the callback again.
                    for (DynamicStartupPage dynamicStartupPage : dynamicPages) {

                        Log.d("image url", dynamicStartupPage.getImageUrl());

                        imageLoader.get(dynamicStartupPage.getImageUrl(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                // Volley may first answer immediately with a null bitmap on a
                                // cache miss; skipping it waits for the loaded image.
                                if(response.getBitmap() != null) {
                                    freeTrialBitmap = Bitmap.createBitmap(response.getBitmap());

                                    // Put freeTrialBitmap in cache
                                    MSVImageCache.getInstance().putImage(freeTrialURL, response.getBitmap());

                                    // With no callback registered, the bitmap is still stored and
                                    // cached.
                                    if (imageCallback != null){
                                        imageCallback.loadFreeTrialImage();
                                    }
                                }
                            }
                            // Failures are ignored, so no callback fires and the stored bitmap
                            // stays unchanged.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(Throwable cause, String message) {

            }
        });
    }

    /**
     * Null until a non-null image response has arrived.
     */
    public Bitmap getFreeTrialBitmap() {
        return freeTrialBitmap;
    }
}
