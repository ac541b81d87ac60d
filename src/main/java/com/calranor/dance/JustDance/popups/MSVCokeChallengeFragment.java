/*
 * Shows a challenge popup in one of two layouts. When the challenge criteria are met, it shows an
 * unlocked view with a share text box and a share button. Otherwise it describes the unlockable
 * song. onStart picks the layout, requests the song's small image from the CDN through Volley's
 * ImageLoader, and masks it with album_art_mask through transform. Sharing first checks the age
 * rule, then posts to the Facebook feed at once or, without publish permission, stores the share
 * data in preferences and opens a Facebook session. onDestroyView nulls the view fields that the
 * late image callback checks.
 */
package com.calranor.dance.JustDance.popups;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVCokeChallengeManager;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVCokeChallengeFragment extends MSVPopupFragment {

	private ImageView thumb;
	private ProgressBar spinner;
	private ImageView bling;
	private MSVTintableImageButton closeButton;
	private MSVTintableButton shareButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_coke_challenge, container, false);
	}
	
	/**
	 * The image callback can arrive after the view is gone. Nulling thumb and spinner makes it
	 * skip them. Listeners and the bling animation are cleared so they drop their references to
	 * the destroyed views.
	 */
	@Override
	public void onDestroyView() {
		thumb = null;
		spinner = null;
		if (bling != null) {
			bling.clearAnimation();
			bling = null;
		}
		
		if (closeButton != null) {
			closeButton.setOnClickListener(null);
			closeButton = null;
		}
		if (shareButton != null) {
			shareButton.setOnClickListener(null);
			shareButton = null;
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		// onStart runs on every start, so the views are looked up again and the image is requested
		// again each time.
		super.onStart();
		Typeface tf = MSVViewUtility.getDefaultTypeface();
		TextView title1 = (TextView)getView().findViewById(R.id.popup_title1);
		title1.setTypeface(tf);
		String strText = MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Presents");
		title1.setText(strText);
		
		TextView title2 = (TextView)getView().findViewById(R.id.popup_title2);
		title2.setTypeface(tf);
		strText = MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Movement");
		strText = strText.toUpperCase();
		title2.setText(strText);
		
		TextView title3 = (TextView)getView().findViewById(R.id.popup_title3);
		title3.setTypeface(tf);
		strText = MSVOasis.getInstance().getStringFromId("Phone_Coke_Challenge_PopUp_Head");
		title3.setText(strText);
		
		bling = (ImageView)getView().findViewById(R.id.image_bling);
		
		// The branch decides which thumb and spinner pair the image callback updates. transform's
		// fallback size follows the same condition, 96dp here and 128dp otherwise.
		if (MSVCokeChallengeManager.hasChallengeCriteriaBeenMet()) {
			
			bling.clearAnimation();
			
		    // One linear full turn every 20 seconds, repeated forever, pivoting on a point 20dp
		    // from the view's top-left corner.
		    Animation a = new RotateAnimation(0.0f, 360.0f,
		                       MSVViewUtility.dpToPixels(20, MSVApplication.getContext()),
		                       MSVViewUtility.dpToPixels(20, MSVApplication.getContext()));
		    a.setRepeatCount(Animation.INFINITE); //Repeat animation indefinitely
		    a.setDuration(20000);
		    a.setInterpolator(new LinearInterpolator());

		    bling.setAnimation(a);
		    
			// Show the unlocked layout
			TextView unlocked = (TextView)getView().findViewById(R.id.song_unlocked);
			unlocked.setTypeface(tf);
			strText = MSVOasis.getInstance().getStringFromId("Phone_Coke_Challenge_PopUp_FB");
			unlocked.setText(strText);
			
			EditText editText = (EditText)getView().findViewById(R.id.share_text);
			editText.setTypeface(tf);
			// Together with unlimited max lines, this lets the share text wrap onto new lines
			// instead of scrolling sideways.
			editText.setHorizontallyScrolling(false);
			editText.setMaxLines(Integer.MAX_VALUE);
			strText = MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_SaySomething");
			editText.setHint(strText);
			
			spinner = (ProgressBar)getView().findViewById(R.id.progressBar1);
			
			// Load the image
			thumb = (ImageView)getView().findViewById(R.id.song_thumb_small);
			
			shareButton = (MSVTintableButton)getView().findViewById(R.id.share_button);
			shareButton.setTypeface(tf);
			strText = MSVOasis.getInstance().getStringFromId("Phone_VideoSharing_Share");
			shareButton.setText(strText);
			MSVViewUtility.shrinkTextToSize(shareButton, 70);
			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onShare();
				}
			});
			
			// Hide the progress layout
			getView().findViewById(R.id.progress_layout).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.unlocked_background).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.unlocked_content).setVisibility(View.VISIBLE);
			
		} else {
			
			// Load the image
			thumb = (ImageView)getView().findViewById(R.id.song_thumb_large);
			
			spinner = (ProgressBar)getView().findViewById(R.id.progressBar2);
			
			TextView unlockable = (TextView)getView().findViewById(R.id.good_work_label);
			unlockable.setTypeface(tf);
			strText = MSVOasis.getInstance().getStringFromId("Phone_Coke_Challenge_PopUp_Text");
			unlockable.setText(strText);
			
			// Display the unlockable song
			MSVTrackInfo song = MSVSongCollection.getInstance().getUnlockableCokeTrack();
			// With no unlockable track, the song and artist labels keep whatever text the layout
			// gives them.
			if (song != null) {
				TextView artistName = (TextView)getView().findViewById(R.id.textSongName);
				artistName.setTypeface(tf);
				artistName.setText(song.getSongName());
				
				TextView artist = (TextView)getView().findViewById(R.id.textArtist);
				artist.setTypeface(tf);
				artist.setText(song.getSongArtist());
			}
			
		}
		
		// Builds cdn/songs/<song ident>/assets/web/<image name>_small.jpg, the same pattern that
		// shareToFacebook uses for the post picture.
		String thumbUrl = String.format(Locale.ENGLISH,
				"%s/songs/%s/assets/web/%s_small.jpg", 
				MSVServerConnectionManager.getInstance().getCdn(),
				MSVSongCollection.getInstance().getUnlockableCokeSong(),
				MSVTrackInfo.getImageNameFromSongIdent(
						MSVSongCollection.getInstance().getUnlockableCokeSong()));
		
		// Both callbacks hide whichever spinner was chosen above, and both check for null in case
		// the view was destroyed first.
		MSVHttpClient.getInstance().getImageLoader().get(thumbUrl, new ImageLoader.ImageListener() {
			public void onErrorResponse(VolleyError error) {
    			// Turn off the spinner
    			if (spinner != null)
    				spinner.setVisibility(View.INVISIBLE);
    		}
			
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            	// Turn off the spinner
            	if (spinner != null)
            		spinner.setVisibility(View.INVISIBLE);
            	
            	// A response with a null bitmap leaves the thumb unchanged. A non-null one is
            	// masked by transform before display.
            	if (response.getBitmap() != null) {
            		if (thumb != null)
            			thumb.setImageBitmap(transform(response.getBitmap()));
            	}
            }
        });
		
		closeButton = (MSVTintableImageButton)getView().findViewById(R.id.popup_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			onCloseAction();
			}
		});
	}
	
	/**
	 * Returns a square bitmap whose side is the thumb's width, or the dp fallback when layout has
	 * not run yet. The source is scaled to cover the square and centred, and the overflow is cut
	 * off. For example, with a 200x300 source and size 100, h = 150 and y = 25, so the destination
	 * is (0,-25,100,125) and 25px are clipped top and bottom. The mask is drawn first, then SRC_IN
	 * keeps source pixels only where the mask has alpha.
	 */
	public Bitmap transform(Bitmap source) {
		Bitmap mask = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_mask);
		int size = thumb.getWidth();
		if (size == 0) {
			size = MSVViewUtility.dpToPixels(MSVCokeChallengeManager.hasChallengeCriteriaBeenMet() ? 96 : 128, this.getActivity());
		}
		
	    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	    final Canvas canvas = new Canvas(output);
	    final Rect r1 = new Rect(0, 0, source.getWidth(), source.getHeight());
	    RectF dstBounds = null;

		if (source.getHeight() > source.getWidth()) {
			int h = (size * source.getHeight()) / source.getWidth();
			int y = (h - size) / 2;
			dstBounds = new RectF(0, -y, size, h - y);
		}

		else if (source.getHeight() < source.getWidth()) {
			int w = (size * source.getWidth()) / source.getHeight();
			int x = (w - size) / 2;
			dstBounds = new RectF(-x, 0, w - x, size);
		}

		else {
			dstBounds = new RectF(0, 0, size, size);
		}
	    
	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    // Clears the canvas to fully transparent before the mask is drawn.
	    canvas.drawARGB(0, 0, 0, 0);

	    // Draw the mask scaled to the output size
	    final Rect r2 = new Rect(0, 0, mask.getWidth(), mask.getHeight());
	    final Rect r3 = new Rect(0, 0, size, size);
	    canvas.drawBitmap(mask, r2, r3, paint);

	    // The mode applies only to the next draw: the source takes the mask's alpha, so areas
	    // outside the mask stay transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(source, r1, dstBounds, paint);
	    
	    return output;
	}
	
	/**
	 * If the age check fails, only a dialog appears and the popup stays open. If the JSON cannot
	 * be built, the method returns without sharing or closing.
	 */
	private void onShare() {
		boolean ageValid = MSVPlayerState.doesPlayerFulFillAgeRequirement();
		if (!ageValid) {
			new AlertDialog.Builder(getActivity())
    			.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
    			.setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
    			.show();
		} else {
			EditText editText = (EditText)getView().findViewById(R.id.share_text);
			
			JSONObject data = new JSONObject();
			try {
				data.put("text", editText.getText().toString());
				data.put("songIdent", MSVSongCollection.getInstance().getUnlockableCokeSong());
			} catch (JSONException e) {
				return;
			}

			boolean needPermission = !MSVFacebookProfile.havePublishPermissions();
			// Without publish permission, the share data is saved as a JSON string under
			// "rioDelayedFacebookShareCoke" and the popup closes before the session opens. With
			// permission, the post is sent first and the popup closes after.
			if (needPermission) {
				MSVPreferences.getInstance().setString("rioDelayedFacebookShareCoke", data.toString());
		        onCloseAction();
		        MSVBaseActivity.getActivity().openFacebookSession(true);
		    } else {
		        shareToFacebook(data);
		        onCloseAction();
		    }
		}
	}
	
	/**
	 * Static, so it works without this fragment's view. It needs a Facebook profile and a
	 * songIdent that resolves to a known track, and otherwise logs and returns. Every "[player
	 * name]", "[song]" and "[artist]" in the localized text is replaced with the user name, song
	 * name and artist.
	 */
	public static void shareToFacebook(JSONObject shareData) {
		if (!MSVPlayerState.getInstance().hasFacebookProfile()) {
			Log.e("shareToFacebook", "Tried to share dance results without a valid facebook profile");
			return;
		}
		
		String songIdent = shareData.optString("songIdent", "");
		MSVTrackInfo trackInfo = MSVSongCollection.getInstance().getTrackInfo(songIdent);
		if (trackInfo == null) {
			Log.e("shareToFacebook", "No valid songIdent stored in the share data");
			return;
		}
		
		final String userName = MSVPlayerState.getInstance().getFacebookProfile().getUserName();
		final String songIdentImage = MSVTrackInfo.getImageNameFromSongIdent(trackInfo.getSongIdent());
		final String ITEM_IMAGE = String.format(Locale.ENGLISH, "%s/songs/%s/assets/web/%s_small.jpg",
				MSVServerConnectionManager.getInstance().getCdn(),
				trackInfo.getSongIdent(), songIdentImage);
		String ITEM_NAME = MSVOasis.getInstance().getStringFromId("Phone_Coke_Challenge_ShareToFB");
		ITEM_NAME = ITEM_NAME.replace("[player name]", userName);
		ITEM_NAME = ITEM_NAME.replace("[song]", trackInfo.getSongName());
		ITEM_NAME = ITEM_NAME.replace("[artist]", trackInfo.getSongArtist());
		
		Session sess = Session.getActiveSession();
		
		JSONObject action = new JSONObject();
		try {
			action.put("name", ITEM_NAME);
			action.put("caption", shareData.optString("text"));
			action.put("picture", ITEM_IMAGE);
			action.put("link", MSVApplication.getGameUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Create the request and execute it in the background
		Request requestPost = Request.newPostRequest(sess, "me/feed", GraphObject.Factory.create(action), new Request.Callback() {
			@Override
			public void onCompleted(final Response response) {
				Log.d("newPostRequest", response.toString());
			}});
		requestPost.executeAsync();
		
		MSVFlurryManager.getInstance().sendPopAction("Share", "CokeChallenge");
	}
	
	@Override
	public void onCloseAction() {
		super.onCloseAction();
		MSVBaseActivity.getActivity().showVideoShareDialog();
		MSVFlurryManager.getInstance().sendPopAction("Close", "CokeChallenge");
	}
}
