package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.calranor.dance.JustDance.R;

//
// Handles the VS icon found on Notifications, Player details screen, thank you screen.
//
public class MSVChallengeIndicator extends RelativeLayout{
	
	private ImageView  vipImage;
    private TextView countLabel;
    private Context context;
    private Handler animationHandler;
    private View thisView;
    private int timerDuration = 2000;
    private boolean showCount = false;
    private boolean shouldBounce = false;
    
    /**
     * Android Runnable which handles the animation loop
     */
    private Runnable animationRunnable = new Runnable()
    {
        public void run()
        {
            animateView();
            // Reposts itself, so the animation repeats every timerDuration ms (2000 by default)
            // until stopAnimating removes the callback.
            animationHandler.postDelayed(animationRunnable, timerDuration);
        }
    };
    
    /**
     * Creates the indicator and its child views, except in edit mode
     */
    public MSVChallengeIndicator(Context context)
    {
        super(context);
        // In edit mode baseInit is skipped, so vipImage and countLabel stay null; onSizeChanged
        // checks isInEditMode for that reason.
        if (!isInEditMode()) baseInit(context);
    }
    
    /**
     * Creates the indicator and its child views, except in edit mode
     */
    public MSVChallengeIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode()) baseInit(context);
    }
    
    /**
     * Sets whether the view should bounce whenever the animation is run
     */
    public void setShouldBounce(boolean isBounce){
    	shouldBounce = isBounce;
    }
    
    /**
     * Method sets the vip button graphic to filled color
     */
    public void IsFilled(){
    	vipImage.setImageResource(R.drawable.dancercard_challenges_vsiconvsfilled);
    	countLabel.setTextColor(Color.rgb(243, 44, 200)); //f32cc8
    }
    
    /**
     * Android override from RelativeLayout when this view's size is changed, this method dynamically adjusts the vip image padding based on size
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isInEditMode()){
	        // The padding is 5/20 of the width on each side. For example, a width of 80 dp gives a
	        // percentage of 4 and 20 dp padding. The (int) cast truncates the fractional dp.
	        int width = MSVViewUtility.pixelsToDp(w, context);
			float percentage = width / 20.f;
			float floatPadding = 5 * percentage;
			int pix = MSVViewUtility.dpToPixels((int)floatPadding, context);
			vipImage.setPadding(pix, pix, pix, pix);
        }
    }
    
    /**
     * Creates the child views: the VS icon and the count label
     */
    private void baseInit(Context aContext)
    {
    	context = aContext;
    	thisView = this;
    	vipImage = new ImageView(context);
    	vipImage.setImageResource(R.drawable.vs_indicator_icon);
    	LayoutParams LP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	LP.addRule(CENTER_IN_PARENT, TRUE);
    	vipImage.setLayoutParams(LP);
    	
    	countLabel = new TextView(context);
    	LayoutParams LPCount = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	LPCount.addRule(CENTER_IN_PARENT, TRUE);
    	countLabel.setLayoutParams(LPCount);
    	countLabel.setTypeface(MSVViewUtility.getDefaultTypeface());
    	countLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    	countLabel.setTextColor(Color.WHITE);
    	
    	// The label is added before the icon, so the icon is drawn above it where they overlap.
    	this.addView(countLabel);
        this.addView(vipImage);
    }
    
    /**
     * The main animation function of the object, switches back and forth from indicator icon graphic to count of VIP's.
     * Also has option to fire bounce animator function
     */
    private void animateView(){
    	
    	if (shouldBounce){
    		Bounce();
    	}
        // showCount toggles on every call, so the icon and the count take turns being shown, one
        // per timer tick.
        if(showCount)
        {
        	// This brings the icon back to x = 0 and full alpha, while the label slides right by
        	// twice its width and fades out.
        	ObjectAnimator.ofFloat(vipImage, "alpha", new float[]{0.0f, 1.0f}).setDuration(800).start();
        	ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(vipImage, "translationX", new float[] {0});
        	valueAnimator.setDuration(600).start();
        	
        	// getWidth() is 0 until the view has been laid out, so the slide distance is 0 on a
        	// tick that runs before layout.
        	ObjectAnimator valueAnimatorCount = ObjectAnimator.ofFloat(countLabel, "translationX", new float[] {countLabel.getWidth() * 2});
        	valueAnimatorCount.setDuration(600).start();
        	
        	ObjectAnimator.ofFloat(countLabel, "alpha", new float[]{0.0f}).setDuration(800).start();
            showCount = false;
	    }
	    else
	    {
	    	ObjectAnimator.ofFloat(countLabel, "alpha", new float[]{0.0f, 1.0f}).setDuration(800).start();
	    	ObjectAnimator valueAnimatorCount = ObjectAnimator.ofFloat(countLabel, "translationX", new float[] {0});
	    	valueAnimatorCount.setDuration(600).start();
	    	
	    	// This slides the icon left by its own width and fades it out, while the label returns
	    	// to x = 0 and fades in.
	    	ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(vipImage, "translationX", new float[] {-vipImage.getWidth()});
	    	valueAnimator.setDuration(600).start();
	    	
	    	ObjectAnimator.ofFloat(vipImage, "alpha", new float[]{0.0f}).setDuration(800).start();
            showCount = true;
	    }
    }
    
    /**
     * Scales up and back down the object by 50%
     */
    private void Bounce(){
    	// Two chained sets: bouncer2 is started only from bouncer1's end listener, giving 150 ms
    	// up and then 150 ms down. The children are scaled as well as this view, so at the peak
    	// they reach about 1.5 × 1.5 = 2.25 times their size.
    	final AnimatorSet bouncer1 = new AnimatorSet();
    	final AnimatorSet bouncer2 = new AnimatorSet();
    	// The overshoot interpolator makes each set go briefly past its target scale before
    	// settling.
    	bouncer1.setInterpolator(new OvershootInterpolator());
    	bouncer2.setInterpolator(new OvershootInterpolator());
    	
    	ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.5f);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.5f);
        ObjectAnimator oa3 = ObjectAnimator.ofFloat(vipImage, "scaleX", 1f, 1.5f);
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(vipImage, "scaleY", 1f, 1.5f);
        ObjectAnimator oa5 = ObjectAnimator.ofFloat(countLabel, "scaleX", 1f, 1.5f);
        ObjectAnimator oa6 = ObjectAnimator.ofFloat(countLabel, "scaleY", 1f, 1.5f);
        
        bouncer1.playTogether(oa1, oa2, oa3, oa4, oa5, oa6);
        
    	oa1 = ObjectAnimator.ofFloat(this, "scaleX", 1.5f, 1f);
        oa2 = ObjectAnimator.ofFloat(this, "scaleY", 1.5f, 1f);
        oa3 = ObjectAnimator.ofFloat(vipImage, "scaleX", 1.5f, 1f);
        oa4 = ObjectAnimator.ofFloat(vipImage, "scaleY", 1.5f, 1f);
        oa5 = ObjectAnimator.ofFloat(countLabel, "scaleX", 1.5f, 1f);
        oa6 = ObjectAnimator.ofFloat(countLabel, "scaleY", 1.5f, 1f);
        
        bouncer2.playTogether(oa1, oa2, oa3, oa4, oa5, oa6);
        
        bouncer1.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bouncer2.setDuration(150).start();
            }
        });
        bouncer1.setDuration(150).start();
    }
    
    /**
     * Sets whether the panel should be shown or hidden
     * @param enabled
     */
    public void setShouldShowVipImage(boolean enabled){
    	if (enabled){
    		vipImage.setVisibility(View.VISIBLE);
    	}else{
    		vipImage.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Starts the internal handler loop, creates a new one if it is null
     */
    public void startAnimating()
    {
        // Any pending runnable is removed first, so repeated calls keep a single loop instead of
        // stacking several that each repost.
        if(animationHandler != null)
        {
            animationHandler.removeCallbacks(animationRunnable);
            animationHandler = null;
        }
        animationHandler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the UI thread.
        animationHandler.postDelayed(animationRunnable, 0);
    }
    
    /**
     * Stops the handler loop, must be called when the panel is being removed or destroyed in any way
     */
    public void stopAnimating()
    {
        if(animationHandler != null)
        {
            // Without this, the runnable keeps reposting forever and the Handler's queue keeps a
            // reference to this view.
            animationHandler.removeCallbacks(animationRunnable);
            animationHandler = null;
        }
    }
    
    /**
     * Sets the inner text of the graphic, the number of VIP's
     * @param aString
     */
    public void setText(String aString){
        countLabel.setText(aString);
    }
}
