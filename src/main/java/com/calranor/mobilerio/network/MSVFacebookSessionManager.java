/*
 * Signs the player in to Facebook through the Facebook Android SDK session API and copies the
 * resulting user data into the shared player state. open() starts a login, or goes straight to the
 * profile request when the active session is already open. The SDK reports each login state change
 * to call(), which runs fetchProfile() once the session opens. The profile callback broadcasts
 * gender and age, stores the profile and can overwrite the player's name and avatar. The caller's
 * handler is told when a request starts, when the login state changes and when the profile request
 * ends.
 */
package com.calranor.mobilerio.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MSVFacebookSessionManager implements Session.StatusCallback {
    /**
     * Package and activity class used only to probe whether the Facebook app can handle single
     * sign-on on this device.
     */
    private static final String FACEBOOK_APP_CLASS = "com.facebook.katana";
    private static final String FACEBOOK_PROXY_AUTH_ACTIVITY = "com.facebook.katana.ProxyAuth";
    /**
     * Receives the pre-execution, state-update and post-execution callbacks; the activity is the
     * one used to build and open sessions.
     */
    private MSVFacebookRequestHandler handler;
    private Activity activity;

    /**
     * Picks how the SDK signs in. If the ProxyAuth activity does not resolve, the result is
     * SUPPRESS_SSO. If it resolves but the package declares no provider whose name ends in
     * ".PlatformProvider", the result is also SUPPRESS_SSO. Otherwise the default
     * SSO_WITH_FALLBACK is kept.
     */
    public static SessionLoginBehavior getLoginBehavior() {
        SessionLoginBehavior res = SessionLoginBehavior.SSO_WITH_FALLBACK;
        Intent intent = new Intent().setClassName(FACEBOOK_APP_CLASS, FACEBOOK_PROXY_AUTH_ACTIVITY);
        try {
            ResolveInfo resolveInfo = MSVApplication.getContext().getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo != null) {
                PackageManager pm = MSVApplication.getContext().getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_PROVIDERS);

                boolean havePlatformProv = false;
                // A package that declares no content providers leaves this array null, which
                // counts as having no platform provider.
                if (packageInfo.providers != null) {
                    for (ProviderInfo pi : packageInfo.providers) {
                        if (pi.name.endsWith(".PlatformProvider"))
                            havePlatformProv = true;
                    }
                }
                Log.d("havePlatformProv", String.valueOf(havePlatformProv));
                if (!havePlatformProv) {
                    res = SessionLoginBehavior.SUPPRESS_SSO;
                }
            } else {
                Log.d("resolveInfo", "was null, returning SUPPRESS_SSO");
                res = SessionLoginBehavior.SUPPRESS_SSO;
            }
        } catch (PackageManager.NameNotFoundException e) {
            res = SessionLoginBehavior.SSO_WITH_FALLBACK;
        }
        return res;
    }

    /**
     * Set by open() and read by the profile callback, which may run later on the SDK's thread; it
     * is cleared after each user object arrives.
     */
    private boolean shouldOverwritePlayerName;

    /**
     * onFacebookSessionRequestPreExecution fires when open() starts work. The state update fires
     * on every login state change. Post-execution fires when the profile request completes,
     * whether or not a user came back.
     */
    public static interface MSVFacebookRequestHandler {
        void onFacebookSessionRequestStateUpdate(SessionState sessionState);

        void onFacebookSessionRequestPreExecution();

        void onFacebookSessionRequestPostExecution();
    }

    /**
     * The session restored from the SDK's token cache is only used for the log line. The other
     * methods always read Session.getActiveSession() instead.
     */
    public MSVFacebookSessionManager(Activity activity, MSVFacebookRequestHandler aHandler) {
        this.activity = activity;
        handler = aHandler;
        Session cachedSession = Session.openActiveSessionFromCache(MSVApplication.getContext());
        Log.d("fbManager", cachedSession != null ? "found old session"
                : "no old session found");
    }


    /**
     * True only for a session past CREATED that is not closed, such as one with a loaded token or
     * an open one. A session that was built but never given a token returns false.
     */
    public boolean hasCachedSession() {
        Session activeSession = Session.getActiveSession();
        Log.d("activeSession", activeSession != null ? "YES" : "NO");
        if (activeSession != null) {
            Log.d("getState", activeSession.getState().toString());
            Log.d("isClosed", String.valueOf(activeSession.isClosed()));
        }

        return (activeSession != null
                && activeSession.getState() != SessionState.CREATED
                && !activeSession.isClosed());
    }

    /**
     * Does nothing once a Facebook profile is stored, so repeated calls after sign-in neither log
     * in again nor refetch.
     */
    public void open(boolean overwritePlayerName) {
        if (MSVPlayerState.getInstance().getFacebookProfile() == null) {

            // This can only raise the flag; passing false leaves an earlier true in place until
            // the next user object clears it.
            if (overwritePlayerName) {
                this.shouldOverwritePlayerName = overwritePlayerName;
            }

            handler.onFacebookSessionRequestPreExecution();

            Log.i("Facebook", "opening session with applicationId: " + MSVApplication.getContext().getResources().getString(R.string.facebook_app_id));
            Session session = Session.getActiveSession();
            // An already open session skips login and requests the profile at once.
            if (session != null && session.isOpened()) {
                //Load the existing session
                Log.d("FBSession", "opening cached session");
                fetchProfile();
            } else {
                // A session in CREATED_TOKEN_LOADED already holds a cached token and is reused.
                // Any other session, or no session at all, is replaced by a new active session
                // built for the configured app id.
                if (session == null || session.getState() != SessionState.CREATED_TOKEN_LOADED) {
                    session = new Session.Builder(activity)
                            .setApplicationId(MSVApplication.getContext().getResources().getString(R.string.facebook_app_id)).build();
                    Session.setActiveSession(session);
                }
                SessionLoginBehavior loginBehavior = getLoginBehavior();
                Log.d("loginBehavior", loginBehavior.name());
                // Registering this object as the callback routes every login state change into
                // call().
                session.openForRead(new Session.OpenRequest(activity)
                        .setCallback(this)
                        .setPermissions("basic_info", "user_birthday")
                        .setLoginBehavior(loginBehavior)
                );
            }
        }
    }

    /**
     * Sends an asynchronous Graph "me" request on the active session. The callback fills in the
     * player state and ends with the post-execution callback on both branches.
     */
    @SuppressLint("SimpleDateFormat")
    private void fetchProfile() {
        Session session = Session.getActiveSession();
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            // callback after Graph API response with user object
            @Override
            public void onCompleted(GraphUser user, Response response) {
                Log.i("fetchProfile", response.toString());
                if (user != null) {
                    Intent intent = new Intent("kNotifGotUserInfo");
                    JSONObject data = new JSONObject();
                    try {
                        // The first letter of the gender property is kept, e.g. "female" becomes
                        // "f". If gender is missing or the birthday does not parse as MM/dd/yyyy,
                        // the exception jumps past the rest of this block. The event then goes out
                        // without age, or with neither key.
                        data.put("gender", user.getProperty("gender").toString().substring(0, 1));
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        Date bday = dateFormat.parse(user.getBirthday());
                        // Elapsed milliseconds divided by the length of a 365.25-day year, then
                        // truncated. For example, a span of 31,557,600,000 × 24.9 ms gives 24.9,
                        // so the age is 24.
                        double timeDiffInYears = (System.currentTimeMillis() - bday.getTime()) / (1000.0 * 60.0 * 60.0 * 24.0 * 365.25);
                        int age = (int) timeDiffInYears;
                        data.put("age", age);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MSVJSONEvent jsonEvent = new MSVJSONEvent("kNotifGotUserInfo", data);
                    intent.putExtra(MSVApplication.PARCELABLE_DATA, jsonEvent);

                    // The synchronous send runs the local receivers before this method goes on.
                    // They see the user info before the profile is stored in the player state.
                    LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcastSync(intent);

                    MSVPlayerState playerState = MSVPlayerState.getInstance();
                    Log.d("overwrite", String.valueOf(shouldOverwritePlayerName));
                    MSVFacebookProfile profile = new MSVFacebookProfile(user.getId(), user.getName());
                    playerState.setFacebookProfile(profile);
                    // The overwrite path pushes the Facebook name and avatar to the server and
                    // broadcasts dancercardUpdated. It then asks for publish permissions, and any
                    // delayed share runs from that permission callback.
                    if (shouldOverwritePlayerName) {
                        playerState.setPlayerName(user.getName());
                        playerState.setAvatarNumber(MSVFacebookProfile.FACEBOOK_AVATAR_INDEX);
                        playerState.sendToServer();

                        LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(new Intent("dancercardUpdated"));

                        MSVFacebookProfile.requestPublishPermissions(new MSVFacebookProfile.FBProfilePublishPermissionCallback() {
                            @Override
                            public void onFacebookPublishPermissionCallback() {
                                MSVBaseActivity.getActivity().processDelayedFacebookShare();
                            }
                        });
                    }
                    // Cleared so that a later profile fetch does not overwrite the name again
                    // unless open(true) is called again.
                    shouldOverwritePlayerName = false;
                    profile.requestFriendsWithAvatar(false, MSVFlurryManager.getInstance());
                    // Post-execution is reached here, and also below when no user object came
                    // back.
                    handler.onFacebookSessionRequestPostExecution();
                } else {
                    handler.onFacebookSessionRequestPostExecution();
                }
            }
        });

        request.executeAsync();
    }

    /*
     * Callback for Facebook authentication.
     */
    @Override
    public void call(final Session session, SessionState state, Exception exception) {
        Log.d("Facebook", "sessionState: " + state);
        // The handler hears every state, including intermediate ones, before this method reacts to
        // opened or failed sessions.
        handler.onFacebookSessionRequestStateUpdate(state);

        if (session.isOpened()) {
            Log.d("Facebook", "fetching facebook profile");
            fetchProfile();
        } else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
            // A failed login clears any stored profile, so a later open() will try again. The
            // dialog is kept in errorDialog so dismissOpenDialogs() can close it.
            MSVPlayerState.getInstance().setFacebookProfile(null);
            errorDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
            errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("FB_SignIn_Canceled"));
            errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));
            errorDialog.show();
        }
    }

    /**
     * The most recent login-failure dialog; a new failure replaces the reference without
     * dismissing the old dialog.
     */
    private MSVAlertDialog errorDialog;

    /**
     * Closes the stored failure dialog and drops the reference, so a second call does nothing.
     */
    public void dismissOpenDialogs() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }
}
