/*
 * Runs the phone's dance screen for one song. It shows the track's views, feeds a motion sampler
 * into a scoring manager that reports each scored move back here, and reacts to local broadcasts
 * for song end, song abort, leadership, level-up and video-recording status. onStart builds this
 * state and registers the receivers, and onStop undoes it: sounds, receivers, scoring, timers,
 * recorder, camera and dialogs. A short clip can be recorded by dragging the record icon onto a
 * target. The drop asks the game for a status reply, which opens the camera and runs a
 * three-second countdown; a MediaRecorder then runs for 16 beats before the file is scanned and,
 * when a cookie came with the reply, uploaded. recordingState is shared by the UI thread and Timer
 * threads, and every repeating timer task checks it before acting.
 */
package com.calranor.dance.JustDance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVCameraPreview;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVCoverView;
import com.calranor.dance.JustDance.customviews.MSVOpenGLPreview;
import com.calranor.dance.JustDance.customviews.MSVRaceTrack;
import com.calranor.dance.JustDance.customviews.MSVRandomColorView;
import com.calranor.dance.JustDance.customviews.MSVScoreFeedbackView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerScoreResult;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVRateApp;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVSongData;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.motion.MSVDanceMotionSampler;
import com.calranor.dance.JustDance.motion.MSVOnAccelerometerUpdate;
import com.calranor.dance.JustDance.motion.MSVOnMoveUpdate;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.scoring.MSVMoveResult;
import com.calranor.dance.JustDance.scoring.MSVScoringManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVCameraProfileFinder;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;
import com.calranor.dance.JustDance.utility.MSVVideoUploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the scoring listener and the sampler's update listener, so move results, sample ticks
 * and debug updates all arrive through the overrides near the end of the class.
 */
@SuppressLint("DefaultLocale")
public class MSVDanceFragment extends MSVBaseFragment implements MSVOnAccelerometerUpdate, MSVOnMoveUpdate, MSVScoringManager.MSVScoringListener {
	
	/**
	 * The three views below receive every scored move in onHandleMoveResult.
	 */
	private MSVScoreFeedbackView feedbackView;
	private MSVRaceTrack raceTrack;
	private MSVCoverView coverView;
	private MSVRandomColorView colorView;
	private TextView hertzLabel;
	/**
	 * dragIcon is the record button that the user drags; selectedCoach shows the coach picked for
	 * this song.
	 */
	private ImageView dragIcon, selectedCoach;
	/**
	 * Holds either an MSVOpenGLPreview or an MSVCameraPreview, chosen by API level in
	 * onVideoRecStatus; it is null whenever no preview is attached.
	 */
	private View videoPreview = null;
	/**
	 * One Timer field is reused in turn by the time-left check, the countdown, the 16-beat stop
	 * and the three-second "processing" delay. Each task cancels and clears it when it ends, and
	 * endDragging cancels the time-left timer before the countdown takes the field.
	 */
	private Timer timer = null;
	/**
	 * Opened in onVideoRecStatus and released by startRecording on failure, by stopRecording and
	 * by onStop.
	 */
	private Camera camera = null;
	private MediaRecorder mediaRecorder = null;
	/**
	 * Used only to dismiss fakeDialog after one second; onStop removes its pending callbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * timestampLocal is the wall-clock start of the recording, used to measure 16 beats.
	 * timestampSong is that start as an offset from the song start and is passed to the uploader.
	 */
	private long timestampSong, timestampLocal;
	
	/**
	 * States move AVAILABLE, WAITING (after the drop), COUNTDOWN (status reply), RUNNING, then
	 * DONE. Any of them can fall to DISABLED, which every timer task treats as a signal to stop.
	 */
	private final int RECORDING_DISABLED = -1;
	private final int RECORDING_AVAILABLE = 0;
	/**
	 * Prepared in onStart and released in onStop, together with the gold-move and leadership
	 * sounds.
	 */
	public final static int[] starSounds = new int[] {R.raw.hud_star_1, R.raw.hud_star_2, R.raw.hud_star_3, R.raw.hud_star_4, R.raw.hud_star_5};
	
	private RelativeLayout videoPreviewHolder;
	private View topWindow, dragTextHolder, videoOverlay, dragOverlay, dragTarget, videoProgressBackground, videoProgressForeground;
	/**
	 * The touch point relative to the icon's top-right corner at ACTION_DOWN, so the icon does not
	 * jump under the finger while it is dragged.
	 */
	private PointF dragOffset;
	/**
	 * Time of ACTION_DOWN; endDragging uses it to keep the target visible until two seconds after
	 * a short tap.
	 */
	private long dragStart;
	private boolean dragging;
	private TextView videoText, dragTargetText, dragOverlayText;
	/**
	 * Closeness of the icon to the target, from 0 to 1, computed by drag. Only a value of exactly
	 * 1.0 at ACTION_UP starts a recording.
	 */
	private float overlayAlpha;
	
	private MSVSongData songData;
	private MSVTrackInfo track;
	private MSVDanceMotionSampler motionSampler;
	private MSVScoringManager scoringManager;
	// debug hertz count, fed by the scoring manager's samples
	private int hertzSampleCount;
	/**
	 * Elapsed sample time at which the current hertz counting window began.
	 */
	private long lastHertzRefresh;
	
	/**
	 * videoPath is set by startRecording. videoServer and cookie come from the videoRecStatus
	 * reply; a null cookie means the clip is kept locally and is neither reported nor uploaded.
	 */
	private String videoPath, videoServer, cookie;
	/**
	 * Recording size picked from the camera profile; the preview loop prefers a preview size equal
	 * to it.
	 */
	private Camera.Size videoSize;
	private PopupMenu optionsMenu;
	
	/**
	 * A frameless, full-screen translucent dialog shown for one second after a recording stops.
	 */
	private DialogFragment fakeDialog = null;
	private MSVAlertDialog errorDialog;
	private MSVConfirmationDialog confirmDialog = null;
	
	private int recordingState;
	/**
	 * Latest running total from onHandleMoveResult. songEnd reads it for the highscore, the stars,
	 * the history entry and the score panel.
	 */
	private int totalScore;
	
	private final int RECORDING_WAITING = 1;
	private final int RECORDING_COUNTDOWN = 2;
	private final int RECORDING_RUNNING = 3;
	private final int RECORDING_DONE = 5;
	
	/**
	 * Plays the leadership sound that onStart prepared.
	 */
	private BroadcastReceiver onBecomeLeader = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVSoundManager.getInstance().playSound(R.raw.hud_leadership02);
		}
	};
	
	/**
	 * levelUp follows songEnd, before the results screen listens: it is kept for that screen.
	 */
	private BroadcastReceiver onLevelUp = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The whole event object is stored so that the results screen can read it later.
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			MSVPlayerState.getInstance().setLevelUpData(event.getJSONObject());
		}
	};
	
	/**
	 * Handles the end of the song. It stores the result for rating prompts, notifications and the
	 * "rioLast5" history, builds the after-dance data from the message's "afterDance" object, then
	 * pushes the results screen.
	 */
	private BroadcastReceiver onSongEnd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All fields come from one JSON event. If any key is missing, the rest of the block is
			// skipped and no results screen is pushed. Scoring is still stopped after the catch.
			try {
				MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
				JSONArray players = event.getJSONObject().getJSONArray("players");
				// startIndex is the rank of the first entry in "players", and playerIndex is this
				// phone's rank, so its own entry sits at players[playerIndex - startIndex] and its
				// position is playerIndex + 1. The array is read as best-first, which
				// prepareLocalNotification also assumes.
				int startIndex = event.getJSONObject().getInt("scoreIndex");
				int playerIndex = event.getJSONObject().getInt("playerScoreIndex");
				int numPlayers = event.getJSONObject().getInt("maxScoreIndex");
				ArrayList <MSVPlayerScoreResult> results = MSVPlayerScoreResult.playerResultsFromJSONArray(players, startIndex);
				
				prepareLocalNotification(players, startIndex, playerIndex);
				
				// The results screen and its panels read this from the player state.
				final MSVAfterDanceData afterDance = afterDanceFromJSON(event.getJSONObject().optJSONObject("afterDance"), playerIndex + 1, numPlayers);
				MSVPlayerState.getInstance().setAfterDance(afterDance);
				
				// The other players of the ranking become recent players; their names and avatars
				// are refreshed later (requestRecentPlayers).
				for (int i = 0; i < players.length(); i++) {
					JSONObject entry = players.getJSONObject(i);
					// Skips this phone's own entry and any publicID already held. Because the
					// check runs after each add, a publicID repeated in the array is added only
					// once.
					if (i != playerIndex - startIndex && !MSVPlayerState.getInstance().hasRecentPlayer(entry.optString("publicID"))) {
						MSVDancerCardProfile profile = new MSVDancerCardProfile();
						profile.setUniqueId(entry.optString("publicID"));
						profile.setPlayerName(entry.optString("name"));
						profile.setAvatar(entry.opt("avatar"));
						MSVPlayerState.getInstance().addRecentPlayer(profile);
					}
				}
				MSVPlayerState.getInstance().saveRecentPlayers();
				
				// The highscore is taken from the locally accumulated total, not from the server's
				// player entries.
				MSVPlayerState.getInstance().setHighscore(track.getSongIdent(), totalScore);
				MSVFlurryManager.getInstance().peopleInRoom(event.getJSONObject().getInt("inRoomCounter"));
				MSVFlurryManager.getInstance().endSong(true, playerIndex + 1, afterDance);
				
				// The queued end-song event goes out once the dancer card is refreshed, or at once when
				// a refresh is already in flight.
				if (!MSVPlayerState.getInstance().updateDancerCard(new MSVPlayerState.DancerCardUpdateCallback() {
					@Override
					public void onDancerCardUpdated(boolean success) {
						MSVFlurryManager.getInstance().sendEndSong(afterDance);
					}
				})) {
					MSVFlurryManager.getInstance().sendEndSong(afterDance);
				}

				FreeTrialManager.getInstance().incrementMapPlayedCount();
				MSVPreferences.getInstance().setBoolean(MSVPlayerState.KEY_PLAYER_DANCED_ONCE, true);

				// Add data to the rate me
				MSVRateApp.incrementSongsPlayed();
				MSVRateApp.setPlayers(numPlayers);
				// One star per 2000 points, by integer division and capped at five. For example,
				// 7300 gives 3 and 12000 gives 5 (6 capped).
				MSVRateApp.setStars(Math.min(totalScore / 2000, 5));
				
				// Create the entry
				JSONObject score = new JSONObject();
				score.put("songId", track.getSongIdent());
				score.put("songName", track.getSongName());
				score.put("score", totalScore);
				score.put("date", System.currentTimeMillis());
				score.put("position", playerIndex + 1);
				score.put("players", numPlayers);
				
				// Add it
				JSONArray last5 = new JSONArray(MSVPreferences.getInstance().optString(
					"rioLast5", "[]"));
				ArrayList<JSONObject> mutableArray = new ArrayList<JSONObject>();
				mutableArray.add(score);
				
				// Copy them back
				int len = Math.min(4, last5.length());
				for(int i = 0; i < len; ++i) {
					mutableArray.add(last5.getJSONObject(i));
				}
				
				// And store
				JSONArray array = new JSONArray(mutableArray);
				MSVPreferences.getInstance().setString("rioLast5", array.toString());
				
				// Create view..
				MSVScoreResultsFragment frag = new MSVScoreResultsFragment();
				frag.setScoreResults(results, numPlayers);
				pushFragment(frag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even when parsing failed, so scoring always stops when the song ends.
			scoringManager.stop();
		}
	};
	
	/**
	 * Handles a song stopped before its end. The abort is logged, then navigation returns to the
	 * room and scoring stops.
	 */
	private BroadcastReceiver onSongAborted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			try {
				// A missing counter only prints the error; the abort is still handled below.
				MSVFlurryManager.getInstance().peopleInRoom(event.getJSONObject().getInt("inRoomCounter"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			MSVFlurryManager.getInstance().endSong(false, 0, null);
			// A non-controller goes back to the waiting screen. If that screen is already on the
			// stack the pop stops there; otherwise it pops to the room or home and pushes a new
			// one. The controller pops to the room or home and gets song selection.
			if(!MSVDanceRoom.getInstance().isController()) {
				if(!popToFragment("MSVWaitingForControllerFragment")) {
					if(!popToFragment("MSVDanceRoomFragment")) {
						popToFragment("MSVHomeFragment");
					}
					pushFragment(new MSVWaitingForControllerFragment());
				}
			} else {
				if(!popToFragment("MSVDanceRoomFragment")) {
					popToFragment("MSVHomeFragment");
				}
				pushFragment(new MSVSongSelectionFragment());
			}
			scoringManager.stop();
		}
	};
	
	/**
	 * Reply to the status request that endDragging sends after a successful drop. It opens the
	 * camera, fits the preview to the video window and starts the countdown.
	 */
	private BroadcastReceiver onVideoRecStatus = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Ignores the reply if recording was disabled in the meantime, for example by onStop or
		// because too little song time remained.
		if (recordingState == RECORDING_DISABLED)
			return;
		MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
		JSONObject json = event.getJSONObject();
		try {
			videoServer = json.getString("videoServerUrl");
			cookie = json.getString("cookie");
			// A cookie of "0" is treated as no cookie, which selects the plain high-quality
			// profile and later skips the done message and the upload.
			if (cookie.equals("0")) {
				cookie = null;
			}
			// The label text is the countdown state itself: the timer below reads it and
			// decrements it.
			videoText.setText("3");
			recordingState = RECORDING_COUNTDOWN;
			
			try {
				camera = Camera.open();
			} catch (Exception e) {
				videoText.setText("");
				videoText.setVisibility(View.INVISIBLE);
				recordingState = RECORDING_DISABLED;
				dragIcon.setVisibility(View.VISIBLE);
				errorDialog = new MSVAlertDialog(getActivity(), false);
				String errorText = MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_NoCam");
				String okText = MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok");
				errorDialog.setDialogText(errorText);
				errorDialog.setConfirmText(okText);
				errorDialog.show();
				return;
			}
			
			Camera.Parameters parameters = camera.getParameters();
			// Recording size: without a cookie, the high-quality profile. With a cookie on API 11
			// or later, the profile finder's choice. Otherwise the high-quality profile, falling
			// back to the low one when its height exceeds 480.
			if (cookie == null) {
				CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				videoSize = camera.new Size(profile.videoFrameWidth, profile.videoFrameHeight);
			} else if (Build.VERSION.SDK_INT >= 11) {
				videoSize = MSVCameraProfileFinder.getBestSize(camera);
			} else {
				CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				if (profile.videoFrameHeight > 480) {
					profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
				}
				videoSize = camera.new Size(profile.videoFrameWidth, profile.videoFrameHeight);
			}
			
			int width = Integer.MAX_VALUE;
			int height = Integer.MAX_VALUE;
			int bestWidth = 0;
			int bestHeight = 0;
			
			// The preview is shown rotated by 90 degrees, so a camera size's height becomes its
			// on-screen width; that is why heights are compared with the window width.
			int target = topWindow.getWidth();
			
			List<Camera.Size> previewsizes = parameters.getSupportedPreviewSizes();
			
			// exact match with the video size wins, otherwise the smallest size at least as tall as the window width
			for (Camera.Size size : previewsizes) {
				if (size.width == videoSize.width && size.height == videoSize.height) {
					width = size.width;
					height = size.height;
					break;
				}
				if (size.height > bestHeight) {
					bestWidth = size.width;
					bestHeight = size.height;
				}
				if (size.height < height && size.height >= target) {
					width = size.width;
					height = size.height;
				}
			}
			
			// Trace with a 720-pixel-wide window, sizes 1280x720, 1920x1080 and 640x480, and no
			// exact match: only 1280x720 is tall enough, so it is chosen. When no height reaches
			// the window width, the tallest size is used.
			if (width == Integer.MAX_VALUE) {
				width = bestWidth;
				height = bestHeight;
			}
			
			// The size must be set before the preview starts, and the preview views below start
			// it.
			parameters.setPreviewSize(width, height);
			camera.setParameters(parameters);
			camera.setDisplayOrientation(90);
			
			// preview is rotated by 90 degrees
			int tmp = width;
			width = height;
			height = tmp;
			
			// Scales the rotated height so that the width fills the window, multiplying before
			// dividing. For example, a rotated 720x1280 in a 1080-pixel window gives 1280*1080/720
			// = 1920.
			if (width != target) {
				height = (height * target) / width;
			}
			
			// From API 16 the GL preview gets the ratio of window height to scaled height. Older
			// devices resize the holder to the scaled height and shift it up by half the overflow
			// to centre it; for example, 1920 in a 1500-pixel window gives a top margin of -210.
			if (Build.VERSION.SDK_INT >= 16) {
				videoPreview = new MSVOpenGLPreview(MSVApplication.getContext(), camera, (float)topWindow.getHeight() / (float)height);
				videoPreviewHolder.addView(videoPreview);
			} else {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoPreviewHolder.getLayoutParams();
				params.height = height;
				params.topMargin = -(height - topWindow.getHeight()) / 2;
				videoPreviewHolder.setLayoutParams(params);
				videoPreview = new MSVCameraPreview(MSVApplication.getContext(), camera);
				videoPreviewHolder.addView(videoPreview);
			}
			
			videoOverlay.setVisibility(View.VISIBLE);
			
			// countdown before the recording starts
			timer = new Timer();
			// The first tick comes after one second, so the label goes 3 to 2 to 1 and recording
			// starts about three seconds after the reply.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (recordingState == RECORDING_DISABLED) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						return;
					}
					// Runs on the Timer thread, so both the label update and startRecording are
					// posted to the UI thread.
					if (Integer.parseInt(videoText.getText().toString()) <= 1) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								startRecording();
							}
						});
					} else {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								videoText.setText(Integer.toString(Integer.parseInt(videoText.getText().toString()) - 1));
							}
						});
					}
				}
			}, 1000, 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	};
	
	// Touch listener for dragging video window
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			
			// The listener is set on the fragment's root view, so coordinates are in that view's
			// space, and the icon's hit rect is tested against them.
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			// Once a drag is under way every event is consumed, not only the down event.
			boolean consume = dragging;
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Rect hitrect = new Rect();
				dragIcon.getHitRect(hitrect);
				// A drag can start only while recording is AVAILABLE and the touch lands inside
				// the record icon.
				if (recordingState == RECORDING_AVAILABLE && hitrect.contains(x, y)) {
					// A player who fails the age check gets an alert instead, and the touch is
					// still consumed.
					if(MSVPlayerState.doesPlayerFulFillAgeRequirement()) {
						dragging = true;
						dragStart = System.currentTimeMillis();
						consume = true;
						// Measured from the right edge because drag positions the icon by its
						// right margin.
						dragOffset = new PointF(x - (hitrect.right), y - hitrect.top);
						dragTarget.clearAnimation();
						dragTextHolder.clearAnimation();
						dragOverlay.clearAnimation();
						dragIcon.clearAnimation();
						// Fades the target and its hint text in over 200 ms; endDragging may chain
						// its fade-out to the end of these animations.
						AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
						animation1.setDuration(200);
						animation1.setFillAfter(true);
						AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
						animation2.setDuration(200);
						animation2.setFillAfter(true);
						dragTarget.startAnimation(animation1);
						dragTextHolder.startAnimation(animation2);
						drag(x, y);
					} else {
						new AlertDialog.Builder(getActivity())
						.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
						.setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
						.show();
						consume = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					drag(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Only a drop with the overlay fully opaque records; a cancelled gesture
					// always returns the icon to its place.
					endDragging(overlayAlpha == 1.0f);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					endDragging(false);
				}
				break;
			}
			
			return consume;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_dance, container, false);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onDestroyView() {
		// Removes the touch listener that initUserInterface installed on the root view.
		if(getView() != null) {
			getView().setOnTouchListener(null);
		}
		super.onDestroyView();
	}
	
	/**
	 * Must be called before onStart, which reads songData without a null check.
	 */
	public void setSongData(MSVSongData data) {
		songData = data;
	}
	
	/**
	 * The order matters here. initUserInterface sets track and the views that initMotionCapture
	 * and the checks below read, and the scoring manager must exist before it is started, which
	 * loads the move windows and starts the sampler.
	 */
	public void onStart() {
		super.onStart();

		setBackEnabled(true);
		MSVBaseActivity.getActivity().closeDrawerMenu();
		initUserInterface();
		initMotionCapture();
		// Cleared so that a previous reply's cookie cannot affect this song.
		cookie = null;
		PackageManager packageManager = MSVApplication.getContext().getPackageManager();
		// Recording is offered only when the song allows it, the device has a camera and a file
		// path can be made. getFilePath may create the directory as a side effect.
		if (songData.enableVideoRec() && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && getFilePath() != null) {
			recordingState = RECORDING_AVAILABLE;
		} else {
			recordingState = RECORDING_DISABLED;
			dragIcon.setImageResource(R.drawable.btn_recorddisabled);
		}
		
		for (int i = 0; i < starSounds.length; ++i) {
			MSVSoundManager.getInstance().prepareSound(starSounds[i]);
		}
		
		MSVSoundManager.getInstance().prepareSound(R.raw.hud_gold_move01);
		MSVSoundManager.getInstance().prepareSound(R.raw.hud_leadership02);

		MSVFlurryManager.getInstance().screenShown("Dance");
		
		LocalBroadcastManager radio = LocalBroadcastManager.getInstance(getActivity());
		// Every receiver registered here is unregistered in onStop.
		radio.registerReceiver(onSongEnd, new IntentFilter("songEnd"));
		radio.registerReceiver(onSongAborted, new IntentFilter("songAborted"));
		radio.registerReceiver(onVideoRecStatus, new IntentFilter("videoRecStatus"));
		radio.registerReceiver(onBecomeLeader, new IntentFilter("becomeLeader"));
		radio.registerReceiver(onLevelUp, new IntentFilter("levelUp"));
		
		scoringManager.start();
		if (recordingState == RECORDING_AVAILABLE) {
			long time = System.currentTimeMillis();
			// Recording needs at least 33 s plus 16 beats of song left. For example, with 500 ms
			// beats that is 41 s; if less remains, the icon is disabled at once.
			if ((songData.getSongStart()	+ track.getSongDuration()) - time < 33000 + 16L * track.getBeatDuration()) {
				disableVideo();
			} else {
				// disable recording once there is not enough song time left
				timer = new Timer();
				// Rechecks once a second and posts disableVideo to the UI thread when the limit is
				// crossed.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (recordingState == RECORDING_DISABLED) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
						} else {
							long time = System.currentTimeMillis();
							if ((songData.getSongStart() + track.getSongDuration()) - time < 33000 + 16L * track.getBeatDuration()) {
								if (timer != null) {
									timer.cancel();
									timer = null;
								}
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										disableVideo();
									}
								});
							}
						}
					}
				}, 1000, 1000);
			}
		}
	}

	/**
	 * Undoes onStart and any recording in progress, so the screen can be left at any recording
	 * state.
	 */
	public void onStop() {
		super.onStop();
		
		for (int i = 0; i < starSounds.length; ++i) {
			MSVSoundManager.getInstance().releaseSound(starSounds[i]);
		}
		
		MSVSoundManager.getInstance().releaseSound(R.raw.hud_gold_move01);
		MSVSoundManager.getInstance().releaseSound(R.raw.hud_leadership02);
		
		LocalBroadcastManager radio = LocalBroadcastManager.getInstance(getActivity());
		radio.unregisterReceiver(onSongEnd);
		radio.unregisterReceiver(onSongAborted);
		radio.unregisterReceiver(onVideoRecStatus);
		radio.unregisterReceiver(onBecomeLeader);
		radio.unregisterReceiver(onLevelUp);
		
		scoringManager.stop();
		
		// Set first so that any timer task already queued sees DISABLED and cancels itself.
		recordingState = RECORDING_DISABLED;
		handler.removeCallbacksAndMessages(null);
		if(fakeDialog != null) {
			fakeDialog.dismiss();
			fakeDialog = null;
		}
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		// Each teardown call has its own try so that one failure does not skip the rest; the
		// camera is locked back after the recorder releases it.
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (Exception e) {
			}
			try {
				mediaRecorder.reset();
			} catch (Exception e) {
			}
			try {
				mediaRecorder.release();
			} catch (Exception e) {
			}
			mediaRecorder = null;
			
			if (camera != null) {
				try {
					camera.lock();
				} catch (Exception e) {
				}
			}
			
		}
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
			}
			try {
				camera.release();
			} catch (Exception e) {
			}
		}
		// Detaches the preview from its holder and hides the recording overlay.
		if (videoPreview != null) {
			videoPreviewHolder.removeView(videoPreview);
			videoPreview = null;
			videoOverlay.setVisibility(View.INVISIBLE);
		}
		if(confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		if(errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		// Clears the listener as well, so that no menu click can act after the screen has stopped.
		if(optionsMenu != null) {
			optionsMenu.dismiss();
			optionsMenu.setOnMenuItemClickListener(null);
			optionsMenu = null;
		}
	}
	
	/**
	 * Builds the controller's menu once and reuses it until the close item, a controller change or
	 * onStop drops it.
	 */
	public void createOptionsMenu() {
		if(optionsMenu == null) {
			optionsMenu = new PopupMenu(getActivity(), MSVBaseActivity.getActivity().getBackButtonMenuItem());
			optionsMenu.getMenuInflater().inflate(R.menu.controller_dance_menu, optionsMenu.getMenu());
			
			// localize strings
			Menu menu = optionsMenu.getMenu();
			menu.findItem(R.id.menuitem_back_to_song_selection).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_SongSelection"));
			menu.findItem(R.id.menuitem_leave_danceroom).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Leave"));
			menu.findItem(R.id.menuitem_close_menu).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Close_Menu"));
			
			optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if(item.getItemId() == R.id.menuitem_back_to_song_selection) {
						showConfirmLeavePopup(false);
					} else if (item.getItemId() == R.id.menuitem_leave_danceroom) {
						showConfirmLeavePopup(true);
					} else {
						// Dropping the menu here makes the next back press build a fresh one.
						if(optionsMenu != null) {
							optionsMenu.dismiss();
							optionsMenu.setOnMenuItemClickListener(null);
							optionsMenu = null;
						}
					}
					return true;
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// The controller gets the options menu; other players go straight to the leave-room
		// confirmation.
		if (MSVDanceRoom.getInstance().isController()) {
			createOptionsMenu();
			optionsMenu.show();
		} else {
			showConfirmLeavePopup(true);
		}
	}
	
	// shows a popup asking for confirmation to leave the dance room
	private void showConfirmLeavePopup(boolean exitRoom) {
		// The dialog is built only once per cycle. Calling again while it exists just shows it
		// again and keeps the first call's exitRoom choice until confirm or cancel clears it.
		if(confirmDialog == null) {
			confirmDialog = new MSVConfirmationDialog(getActivity(), "ConfirmLeave");
			confirmDialog.setCloseTimeout(5);
			
			if(exitRoom) {
				confirmDialog.setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Leaves the room before the dialog closes and the stack pops to home.
						MSVDanceRoom.getInstance().leaveRoom(true);
						if(confirmDialog != null) {
							confirmDialog.dismiss();
							confirmDialog = null;
						}
						
						MSVFlurryManager.getInstance().endSong(false, 0, null);
						popToFragment("MSVHomeFragment");
					}
				});
			} else {
				// Only the song-selection variant sets its own text; the leave variant keeps the
				// dialog's default.
				confirmDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Back_To_Song_Selection_Controller"));
				confirmDialog.setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Tells the game to stop the song, then navigates as the controller's
						// abort path does.
						MSVGameConnection.getInstance().send(MSVFuncFactory.createStopSongObject());
						MSVFlurryManager.getInstance().endSong(false, 0, null);
						MSVFlurryManager.getInstance().supressScreen("RoomSelect");
						if(confirmDialog != null) {
							confirmDialog.dismiss();
							confirmDialog = null;
						}
						
						if(!popToFragment("MSVDanceRoomFragment")) {
							popToFragment("MSVHomeFragment");
						}
						pushFragment(new MSVSongSelectionFragment());
					}
				});
			}
			
			confirmDialog.setOnCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(confirmDialog != null) {
						confirmDialog.dismiss();
						confirmDialog = null;
					}
				}
			});
			
			// The sound plays only when the dialog is first built, not when it is shown again.
			MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
		}
		confirmDialog.show();
	}
	
	@Override
	public void onSetIsController() {
	}
	@Override
	public void onSetNewController(String controllerName, int controllerAvatar) {
		Log.d("onSetNewController", "MSVDanceFragment");
		if(optionsMenu != null) {
			optionsMenu.dismiss();
			optionsMenu.setOnMenuItemClickListener(null);
			optionsMenu = null;
		}
	}
	
	/**
	 * Builds the after-dance data from the songEnd message's "afterDance" object. Missing values
	 * read as 0 or empty lists, so the results screen always has data. The score panel shows this
	 * phone's own total, rank and player count.
	 */
	private MSVAfterDanceData afterDanceFromJSON(JSONObject json, int rank, int numPlayers) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}
		MSVAfterDanceData.MSVAfterDancePanels panels = new MSVAfterDanceData.MSVAfterDancePanels(xpFromJSON(json.optJSONArray("questXP")),
				xpFromJSON(json.optJSONArray("scoreXP")), totalScore, rank, numPlayers);
		
		List<MSVAfterDanceData.MSVAfterDanceReward> rewards = new ArrayList<MSVAfterDanceData.MSVAfterDanceReward>();
		JSONArray jsonRewards = json.optJSONArray("rewards");
		for (int i = 0; jsonRewards != null && i < jsonRewards.length(); i++) {
			JSONObject reward = jsonRewards.getJSONObject(i);
			// Each reward needs all three fields; a missing one throws JSONException, which makes
			// onSongEnd skip the results screen.
			rewards.add(new MSVAfterDanceData.MSVAfterDanceReward(reward.getString("reason"), reward.getString("type"), reward.getInt("value")));
		}
		
		MSVAfterDanceData afterDance = new MSVAfterDanceData(json.optInt("songLevel"), json.optInt("songXP"),
				json.optInt("songLevelStartBracket"), json.optInt("songLevelEndBracket"), json.optInt("globalLevel"),
				json.optInt("globalLevelGain"), panels, rewards);
		afterDance.setTrackInfo(track);
		// Read before onSongEnd stops the scoring manager.
		afterDance.setGhostData(scoringManager.getGhostData());
		// The quest comes in the same form as in hello, and replaces the player's quest.
		MSVServerConnectionManager.getInstance().handleDailyQuest(json.optJSONObject("dailyQuest"));
		// Read after handleDailyQuest so that it carries the quest from this message when one
		// came.
		afterDance.setQuest(MSVPlayerState.getInstance().getDailyQuest());
		return afterDance;
	}
	
	/**
	 * A null array gives an empty list. Each entry needs all ten fields, and a missing one throws.
	 */
	private List<MSVAfterDanceData.MSVAfterDanceXP> xpFromJSON(JSONArray array) throws JSONException {
		List<MSVAfterDanceData.MSVAfterDanceXP> xpDatas = new ArrayList<MSVAfterDanceData.MSVAfterDanceXP>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject xp = array.getJSONObject(i);
			xpDatas.add(new MSVAfterDanceData.MSVAfterDanceXP(xp.getString("reason"), xp.getInt("startLevel"), xp.getInt("startXP"),
					xp.getInt("startFromBracket"), xp.getInt("startToBracket"), xp.getInt("endLevel"), xp.getInt("endXP"),
					xp.getInt("endFromBracket"), xp.getInt("endToBracket"), xp.getInt("xpGain")));
		}
		return xpDatas;
	}
	
	/**
	 * Sets up the data needed to generate local notifications.
	 */
	private void prepareLocalNotification(JSONArray players, int startIndex, int playerIndex) throws JSONException {
		// index is this phone's position in the array; if it lies beyond the array, nothing is
		// stored.
		int index = playerIndex - startIndex;
		if (index >= players.length())
			return;
		
		/*
		 * Store highscore notification if not highest
		 */
		if (index > 0) {
			// Picks a random player placed above this one, from [0, index). For example, index 3
			// picks 0, 1 or 2.
			int i = (int)(Math.random() * index);
			JSONObject entry = players.getJSONObject(i);
			
			JSONObject d = new JSONObject();
			d.put("name", entry.optString("name"));
			d.put("songName", track.getSongName());
			
			MSVPreferences.getInstance().setString("opponentWithHighestScore", d.toString());
		}
		
		/*
		 * Store lowscore information
		 */
		if (index < players.length() - 1) {
			// Picks a random player placed below, from [index+1, length). For example, length 6
			// and index 2 give 3, 4 or 5.
			int start = index + 1;
			int indexI = players.length() - start;
			int i = (int)(Math.random() * indexI) + start;
			
			JSONObject entry = players.getJSONObject(i);
			MSVPreferences.getInstance().setString("opponentNameWithLowestScore", entry.optString("name"));
		}
			
		/*
		 * Store opponent info
		 */
		ArrayList<JSONObject> friendArray = new ArrayList<JSONObject>(players.length());
		for(int i = 0; i < players.length(); i++) {
			if(index != i) {
				friendArray.add(players.getJSONObject(i));
			}
		}
		
		if(friendArray.size() > 0) {
			int i = (int)(Math.random() * friendArray.size());
			JSONObject entry = friendArray.get(i);
			JSONObject d = new JSONObject();
			d.put("name", entry.optString("name"));
			d.put("songName", track.getSongName());
			d.put("songIdent", track.getSongIdent());
			
			MSVPreferences.getInstance().setString("dancingFriendReminder", d.toString());
		}
		
		/*
		 * Store last song winner
		 */
		JSONObject d = new JSONObject();
		// Position 0 means this phone won, so a fixed placeholder is stored instead of a name.
		if (index == 0)
			d.put("name", "[YOU]");
		else
			d.put("name", players.getJSONObject(0).opt("name"));
		d.put("songName", track.getSongName());
		d.put("songIdent", track.getSongIdent());
		
		MSVPreferences.getInstance().setString("lastSongWinner", d.toString());
	}
	
	// initial setup of user interface elements
	private void initUserInterface() {
		// track must be set before the scoring manager and the receivers use it.
		track = MSVSongCollection.getInstance().getTrackInfo(songData.getSongIdent());
		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		coverView = ((MSVCoverView)getView().findViewById(R.id.dance_cover_view));
		coverView.setTrackInfo(track, false);
		raceTrack = ((MSVRaceTrack)getView().findViewById(R.id.dance_racetrack));
		raceTrack.setColor(songData.getRacetrackColor());
		feedbackView = ((MSVScoreFeedbackView)getView().findViewById(R.id.dance_feedback_view));
		colorView = ((MSVRandomColorView)getView().findViewById(R.id.dance_random_color_view));
		hertzLabel = ((TextView)getView().findViewById(R.id.txt_hertz));
		selectedCoach = (ImageView) getView().findViewById(R.id.dance_selected_coach);
		// The coach image is read from the track's files and its stream closed afterwards; a
		// failed close is ignored.
		InputStream coachStream = MSVTrackInfo.getInputStream(track.getCoachImagePath(songData.getCoachNumber()));
		selectedCoach.setImageDrawable(Drawable.createFromStream(coachStream, null));
		if (coachStream != null) {
			try {
				coachStream.close();
			} catch (IOException e) {
			}
		}
		
		dragIcon = (ImageView)getView().findViewById(R.id.dragIcon);
		// The whole screen receives the touches, so a drag can continue outside the icon.
		getView().setOnTouchListener(touchListener);
		dragTarget = getView().findViewById(R.id.video_drag_target);
		dragOverlay = getView().findViewById(R.id.video_drag_overlay);
		videoText = (TextView)getView().findViewById(R.id.video_text);
		videoText.setTypeface(font);
		videoPreviewHolder = (RelativeLayout)getView().findViewById(R.id.video_preview);
		topWindow = getView().findViewById(R.id.dance_video_holder);
		videoOverlay = getView().findViewById(R.id.video_overlay);
		videoProgressBackground = getView().findViewById(R.id.video_progress_background);
		videoProgressForeground = getView().findViewById(R.id.video_progress_foreground);
		dragTextHolder = getView().findViewById(R.id.drag_text_holder);
		// Zero-length animations that keep their end state make the target, overlay and hint text
		// transparent without changing their visibility, so later fades can start from alpha 0.
		AlphaAnimation animTarget = new AlphaAnimation(0.0f, 0.0f);
		animTarget.setDuration(0);
		animTarget.setFillAfter(true);
		dragTarget.startAnimation(animTarget);
		AlphaAnimation animOverlay = new AlphaAnimation(0.0f, 0.0f);
		animOverlay.setDuration(0);
		animOverlay.setFillAfter(true);
		dragOverlay.startAnimation(animOverlay);
		AlphaAnimation animText = new AlphaAnimation(0.0f, 0.0f);
		animText.setDuration(0);
		animText.setFillAfter(true);
		dragTextHolder.startAnimation(animText);
		
		dragTargetText = (TextView)getView().findViewById(R.id.drag_target_label);
		dragOverlayText = (TextView)getView().findViewById(R.id.drag_overlay_label);
		
    	dragTargetText.setText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Drag"));
    	dragOverlayText.setText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Release"));
    	
    	dragTargetText.setTypeface(font);
    	dragOverlayText.setTypeface(font);
	}
	
	// update the position of the record icon while it is dragged;
	// the overlay becomes opaque when the icon nears the drag target
	private void drag(int x, int y) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dragIcon.getLayoutParams();
		// The icon is placed by its top and right margins. x - dragOffset.x is where its right
		// edge belongs, and the top is centred on the finger after subtracting the root padding.
		params.topMargin = (int) (y - dragOffset.y - getView().getPaddingTop() - dragIcon.getHeight() * 0.5f);
		params.rightMargin = getView().getWidth() - (int) (x - dragOffset.x);
		
		// Compares the icon centre, measured from the right and top edges through its margins,
		// with the point half the target's size from those same edges.
		float dX = params.rightMargin + dragIcon.getWidth() / 2.0f - dragTarget.getWidth() / 2.0f;
		float dY = params.topMargin + dragIcon.getHeight() / 2.0f - dragTarget.getHeight() / 2.0f;
		dragIcon.setLayoutParams(params);
		
		float range = dX * dX + dY * dY;
		
		// Alpha is 1 within H/6 of that point and falls linearly to 0 at H/2, where H is the
		// target height. For example, with H=300, a distance of 50 gives 1, 100 gives 0.5 and 150
		// or more gives 0.
		overlayAlpha = 1.0f - (((float)Math.sqrt(range)) - (dragTarget.getHeight() / 6.0f)) / (dragTarget.getHeight() / 3.0f);
		overlayAlpha = Math.min(1.0f, Math.max(0.0f, overlayAlpha));
		
		AlphaAnimation animOverlay = new AlphaAnimation(overlayAlpha, overlayAlpha);
		animOverlay.setDuration(0);
		animOverlay.setFillAfter(true);
		dragOverlay.startAnimation(animOverlay);
		// The hint switches from the drag text to the release text exactly when a drop would
		// record.
		if (overlayAlpha == 1.0f) {
			dragTargetText.setVisibility(View.INVISIBLE);
			dragOverlayText.setVisibility(View.VISIBLE);
		} else {
			dragTargetText.setVisibility(View.VISIBLE);
			dragOverlayText.setVisibility(View.INVISIBLE);
		}
	}
	
	// drop the record icon; either start the recording or move the icon back
	private void endDragging(boolean record) {
		dragging = false;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dragIcon.getLayoutParams();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (!record) {
			// The icon's home is a right margin of 20 dp and a top margin of 200 dp. range is the
			// squared pixel distance from there, so 900 means within 30 px.
			float dX = params.rightMargin - (20.0f * metrics.density);
			float dY = params.topMargin - (200.0f * metrics.density);
			
			float range = dX * dX + dY * dY;
			
			long timeLeft = dragStart + 2000 - System.currentTimeMillis();
			
			// A short tap that leaves the icon near home keeps the target and hint visible until
			// two seconds after touch down, then fades them over 200 ms. If the fade-in is still
			// running, the fade-out is chained to its end.
			if (range < 900 && timeLeft > 0) {
				Animation anim = dragTarget.getAnimation();
				if (anim != null && !anim.hasEnded()) {
					final long animTimeLeft = timeLeft;
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
		
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
		
						@Override
						public void onAnimationEnd(Animation animation) {
							AlphaAnimation transparentAnimTarget = new AlphaAnimation(1.0f, 0.0f);
							transparentAnimTarget.setDuration(200);
							transparentAnimTarget.setStartOffset(animTimeLeft);
							transparentAnimTarget.setFillAfter(true);
							dragTarget.startAnimation(transparentAnimTarget);
						}
					});
				} else {
					dragTarget.clearAnimation();
					AlphaAnimation transparentAnimTarget = new AlphaAnimation(1.0f, 0.0f);
					transparentAnimTarget.setDuration(200);
					transparentAnimTarget.setStartOffset(timeLeft);
					transparentAnimTarget.setFillAfter(true);
					dragTarget.startAnimation(transparentAnimTarget);
				}
				Animation textAnim = dragTextHolder.getAnimation();
				if (textAnim != null && !textAnim.hasEnded()) {
					final long animTimeLeft = timeLeft;
					textAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
		
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
		
						@Override
						public void onAnimationEnd(Animation animation) {
							AlphaAnimation transparentAnimText = new AlphaAnimation(1.0f, 0.0f);
							transparentAnimText.setDuration(200);
							transparentAnimText.setStartOffset(animTimeLeft);
							transparentAnimText.setFillAfter(true);
							dragTextHolder.startAnimation(transparentAnimText);
						}
					});
				} else {
					dragTextHolder.clearAnimation();
					AlphaAnimation transparentAnimText = new AlphaAnimation(1.0f, 0.0f);
					transparentAnimText.setDuration(200);
					transparentAnimText.setStartOffset(timeLeft);
					transparentAnimText.setFillAfter(true);
					dragTextHolder.startAnimation(transparentAnimText);
				}
				dragOverlay.clearAnimation();
				AlphaAnimation transparentAnimOverlay = new AlphaAnimation(0.0f, 0.0f);
				transparentAnimOverlay.setDuration(0);
				transparentAnimOverlay.setFillAfter(true);
				dragOverlay.startAnimation(transparentAnimOverlay);
			} else {
				dragTarget.clearAnimation();
				dragTextHolder.clearAnimation();
				dragOverlay.clearAnimation();
				AlphaAnimation transparentAnimTarget = new AlphaAnimation(1.0f, 0.0f);
				transparentAnimTarget.setDuration(200);
				transparentAnimTarget.setFillAfter(true);
				AlphaAnimation transparentAnimText = new AlphaAnimation(1.0f, 0.0f);
				transparentAnimText.setDuration(200);
				transparentAnimText.setFillAfter(true);
				AlphaAnimation transparentAnimOverlay = new AlphaAnimation(overlayAlpha, 0.0f);
				transparentAnimOverlay.setDuration(200);
				transparentAnimOverlay.setFillAfter(true);
				dragTarget.startAnimation(transparentAnimTarget);
				dragTextHolder.startAnimation(transparentAnimText);
				dragOverlay.startAnimation(transparentAnimOverlay);
			}
			
			// Slides the icon back home over 200 ms by interpolating both margins from where it
			// was dropped.
			final int topMarginBase = params.topMargin;
			final int topMarginDiff = (int) (200 * metrics.density) - params.topMargin;
			final int rightMarginBase = params.rightMargin;
			final int rightMarginDiff = (int) (20 * metrics.density) - params.rightMargin;
			
			Animation shiftPositionAnim = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
				
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dragIcon.getLayoutParams();
					params.topMargin = topMarginBase + (int)(topMarginDiff * interpolatedTime);
					params.rightMargin = rightMarginBase + (int)(rightMarginDiff * interpolatedTime);
					dragIcon.setLayoutParams(params);
				}
			};
			shiftPositionAnim.setDuration(200);
			shiftPositionAnim.setFillAfter(true);
			dragIcon.startAnimation(shiftPositionAnim);
		} else {
			dragTarget.clearAnimation();
			dragTextHolder.clearAnimation();
			dragOverlay.clearAnimation();
			AlphaAnimation transparentAnimTarget = new AlphaAnimation(1.0f, 0.0f);
			transparentAnimTarget.setDuration(200);
			transparentAnimTarget.setFillAfter(true);
			AlphaAnimation transparentAnimText = new AlphaAnimation(1.0f, 0.0f);
			transparentAnimText.setDuration(200);
			transparentAnimText.setFillAfter(true);
			AlphaAnimation transparentAnimOverlay = new AlphaAnimation(overlayAlpha, 0.0f);
			transparentAnimOverlay.setDuration(200);
			transparentAnimOverlay.setFillAfter(true);
			dragTarget.startAnimation(transparentAnimTarget);
			dragTextHolder.startAnimation(transparentAnimText);
			dragOverlay.startAnimation(transparentAnimOverlay);
			
			// On a recording drop the icon snaps home and hides until recording ends or fails.
			params.topMargin = (int) (200 * metrics.density);
			params.rightMargin = (int) (20 * metrics.density);
			dragIcon.setLayoutParams(params);
			
			dragIcon.setVisibility(View.INVISIBLE);
			dragIcon.setImageResource(R.drawable.btn_recorddisabled);
			recordingState = RECORDING_WAITING;
			
			// Cancels the once-a-second time-left check from onStart; the countdown will take the
			// timer field.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			
			long time = System.currentTimeMillis();
			// Rechecks the time left, because the drop can come just after the last periodic
			// check.
			if ((songData.getSongStart()	+ track.getSongDuration()) - time < 33000 + 16L * track.getBeatDuration()) {
				showNoVideoAlert();
			} else {
				videoText.setVisibility(View.VISIBLE);
				// The reply arrives through the "videoRecStatus" broadcast and is handled by
				// onVideoRecStatus.
				MSVGameConnection.getInstance().send(MSVFuncFactory.createGetVideoRecStatus());
			}
		}
	}
	
	@SuppressLint({ "InlinedApi" })
	private void startRecording() {
		// A new timestamped path is built for each recording; null means storage is unavailable.
		videoPath = getFilePath();
		if (videoPath == null) {
			// Without a path the camera is released and the icon restored, with no alert.
			recordingState = RECORDING_DISABLED;
			try {
				camera.stopPreview();
			} catch (Exception e) {
			}
			try {
				camera.release();
			} catch (Exception e) {
			}
			camera = null;
			videoText.setVisibility(View.INVISIBLE);
			videoPreviewHolder.removeView(videoPreview);
			videoPreview = null;
			videoOverlay.setVisibility(View.INVISIBLE);
			dragIcon.setVisibility(View.VISIBLE);
		} else {
			recordingState = RECORDING_RUNNING;
			videoText.setVisibility(View.INVISIBLE);
			
			try {
				// The camera has to be unlocked before MediaRecorder can use it, and is locked
				// again in every teardown.
				camera.unlock();
				
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setCamera(camera);
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				
				// Without a cookie the full high-quality profile is used. With one, only its
				// format and codecs are kept, with the chosen size and fixed rates of 440 kbit/s
				// video and 40 kbit/s audio.
				if (cookie == null) {
					mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
				} else {
					CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
					// Setting the right quality for the device
					mediaRecorder.setOutputFormat(profile.fileFormat);
					mediaRecorder.setAudioEncoder(profile.audioCodec);
					mediaRecorder.setVideoEncoder(profile.videoCodec);
					mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
					mediaRecorder.setVideoEncodingBitRate(440 * 1000);
					mediaRecorder.setAudioEncodingBitRate(40 * 1000);
				}
				
				try {
					// Matches the 90-degree display rotation of the preview; a device that rejects
					// the hint records unrotated.
					mediaRecorder.setOrientationHint(90);
				} catch (IllegalArgumentException e) {
				}
				
				// Only the older preview type hands its surface to the recorder.
				if (videoPreview instanceof MSVCameraPreview) {
					mediaRecorder.setPreviewDisplay(((MSVCameraPreview)videoPreview).getHolder().getSurface());
				}
				
				mediaRecorder.setOutputFile(videoPath);
				mediaRecorder.prepare();
				mediaRecorder.start();
				
				timestampLocal = System.currentTimeMillis();
				timestampSong = timestampLocal - songData.getSongStart();
				
				videoProgressBackground.setVisibility(View.VISIBLE);
				videoProgressForeground.setVisibility(View.VISIBLE);
				
				
				// The progress bar grows from zero to full width, linearly over a fixed 10 s.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoProgressForeground.getLayoutParams();
				params.width = 0;
				videoProgressForeground.setLayoutParams(params);
				
				Animation progressAnim = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoProgressForeground.getLayoutParams();
						params.width = (int) (videoProgressBackground.getWidth() * interpolatedTime);
						videoProgressForeground.setLayoutParams(params);
					}
				};
				progressAnim.setInterpolator(new LinearInterpolator());
				progressAnim.setDuration(10000);
				progressAnim.setFillAfter(false);
				videoProgressForeground.startAnimation(progressAnim);
				
				// stop recording after 16 beats
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (recordingState == RECORDING_DISABLED) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
						} else {
							long time = System.currentTimeMillis();
							long timeElapsed = time - timestampLocal;
							// For example, 500 ms beats give 8000 ms. The check runs every 50 ms,
							// so the stop comes up to about 50 ms late.
							long timeTotal = track.getBeatDuration() * 16L;
							if (timeElapsed >= timeTotal) {
								if (timer != null) {
									timer.cancel();
									timer = null;
								}
								getActivity().runOnUiThread(new Runnable() {
	
									@Override
									public void run() {
										stopRecording();
									}
								});
							}
						}
					}
				}, 50, 50);
			} catch (Exception e) {
				e.printStackTrace();
				recordingState = RECORDING_DISABLED;
				if (mediaRecorder != null) {
					try {
						mediaRecorder.reset();
					} catch (Exception e2) {
					}
					try {
						mediaRecorder.release();
					} catch (Exception e2) {
					}
					mediaRecorder = null;
				}
				try {
					camera.lock();
				} catch (Exception e2) {
				}
				try {
					camera.stopPreview();
				} catch (Exception e2) {
				}
				try {
					camera.release();
				} catch (Exception e2) {
				}
				camera = null;
				videoPreviewHolder.removeView(videoPreview);
				videoPreview = null;
				videoOverlay.setVisibility(View.INVISIBLE);
				dragIcon.setVisibility(View.VISIBLE);
				errorDialog = new MSVAlertDialog(getActivity(), false);
				errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_NoCam"));
				errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));
				errorDialog.show();
			}
		}
	}
	
	private void stopRecording() {
		// DONE never returns to AVAILABLE, so the icon cannot start a second recording during this
		// song.
		recordingState = RECORDING_DONE;
		// Each call has its own try so that the camera and views are still released if the
		// recorder fails.
		try {
			mediaRecorder.stop();
		} catch (Exception e) {
		}
		try {
			mediaRecorder.reset();
		} catch (Exception e) {
		}
		try {
			mediaRecorder.release();
		} catch (Exception e) {
		}
		mediaRecorder = null;
		try {
			camera.lock();
		} catch (Exception e) {
		}
		try {
			camera.stopPreview();
		} catch (Exception e) {
		}
		try {
			camera.release();
		} catch (Exception e) {
		}
		camera = null;
		videoPreviewHolder.removeView(videoPreview);
		videoPreview = null;
		videoOverlay.setVisibility(View.INVISIBLE);
		
		// The done message and the upload are sent only when the reply carried a cookie.
		if (cookie != null) {
			MSVGameConnection.getInstance().send(MSVFuncFactory.createVideoRecDone());
		}
		
		// Makes the new clip visible to the media store, whether or not it is uploaded.
		MediaScannerConnection.scanFile(MSVApplication.getContext(), new String[] { videoPath }, null, null);
		
		File file = new File(videoPath);
		// An empty file is not uploaded. The song-relative start time goes with it.
		if (cookie != null && file.length() > 0) {
			MSVVideoUploader uploader = new MSVVideoUploader();
			uploader.execute(videoPath, cookie, track.getSongIdent(), Long.valueOf(timestampSong), videoServer);
		}
		videoProgressBackground.setVisibility(View.INVISIBLE);
		videoProgressForeground.clearAnimation();
		videoProgressForeground.setVisibility(View.INVISIBLE);
		videoText.setText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Processing"));
		videoText.setVisibility(View.VISIBLE);
		fakeDialog = new DialogFragment();
		fakeDialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		fakeDialog.show(getActivity().getSupportFragmentManager(), null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fakeDialog.dismiss();
				fakeDialog = null;
			}
		}, 1000);
		
		// after 3 seconds of showing "processing" message, hide it
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs once, so it only clears the field before posting the UI change.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						videoText.setVisibility(View.INVISIBLE);
						dragIcon.setVisibility(View.VISIBLE);
					}
				});
			}
		}, 3000);
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getFilePath() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.e(MSVApplication.APP_LOG_TAG, "No SD card"); //$NON-NLS-1$
					return null;
				}
				MediaScannerConnection.scanFile(MSVApplication.getContext(), new String[] { mediaStorageDir.getAbsolutePath() }, null, null);
			}
			String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()); //$NON-NLS-1$
			
			File mediaFile = new File(mediaStorageDir.getPath() + File.separator + date + ".mp4"); //$NON-NLS-1$
			
			return mediaFile.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Greys out the icon; a drag in progress ends without recording.
	 */
	private void disableVideo() {
		dragIcon.setImageResource(R.drawable.btn_recorddisabled);
		recordingState = RECORDING_DISABLED;
		if (dragging) {
			endDragging(false);
		}
	}
	
	private void showNoVideoAlert() {
		// Shows the icon again, which endDragging hid, and explains that too little song time was
		// left.
		recordingState = RECORDING_DISABLED;
		dragIcon.setVisibility(View.VISIBLE);
		errorDialog = new MSVAlertDialog(getActivity(), false);
		String errorText = MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_TooLate");
		String okText = MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok");
		errorDialog.setDialogText(errorText);
		errorDialog.setConfirmText(okText);
		errorDialog.show();
	}

	/**
	 * The sampler feeds the scoring manager, which scores each move and reports it back here. The
	 * sampler also takes the watch's motion while a watch is connected.
	 */
	private void initMotionCapture() {
		SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		motionSampler = new MSVDanceMotionSampler(sensorManager, songData);
		scoringManager = new MSVScoringManager(track, songData);
		scoringManager.setMotionSampler(motionSampler);
		scoringManager.setScoringListener(this);
		// The sampler pushes samples to the scoring manager, which calls back onAddSample and
		// onHandleMoveResult here.
		motionSampler.setSampleListener(scoringManager);
		// Leaving the room stops scoring even when this screen is not told.
		MSVDanceRoom.getInstance().setScoringManager(scoringManager);
		// The watch connection gets the same sampler so that it can feed the watch's motion in.
		MSVGearConnection.getInstance().setState(MSVGearConnection.STATE_DANCE, 0, motionSampler);
		// The hertz label and the move-colour view are debug aids and are shown only when the
		// debug level is above 0.
		if(MSVApplication.getDebugLevel() > 0) {
			hertzLabel.setVisibility(View.VISIBLE);
			colorView.setVisibility(View.VISIBLE);
		}
		// Resets the debug counter so that the first sample opens a new window.
		hertzSampleCount = 0;
	}
	
	/**
	 * Each scored move carries the running total and its rating.
	 */
	@Override
	public void onHandleMoveResult(MSVMoveResult theResult) {
		// The rating enum's name, lowercased, is the key the feedback view flashes.
		String rating = theResult.getRating().name().toLowerCase(Locale.ENGLISH);
		boolean isGoldMove = theResult.isGoldMove();
		
		totalScore = (int) theResult.getTotalScore();
		raceTrack.setScore(totalScore, true);
		feedbackView.flashRating(rating, isGoldMove);
		// The gold-move sound plays only for a gold move rated YEAH; other gold moves just flash.
		if(isGoldMove && theResult.getRating() == MSVMoveResult.MoveEvalCategory.YEAH) {
			raceTrack.playGoldMoveSound();
		}
		MSVGearConnection.getInstance().handleMoveResult(theResult);
		if(MSVApplication.getDebugLevel() > 0) {
			// In debug builds the colour view changes with each move number.
			onMoveUpdate(theResult.getMoveNum());
		}
	}
	
	/**
	 * Counts the samples the scorer takes (debug builds only) and reports them about every 250 ms.
	 */
	@Override
	public void onAddSample(long theElapsedTimeInMS) {
		if (MSVApplication.getDebugLevel() <= 0) return;
		if (hertzSampleCount == 0) {
			lastHertzRefresh = theElapsedTimeInMS;
		} else if (theElapsedTimeInMS - lastHertzRefresh > 250) {
			// The count taken before this sample, over the window's length. For example, samples
			// every 5 ms from t=0 reach t=255 with 51 counted: 1000*51/255 = 200 Hz. The current
			// sample then starts the next window with a count of 1.
			onHertzUpdate((int) (1000L * hertzSampleCount / (theElapsedTimeInMS - lastHertzRefresh)));
			lastHertzRefresh = theElapsedTimeInMS;
			hertzSampleCount = 0;
		}
		hertzSampleCount++;
	}
	
	//Can be used to debug the incoming accelerometer values
	@Override
	public void onHertzUpdate(int hertz) {
		// Shows the rate computed in onAddSample; the label is visible only when debugging.
		hertzLabel.setText(Integer.toString(hertz) + " Hz"); //$NON-NLS-1$
	}

	//Can be used to debug the correct move is found
	@Override
	public void onMoveUpdate(int moveId) {
		// Each move number gets its own colour, so move changes can be seen while dancing.
		colorView.changeColor(moveId);
	}
	
	@Override
	protected void setChromeMenuIcon() {
		// Hides the cast icon while this screen is shown.
		MSVBaseActivity.getActivity().setChromecastIconVisible(false);
	}
}
