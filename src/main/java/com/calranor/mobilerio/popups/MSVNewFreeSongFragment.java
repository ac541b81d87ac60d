/*
 * Shows a popup announcing a new free song. onStart fills the title, artist and song name, then
 * loads the song's small artwork from the CDN through the shared Volley ImageLoader. When a bitmap
 * arrives, transform crops it to a centred square and clips it to a mask image before it is shown.
 * The progress spinner stays visible until a bitmap arrives or an error is reported. If no track
 * was set before start, the popup closes itself at once; otherwise closing records the song id in
 * preferences and asks the base activity to check VIP status.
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
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.network.MSVHttpClient;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.Locale;

public class MSVNewFreeSongFragment extends MSVPopupFragment {
	private MSVTintableImageButton closeButton;
	private MSVTrackInfo trackInfo;
	private ImageView thumb;
	private ProgressBar spinner;

	/*
	 ****** Fragment Lifecycle
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newfreesong, container, false);
    }

	@Override
	public void onDestroyView() {
		// Nulling thumb and spinner also quiets a pending image callback, which checks both for
		// null before touching them.
		thumb = null;
		spinner = null;

        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }

        super.onDestroyView();
	}

	
	/*
	 * * * *      GET / SET
	 */

	public void setTrackInfo(MSVTrackInfo track) {
		trackInfo = track;
	}


	/*
	 * * * *      LOGIC
	 */

	@Override
	public void onStart() {
		super.onStart();

        Typeface font = MSVViewUtility.getDefaultTypeface();

		// With no track there is nothing to show, so the popup closes instead of being filled.
		if (trackInfo == null) {
			onCloseAction();
		} else {
            TextView title = (TextView) this.getView().findViewById(R.id.textTitle);
            title.setTypeface(font);
            title.setText(MSVOasis.getInstance().getStringFromId("Phone_New_Song"));

            TextView artist = (TextView) this.getView().findViewById(R.id.textArtist);
            artist.setTypeface(font);
            artist.setText(trackInfo.getSongArtist());

            TextView songName = (TextView) this.getView().findViewById(R.id.textSongName);
            songName.setTypeface(font);
            songName.setText(trackInfo.getSongName());

            spinner = (ProgressBar) this.getView().findViewById(R.id.progressBar1);

            thumb = (ImageView) this.getView().findViewById(R.id.new_song_thumb);
            // loading thumb
            String thumbUrl = String.format(Locale.ENGLISH, "%s/songs/%s/assets/web/%s_small.jpg", MSVServerConnectionManager.getInstance().getCdn(), trackInfo.getSongIdent(), MSVTrackInfo.imageFromSongIdent(trackInfo.getSongIdent()));
            // Volley calls onResponse at once, with isImmediate true and a null bitmap when the
            // image is not cached, and again later with the loaded bitmap; the null checks below
            // handle that first call.
            MSVHttpClient.getInstance().getImageLoader().get(thumbUrl, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // The spinner is hidden only once a real bitmap exists, so the immediate
                    // null-bitmap callback leaves it spinning.
                    if (spinner != null && container.getBitmap() != null) {
                        spinner.setVisibility(View.GONE);
                    }

                    if (container.getBitmap() != null && thumb != null) {
                        Bitmap transformedBitmap = transform(container.getBitmap());
                        thumb.setImageBitmap(transformedBitmap);
                    }
                }
            });

            closeButton = (MSVTintableImageButton) this.getView().findViewById(R.id.popup_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MSVPreferences.getInstance().setString("rioPreviousFreeSongId", trackInfo.getSongIdent());
                    onCloseAction();
                    MSVBaseActivity.checkVIPStatus();
                }
            });
        }
	}

	
	/**
	 * Builds a new square ARGB_8888 bitmap with side thumbSize. The source is scaled to cover the
	 * square, centred, and kept only where the mask has alpha; the source bitmap itself is only
	 * read.
	 */
	public Bitmap transform(Bitmap source) {
		Bitmap maskBitmap = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_mask);
		
		// The square's side follows the thumb view's width, which is 0 while the view is not yet
		// laid out.
		int thumbSize = this.thumb.getWidth();
		if (thumbSize == 0)
        {
            // view not laid out yet, fall back to a default size
			thumbSize = MSVViewUtility.dpToPixels(128, this.getActivity());
		}
		
		Bitmap output = null;
		output = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());


        RectF destinationRect = null;
        // Portrait example: a 200x300 source with thumbSize 128 gives newHeight = 300*128/200 =
        // 192 and diff = 32, so the destination spans y -32..160 and 32 px are cut from the top
        // and bottom; integer division truncates.
        if (source.getHeight() > source.getWidth()) {
            int newHeight = (source.getHeight() * thumbSize) / source.getWidth();
            int diff = (newHeight - thumbSize) / 2;
            destinationRect = new RectF(0, -diff, thumbSize, newHeight - diff);
        }
        else if (source.getHeight() < source.getWidth()) {
            // Landscape mirrors this: a 300x200 source gives newWidth 192 and diff 32, so the
            // destination spans x -32..160.
            int newWidth = (source.getWidth() * thumbSize) / source.getHeight();
            int diff = (newWidth - thumbSize) / 2;
            destinationRect = new RectF(-diff, 0, newWidth - diff, thumbSize);
        }
        else {
            destinationRect = new RectF(0, 0, thumbSize, thumbSize);
        }

        Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The canvas is cleared to fully transparent so that areas outside the mask stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		// The mask is stretched over the whole square and provides the destination alpha for the
		// next draw.
		canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), new Rect(0, 0, thumbSize, thumbSize), paint);

		// SRC_IN keeps the source only where the mask already has pixels, weighted by the mask's
		// alpha, so the artwork takes the mask's shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, src, destinationRect, paint);

		return output;
	}
	
}
