/*
 * Shows the song that unlocks an avatar, along with that song's thumbnail. In onStart it fills the
 * description, artist, song name and avatar views from the track set by setTrackInfo. It then asks
 * the shared image loader for the song's small thumbnail. The loader's callback hides the progress
 * spinner and passes any loaded bitmap to transform, which scales and center-crops it to a square
 * and clips it to the mask drawable's shape. setTrackInfo must be called before onStart, or the
 * popup backs out at once.
 */
package com.calranor.mobilerio.popups;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.network.MSVHttpClient;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.Locale;

public class MSVSongToUnlockAvatarFragment extends MSVPopupFragment
{
	/**
	 * Set only through setTrackInfo and read only in onStart.
	 */
	private MSVTrackInfo trackInfo;
	/**
	 * Assigned in onStart and read later by the image callback, which null-checks it before use.
	 */
	private ProgressBar spinner;
	/**
	 * Assigned in onStart; transform reads its width, so transform relies on this being set.
	 */
	private ImageView thumb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_songtounlock_avatars, container, false);
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	public void setTrackInfo(MSVTrackInfo _trackInfo)
	{
		trackInfo = _trackInfo;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Typeface font = MSVViewUtility.getDefaultTypeface();
		// With no track there is nothing to show, so the popup closes instead of dereferencing a
		// null track.
		if (trackInfo == null)
		{
			onBackAction();
		}
		else
		{
			MSVGradientTextView txt = (MSVGradientTextView) getView().findViewById(R.id.songtounlock_description);
			txt.setTypeface(font);
			// The "[Song name]" placeholder is removed from the localized text because the name
			// appears in its own view below.
			String s = MSVOasis.getInstance().getStringFromId("Phone_UnlockAvatars_Unlock").replace("[Song name]", "");
			txt.setText(s);
			TextView txt_artist = (TextView) getView().findViewById(R.id.songtounlock_textArtist);
			txt_artist.setTypeface(font);
			txt_artist.setText(trackInfo.getSongArtist());

			TextView txt_song = (TextView) getView().findViewById(R.id.songtounlock_textSongName);
			txt_song.setTypeface(font);
			txt_song.setText(trackInfo.getSongName());

			ImageView avatar_imageView = (ImageView) this.getView().findViewById(R.id.songtounlock_avatar_image);
			avatar_imageView.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(trackInfo.getAvatarNumber()));

			spinner = (ProgressBar) this.getView().findViewById(R.id.progressBar1);

			thumb = (ImageView) this.getView().findViewById(R.id.songtounlock_song_image);

			// With CDN base C, ident S and image name I, the URL is
			// C/songs/S/assets/web/I_small.jpg; Locale.ENGLISH keeps the formatting independent of
			// the device locale.
			String thumbUrl = String.format(Locale.ENGLISH, "%s/songs/%s/assets/web/%s_small.jpg", MSVServerConnectionManager.getInstance().getCdn(),
					trackInfo.getSongIdent(), MSVTrackInfo.imageFromSongIdent(trackInfo.getSongIdent()));
			MSVHttpClient.getInstance().getImageLoader().get(thumbUrl, new ImageLoader.ImageListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (spinner != null)
						spinner.setVisibility(View.GONE);
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
				{
					// The image loader may call back at once with a null bitmap while the request
					// is still in flight. In that case the spinner stays visible, and it is hidden
					// on a real bitmap or on any later callback.
					if (spinner != null && (response.getBitmap() != null || !isImmediate))
						spinner.setVisibility(View.GONE);
					if (response.getBitmap() != null)
					{
						if (thumb != null)
							thumb.setImageBitmap(transform(response.getBitmap()));
					}
				}
			});
		}
	}

	/**
	 * Output side length is the thumb view's width, or 128 dp when the view has not been laid out
	 * yet. The source is scaled so its shorter side fills that square and is centered on the
	 * longer side. For a 200x300 bitmap and size 100, newHeight is 150 and numToCrop is 25, so the
	 * target is (0,-25,100,125) and 25 px fall off the top and the bottom.
	 */
	public Bitmap transform(Bitmap bitmap)
	{
		Bitmap source = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_mask);
		int size = thumb.getWidth();
		if (size == 0)
			size = MSVViewUtility.dpToPixels(128, getActivity());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rF;
		if (bitmap.getHeight() > bitmap.getWidth()) // Resize and crop the height
		{
			int newHeight = bitmap.getHeight() * size / bitmap.getWidth();

			int numToCrop = (newHeight - size) / 2;
			rF = new RectF(0, -numToCrop, size, (newHeight - numToCrop));
		}
		else
		{
			if (bitmap.getHeight() < bitmap.getWidth()) // Resize and crop the width
			{
				int newWidth = bitmap.getWidth() * size / bitmap.getHeight();

				int numToCrop = (newWidth - size) / 2;
				rF = new RectF(-numToCrop, 0, (newWidth - numToCrop), size);
			}
			else // Resize and don't crop
			{
				rF = new RectF(0, 0, size, size);
			}
		}
		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Starts from a fully transparent canvas, so anything outside the mask stays see-through.
		canvas.drawARGB(0, 0, 0, 0);

		// Draw the mask
		canvas.drawBitmap(source,
				new Rect(0, 0, source.getWidth(), source.getHeight()), // The size of the mask bitmap
				new Rect(0, 0, size, size), // The size we want displayed on screen
				paint);

		// Draw the thumbnail only where the mask is opaque
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, r, rF, paint);

		return output;
	}
}
