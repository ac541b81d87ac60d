/*
 * Builds and runs a dialog for sharing either a recorded dance video or a song score to Facebook,
 * driven by one JSON object passed in by the caller. The constructor fills the views from that
 * object and picks the layout: when the object has no "thumbUrl" but does have a "songIdent", it
 * switches to a fixed score-share layout with the song cover and a generated caption. Edits in the
 * text box are written back into the same JSON object, so share() always sends the current text.
 * When publish permission is missing, share() saves the pending share, closes the dialog and opens
 * the Facebook sign-in popup.
 */
package com.calranor.mobilerio.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.network.MSVHttpClient;
import com.calranor.mobilerio.popups.MSVFacebookSignInFragment;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVFacebookUploader;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVVideoShareDialog {

	private Dialog dialog;
	/**
	 * Shared with the caller and changed in place: the text watcher keeps its "text" key equal to
	 * the text box contents.
	 */
	private JSONObject videoData;
	private EditText text;
	private MSVGradientTextView title;
	private TextView name;
	private Button share;
	private ImageView cameraIcon;
	private ImageView videothumb;
	private ImageView avatar;
	private ProgressBar progress;
	private Activity activity;

	/**
	 * Fills the localized template's placeholders; optString gives "" for a missing key, so with
	 * playerName "Ann", songName "Toxic" and totalScore "8500", each "[player name]", "[song]" and
	 * "[score]" becomes "Ann", "Toxic" and "8500", while a missing score leaves an empty gap.
	 */
	public static String getDescriptionTextWithName(String playerName, JSONObject shareData) {
		String description = MSVOasis.getInstance().getStringFromId("Phone_ShareToFB_Score");
		description = description.replace("[player name]", playerName); // player name
		description = description.replace("[song]", shareData.optString("songName")); // songName
		description = description.replace("[score]", shareData.optString("totalScore")); // score
		return description;
	}

	/**
	 * Posts a score story to the current user's Facebook feed through the active session, using
	 * the data's "songName", "text", "totalScore" and "publicThumbUrl" fields; it returns without
	 * posting when the player has no Facebook profile.
	 */
	public static void shareDanceResultsToFacebook(JSONObject data) {
		MSVPlayerState playerState = MSVPlayerState.getInstance();
		if (!playerState.hasFacebookProfile()) {
			Log.e("shareToFacebook", "Tried to share dance results without a valid facebook profile");
			return;
		}

		String userName = playerState.getFacebookProfile().getUserName();
		String imageUrl = data.optString("publicThumbUrl");
		String text = MSVOasis.getInstance().getStringFromId("Phone_ShareToFB_Title");
		text = text.replace("[player name]", userName);
		text = text.replace("[song]", data.optString("songName"));
		String description = getDescriptionTextWithName(userName, data);

		// let's upload dance results to Facebook!
		Session sess = Session.getActiveSession();

		// The callback only logs the response, so a failed post is not reported to the user.
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				Log.d("newPostRequest", response.toString());
			}
		};
		JSONObject json = new JSONObject();

		try {
			json.put("name", text);
			json.put("caption", data.optString("text"));
			json.put("description", description);
			json.put("picture", imageUrl);
			json.put("link", MSVApplication.getGameUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The post runs asynchronously, and the analytics event below is logged right after it is
		// queued, whatever the post's outcome.
		Request request = Request.newPostRequest(sess, "me/feed", com.facebook.model.GraphObject.Factory.create(json), callback);
		request.executeAsync();
		MSVFlurryManager.getInstance().facebookShare("Share Score");
	}

	/**
	 * Inflates the dialog and fills it from data; the dialog is not shown until show() is called.
	 */
	@TargetApi(11)
	public MSVVideoShareDialog(Activity act, JSONObject data) {
		videoData = data;
		activity = act;
		dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_videoshare);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		title = (MSVGradientTextView) dialog.findViewById(R.id.popup_title);
		name = (TextView) dialog.findViewById(R.id.name);
		share = (Button) dialog.findViewById(R.id.share_button);
		text = (EditText) dialog.findViewById(R.id.textBox);
		progress = (ProgressBar) dialog.findViewById(R.id.progress);
		cameraIcon = (ImageView) dialog.findViewById(R.id.share_camera_icon);
		videothumb = (ImageView) dialog.findViewById(R.id.video_thumbnail);
		avatar = (ImageView) dialog.findViewById(R.id.avatar);
		
		
		
		// The watcher is added before the text box is filled below, so that setText also runs it
		// and videoData gets a "text" key even when data had none.
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					videoData.put("text", s.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		dialog.findViewById(R.id.dialog_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		Typeface dbk = MSVViewUtility.getDefaultTypeface();
		title.setTypeface(dbk);
		name.setTypeface(dbk);
		share.setTypeface(dbk);
		// Together with the unlimited line count, this lets the text wrap onto more lines instead
		// of scrolling sideways.
		text.setHorizontallyScrolling(false);
		text.setMaxLines(Integer.MAX_VALUE);

		// Strings
		title.setText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Official"));
		share.setText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Share"));
		text.setHint(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_SaySomething"));
		// Shrinks the button label one pixel at a time until it fits within 70 dp.
		MSVViewUtility.shrinkTextToSize(share, 70);

		// Gradient
		int color1 = Color.parseColor("#fff2a1");
		int color2 = Color.parseColor("#eab134");
		int[] colors = { color1, color2 };
		title.setGradient(colors);
		title.invalidate();

		// Load content
		try {
			// getString throws when the key is missing, which is caught here and leaves the field
			// empty.
			name.setText(data.getString("name"));
		} catch (Exception e) {
			name.setText("");
		}
		try {
			text.setText(data.getString("text"));
		} catch (Exception e) {
			text.setText("");
		}

		String avatarurl = "";
		try {
			avatarurl = data.getString("avatar");
		} catch (Exception e) {
		}

		// The "avatar" value is read either as an image URL or as a built-in avatar number; an
		// empty value leaves the avatar view as the layout set it.
		if (avatarurl.length() != 0) {
			// Any value starting with "h" is fetched as a URL; the bitmap is cropped to a circle
			// before it is shown, and a failed fetch is ignored.
			if (avatarurl.startsWith("h")) {
				MSVHttpClient.getInstance().getImageLoader().get(avatarurl, new ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(ImageContainer container, boolean isImmediate) {
						if (container.getBitmap() != null) {
							avatar.setImageBitmap(MSVFacebookProfile.circularBitmap(container.getBitmap()));
							avatar.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				// A value that is neither a URL nor an integer, such as "abc", throws
				// NumberFormatException and is ignored, so no avatar is set.
				int avatarNumber = 0;
				try {
					avatarNumber = Integer.parseInt(avatarurl);
					Bitmap bitmap = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
					avatar.setImageBitmap(bitmap);
					avatar.setVisibility(View.VISIBLE);
				} catch (NumberFormatException e) {
				}
			}
		}

		// A missing "thumbUrl" both leaves thumbUrl empty, so the progress bar is hidden below,
		// and selects the score-share layout when a song is given.
		String thumbUrl = "";
		try {
			thumbUrl = data.getString("thumbUrl");
		} catch (JSONException e) {
			// this is an exception we will use for switching ui
			// use predefined share
			String songIdent = data.optString("songIdent");
			// Score-share layout: it hides the camera icon, avatar and name, shows the song cover
			// in the thumbnail view and shows a caption built from the template.
			if (songIdent.length() > 0) {
				title.setText(MSVOasis.getInstance().getStringFromId("Phone_ShareToFB_Head"));
				cameraIcon.setVisibility(View.GONE);
				avatar.setVisibility(View.GONE);
				name.setVisibility(View.GONE);
				MSVTrackInfo trackInfo = MSVSongCollection.getInstance().getTrackInfo(songIdent);
				if (trackInfo != null) {
					trackInfo.coverImageIntoImageView(videothumb, false);
				}

				AutoResizeTextView predefinedShareLabel = (AutoResizeTextView) dialog.findViewById(R.id.predefined_share_label);
				predefinedShareLabel.setVisibility(View.VISIBLE);
				MSVPlayerState player = MSVPlayerState.getInstance();
				// The Facebook user name is preferred, with the in-game player name as a fallback,
				// so the label shows even before sign-in.
				String userName = player.hasFacebookProfile() ? player.getFacebookProfile().getUserName() : player.getPlayerName();
				String label = getDescriptionTextWithName(userName, videoData);
				predefinedShareLabel.setText(label);
				// setLayerType only exists from API 11, so older devices skip it and get the
				// shadow without a software layer.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					predefinedShareLabel.setLayerType(TextView.LAYER_TYPE_SOFTWARE, predefinedShareLabel.getPaint());
				}
				predefinedShareLabel.setShadowLayer(3.0f, -1, 2, Color.BLACK);
				predefinedShareLabel.setTypeface(dbk);
			}
		}

		// Runs after the title may have been replaced in the score-share branch, so it measures
		// the final text against 270 dp.
		MSVViewUtility.shrinkTextToSize(title, 270);

		// Download image
		if (thumbUrl.length() == 0) {
			progress.setVisibility(View.GONE);
		} else {
			// The progress bar is hidden on both success and error, and the thumbnail is set only
			// when a bitmap arrives.
			MSVHttpClient.getInstance().getImageLoader().get(thumbUrl, new ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onResponse(ImageContainer container, boolean isImmediate) {
					progress.setVisibility(View.GONE);
					if (container.getBitmap() != null) {
						videothumb.setImageBitmap(container.getBitmap());
					}
				}
			});
		}
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Checks the age requirement first, then sends a score share when "songIdent" is non-empty and
	 * a video share otherwise.
	 */
	public void share() {
		// fail early
		if( MSVPlayerState.doesPlayerFulFillAgeRequirement() == false )
		{
			new AlertDialog.Builder(activity)
				.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
				.setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
				.show();
			return;
		}
	
		// Read once before branching, so both branches decide on the same permission state.
		boolean havePermissions = MSVFacebookProfile.havePublishPermissions();
		// check if we are sharing high score or just a video
		String songIdent = videoData.optString("songIdent");
		if (songIdent.length() > 0) {
			if (havePermissions) {
				shareDanceResultsToFacebook(videoData);
				dismiss();
			} else {
				// store the share data
				JSONObject delayedShare = new JSONObject();
				try {
					delayedShare.put("text", videoData.optString("text"));
					delayedShare.put("songName", videoData.optString("songName"));
					delayedShare.put("totalScore", videoData.optString("totalScore"));
					delayedShare.put("publicThumbUrl", videoData.optString("publicThumbUrl"));
					MSVPreferences.getInstance().setString("rioDelayedFacebookShare", delayedShare.toString());
					// The dialog is closed before the sign-in popup is created, so the two are
					// never on screen together.
					dismiss();
					// ask for permissions
					MSVFacebookSignInFragment signInFragment = new MSVFacebookSignInFragment();
					signInFragment.setForceSkip(true);
					MSVBaseActivity.getActivity().createPopupFragment(signInFragment, false, false, 20, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			Session session = Session.getActiveSession();
			if (havePermissions) {
				try {
					// getString throws for a missing "thumbUrl", "text" or "videoServerUrl"; the
					// upload and analytics event are then skipped, yet the dialog still closes
					// below.
					new MSVFacebookUploader().execute(videoData.getString("thumbUrl"), session.getAccessToken(), videoData.getString("text"),
							videoData.getString("videoServerUrl"));
					MSVFlurryManager.getInstance().facebookShare("Share Video");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dismiss();
			} else {
				// The whole videoData object, including any edited text, is queued for the upload
				// to resume after sign-in.
				MSVApplication.pushResumeUploadData(videoData);
				dismiss();
				// ask for permissions
				MSVFacebookSignInFragment signInFragment = new MSVFacebookSignInFragment();
				signInFragment.setForceSkip(true);
				MSVBaseActivity.getActivity().createPopupFragment(signInFragment, false, false, 20, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);
			}
		}
	}

	public void show() {
		dialog.show();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		dialog.setOnDismissListener(dismissListener);
	}
}
