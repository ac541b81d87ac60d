/*
 * Builds and runs a share popup for either a recorded video or a dance score, both described by
 * one JSONObject that is kept as videoData. The constructor finds the views, fills in the name,
 * text and avatar, and then picks a mode. If "thumbUrl" is present, it loads that image as the
 * thumbnail. If it is absent and "songIdent" is set, it switches to a score layout with the song
 * cover and a prefilled description. Each edit in the text box is written back into videoData.
 * share() then posts at once if publish permissions are held; otherwise it stores the data and
 * opens the Facebook sign-in popup.
 */
package com.calranor.dance.JustDance.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.facebook.model.GraphObject;
import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.popups.MSVDialog;
import com.calranor.dance.JustDance.popups.MSVFacebookSignInFragment;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment.PopupPriority;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVFacebookUploader;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVVideoShareDialog
{
	private Dialog										dialog;
	private EditText									text;
	private Button										share;
	private MSVGradientTextView							title;
	private TextView									name;
	private ProgressBar									progress;
	private ImageView									cameraIcon;
	private ImageView									videothumb;
	private ImageView									avatar;
	/**
	 * Holds the caller's own object, not a copy, so the text watcher's put("text") changes the
	 * JSONObject the caller passed in.
	 */
	private JSONObject									videoData;
	private Activity									activity;

	/**
	 * Every key read from data is optional: a missing name, text, avatar or thumbUrl falls back to
	 * empty or to no image. setLayerType below exists only from API 11, so it is guarded by a
	 * runtime SDK check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MSVVideoShareDialog(Activity act, JSONObject data)
	{
		videoData = data;
		this.activity = act;
		dialog = new MSVDialog(act, R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_videoshare);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		title = (MSVGradientTextView) dialog.findViewById(R.id.popup_title);
		name = (TextView) dialog.findViewById(R.id.name);
		share = (Button) dialog.findViewById(R.id.share_button);
		text = (EditText) dialog.findViewById(R.id.textBox);
		progress = (ProgressBar) dialog.findViewById(R.id.progress);
		cameraIcon = (ImageView) dialog.findViewById(R.id.share_camera_icon);
		videothumb = (ImageView) dialog.findViewById(R.id.video_thumbnail);
		avatar = (ImageView) dialog.findViewById(R.id.avatar);

		text.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			// Keeps "text" in videoData equal to the box after every edit, so share() and the
			// delayed copy send what the user typed. This listener is added before the setText
			// call further down, so that call also writes the initial text back; a missing "text"
			// key ends up stored as "".
			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					videoData.put("text", s.toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		dialog.findViewById(R.id.dialog_close_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				share();
			}
		});

		Typeface font = MSVViewUtility.getDefaultTypeface();
		title.setTypeface(font);
		name.setTypeface(font);
		share.setTypeface(font);

		text.setHorizontallyScrolling(false);
		text.setMaxLines(Integer.MAX_VALUE);

		title.setText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Official"));
		share.setText(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Share"));
		text.setHint(MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_SaySomething"));

		// Shrink text
		MSVViewUtility.shrinkTextToSize(share, 70);

		int c1 = Color.parseColor("#fff2a1");
		int c2 = Color.parseColor("#eab134");
		int[] gradient =
		{ c1, c2 };
		title.setGradient(gradient);
		title.invalidate();

		// getString throws when the key is missing, so the label is simply left empty.
		try
		{
			name.setText(data.getString("name"));
		}
		catch (Exception e)
		{
			name.setText("");
		}

		try
		{
			text.setText(data.getString("text"));
		}
		catch (Exception e)
		{
			text.setText("");
		}

		String avatarUrl = "";
		try
		{
			avatarUrl = data.getString("avatar");
		}
		catch (Exception e)
		{
		}

		// A value starting with "h" is treated as an image URL, loaded through Volley and cut to a
		// circle. Any other value is parsed as an avatar number; for example "3" shows bitmap 3. A
		// non-numeric value leaves the avatar view unchanged.
		if (avatarUrl.length() != 0)
		{
			if (avatarUrl.startsWith("h"))
			{
				MSVHttpClient.getInstance().getImageLoader().get(avatarUrl, new ImageListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate)
					{
						// A null bitmap leaves the avatar hidden or as it was.
						if (response.getBitmap() != null)
						{
							avatar.setImageBitmap(MSVFacebookProfile.circularBitmap(response.getBitmap()));
							avatar.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			else
			{
				try
				{
					Bitmap avatarImage = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(Integer.parseInt(avatarUrl));
					avatar.setImageBitmap(avatarImage);
					avatar.setVisibility(View.VISIBLE);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}

		// A missing thumbUrl is what selects score mode, and then only when songIdent is
		// non-empty. thumbUrl stays "", so the spinner is hidden below.
		String thumbUrl = "";
		try
		{
			thumbUrl = data.getString("thumbUrl");
		}
		catch (JSONException e)
		{
			String songIdent = data.optString("songIdent");
			if (songIdent.length() > 0)
			{
				title.setText(MSVOasis.getInstance().getStringFromId("Phone_ShareToFB_Head"));
				cameraIcon.setVisibility(View.GONE);
				avatar.setVisibility(View.GONE);
				name.setVisibility(View.GONE);

				// With no track found, the thumbnail keeps its layout image; otherwise the cover
				// file is loaded from local storage.
				MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(songIdent);
				if (track != null)
				{
					File image = new File(track.getCoverImagePath());
					Picasso.with(act).load(image).noFade().into(videothumb);
				}

				AutoResizeTextView predefinedLabel = (AutoResizeTextView) dialog.findViewById(R.id.predefined_share_label);
				predefinedLabel.setVisibility(View.VISIBLE);

				MSVPlayerState player = MSVPlayerState.getInstance();

				// The Facebook user name is preferred over the in-game player name in the
				// prefilled text.
				String playerName = "";
				if (player.hasFacebookProfile())
				{
					playerName = player.getFacebookProfile().getUserName();
				}
				else
				{
					playerName = player.getPlayerName();
				}

				String description = getDescriptionTextWithName(playerName, videoData);
				predefinedLabel.setText(description);

				if (Build.VERSION.SDK_INT >= 11)
				{
					predefinedLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, predefinedLabel.getPaint());
				}

				predefinedLabel.setShadowLayer(3, -1.0f, 2.0f, Color.BLACK);
				predefinedLabel.setTypeface(font);
			}
		}
		// Runs after the possible title change above, so whichever heading is shown fits within
		// 270 dp.
		MSVViewUtility.shrinkTextToSize(title, 270);

		if (thumbUrl.length() == 0)
		{
			progress.setVisibility(View.GONE);
		}
		else
		{
			// The spinner is hidden on both success and error. A null bitmap leaves the thumbnail
			// unchanged.
			MSVHttpClient.getInstance().getImageLoader().get(thumbUrl, new ImageListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate)
				{
					progress.setVisibility(View.GONE);
					if (response.getBitmap() != null)
					{
						videothumb.setImageBitmap(response.getBitmap());
					}
				}
			});
		}
	}

	public void dismiss()
	{
		dialog.dismiss();
	}

	/**
	 * Fills a localized template by replacing "[player name]", "[song]" and "[score]". Missing
	 * songName or totalScore keys become "". For example, a template "[player name] got [score] on
	 * [song]" with playerName "P1", songName "SongA" and totalScore "9000" gives "P1 got 9000 on
	 * SongA".
	 */
	public static String getDescriptionTextWithName(String playerName, JSONObject shareData)
	{
		String description = MSVOasis.getInstance().getStringFromId("Phone_ShareToFB_Score");
		description = description.replace("[player name]", playerName);
		description = description.replace("[song]", shareData.optString("songName"));
		description = description.replace("[score]", shareData.optString("totalScore"));
		return description;
	}

	/**
	 * The age check runs first and shows an alert instead of sharing. A non-empty songIdent
	 * selects the score path; anything else is treated as a video. Each path either shares now or,
	 * without publish permissions, saves data and opens the sign-in popup.
	 */
	public void share()
	{
		// Not available to players below the age requirement
		if (!MSVPlayerState.doesPlayerFulFillAgeRequirement())
		{
			new AlertDialog.Builder(this.activity)
					.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
					.setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
					.show();

			return;
		}

		boolean canShareNow = MSVFacebookProfile.havePublishPermissions();

		if (videoData.optString("songIdent").length() > 0)
		{
			if (canShareNow)
			{
				MSVVideoShareDialog.shareDanceResultsToFacebook(videoData);
				dismiss();
			}
			else
			{
				// Only four fields are kept in the stored copy; songIdent and the other keys are
				// dropped. The copy is saved as a JSON string in preferences under a fixed key.
				JSONObject delayedData = new JSONObject();
				try
				{
					delayedData.put("text", videoData.optString("text"));
					delayedData.put("songName", videoData.optString("songName"));
					delayedData.put("totalScore", videoData.optString("totalScore"));
					delayedData.put("publicThumbUrl", videoData.optString("publicThumbUrl"));

					MSVPreferences.getInstance().setString("rioDelayedFacebookShare", delayedData.toString());

					// The dialog is closed before the sign-in popup is created, so the two are
					// never on screen together.
					dismiss();
					
					MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
					frag.setForceSkip(true);
					MSVBaseActivity.getActivity().createPopupFragment(frag, false, false, 20, PopupPriority.ABOVE_NORMAL);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			Session session = Session.getActiveSession();

			if (canShareNow)
			{
				// getString throws if thumbUrl, text or videoServerUrl is missing. In that case
				// the upload and both analytics calls are skipped, but the dialog is still
				// dismissed.
				try
				{
					new MSVFacebookUploader().execute(videoData.getString("thumbUrl"), session.getAccessToken(), videoData.getString("text"), videoData.getString("videoServerUrl"));
					MSVFlurryManager.getInstance().facebookShare("Share Video");
					MSVFlurryManager.getInstance().sendPopAction("Share", "FacebookShareVideo");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				dismiss();
			}
			else
			{
				// Without permissions the whole videoData object is queued, not a reduced copy as
				// on the score path.
				MSVApplication.pushResumeUploadData(videoData);
				dismiss();
				
				MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
				frag.setForceSkip(true);
				MSVBaseActivity.getActivity().createPopupFragment(frag, false, false, 20, PopupPriority.ABOVE_NORMAL);
			}
		}
	}

	public void show()
	{
		dialog.show();
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		dialog.setOnDismissListener(listener);
	}

	// Share dance results to Facebook
	public static void shareDanceResultsToFacebook(JSONObject shareData)
	{
		// Needs a Facebook profile for the user name; without one it logs an error and posts
		// nothing. It builds a feed entry from the title, the typed text as caption, the shared
		// description, publicThumbUrl and the game link, then posts it to "me/feed"
		// asynchronously.
		if (!MSVPlayerState.getInstance().hasFacebookProfile())
		{
			Log.e("shareToFacebook", "Tried to share dance results without a valid facebook profile");
			return;
		}

		String name = MSVPlayerState.getInstance().getFacebookProfile().getUserName();
		String picture = shareData.optString("publicThumbUrl");

		String title = MSVOasis.getInstance().getStringFromId("Phone_ShareToFB_Title");
		title = title.replace("[player name]", name);
		title = title.replace("[song]", shareData.optString("songName"));

		String description = getDescriptionTextWithName(name, shareData);

		// Get the active session
		Session sess = Session.getActiveSession();

		// A JSONException from put is only printed, and whatever fields were set are still posted.
		JSONObject json = new JSONObject();
		try
		{
			json.put("name", title);
			json.put("caption", shareData.optString("text"));
			json.put("description", description);
			json.put("picture", picture);
			json.put("link", MSVApplication.getGameUrl());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Create a post request
		Request newPostRequest = Request.newPostRequest(sess, "me/feed", GraphObject.Factory.create(json), new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				// The callback only logs the response, so a failed post is not reported to the
				// user.
				Log.d("newPostRequest", response.toString());
			}
		});

		// Run the request
		newPostRequest.executeAsync();
		// Analytics are recorded as soon as the request is queued, before its result is known.
		MSVFlurryManager.getInstance().facebookShare("Share Score");
		MSVFlurryManager.getInstance().sendPopAction("Share", "FacebookShareScore");
	}
}
