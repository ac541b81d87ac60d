/*
 * triggerFlash waits for the next layout pass of the fragment's view, then covers it with a white
 * overlay at 0.9 alpha, fires a single burst of confetti from originView, fades the overlay to
 * transparent over 1000 ms and removes it. The fragment's root view must be a ViewGroup, since
 * both the overlay and the particles are added to it.
 */
package com.calranor.dance.JustDance.popups;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.plattysoft.leonids.ParticleSystem;
import com.calranor.dance.JustDance.R;

public class MSVFlashPopupFragment extends MSVPopupFragment {

    public void triggerFlash(final View originView) {
        // Waiting for layout means the root view and originView have their final sizes and
        // positions when the effect starts.
        ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, because onGlobalLayout fires on every layout
                // pass and the flash should run only once per call.
                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                final RelativeLayout layout = new RelativeLayout(getActivity());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(params);
                layout.setBackgroundColor(Color.WHITE);
                ViewHelper.setAlpha(layout, 0.9f);

                // Finally, add the overlay
                final ViewGroup viewGroup = (ViewGroup) getView();
                viewGroup.addView(layout);

                // Confetti
                ParticleSystem confetti = new ParticleSystem((ViewGroup) getView(), getActivity(), 20, R.drawable.confetti, 5000)
                        .setSpeedModuleAndAngleRange(0f, 0.6f, 0, 180)
                        .setInitialRotationRange(0, 180)
                        .setRotationSpeed(100)
                        .setAcceleration(0.0002f, 90);

                // Emits 20 particles at once from originView.
                confetti.oneShot(originView, 20);

                // The fade starts at the same 0.9 alpha set above, so the overlay does not jump
                // when the animation starts.
                ObjectAnimator animator = ObjectAnimator.ofFloat(layout, "alpha", 0.9f, 0.0f);
                animator.addListener(new Animator.AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animation) { }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The overlay is taken out once the fade ends; any exception during
                        // removal is ignored.
                        try {
                            viewGroup.removeView(layout);
                        } catch (Exception e) {
                            // nothing
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) { }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
                animator.setDuration(1000);
                animator.start();
		    }
        });
    }
	
	
}
