/*
 * Builds localized server URLs, fetches a JSON array of startup pages through the shared Volley
 * request queue, and turns each entry into a DynamicStartupPage that it hands to an
 * OnDynamicPagesListener. Call setBaseUrl before either request method, because both append onto
 * the stored base, and an unset base would appear as the text null. The free-trial variant also
 * passes its URL and each page's audience, session and played data into FreeTrialManager as it
 * parses. Both request methods return at once, and results arrive later through the listener's
 * onDynamicPages or onError.
 */
package com.calranor.dance.JustDance.dynamicpages;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.network.MSVJsonArrayRequest;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton responsible for managing HTTP communications with dynamic startup pages.
 */
public class DynamicStartupManager {
    private static final String TAG = DynamicStartupManager.class.getName();
    /**
     * Created eagerly when the class loads, so get never returns null and needs no locking.
     */
    private static final DynamicStartupManager INSTANCE = new DynamicStartupManager();

    //<editor-fold desc="Constants">
    private static final String PARAM_WIDTH = "width=";
    private static final String PARAM_LANG = "language=";

    /**
     * JSON keys read from each page object in the server response.
     */
    public static final String ID = "id";
    public static final String IMAGES = "images";

    public static final String PLAYED = "played";
    public static final String SESSION = "session";
    //</editor-fold>

    private String baseUrl;

    private DynamicStartupManager() {
    }

    public static DynamicStartupManager get() {
        return INSTANCE;
    }


    /**
     * Set the base URL that contains all parameters for the dynamic content to be requested from server.
     *
     * @param baseUrl The base URL
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    /**
     * Initiate an HTTP request to the online server.
     *
     * @param pageWidth The page width (not height)
     * @param listener  The listener that will respond to the request.
     */
    public void requestDynamicStartupPages(int pageWidth, final OnDynamicPagesListener listener) {

        // Uses the language of the device's default locale, without the country.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Example: base "B", language "fr" and width 1080 give "B?language=fr&width=1080".
        String url = baseUrl + "?"
                + PARAM_LANG + lang + "&"
                + PARAM_WIDTH + pageWidth;

        MSVJsonArrayRequest request = new MSVJsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("dynamic response", response.toString());

                List<DynamicStartupPage> dynamicPages = new ArrayList<>();

                int responses = response.length();
                for (int i = 0; i < responses; i++) {
                    // Entries that are not JSON objects yield null and are skipped without a log.
                    JSONObject page = response.optJSONObject(i);
                    if (page != null) {
                        // optString yields an empty string when "id" is absent, so a page can be
                        // built with an empty id.
                        String id = page.optString(DynamicStartupManager.ID);
                        JSONArray imagesArray = page.optJSONArray(DynamicStartupManager.IMAGES);
                        if (imagesArray != null && imagesArray.length() > 0) {
                            // Only the first image of each page is used; any further images are
                            // ignored.
                            JSONObject imageObject = imagesArray.optJSONObject(0);
                            if (imageObject != null) {
                                // A missing "url" key gives an empty string, and the page is still
                                // added to the list.
                                String imageUrl = imageObject.optString("url");
                                DynamicStartupPage dynamicPage = new DynamicStartupPage(id, imageUrl);
                                dynamicPages.add(dynamicPage);
                            } else {
                                Log.w(TAG, "Dynamic page with id[" + id + "] is missing image-url");
                            }
                        } else {
                            Log.w(TAG, "Dynamic page with id[" + id + "] is missing images-array");
                        }
                    }
                }

                // Called even when no entry was usable, so the listener may receive an empty list.
                if (listener != null) {
                    listener.onDynamicPages(dynamicPages);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                if (listener != null) {
                    // Either argument may be null, since a VolleyError need not carry a cause or a
                    // message.
                    listener.onError(error.getCause(), error.getLocalizedMessage());
                }
            }
        });

        // Volley takes higher-priority requests from its queue ahead of normal ones.
        request.setPriority(Request.Priority.HIGH);

        // Adding the request to the queue starts it asynchronously; this method returns before any
        // callback runs.
        MSVHttpClient.getInstance().getRequestQueue().add(request);
    }

    /**
     * Initiate an HTTP request to the online server.
     *
     * @param pageWidth The page width (not height)
     * @param listener  The listener that will respond to the request.
     */
    public void requestFreeTrialImages(int pageWidth, final OnDynamicPagesListener listener) {

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // The language code here comes from MSVOasis, not from the device locale.
        String url = baseUrl + "freetrial=true" + "&"
                + PARAM_LANG + MSVOasis.getInstance().getLanguageCode();
        Log.d("xyz", url);
        // Stored before the request is sent, so FreeTrialManager holds the URL even if the request
        // fails.
        FreeTrialManager.getInstance().setFreeTrialUrl(url);
        MSVJsonArrayRequest request = new MSVJsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("dynamic response", response.toString());

                List<DynamicStartupPage> dynamicPages = new ArrayList<>();

                int responses = response.length();
                // An empty array turns the free trial off, and the listener is not called at all.
                if (responses == 0) {
                    FreeTrialManager.getInstance().setFreeTrialStatus(false);
                } else {
                    for (int i = 0; i < responses; i++) {
                        JSONObject page = response.optJSONObject(i);
                        if (page != null) {
                            String id = page.optString(DynamicStartupManager.ID);
                            String audienceType = page.optString("audience");
                            // Each page's audience, session and played values go to
                            // FreeTrialManager in array order, before its images are checked, so
                            // pages without images still affect the free-trial state.
                            FreeTrialManager.getInstance().setFreeTrialBasedOnAudience(audienceType);

                            JSONArray sessionArray = page.optJSONArray(DynamicStartupManager.SESSION);
                            // optJSONArray returns null when the key is missing or is not an
                            // array, and that null is passed on as is.
                            FreeTrialManager.getInstance().populateSessionArray(sessionArray);

                            JSONArray mapsPlayedArray = page.optJSONArray(DynamicStartupManager.PLAYED);
                            FreeTrialManager.getInstance().populateMapsPlayedArray(mapsPlayedArray);
                            JSONArray imagesArray = page.optJSONArray(DynamicStartupManager.IMAGES);
                            if (imagesArray != null && imagesArray.length() > 0) {
                                JSONObject imageObject = imagesArray.optJSONObject(0);
                                if (imageObject != null) {
                                    String imageUrl = imageObject.optString("url");
                                    DynamicStartupPage dynamicPage = new DynamicStartupPage(id, imageUrl);
                                    dynamicPages.add(dynamicPage);
                                } else {
                                    Log.w(TAG, "Dynamic page with id[" + id + "] is missing image-url");
                                }
                            } else {
                                Log.w(TAG, "Dynamic page with id[" + id + "] is missing images-array");
                            }
                        }
                    }

                    // Reached only for a non-empty array; the list may still be empty if no entry
                    // had a usable image.
                    if (listener != null) {
                        listener.onDynamicPages(dynamicPages);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                if (listener != null) {
                    listener.onError(error.getCause(), error.getLocalizedMessage());
                }
            }
        });

        request.setPriority(Request.Priority.HIGH);

        MSVHttpClient.getInstance().getRequestQueue().add(request);
    }

    /**
     * Callback for both request methods; a completed request triggers either the response path or
     * the error path, and an empty free-trial response calls neither method.
     */
    public interface OnDynamicPagesListener {

        /**
         * Called when the dynamic pages have been received from the server.
         *
         * @param dynamicPages The web-pages
         */
        void onDynamicPages(List<DynamicStartupPage> dynamicPages);


        /**
         * Called when initiating communications failed.
         *
         * @param cause The throwable
         * @param error The localized error message
         */
        void onError(Throwable cause, String error);
    }

}
