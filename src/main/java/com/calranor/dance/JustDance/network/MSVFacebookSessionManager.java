/*
 * Runs a Facebook SDK login and, once the session is open, copies the user's profile into
 * MSVPlayerState. The constructor restores any cached session. open() either fetches the profile
 * right away from a session that is already open, or opens one for read with this object as the
 * status callback. call() reacts to state changes: an opened session leads to fetchProfile(),
 * while a failed login clears the profile and shows an error dialog. The handler is told about
 * pre-execution in open(), about every state change, and about post-execution when the profile
 * request returns.
 */
package com.calranor.dance.JustDance.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MSVFacebookSessionManager implements Session.StatusCallback
{
	private static final String FACEBOOK_APP_CLASS = "com.facebook.katana";
	private static final String FACEBOOK_PROXY_AUTH_ACTIVITY = "com.facebook.katana.ProxyAuth";

	/**
	 * Only open() sets this, and only to true; it is cleared after each profile fetch that returns
	 * a user, so a later login does not rename the player unless asked to again.
	 */
	private boolean shouldOverwritePlayerName;
	private MSVAlertDialog errorDialog;

	private Activity activity;
	private MSVFacebookRequestHandler handler;

	public MSVFacebookSessionManager(Activity activity, MSVFacebookRequestHandler handler)
	{
		this.activity = activity;
		this.handler = handler;

		// Restores a session the SDK saved earlier, if there is one, and makes it the active
		// session that hasCachedSession() and open() read.
		Session activeSession = Session.openActiveSessionFromCache(MSVApplication.getContext());
		Log.d("fbManager", activeSession != null ? "found old session" : "no old session found");
	}

	public boolean hasCachedSession()
	{
		Session activeSession = Session.getActiveSession();
		Log.d("activeSession", activeSession != null ? "YES" : "NO");

		if(activeSession != null)
		{
			Log.d("getState", activeSession.getState().toString());
			Log.d("isClosed", String.valueOf(activeSession.isClosed()));
		}
		
		// True only for an active session that has moved past CREATED and is not closed; a
		// CREATED_TOKEN_LOADED or OPENED session counts, a fresh CREATED one does not.
		return activeSession != null && activeSession.getState() != SessionState.CREATED && !activeSession.isClosed();
	}

	public void open(boolean overwritePlayerName)
	{
		MSVPlayerState player = MSVPlayerState.getInstance();
		// When a profile is already linked, this returns before any handler callback, so no
		// pre/post-execution pair is reported.
		if (player.getFacebookProfile() != null) {
			return;
		}
		
		// Passing false leaves in place any true value still pending from an earlier call.
		if (overwritePlayerName){
			shouldOverwritePlayerName = overwritePlayerName;
		}
		
		handler.onFacebookSessionRequestPreExecution();

		Log.i("Facebook", "opening session with applicationId: " + MSVApplication.getContext().getResources().getString(R.string.facebook_app_id));

		Session activeSession = Session.getActiveSession();

		if(activeSession != null && activeSession.isOpened())
		{
			Log.d("FBSession", "opening cached session");
			fetchProfile();
		}
		else
		{
			Session session;

			// A session whose token was loaded from the cache is reused for the login; any other
			// state gets a new session, built with the app id and made the active one.
			if(activeSession == null || activeSession.getState() != SessionState.CREATED_TOKEN_LOADED)
			{
				session = new Session.Builder(activity).setApplicationId(MSVApplication.getContext().getResources().getString(R.string.facebook_app_id)).build();
				Session.setActiveSession(session);
			}
			else
			{
				session = activeSession;
			}

			final SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
			Log.d("loginBehavior", loginBehavior.name());

			// Results of this request come back through call(). SSO_WITH_FALLBACK tries the
			// installed Facebook app first and falls back to another login path if that fails.
			session.openForRead(new Session.OpenRequest(activity).setCallback(MSVFacebookSessionManager.this).setPermissions("public_profile", "user_birthday", "user_friends").setLoginBehavior(loginBehavior));
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void fetchProfile()
	{
		final Session session = Session.getActiveSession();
		// Post-execution is reported once the me request returns, whether or not it has a user,
		// and does not wait for the friends request.
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
		{
			@Override
			public void onCompleted(final GraphUser user, final Response meResponse)
			{
					Log.i("fetchProfile", meResponse.toString());

					if(user != null)
					{
						//get friends count
						Request request  = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                            @Override
                            public void onCompleted(List<GraphUser> users, Response friendResponse) {
                                Intent profileIntent = new Intent("kNotifGotUserInfo");
                                JSONObject result = new JSONObject();

                                try {
                                    // gender
                                    result.put("gender", user.getProperty("gender").toString().substring(0, 1));

                                    // age
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                    Date birthDate = dateFormat.parse(user.getBirthday());
                                    // Age is in whole years: elapsed milliseconds divided by
                                    // 31557600000 (the length of a 365.25-day year) and truncated,
                                    // so someone born 20 such years plus one day ago gets 20.
                                    int age = (int)((System.currentTimeMillis() - birthDate.getTime()) / 31557600000.0);
                                    result.put("age", age);

                                    // friends count
                                    if (users != null)
                                    {
                                        int friendCount = users.size();
                                        result.put("friends", friendCount);
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                MSVJSONEvent jsonEvent = new MSVJSONEvent("kNotifGotUserInfo", result);
                                profileIntent.putExtra("data", jsonEvent);

                                // sendBroadcastSync runs the matching receivers on this thread
                                // before it returns.
                                LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcastSync(profileIntent);
                            }
                        });
						request.executeAsync();

						// update player state
						MSVPlayerState player = MSVPlayerState.getInstance();
						Log.d("overwrite", String.valueOf(shouldOverwritePlayerName));
						MSVFacebookProfile profile = new MSVFacebookProfile(user.getId(), user.getName());
						player.setFacebookProfile(profile);

						// The id is stored and the hello-recover object sent only when the player
						// has no Facebook id yet, so a returning player does not repeat this step.
						if(TextUtils.isEmpty(player.getFacebookId()))
						{
							player.setFacebookId(user.getId());
							MSVGameConnection.getInstance().send(MSVFuncFactory.createHelloRecoverObject(user.getId()));
						}

						// Renaming replaces the player's name and avatar, pushes them to the
						// server, notifies listeners through "dancercardUpdated", then asks for
						// publish permissions and resumes a delayed share once they are granted.
						if(shouldOverwritePlayerName)
						{

							player.setPlayerName(user.getName());
							player.setAvatar(MSVFacebookProfile.FACEBOOK_AVATAR_INDEX);
							player.sendToServer();

							LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(new Intent("dancercardUpdated"));
							MSVFacebookProfile.requestPublishPermissions(new MSVFacebookProfile.FBProfilePublishPermissionCallback()
							{
								@Override
								public void onFacebookPublishPermissionCallback()
								{
									MSVBaseActivity.getActivity().processDelayedFacebookShare();
								}
							});
						}
						
						shouldOverwritePlayerName = false;

						handler.onFacebookSessionRequestPostExecution();
					}
					else
						handler.onFacebookSessionRequestPostExecution();
			}
		});

		request.executeAsync();
	}

	@Override
	public void call(Session session, SessionState sessionState, Exception exception)
	{
		Log.d("Facebook", "sessionState: " + sessionState);

		// Every state change reaches the handler first; states other than opened or login-failed
		// get nothing beyond this update.
		handler.onFacebookSessionRequestStateUpdate(sessionState);

		if(session.isOpened())
		{
			Log.d("Facebook", "fetching facebook profile");
			fetchProfile();
		}
		else if(session.getState() == SessionState.CLOSED_LOGIN_FAILED)
		{
            //reset fb state.
            MSVPlayerState.getInstance().setFacebookProfile(null);

            // The profile was cleared just above, so a later open() is not stopped early; the
            // dialog is kept in errorDialog so that dismissOpenDialogs() can close it.
            errorDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
            errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("FB_SignIn_Canceled"));
            errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));
            errorDialog.show();
		}
	}

	public interface MSVFacebookRequestHandler
	{
		void onFacebookSessionRequestPreExecution();

		void onFacebookSessionRequestPostExecution();

		void onFacebookSessionRequestStateUpdate(final SessionState sessionState);
	}

	public void dismissOpenDialogs()
	{
		// Does nothing when no dialog is held, and clearing the field turns repeat calls into
		// no-ops.
		if(errorDialog != null)
		{
			errorDialog.dismiss();
			errorDialog = null;
		}
	}
}
