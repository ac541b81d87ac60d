/*
 * Wraps a Facebook user for the game. It fetches the profile picture through Volley's ImageLoader,
 * crops it to a circle and remembers the last result. It queries the Graph API for friends who
 * have the app installed, and checks or requests the publish permission on the active Session.
 * Image URLs are built from profileId plus the static cachePreventer, so clearCache changes every
 * later URL and also empties the shared Volley cache. Friend lookups are asynchronous: the handler
 * waits in requestFriendsCallback until the Graph response arrives, and requestNewFacebookFriends
 * compares the result with ids that saveFriendIds stored in preferences.
 */
package com.calranor.dance.JustDance.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.caching.MSVImageCache;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVFacebookProfile {

    /**
     * Gets the Graph ids of friends whose entry reported installed as true; failures arrive as a
     * description string.
     */
    public interface FBRequestFriendsCallback {
        public void onFacebookGetFriendsSuccess(List<String> friends);
        public void onFacebookGetFriendsError(String errorDescription);
    }

    /**
     * Receives the already circle-cropped bitmap on success, or Volley's error on failure.
     */
    public interface FBProfileImageCallback {
        public void onFacebookImageSuccess(Bitmap map);
        public void onFacebookImageError(VolleyError error);
    }

    public interface FBProfileFriendsCallback {
        public void onFacebookGetFriendsSuccess(ArrayList<MSVDancerCardProfile> friends);
        public void onFacebookGetFriendsError(String errorDescription);
    }

    public interface FBProfilePublishPermissionCallback {
        public void onFacebookPublishPermissionCallback();
    }

    private static class FriendsRequest {
        public FBProfileFriendsCallback callback;
        public boolean shouldFetchAvatars;
    }

    /**
     * The last circle-cropped image and the URL it came from; requestProfileImageFromUrl hands
     * back this bitmap directly when asked for the same URL again.
     */
    private Bitmap previousProfileImage;
    private String previousProfileImageUrl;
    /**
     * The Graph friends request in flight; it is set when a request is built.
     */
    private Request pendingFriendsRequest;
    public static int FACEBOOK_AVATAR_INDEX = 0;
    private String profileId;
    private String userName;
    private ArrayList<FriendsRequest> friendsCallbacks;
    /**
     * Handler for the friends request in flight; the Graph callback reads this field rather than a
     * captured variable, and the field is cleared after each response.
     */
    private FBRequestFriendsCallback requestFriendsCallback;
    /**
     * Full id list from the last successful requestNewFacebookFriends, null before that;
     * saveFriendIds persists it.
     */
    private List<String> friendIds;
    /**
     * Random token appended to picture URLs; until clearCache first runs it is null, and
     * String.format then writes the text null into the URL.
     */
    private static String cachePreventer;

    private boolean didFetchAvatars;
    /**
     * While true, requestProfileImageFromUrl returns without calling its callback; the image
     * listener resets it to false.
     */
    private boolean isDownloadingImage;

    public static final String PUBLISH_PERMISSION = "publish_actions";

    //Facebook Key for internal friendslist cache
    public static final String FACEBOOK_CACHED_PROFILE_IDS = "kFacebookCachedProfileIds";

    /**
     * A new token gives every later profileImageUrl a new query string, so neither the Volley
     * cache (also emptied here) nor the previousProfileImageUrl check can return an older picture.
     */
    static public void clearCache() {
        cachePreventer = UUID.randomUUID().toString();
		MSVHttpClient.getInstance().getRequestQueue().getCache().clear();
    }

    public MSVFacebookProfile() {
        previousProfileImageUrl = "";
        pendingFriendsRequest = null;
        isDownloadingImage = false;
    }

    public MSVFacebookProfile(String profileId, String userName) {
        // Runs the no-argument constructor first so the image and request state start out reset.
        this();
        this.profileId = profileId;
        this.userName = userName;
    }

    public void requestProfileImage(final FBProfileImageCallback callback) {
        final String url = profileImageUrl(profileId);
        Log.i("RIO", url);

        requestProfileImageFromUrl(url, callback);
    }

    public void requestProfileImageFromUrl(final String url, final FBProfileImageCallback callback) {
        if (!isDownloadingImage) {
            // Cache hit: the callback runs synchronously on the caller's thread with the stored
            // bitmap, and no network request is made.
            if(url.equals(previousProfileImageUrl) && previousProfileImage != null) {
                Log.d("FBimage", "Returning image from cache");
                callback.onFacebookImageSuccess(previousProfileImage);
            } else {
                ImageLoader imageLoader = MSVHttpClient.getInstance().getImageLoader();
                // Volley's ImageLoader calls onResponse at once with isImmediate true and a null
                // bitmap when the image is not in its memory cache, then again when the download
                // finishes; the null check below skips that first call.
                imageLoader.get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onFacebookImageError(error);
                        isDownloadingImage = false;
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            // Cropping happens before notifying and caching, so the caller,
                            // previousProfileImage and MSVImageCache all hold the circular
                            // version.
                            Bitmap profile = circularBitmap(response.getBitmap());
                            callback.onFacebookImageSuccess(profile);
                            previousProfileImageUrl = url;
                            previousProfileImage = profile;
                            MSVImageCache.getInstance().putImage(url, profile);
                            isDownloadingImage = false;
                        }
                    }
                });
            }
        }
    }
    /**
     * Same download and crop as requestProfileImageFromUrl, but static: it neither reads nor
     * updates previousProfileImage or isDownloadingImage, so each call goes to ImageLoader.
     */
    public static void requestFacebookImageFromUrl(final String url, final FBProfileImageCallback callback) {
        ImageLoader imageLoader = MSVHttpClient.getInstance().getImageLoader();
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onFacebookImageError(error);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    Bitmap profile = circularBitmap(response.getBitmap());
                    callback.onFacebookImageSuccess(profile);
                    MSVImageCache.getInstance().putImage(url, profile);
                }
            }
        });
    }

    public static String profileImageUrl(String profileId) {
        // The profile id fills the path and cachePreventer fills the random query parameter, so a
        // new token gives a URL no cache has seen.
        return String.format("http://graph.facebook.com/v2.2/%s/picture?type=large&random=%s",profileId,cachePreventer);
    }

    public static Bitmap circularBitmap(Bitmap input) {
        // The output is a square with the shorter side; for example, a 200x300 input gives a
        // 200x200 bitmap.
        int outputWidth = Math.min(input.getWidth(), input.getHeight());
        int outputHeight = outputWidth;

        Bitmap output = Bitmap.createBitmap(
                outputWidth,
                outputHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rectSrc = new Rect(0, 0, input.getWidth(), input.getHeight());
        // Centres the unscaled input on the square: for 200x300 this gives (0,-50)-(200,250), so
        // 50 pixels are cut from the top and from the bottom instead of shrinking the image.
        Rect rectDst = new Rect((outputWidth - input.getWidth()) / 2, (outputHeight - input.getHeight()) / 2,
                (input.getWidth() + outputWidth) / 2, (input.getHeight() + outputHeight) / 2);

        paint.setAntiAlias(true);

        // Starts from fully transparent pixels so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);

        // Draw a circle to use as alpha mask
        paint.setColor(0xff424242);
        canvas.drawCircle(outputWidth / 2, outputHeight / 2, outputHeight / 2, paint);


        // SRC_IN keeps the picture only where the circle already set alpha, so the circle's grey
        // is covered and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rectSrc, rectDst, paint);

        return output;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Fetches installed friends and logs which ids are missing from the list saved under
     * FACEBOOK_CACHED_PROFILE_IDS. It then stores and passes on the full list, not only the new
     * ids. Calling saveFriendIds afterwards makes those ids count as known next time.
     */
    public void requestNewFacebookFriends(final FBRequestFriendsCallback completionHandler) {
        requestFacebookFriends(new FBRequestFriendsCallback() {
            @Override
            public void onFacebookGetFriendsSuccess(List<String> friends) {
                List<String> newFacebookFriends = new ArrayList<String>();
                try {
                    MSVPreferences prefs = MSVPreferences.getInstance();
                    // A missing key falls back to an empty array, so every friend counts as new. A
                    // malformed stored value throws JSONException, which is only printed, and the
                    // full list is still delivered.
                    JSONArray facebookFriends = new JSONArray(prefs.optString(MSVFacebookProfile.FACEBOOK_CACHED_PROFILE_IDS, "[]"));


                    for (String friend : friends) {
                        boolean found = false;
                        // Scans every cached id for each friend, so the cost is friends times
                        // cached ids.
                        for (int i = 0; i < facebookFriends.length(); i++) {
                            String fbFriend = facebookFriends.getString(i);
                            if (fbFriend.equals(friend)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            Log.d("FBfriends", "Found new facebook friend");
                            newFacebookFriends.add(friend);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (newFacebookFriends.size() == 0) {
                    Log.d("FBfriends", "No new facebook friends");
                }
                friendIds = friends;

                completionHandler.onFacebookGetFriendsSuccess(friendIds);

            }

            @Override
            public void onFacebookGetFriendsError(String errorDescription) {
                completionHandler.onFacebookGetFriendsError(errorDescription);
            }
        });
    }
    public void saveFriendIds() {
        // Stores the list from the last requestNewFacebookFriends success as a JSON array string,
        // the same format that method parses back.
        JSONArray array = new JSONArray(friendIds);
        MSVPreferences.getInstance().setString(MSVFacebookProfile.FACEBOOK_CACHED_PROFILE_IDS, array.toString());
    }

    public void requestFacebookFriends(final FBRequestFriendsCallback completionHandler)
    {
        Log.d("FBfriends", String.valueOf(completionHandler));
        // Clears any earlier handler first, so a null handler leaves nothing stored and sends no
        // request.
        requestFriendsCallback = null;

        if(completionHandler != null) {

            requestFriendsCallback = completionHandler;
            Bundle params = new Bundle();
            // installed is requested so the response can be narrowed to friends who also use this
            // app.
            params.putString("fields", "id,name,installed");

            // Uses whichever Session is active at call time.
            pendingFriendsRequest = new Request(Session.getActiveSession(), "me/friends", params, HttpMethod.GET);

            pendingFriendsRequest.setCallback(new Request.Callback()
            {
                @Override
                public void onCompleted(Response response) {
                    Log.d("MSVFacebookProfile", "Fetching facebook friends list..");

                    if (response.getError() != null) {
                        notifyErrorCallbacks(response, null);

                    } else {
                        GraphObject obj = response.getGraphObject();
                        List<String> facebookUsers = new ArrayList<String>();

                        try {
                            JSONArray data = obj.getInnerJSONObject().getJSONArray("data");
                            Log.d("FBFriends", "Graph obj: "+data);
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject f = data.getJSONObject(i);
                                // optBoolean yields false when the key is missing, so entries
                                // without installed are dropped.
                                boolean installed = f.optBoolean("installed");
                                if(installed) {
                                    String facebookId = f.getString("id");
                                    facebookUsers.add(facebookId);
                                }
                            }
                            // A later call with a null handler can clear this field before the
                            // response arrives, hence the check.
                            if(requestFriendsCallback != null) {
                                requestFriendsCallback.onFacebookGetFriendsSuccess(facebookUsers);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            notifyErrorCallbacks(null, e.getLocalizedMessage());
                        }

                        // Cleared after every response that had no Graph error, including ones
                        // that failed to parse.
                        requestFriendsCallback = null;

                    }
                }
                private void notifyErrorCallbacks(Response response, String defaultErrorMessage) {
                    requestFriendsCallback = null;
                    pendingFriendsRequest = null;
                }

            });

            Log.d("friends","Requesting friends from facebook");
            // Returns at once; onCompleted runs when the Graph API answers.
            pendingFriendsRequest.executeAsync();
        }
    }

    public static boolean havePublishPermissions() {
        Session session = Session.getActiveSession();
        // Without an open session this reports false even if the permission was granted earlier.
        if (session != null && session.isOpened()) {
            return session.isPermissionGranted(PUBLISH_PERMISSION);
        }
        return false;
    }

    /**
     * Request update permissions for Facebook. That is ability to post stuff on facebook wall.
     * If current permissions include PUBLISH_PERMISSION then callback is called at once.
     * Nothing happens if there is no open session.
     * @param callback Callback called when the request has completed
     */
    public static void requestPublishPermissions(final FBProfilePublishPermissionCallback callback) {
        Session session = Session.getActiveSession();
        if  (session != null && session.isOpened()) {
            if (!havePublishPermissions()) {
                // The dialog is launched from MSVBaseActivity's current activity;
                // SSO_WITH_FALLBACK tries single sign-on first and falls back to dialog login.
                Session.NewPermissionsRequest request=new Session.NewPermissionsRequest(MSVBaseActivity.getActivity(), PUBLISH_PERMISSION);
                request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                // This fires on any completion, whether the user granted, declined or an exception
                // occurred, so callers that need the outcome have to check havePublishPermissions
                // themselves.
                Session.StatusCallback statusCallback = new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        Log.d("publishPermission", "request completed with exception: " + exception);
                        // We should probably check opened permissions here and see if they actually granted permission.
                        // Also, should we differentiate between exception and actual denial?
                        callback.onFacebookPublishPermissionCallback();
                    }
                };
                session.requestNewPublishPermissions(request.setCallback(statusCallback));
            }
            else {
                callback.onFacebookPublishPermissionCallback();
            }
        }
    }

}
