/*
 * Supplies the item views for one horizontal track carousel, each showing a masked and framed
 * thumbnail, the song name, a play-and-outline overlay and a padlock. A Picasso transformation
 * composes each thumbnail inside a fixed square, while three static bitmaps (mask, frame and play
 * overlay) are decoded or built once and shared by every adapter instance. Selection is tracked by
 * position: item views get their position as view id, so selectView and killHighlights find them
 * with findViewById on the carousel root. A selection requested before its view exists is parked
 * in pendingIndex and applied by getView. Highlighting is done with fill-after alpha animations
 * and visibility changes.
 */
package com.calranor.mobilerio.customviews.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Transformation;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.Log;

import java.util.List;

/**
 * CoverFlow adapter rendering the tracks of a category.
 */
public class MSVCarouselAdapter extends BaseAdapter {

	/**
	 * Tracks of the category; may be null, in which case getCount reports zero.
	 */
	private List<MSVTrackInfo> items;

	private final int sizeOuter;

	private final int sizeInner;

	private Transformation transformation;

	/**
	 * Position whose view currently carries the highlight, or -1 for none.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Position asked for by selectView while no view with that id existed yet; getView applies it
	 * when that position is rendered. Otherwise -1.
	 */
	private int pendingIndex = -1;

	private LayoutInflater inflater = (LayoutInflater) MSVApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	private Typeface font;
	
	/**
	 * These static bitmaps are shared by all adapter instances. mask and artOverlay are decoded on
	 * the first transform, and playOverlay by the first constructor, so it keeps that instance's
	 * sizeInner.
	 */
	static private Bitmap mask = null;
	
	static private Bitmap artOverlay = null;
	
	static private Bitmap playOverlay = null;

	/**
	 * Composes a thumbnail into a sizeOuter square: the source is scaled to cover the inner
	 * sizeInner square, clipped to the mask's shape, then covered by the frame overlay. The
	 * constant key identifies this transformation to Picasso's cache.
	 */
	private class CarouselTransformation implements Transformation {

		@Override
		public String key() {
			return "Carousel";
		}

		@Override
		public Bitmap transform(Bitmap source) {
			if (mask == null) {
				mask = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_mask);
			}
			if (artOverlay == null) {
				artOverlay = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_overlay);
			}

			Bitmap output = Bitmap.createBitmap(sizeOuter, sizeOuter, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			// Margin between the inner picture area and the outer frame; with sizeInner 176 px and
			// sizeOuter 192 px it is 8 px.
			int inset = (sizeOuter - sizeInner)/2;
			Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());
			RectF dstRect = null;
			
			// Scales the short side to sizeInner and centers the long side, which is cropped
			// outside the inner square. Example: a 100x200 source with sizeInner 176 gets height
			// 352 and heightInset 88, so it spans y from -80 to 272 while x spans 8 to 184.
			if (source.getHeight() > source.getWidth()) {
				int height = (sizeInner * source.getHeight()) / source.getWidth();
				int heightInset = (height - sizeInner) / 2;
				dstRect = new RectF(inset, inset - heightInset, sizeOuter - inset, inset - heightInset + height);
			} else if (source.getHeight() < source.getWidth()) {
				int width = (sizeInner * source.getWidth()) / source.getHeight();
				int widthInset = (width - sizeInner) / 2;
				dstRect = new RectF(inset - widthInset, inset, inset - widthInset + width, sizeOuter - inset);
			} else {
				dstRect = new RectF(inset, inset, sizeOuter - inset, sizeOuter - inset);
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			
			canvas.drawARGB(0, 0, 0, 0);
			// The mask goes in first, into the inner square, read from the top-left sizeInner by
			// sizeInner region of the mask bitmap.
			canvas.drawBitmap(mask, new Rect(0, 0, sizeInner, sizeInner), new Rect(inset, inset, sizeOuter - inset, sizeOuter - inset), paint);

			// SRC_IN keeps the picture only where the mask left alpha, so the picture takes the
			// mask's shape; drawing the picture before the mask would leave it unclipped.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(source, srcRect, dstRect, paint);

			paint.setXfermode(null);
			// Normal blending again, so the frame is painted over everything, both inside and
			// outside the mask.
			canvas.drawBitmap(artOverlay, new Rect(0, 0, sizeOuter, sizeOuter), new Rect(0, 0, sizeOuter, sizeOuter), paint);

			return output;
		}
	}
	
	/**
	 * Builds the shared sizeInner square shown above a selected item: the play icon centered at
	 * 70% opacity, then the selection outline stretched over the whole square at full opacity.
	 */
	private void createPlayOverlay() {
		Bitmap playBitmap = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.play);
		Bitmap outlineBitmap = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.selected_song_outline);
		
		playOverlay = Bitmap.createBitmap(sizeInner, sizeInner, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(playOverlay);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAlpha(178); // 70%
		
		// Centers the icon at its own pixel size rather than scaling it to the square.
		RectF dst = new RectF(sizeInner/2 - playBitmap.getWidth()/2, sizeInner/2 - playBitmap.getHeight()/2, 
				sizeInner/2 + playBitmap.getWidth()/2, sizeInner/2 + playBitmap.getHeight()/2);
		canvas.drawBitmap(playBitmap, null, dst, paint);
		
		paint.setAlpha(255); // 100%
		
		dst = new RectF(0, 0, sizeInner, sizeInner);
		canvas.drawBitmap(outlineBitmap, null, dst, paint);
	}

	public MSVCarouselAdapter(List<MSVTrackInfo> items) {
		this.items = items;
		// Item geometry: an 88 dp picture area inside a 96 dp frame, converted to pixels for the
		// current display.
		this.sizeInner = MSVViewUtility.dpToPixels(88, MSVApplication.getContext());
		this.sizeOuter = MSVViewUtility.dpToPixels(96, MSVApplication.getContext());
		this.transformation = new CarouselTransformation();
		
		font = MSVViewUtility.getDefaultTypeface();
		// Only the first adapter builds the play overlay; later instances reuse it.
		if(playOverlay == null) {
			createPlayOverlay();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		// A fresh view gets its fixed width, font and play overlay once; recycled views already
		// carry them.
		if (convertView == null) {
			v = inflater.inflate(R.layout.carousel_item, null);
			v.setLayoutParams(new CoverFlow.LayoutParams(sizeOuter, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView tv = (TextView) v.findViewById(R.id.textView);
			tv.setTypeface(font);		
			ImageView playImageView = (ImageView) v.findViewById(R.id.play);
			playImageView.setImageBitmap(playOverlay);
		} else {
			v = convertView;
		}

		// Positions beyond the current list return the view without rebinding it.
		if (position < items.size()) {
			MSVTrackInfo track = items.get(position);

			// Only update text/drawable if the track has changed
			if (track != v.getTag()) {
				// get the imageview from the template
				// add mask and overlay images into album art image view
				ImageView iv = (ImageView) v.findViewById(R.id.imageView);
				// Shows the frame bitmap as a placeholder, then starts loading the track's
				// thumbnail through the carousel transformation into the same view.
				iv.setImageBitmap(artOverlay);
				createDrawableForTrack(track, iv);

				// get the textview from the template
				TextView tv = (TextView) v.findViewById(R.id.textView);
				tv.setText(track.getSongName());

				// Storing the track as tag lets a later bind for the same track, compared by
				// identity, skip reloading the thumbnail and text.
				v.setTag(track);
			}
			
			// Show padlock on the Coke-unlockable song while it is still locked
			v.findViewById(R.id.padlock).setVisibility(!MSVDanceRoom.getInstance().getUnlockCoke() && track.getSongIdent().equals(MSVSongCollection.getInstance().getUnlockableCokeSong()) ? View.VISIBLE : View.GONE);

			// Every bind resets the highlight first, so a recycled view never keeps a previous
			// position's selection. The view id is then set to the position for selectView and
			// killHighlights to find it.
			clearState(v);
			v.setId(position);

			// We might get a callback for a selected index change, before the 
			// view has been added to the hierarchy. So we need to process it
			if (position == pendingIndex) {
				// A pending request becomes the real selection once its view exists.
				selectedIndex = pendingIndex;
				pendingIndex = -1;
				select(v);
			} else if (position == selectedIndex) {
				select(v);
			}
		}

		return v;
	}

	/**
	 * Add/remove highlight and lowlight effects if the selection changed
	 */
	public void selectView(int selectedIndex, View rootView) {
		Log.i("RIO", "selectedIndex: " + this.selectedIndex + " index: " + selectedIndex);

		// A newer request always overrides an older pending one.
		pendingIndex = -1;
		
		// The same index again changes nothing, so a running pulse is not restarted.
		if (this.selectedIndex != selectedIndex) {
			if (this.selectedIndex != -1) {
				// The old view may have been recycled or scrolled away; it is then skipped, since
				// getView clears state on every bind.
				View v = rootView.findViewById(this.selectedIndex);
				if (v != null) {
					unSelect(v);
				}
			}
			if (selectedIndex != -1) {
				View v = rootView.findViewById(selectedIndex);
				// No view for this position yet: it is remembered as pending and no selection is
				// recorded until getView renders it. Example: selecting 5 before row 5 exists
				// leaves selectedIndex -1 and pendingIndex 5.
				if (v == null) {
					pendingIndex = selectedIndex;
					selectedIndex = -1;
				} else {
					select(v);
				}
			}
			this.selectedIndex = selectedIndex;
		}
	}

	/**
	 * Kills all elements' highlights by quickly setting them to their default state
	 */
	public void killHighlights(View root) {
		// Looks up each position as a view id; positions without a live view are skipped.
		for (int i=0; i < getCount(); i++) {
			View viewI = root.findViewById(i);
			if (viewI != null) {
				clearState(viewI);
			}
		}
		// Dropping the pending request too keeps getView from highlighting a row later.
		selectedIndex = -1;
		pendingIndex = -1;
	}

	/**
	 * Clear the state of a view to its default value (unSelect)
	 */
	private void clearState(View view) {
		View selectedOverlay = view.findViewById(R.id.selectedOverlay);
		selectedOverlay.clearAnimation();
		selectedOverlay.setVisibility(View.INVISIBLE);
		
		View playImage = view.findViewById(R.id.play);
		playImage.clearAnimation();
		playImage.setVisibility(View.INVISIBLE);
		
		// A zero-length fill-after animation pins the text at 50% alpha at once, the same end
		// value unSelect reaches.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.5f);
		alphaAnimation.setDuration(0);
		alphaAnimation.setFillAfter(true);

		View textView = view.findViewById(R.id.textView);
		textView.clearAnimation();
		textView.startAnimation(alphaAnimation);
	}
	
	/**
	 * Remove the highlights on an alpha-changed selected item
	 */
	private void unSelect(View view) {
		View selectedOverlay = view.findViewById(R.id.selectedOverlay);
		selectedOverlay.clearAnimation();
		selectedOverlay.setVisibility(View.INVISIBLE);
		
		// The play icon fades out over 300 ms and stays invisible through fill-after while its
		// visibility is left unchanged.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);

		View playImage = view.findViewById(R.id.play);
		playImage.clearAnimation();
		playImage.startAnimation(alphaAnimation);

		// The text dims from the selected 70% back to the resting 50%.
		alphaAnimation = new AlphaAnimation(0.7f, 0.5f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);

		View textView = view.findViewById(R.id.textView);
		textView.clearAnimation();
		textView.startAnimation(alphaAnimation);
	}

	/**
	 * Highlight a view
	 */
	private void select(View view) {
		// The overlay pulses between 20% and 100% alpha, one second each way, until clearState or
		// unSelect calls clearAnimation.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1f);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		View selectedOverlay = view.findViewById(R.id.selectedOverlay);
		selectedOverlay.clearAnimation();
		selectedOverlay.startAnimation(alphaAnimation);
		selectedOverlay.setVisibility(View.VISIBLE);

		// The play icon fades in over 300 ms.
		alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);

		View playImage = view.findViewById(R.id.play);
		playImage.clearAnimation();
		playImage.startAnimation(alphaAnimation);
		playImage.setVisibility(View.VISIBLE);

		// The text brightens from 50% to 70%, the reverse of unSelect.
		alphaAnimation = new AlphaAnimation(0.5f, 0.7f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);

		View textView = view.findViewById(R.id.textView);
		textView.clearAnimation();
		textView.startAnimation(alphaAnimation);
	}

	void createDrawableForTrack(MSVTrackInfo track, ImageView iv) {
		// Loading and applying the transformation are delegated to the track.
		track.thumbImageIntoImageView(iv, transformation);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Update the list of tracks rendered
	 * @param items The list of tracks in the category
	 */
	public void setItems(List<MSVTrackInfo> items) {
		this.items = items;
	}

}
