/*
 * Builds a modal dialog that shows the song MSVDanceRoom reports as current. It shows the song's
 * thumbnail, artist and name over twelve overlapping flare images with endless random animations.
 * For the first 2000 ms the dialog cannot be cancelled. A delayed Runnable then makes it
 * cancelable, lets any touch on the root dismiss it, and fades in the tap hint. dismiss() clears
 * that pending Runnable before closing. The dialog's own dismiss listener frees the star views and
 * then forwards the event to the caller's listener, if one is set.
 */
package com.calranor.dance.JustDance.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselItemView;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.popups.MSVDialog;

import java.io.File;

public class MSVSongUnlockedDialog
{
	private static final String TAG = MSVSongUnlockedDialog.class.getName();
	
	private final Dialog dialog;
	/**
	 * Container for the star ImageViews, filled by setupStars and emptied by freeMemory.
	 */
	private final ViewGroup layoutStars;
	
	/**
	 * Optional caller listener, called after the star views are freed.
	 */
	private DialogInterface.OnDismissListener dismissListener;
	
	/**
	 * Created with the no-arg constructor, so it posts to the Looper of the thread that builds
	 * this object.
	 */
	private final Handler handler = new Handler();
	
	public MSVSongUnlockedDialog(final Activity activity)
	{
		final MSVDanceRoom msvdr = MSVDanceRoom.getInstance();
		final String currentSong = msvdr.getCurrentSong();
		final MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(currentSong);
		
		dialog = new MSVDialog(activity, R.style.DialogStyleZoom);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_song_unlocked);
		// ColorDrawable(0) is fully transparent, so only the layout's own content is visible
		// around the dialog.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Back and outside touches are blocked until the delayed Runnable calls
		// setCancelable(true).
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		final View layoutRoot = dialog.findViewById(R.id.layout_root);
		
		final TextView textTap = (TextView)dialog.findViewById(R.id.text_tap);
		
		layoutStars = (ViewGroup)dialog.findViewById(R.id.layout_stars);
		
		ImageView imageView = (ImageView)dialog.findViewById(R.id.image_song);
		TextView textArtist = (TextView)dialog.findViewById(R.id.text_artist);
		TextView textSong = (TextView)dialog.findViewById(R.id.text_song);
		
		setupStars(activity, layoutStars);

		// Outer and inner sizes of 140 and 128 dp, converted to pixels, are passed to the carousel
		// transformation used on the thumbnail.
		final int sizeOuter = MSVViewUtility.dpToPixels(140, MSVApplication.getContext());
		final int sizeInner = MSVViewUtility.dpToPixels(128, MSVApplication.getContext());
		MSVCarouselItemView.CarouselTransformation transformation = new MSVCarouselItemView.CarouselTransformation(sizeOuter, sizeInner);
		
		final File image = new File(track.getThumbImagePath());
		RequestCreator imageRequest = Picasso.with(activity).load(image).transform(transformation);
		
		// With noPlaceholder the ImageView keeps its current content until the thumbnail has
		// loaded.
		imageRequest.noPlaceholder().into(imageView);
		textArtist.setText(track.getSongArtist());
		textSong.setText(track.getSongName());

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Views are freed before the caller is told, so a caller listener sees the stars
				// already removed.
				freeMemory();
				if(dismissListener != null)
					dismissListener.onDismiss(dialog);
			}
		});
		
		// Runs once, 2000 ms after construction, unless dismiss() removes it first.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				dialog.setCancelable(true);
				layoutRoot.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Consumes every touch event on the root and dismisses the dialog on the
						// first one, usually ACTION_DOWN.
						dismiss();
						return true;
					}
				});

				Animation a = AnimationUtils.loadAnimation(activity,android.R.anim.fade_in);
				// Keeps the hint at full opacity after the fade-in ends.
				a.setFillAfter(true);
				textTap.startAnimation(a);
			}
		}, 2000);
	}
	
	private void freeMemory()
	{
		if(layoutStars != null)
		{
	        final int count = layoutStars.getChildCount();

	        // Loop through the children.
	        for (int i = 0; i < count; i++) {
	          ImageView star = (ImageView) layoutStars.getChildAt(i);
	          // Each star's animation and image are cleared before the views are removed, so the
	          // flares are no longer held by them.
	          star.setAnimation(null);
	          star.setImageBitmap(null);

	        }

			layoutStars.removeAllViews();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setupStars(final Context context, ViewGroup parent)
	{
	    context.getResources();
	    
	    // Clearing first keeps repeated setups from stacking stars.
	    parent.removeAllViews();
	    
	    final int[] starsResources = new int[]
	    		{
	    			R.drawable.flare_green,
	    			R.drawable.flare_white,
	    			R.drawable.flare_green_blur,
	    			R.drawable.flare_white_blur
	    		};

	    final int starsCount = 12;
	    final int minSize = 256;
	    final int additionalSize = 50;
	    final int starSize = minSize + additionalSize;
	    // 256 + 50 = 306 dp, converted to pixels, sizes every star.
	    final int starSizeDP = MSVViewUtility.dpToPixels(starSize, context);
	    
        // One centered LayoutParams object is reused for all twelve stars, so they all overlap at
        // the center of the parent.
        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(starSizeDP, starSizeDP);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	    
	    for(int i = 0; i < starsCount; ++i)
	    {
	    	// Cycles through the four flares: for example, i = 5 gives 1, flare_white. Indexes 0
	    	// and 1 are the non-blur flares, which also get the twinkle alpha.
	    	int starResource = i % 4;
	    	
	    	int star = starsResources[starResource];
	    	
	    	final ImageView view = new ImageView(context);
			view.setAdjustViewBounds(true);
			parent.addView(view, relativeParams);
			
			// Resized to a square of starSizeDP pixels with centerInside, which keeps the flare's
			// aspect ratio.
			Picasso.with(context).load(star).resize(starSizeDP, starSizeDP).centerInside().into(view);
			
			view.startAnimation(createAnimation(starResource < 2));
	    }
	}
	
    private AnimationSet createAnimation(boolean twinkle)
    {
        //We begin by creating the animation set.
        final AnimationSet set = new AnimationSet(true);
       
        // Picks clockwise (1) or counter-clockwise (-1) with equal chance.
        int direction = Math.random() >= 0.5 ? 1 : -1;
        
        //Now we create the rotate animation.
        final int fromDegree = (int)(Math.random() * 360.0);
        // Nearly a full turn from a random start: for example, from 100 with direction -1 ends at
        // -259. REVERSE then swings the star back and forth.
        final int toDegree = fromDegree + direction * 359;
        final RotateAnimation rotate = new RotateAnimation(fromDegree, toDegree,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        // Each pass lasts between 80000 and 120000 ms.
        rotate.setDuration((long) (80000 + 80000 * 0.5 * Math.random()));
        rotate.setFillAfter(true);
        set.addAnimation(rotate);

        // Both scale ends fall in [0.5, 1.2), for example 0.6 to 1.1, pivoting on the star's
        // center.
        final float fromScale = (float)(0.5f + 0.7f * Math.random());
        final float toScale = (float)(0.5f + 0.7f * Math.random());

        //Now we create the scale animation.
        final ScaleAnimation scale = new ScaleAnimation(
        		fromScale, toScale,
        		fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(Animation.INFINITE);
        // Each scale pass lasts between 2000 and 5000 ms.
        scale.setDuration((long) (2000 + 3000 * Math.random()));
        scale.setFillAfter(true);
        //Here we add the animation to the set.
        set.addAnimation(scale);
       
        if(twinkle)
        {
            //In the following line we create the alpha animation.
            final float fromAlpha = (float) (0.1 + 0.8 * Math.random());
            final float toAlpha = (float) (0.1 + 0.8 * Math.random());
            final AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
            alpha.setRepeatMode(Animation.REVERSE);
            alpha.setRepeatCount(Animation.INFINITE);
            alpha.setDuration((long) (2000 + 2000 * Math.random()));
            alpha.setFillAfter(true);
            set.addAnimation(alpha);
        }
       
        //And we return the set.
        return set;
    }
	
	public void show()
	{
		dialog.show();
	}
	
	public void dismiss()
	{
		// Passing null removes every pending post on this handler, including the 2000 ms Runnable,
		// so that Runnable cannot run on a dialog that is already closed.
		handler.removeCallbacksAndMessages(null);
		
		dialog.dismiss();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		this.dismissListener = dismissListener;
	}
}
