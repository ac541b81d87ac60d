/*
 * Lays out a background and a text view, and once shown and laid out fades the background in and
 * back out in the vip_yellow colour while playing a sound, passing the end of that fade to a
 * caller's listener. Each constructor runs init, which inflates the layout, prepares the sound and
 * builds the animations; startUnlockAnimation then makes the view visible and waits for the next
 * layout pass before starting the fade.
 */
package com.calranor.dance.JustDance.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVUnlockAnimationView extends RelativeLayout {

	private boolean layoutFinished = false;
	
	private View backgroundLayout;
	private View textView;
	private Animation alphaAnimation;
	private Animation textAnimation;
	private Animation.AnimationListener listener;
	
	public MSVUnlockAnimationView(Context context) {
		super(context);
		init(context);
	}
	
	public MSVUnlockAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MSVUnlockAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(final Context context) {
		inflate(context, R.layout.animation_unlock_layout, this);
		
		if(!isInEditMode()) {
			// Skipped when the view is drawn by layout design tools, so the sound manager is
			// touched only at run time.
			MSVSoundManager.getInstance().prepareSound(R.raw.winner_appears);
		}
		
		backgroundLayout = findViewById(R.id.layout_background);
	
		textView = findViewById(R.id.text_view);
		// The text stays hidden except while textAnimation runs; its listener shows the text at
		// the start, then hides it and clears the animation at the end.
		textView.setVisibility(View.INVISIBLE);
		
		textAnimation = AnimationUtils.loadAnimation(context, R.anim.unlock_animation_text);
		textAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				textView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				textView.setVisibility(View.INVISIBLE);
				textView.setAnimation(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
		});
		
		// Fades from transparent to opaque over 500 ms, then one reversed repeat fades back, so a
		// run lasts 1000 ms and, with fill after, ends transparent; fill before applies the
		// starting alpha of 0 before the first frame.
		alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		alphaAnimation.setFillBefore(true);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setRepeatCount(1);
		alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Log.i("UNLOCK", "onAnimationStart");
				MSVSoundManager.getInstance().playSound(R.raw.winner_appears);
				backgroundLayout.setBackgroundColor(getResources().getColor(R.color.vip_yellow));
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only end and repeat reach the caller's listener; the start callback plays the
				// sound and sets the colour here without forwarding.
				if( listener != null ) {
					Log.i("UNLOCK", "onAnimationEnd");
					listener.onAnimationEnd(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if( listener != null ) {
					Log.i("UNLOCK", "onAnimationRepeat");
					listener.onAnimationRepeat(animation);
				}
			}
			
		});
		
	}
	
	public void startUnlockAnimation(Animation.AnimationListener listener) {
		this.listener = listener;
		
		// Waits for the layout pass that follows making the view visible, so the background is
		// laid out before it animates; the listener removes itself on its first call so the fade
		// starts once. The removal method was renamed in API 16, hence the version check.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if( Build.VERSION.SDK_INT < 16 ) {
					getViewTreeObserver().removeGlobalOnLayoutListener( this );
				} else {
					getViewTreeObserver().removeOnGlobalLayoutListener( this );
				}
				
				backgroundLayout.startAnimation( alphaAnimation );
			}
		});
		setVisibility( View.VISIBLE );
	}
	
}
