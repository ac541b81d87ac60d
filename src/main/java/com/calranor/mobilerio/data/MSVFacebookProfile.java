/*
 * Holds one Facebook user's id and name, loads their profile picture as a circular bitmap, and
 * gathers the friends who have the app along with their avatars and per-song high scores. Friends
 * come from the Graph API me/friends call. Avatars and high scores come from the game server: a
 * message goes out through MSVGameConnection, and the answer arrives as a local broadcast handled
 * by a receiver registered just before the send. Friend callers queue in friendsCallbacks so one
 * Graph request and one avatar request serve them all. High score callers queue in
 * highscoreRequests and are matched to answers by requestId.
 */
package com.calranor.mobilerio.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.caching.MSVImageCache;
import com.calranor.mobilerio.network.MSVFacebookSessionManager;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVHttpClient;
import com.calranor.mobilerio.network.MSVJSONEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVFacebookProfile {

	/** Facebook publish permission */
	public static final String PUBLISH_PERMISSION = "publish_stream";
	
	/**
	 * Friends with the app installed, set from the Graph response; null until that first succeeds,
	 * then reused by later friend requests.
	 */
	private ArrayList<MSVDancerCardProfile> friends;

	private String profileId;

	private String userName;

	/**
	 * Avatar number that stands for the Facebook picture rather than a numbered avatar.
	 */
	public static int FACEBOOK_AVATAR_INDEX = 0;

	/**
	 * Set once the server's avatar answer has been handled; callers that want avatars are served
	 * from the cached list only after this.
	 */
	private boolean didFetchAvatars = false;

	/**
	 * Friend callers waiting for the Graph response or the avatar answer; created lazily and
	 * emptied once they are answered or failed.
	 */
	private ArrayList<FriendsRequest> friendsCallbacks;

	/**
	 * One-entry image cache: the last URL that loaded and its circular bitmap.
	 */
	private String previousProfileImageUrl = "";

	private Bitmap previousProfileImage;

	/**
	 * Random text put into picture URLs; a new value after clearCache makes every URL new, so
	 * earlier cached responses are missed.
	 */
	private static String cachePreventer;

	/**
	 * Outstanding high score calls; the broadcast receiver stays registered while this holds at
	 * least one entry.
	 */
	private ArrayList<HighscoreRequest> highscoreRequests;

	/**
	 * The in-flight Graph friends request; while it is set, new friend callers only join the
	 * queue.
	 */
	private Request pendingFriendsRequest = null;

	/**
	 * Changing the token alters every later profileImageUrl, and the Volley cache is cleared as
	 * well, so pictures are fetched again.
	 */
	public static void clearCache() {
		cachePreventer = UUID.randomUUID().toString();
		MSVHttpClient.getInstance().getRequestQueue().getCache().clear();
	}

	/**
	 * Handles the server's avatars broadcast: applies each friend's avatar, marks avatars as
	 * fetched, unregisters itself, then answers every queued friends caller with the shared list.
	 */
	private BroadcastReceiver onAvatars = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				MSVJSONEvent event = (MSVJSONEvent) intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
				JSONObject data = event.getJSONObject();
				JSONArray avatars = data.getJSONArray("avatars");

				for (int i = 0; i < avatars.length(); i++) {
					JSONObject avatar = avatars.getJSONObject(i);
					String friendId = avatar.getString("facebookId");
					String avatarIdent = avatar.getString("avatar");

					// Ids missing from the lookup are skipped.
					MSVDancerCardProfile player = friendsIdLookup.get(friendId);
					// "avatar" is an avatar number as a string, or a profile image URL for a
					// Facebook avatar, which optInt reads as the Facebook index (as MSVPlayerScoreResult does).
					if (player != null) {
						player.setAvatarNumber(avatar.optInt("avatar", FACEBOOK_AVATAR_INDEX));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Set even when parsing failed, so callers still get the list with whatever avatars
			// were applied.
			didFetchAvatars = true;

			LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
			// fetchFriendAvatars registers this receiver again before each send.
			bManager.unregisterReceiver(this);

			for (int i = 0; i < friendsCallbacks.size(); i++) {
				FriendsRequest r = friendsCallbacks.get(i);
				r.callback.onFacebookGetFriendsSuccess(friends);
			}

			synchronized (friendsCallbacks) {
				friendsCallbacks.clear();
			}
			// Clearing the pending request lets a later friends call start a new Graph request.
			pendingFriendsRequest = null;
		}
	};

	/**
	 * Friend id to profile, rebuilt with each Graph response; both receivers use it to route
	 * server data to the right friend.
	 */
	private HashMap<String, MSVDancerCardProfile> friendsIdLookup;

	/**
	 * One outstanding high score call: the id that matches it to the server's answer, the songs
	 * asked for, and who to tell.
	 */
	private static class HighscoreRequest {
		public int requestId = -1;
		public ArrayList<String> songIdents;
		public FBProfileHighscoresCallback callback;
	}

	/**
	 * Handles friendsHighscores broadcasts for every outstanding request; the requestId in the
	 * payload picks which caller is answered.
	 */
	private BroadcastReceiver onFriendsHighscores = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			JSONArray scoresJson;

			int requestId;
			try {
				MSVJSONEvent event = (MSVJSONEvent) intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
				JSONObject data = event.getJSONObject();
				requestId = data.getInt("requestId");
				scoresJson = data.getJSONArray("scores");

			} catch (JSONException e) {
				e.printStackTrace();
				// Without a readable requestId no caller can be matched, so the broadcast is
				// dropped.
				return;
			}
			HighscoreRequest request = null;

			Log.d("requestId", String.valueOf(requestId));
			synchronized (highscoreRequests) {
				for (HighscoreRequest r : highscoreRequests) {
					Log.d("r", String.valueOf(r.requestId));

					if (r.requestId == requestId) {
						request = r;
						// Removing inside the for-each works here only because the loop breaks
						// straight after.
						highscoreRequests.remove(request);
						break;
					}
				}
				// The receiver stays registered until the last outstanding request is matched; the
				// next request registers it again.
				if (highscoreRequests.size() == 0) {
					LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
					bManager.unregisterReceiver(this);
				}
			}

			if (request == null) {
				Log.w(MSVApplication.APP_LOG_TAG, String.format(Locale.ENGLISH, "Unknown requestId for friendsHighscores: %d", requestId));
			} else {

				try {
					for (int i = 0; i < scoresJson.length(); i++) {
						JSONObject friendsScore = scoresJson.getJSONObject(i);

						String friendId = friendsScore.getString("facebookId");
						MSVDancerCardProfile friend = friendsIdLookup.get(friendId);
						// Scores for ids not in the lookup are logged and skipped; the remaining
						// friends still get theirs.
						if (friend == null) {
							Log.w(MSVApplication.APP_LOG_TAG, String.format(Locale.ENGLISH, "Got an unknown friendId: %s", friendId));
						}

						JSONArray scores = friendsScore.getJSONArray("highscores");
						for (int j = 0; j < scores.length(); j++) {
							JSONObject scoreEntry = scores.getJSONObject(j);
							String song = scoreEntry.getString("song");
							int score = scoreEntry.getInt("score");
							if (friend != null) {
								friend.setHighscore(song, score);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reports no error even if the scores JSON failed partway; the song list is echoed
				// back so the caller knows which set was filled.
				request.callback.onFriendsHighscoresResult(requestId, request.songIdents, null);
			}
		}
	};

	public MSVFacebookProfile() {

	}

	public MSVFacebookProfile(String profId, String userName) {
		profileId = profId;
		this.userName = userName;
	}

	/**
	 * Builds the Graph picture URL for this profile's id and loads it.
	 */
	public void requestProfileImage(FBProfileImageCallback callback) {
		String profileUrl = profileImageUrl(profileId);
		Log.i("RIO", profileUrl);
		requestProfileImageFromUrl(profileUrl, callback);
	}

	/**
	 * Answers at once from the one-entry cache when the URL matches the last one loaded; otherwise
	 * loads through Volley and crops the result to a circle.
	 */
	public void requestProfileImageFromUrl(String profileUrl, final FBProfileImageCallback callback) {

		if (profileUrl.equals(previousProfileImageUrl) && previousProfileImage != null) {
			Log.d("FBimage", "Returning image from cache");
			callback.onFacebookImageSuccess(previousProfileImage);
		} else {
			ImageLoader imageLoader = MSVHttpClient.getInstance().getImageLoader();

			final String localUrl = profileUrl;
			imageLoader.get(profileUrl, new ImageLoader.ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					callback.onFacebookImageError(error);
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley's ImageLoader can call onResponse with no bitmap while a load is
					// still running; only a call with a bitmap reaches the callback and updates
					// both caches.
					if (response.getBitmap() != null) {
						Bitmap circularBitmap = circularBitmap(response.getBitmap());

						callback.onFacebookImageSuccess(circularBitmap);
						previousProfileImageUrl = localUrl;
						previousProfileImage = circularBitmap;
						MSVImageCache.getInstance().putImage(localUrl, circularBitmap);
						
					}
				}
			});
		}

	}

	/**
	 * Graph picture endpoint at the large size; until clearCache first runs, cachePreventer is
	 * null and String.format writes it as the text null.
	 */
	public static String profileImageUrl(String profileId) {
		return String.format("http://graph.facebook.com/%s/picture?type=large&random=%s", profileId, cachePreventer);
	}

	/**
	 * Draws the picture centred in a square as wide as its shorter side and keeps only the part
	 * inside the inscribed circle.
	 */
	public static Bitmap circularBitmap(Bitmap bitmap) {
		int smallestSide = Math.min(bitmap.getWidth(), bitmap.getHeight());

		Bitmap output = Bitmap.createBitmap(smallestSide, smallestSide, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Centres the full source in the square, letting the longer side hang off both edges: a
		// 200x100 picture gives smallestSide 100 and dst (-50, 0, 150, 100), so the middle 100
		// columns show.
		final Rect dst = new Rect((smallestSide - bitmap.getWidth()) / 2, (smallestSide - bitmap.getHeight()) / 2, (bitmap.getWidth() + smallestSide) / 2, (bitmap.getHeight() + smallestSide) / 2);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(smallestSide / 2, smallestSide / 2, smallestSide / 2, paint);
		// SRC_IN keeps source pixels only where the circle was painted, so everything outside it
		// stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);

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
	 * A queued friends caller and whether it needs avatars before being answered.
	 */
	private static class FriendsRequest {
		public boolean shouldFetchAvatars;
		public FBProfileFriendsCallback callback;
	}

	/**
	 * Answers from the cached list when it can; otherwise queues the caller and starts only the
	 * missing work: an avatar fetch when friends are loaded, or a Graph request when none is
	 * running.
	 */
	public void requestFriendsWithAvatar(final boolean shouldFetchAvatars, final FBProfileFriendsCallback callback) {

		Log.d("FBfriends", String.valueOf(callback));
		// A null callback does nothing, not even start a fetch.
		if (callback == null)
			return;

		// With friends loaded but didFetchAvatars false, a caller that wants avatars goes to the
		// queue while one that does not is answered here.
		if (friends != null && (!shouldFetchAvatars || (shouldFetchAvatars && didFetchAvatars))) {
			Log.d("FBFriends", "fetching from cache");
			callback.onFacebookGetFriendsSuccess(friends);
		} else {
			FriendsRequest r = new FriendsRequest();
			r.shouldFetchAvatars = shouldFetchAvatars;
			r.callback = callback;
			synchronized (this) {
				if (friendsCallbacks == null) {
					friendsCallbacks = new ArrayList<FriendsRequest>();
				}
			}
			synchronized (friendsCallbacks) {
				friendsCallbacks.add(r);
			}

			// Only avatars are missing; fetchFriendAvatars sends only if this is the sole queued
			// avatar caller, since otherwise a fetch is already under way.
			if (friends != null && shouldFetchAvatars) {
				Log.d("FBFriends", "fetching avatars only");
				fetchFriendAvatars(false);
			} else {

				// A Graph request is in flight, and its response will answer the caller just
				// queued.
				if (pendingFriendsRequest != null) {
					Log.d("FBFriends", "found exising request, added callback only");
					return;
				}

				Bundle params = new Bundle();

				// installed is requested so friends without the app can be filtered out below.
				params.putString("fields", "id,name,installed");

				pendingFriendsRequest = new Request(Session.getActiveSession(), "me/friends", params, HttpMethod.GET);

				pendingFriendsRequest.setCallback(new com.facebook.Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						Log.d("friends", "Got a response from facebook");
						if (response.getError() != null) {
							notifyErrorCallbacks(response, null);
						} else {
							ArrayList<MSVDancerCardProfile> friends = new ArrayList<MSVDancerCardProfile>();

							friendsIdLookup = new HashMap<String, MSVDancerCardProfile>();

							GraphObject obj = response.getGraphObject();
							JSONArray data;
							try {
								data = obj.getInnerJSONObject().getJSONArray("data");
								Log.d("FBFriends", "Graph obj: " + data);
								for (int i = 0; i < data.length(); i++) {
									JSONObject f = data.getJSONObject(i);

									// Only friends whose installed field is present and non-empty
									// are kept, as MSVPlayerFriend entries in both the list and
									// the lookup.
									String installed = f.optString("installed", "");
									if (installed.length() > 0) {
										String friendId = f.getString("id");
										MSVPlayerFriend user = new MSVPlayerFriend(f.getString("name"), friendId);
										friends.add(user);
										friendsIdLookup.put(friendId, user);
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
								// A parse failure fails every queued caller and leaves the friends
								// field unchanged.
								notifyErrorCallbacks(null, e.getLocalizedMessage());
								return;
							}

							synchronized (friendsCallbacks) {
								MSVFacebookProfile.this.friends = friends;

								LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
								// Other listeners learn the friend count through this broadcast,
								// sent synchronously before any caller is answered.
								Intent intent = new Intent("kNotifGotUserInfo");
								JSONObject notif = new JSONObject();
								try {
									notif.put("friends", friends.size());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								MSVJSONEvent event = new MSVJSONEvent("kNotifGotUserInfo", notif);
								intent.putExtra(MSVApplication.PARCELABLE_DATA, event);
								bManager.sendBroadcastSync(intent);

								// The first avatar caller forces a send; later ones pass false,
								// and fetchFriendAvatars then counts at least two avatar callers
								// and sends nothing, so one server request serves them all.
								boolean forceSendAvatars = true;
								for (int i = 0; i < friendsCallbacks.size(); i++) {
									FriendsRequest r = friendsCallbacks.get(i);
									if (r.shouldFetchAvatars) {
										fetchFriendAvatars(forceSendAvatars);
										forceSendAvatars = false;
									} else {
										r.callback.onFacebookGetFriendsSuccess(friends);
										// Answered callers are removed and i is stepped back so
										// the next entry isn't skipped; avatar callers stay queued
										// for onAvatars.
										friendsCallbacks.remove(i);
										i--;
									}
								}
							}

						}
					}

					// Fails every queued caller with the Graph error message, or with the given
					// text when response is null, then empties the queue and clears the pending
					// request.
					private void notifyErrorCallbacks(Response response, String errorString) {
						String error = null;
						if (error == null) {
							if (response != null) {
								error = response.getError().getErrorMessage();
							} else {
								error = errorString;
							}
						}
						for (int i = 0; i < friendsCallbacks.size(); i++) {
							FriendsRequest r = friendsCallbacks.get(i);
							r.callback.onFacebookGetFriendsError(error);
						}

						synchronized (friendsCallbacks) {
							friendsCallbacks.clear();
							pendingFriendsRequest = null;
						}
					}
				});
				Log.d("friends", "Requesting friends from facebook");

				pendingFriendsRequest.executeAsync();

			}
		}

	}

	/**
	 * Registers onAvatars and asks the game server for the avatars of every loaded friend id;
	 * unless forced, it sends only when exactly one queued caller wants avatars.
	 */
	private void fetchFriendAvatars(boolean forceSendMessage) {
		int avatarsRequestCount = 0;
		if (!forceSendMessage) {
			synchronized (friendsCallbacks) {
				for (int i = 0; i < friendsCallbacks.size(); i++) {
					FriendsRequest r = friendsCallbacks.get(i);
					if (r.shouldFetchAvatars) {
						avatarsRequestCount++;
					}
				}
			}
		}

		// only the first avatar request triggers a server call
		if (avatarsRequestCount == 1 || forceSendMessage) {

			LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
			bManager.registerReceiver(onAvatars, new IntentFilter("avatars"));

			JSONObject message = MSVFuncFactory.createGetAvatars(getFriendIds());
			MSVGameConnection.getInstance().send(message);
		}
	}

	public ArrayList<MSVDancerCardProfile> getFriends() {
		return friends;
	}

	/**
	 * Ids are read from each friend's own profile; the list is empty while friends are unloaded.
	 */
	public ArrayList<String> getFriendIds() {

		ArrayList<String> ids = new ArrayList<String>();
		if (friends != null) {
			for (MSVDancerCardProfile profile : friends) {
				ids.add(profile.getFacebookProfile().getProfileId());
			}
		}
		return ids;
	}

	/**
	 * Passes null ids while friends are unloaded, so the full overload loads them first.
	 */
	public void requestFriendsHighscoresForSongs(ArrayList<String> songIdents, int requestId, final boolean requestAvatars, final FBProfileHighscoresCallback callback) {
		requestFriendsHighscoresForSongs(songIdents, friends == null ? null : getFriendIds(), requestId, requestAvatars, callback);

	}

	/**
	 * Empty song lists are answered at once; missing friends or avatars are loaded first and the
	 * call retried; otherwise the request is queued by requestId and sent to the game server.
	 */
	public void requestFriendsHighscoresForSongs(final ArrayList<String> songIdents, final ArrayList<String> friends, final int requestId, final boolean requestAvatars, final FBProfileHighscoresCallback callback) {
		if (songIdents.size() == 0) {
			callback.onFriendsHighscoresResult(requestId, songIdents, null);
		} else if (friends == null || (requestAvatars && !didFetchAvatars)) {
			Log.d("friends", "requesting FB friends");

			// On success the four-argument overload reruns and reads ids from the list just
			// loaded.
			requestFriendsWithAvatar(requestAvatars, new FBProfileFriendsCallback() {

				@Override
				public void onFacebookGetFriendsSuccess(ArrayList<MSVDancerCardProfile> friends) {
					Log.d("friends", "requesting highscores again...");

					requestFriendsHighscoresForSongs(songIdents, requestId, requestAvatars, callback);

				}

				@Override
				public void onFacebookGetFriendsError(String errorDescription) {
					Log.d("friends", "failed: " + errorDescription);
					callback.onFriendsHighscoresResult(requestId, songIdents, errorDescription);
				}
			});

		} else {

			synchronized (this) {
				if (highscoreRequests == null) {
					highscoreRequests = new ArrayList<MSVFacebookProfile.HighscoreRequest>();
				}
			}

			synchronized (highscoreRequests) {
				for (HighscoreRequest request : highscoreRequests) {
					// A requestId that is already outstanding is ignored, and this second callback
					// is never called.
					if (request.requestId == requestId) {
						Log.i("duplicate", String.format(Locale.ENGLISH, "Duplicate request found: %d", requestId));
						return;
					}
				}
			}

			HighscoreRequest request = new HighscoreRequest();
			request.requestId = requestId;
			request.songIdents = songIdents;
			request.callback = callback;

			synchronized (highscoreRequests) {
				highscoreRequests.add(request);
				// The receiver is registered when the queue goes from empty to one entry, before
				// the message is sent.
				if (highscoreRequests.size() == 1) {
					final LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
					bManager.registerReceiver(onFriendsHighscores, new IntentFilter("friendsHighscores"));
				}
			}

			JSONObject message = MSVFuncFactory.createGetFriendsHighscoresForSongs(songIdents, friends, requestId);
			MSVGameConnection.getInstance().send(message);
		}
	}

	public interface FBProfileFriendsCallback {

		public void onFacebookGetFriendsSuccess(ArrayList<MSVDancerCardProfile> friends);

		public void onFacebookGetFriendsError(String errorDescription);

	}

	public interface FBProfileImageCallback {

		public void onFacebookImageSuccess(Bitmap profileImage);

		public void onFacebookImageError(VolleyError error);

	}

	public interface FBProfileHighscoresCallback {

		public void onFriendsHighscoresResult(int requestId, ArrayList<String> songIdents, String errorDescription);

	}

	/**
	 * Checks whether the active session has the publish permission
	 * 
	 * @return boolean Returns true if the user has publish permissions
	 */
	public static boolean havePublishPermissions() {
		// No session, or a closed one, counts as lacking the permission; otherwise the granted
		// list is searched for publish_stream.
		Session fbSession = Session.getActiveSession();
		if (fbSession == null || fbSession.isOpened() == false) {
			return false;
		}
		List<String> permissions = fbSession.getPermissions();
		for (String permission : permissions) {
			if (permission.equals(PUBLISH_PERMISSION)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Will request publish permission from the user if there is an open
	 * session. Calls callback whether or not the permission is granted.
	 */
	public static void requestPublishPermissions(final FBProfilePublishPermissionCallback callback) {

		// Without an open session this returns without calling the callback; if the permission is
		// already granted, the callback runs at once.
		Session fbSession = Session.getActiveSession();
		if (fbSession == null || !fbSession.isOpened()) {
			return;
		}
		if (!havePublishPermissions()) {
			Session.NewPermissionsRequest permRequest = new Session.NewPermissionsRequest(MSVBaseActivity.getActivity(), PUBLISH_PERMISSION);
			permRequest.setLoginBehavior(MSVFacebookSessionManager.getLoginBehavior());
			// The callback runs whatever the outcome; an exception is only logged.
			permRequest.setCallback(new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					Log.d("publishPermission", "request completed with exception: " + exception);
					callback.onFacebookPublishPermissionCallback();
				}
			});
			fbSession.requestNewPublishPermissions(permRequest);
		} else {
			callback.onFacebookPublishPermissionCallback();
		}
	}

	public interface FBProfilePublishPermissionCallback {
		/**
		 * Called once the publish permission request has completed
		 */
		public void onFacebookPublishPermissionCallback();
	}

}
