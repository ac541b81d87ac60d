/*
 * Shows a popup that names the song that unlocks a given avatar. The caller must pass the track
 * through setTrackInfo before the fragment starts. If no track was set, onStart leaves through
 * onBackAction. Otherwise it fills the title, artist, song name and avatar image, then has Picasso
 * load the song thumbnail from its local file through MSVThumbImageTransformation. transform crops
 * a bitmap to a centred square and clips it to the shape of the album-art mask.
 */
package com.calranor.dance.JustDance.popups;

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

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;

public class MSVSongToUnlockAvatarFragment extends MSVPopupFragment{
	
	private MSVTrackInfo trackInfo;
	private int avatarNumber;
	private ProgressBar spinner;
	private ImageView thumb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		return inflater.inflate(R.layout.fragment_songtounlock_avatars, container, false);
	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}
	
	/**
	 * Both values are read in onStart, so this must be called before the fragment starts.
	 */
	public void setTrackInfo(MSVTrackInfo iTrackInfo, int avNumber){
		
		trackInfo = iTrackInfo;
		avatarNumber = avNumber;
	}
	
	public void setTrackInfo(MSVTrackInfo iTrackInfo){
		
		// Uses the avatar number stored on the track itself.
		setTrackInfo(iTrackInfo, iTrackInfo.getAvatarNumber());		
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		if(trackInfo == null)
			this.onBackAction();
		else{
		
			// make our main title in gradient color
			MSVGradientTextView title = (MSVGradientTextView) getView().findViewById(R.id.songtounlock_description);
			title.setTypeface(font);
			String desc = MSVOasis.getInstance().getStringFromId("Phone_UnlockAvatars_Unlock");
			// The song-name placeholder is removed from the sentence, because the song name has
			// its own text view below.
			desc = desc.replace("[Song name]", "");
			title.setText(desc);
			
			TextView artist = (TextView) getView().findViewById(R.id.songtounlock_textArtist);
			artist.setTypeface(font);
			artist.setText(trackInfo.getSongArtist());
			
			TextView songName = (TextView) getView().findViewById(R.id.songtounlock_textSongName);
			songName.setTypeface(font);
			songName.setText(trackInfo.getSongName());
			
			ImageView avatarThumb = (ImageView) getView().findViewById(R.id.songtounlock_avatar_image);
			avatarThumb.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber));
			
			spinner = (ProgressBar) getView().findViewById(R.id.progressBar1);
			spinner.setVisibility(View.INVISIBLE);
			
			thumb = (ImageView) getView().findViewById(R.id.songtounlock_song_image);
			MSVFlurryManager.getInstance().screenShown("AvatarUnlockRequired");
			
			// The thumbnail is read from a local file path, not a URL.
			File image = new File((trackInfo.getThumbImagePath()));
			Picasso.with(getActivity()).load(image).transform(new MSVThumbImageTransformation()).into(thumb);
		}
	}
	
	/**
	 * Draws the mask, then draws the source with SRC_IN, so the source is kept only where the mask
	 * has alpha. The output side is the thumb's width, or 128dp when the view has not been laid
	 * out yet and reports 0. It needs thumb, which onStart assigns.
	 */
	public Bitmap transform(Bitmap source) {
		
		Bitmap maskImage = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_mask);
		
		int sizeInPixels = thumb.getWidth();
		if(sizeInPixels == 0)
			sizeInPixels = MSVViewUtility.dpToPixels(128, getActivity());

		Bitmap output = Bitmap.createBitmap(sizeInPixels, sizeInPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());
		RectF rF = null;
		int invRatio = 0;
		int offset = 0;
		
		// Scales the short side to sizeInPixels and centres the long side. For example, a 200x100
		// source at size 128 gives invRatio 200*128/100 = 256 and offset (256-128)/2 = 64, so the
		// destination is (-64, 0, 192, 128) and 64px are cut from each side. Square sources fill
		// the output exactly.
		if(source.getHeight() > source.getWidth()){

			invRatio = (source.getHeight() * sizeInPixels) / source.getWidth();
			offset = (invRatio - sizeInPixels) / 2;
			
			rF = new RectF(0, -offset, sizeInPixels, invRatio - offset);
		}
		else if(source.getHeight() < source.getWidth()){
			
			invRatio = (source.getWidth() * sizeInPixels) / source.getHeight();
			offset = (invRatio - sizeInPixels) / 2;
			
			rF = new RectF(-offset, 0, invRatio - offset, sizeInPixels);			
		}
		else
			rF = new RectF(0, 0, sizeInPixels, sizeInPixels);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// Starts from a fully transparent canvas, so pixels outside the mask stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		
		final Rect rectMask = new Rect(0, 0, maskImage.getWidth(), maskImage.getHeight());
		final Rect rectSized = new Rect(0, 0, sizeInPixels, sizeInPixels);
		
		canvas.drawBitmap(maskImage, rectMask, rectSized, paint);
		// Set only after the mask is drawn, so the mask itself is painted normally and only the
		// source is clipped by it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, src, rF, paint);
		
		return output;
	}
}
