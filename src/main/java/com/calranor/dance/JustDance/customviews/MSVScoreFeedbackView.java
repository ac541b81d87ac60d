/*
 * Shows a short rating flash for a dance move. flashRating maps a rating word to a gradient
 * background, a localized label and an outline color, then setLabelText writes the label and fades
 * the whole view out. The label and the five gradients are built once in baseInit, which both
 * constructors call. It is skipped in the layout editor, so there ratingLabel stays null and
 * neither public method can be used.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVScoreFeedbackView extends RelativeLayout {

    private Drawable badColor;
    private Drawable okColor;
    private Drawable goodColor;
    private Drawable perfectColor;
    private Drawable yeahColor;

    private TextView ratingLabel;

    public MSVScoreFeedbackView(Context context) {
        super(context);
        if(!this.isInEditMode()) {
            this.baseInit();
        }
    }

    public MSVScoreFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!this.isInEditMode()) {
            this.baseInit();
        }
    }

    private void baseInit(){

        this.setGravity(Gravity.CENTER);

        Resources res = this.getResources();
        badColor = res.getDrawable(R.drawable.gradient_bad);
        okColor = res.getDrawable(R.drawable.gradient_ok);
        goodColor = res.getDrawable(R.drawable.gradient_good);
        perfectColor = res.getDrawable(R.drawable.gradient_perfect);
        yeahColor = res.getDrawable(R.drawable.gradient_yeah);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        ratingLabel = new TextView(this.getContext());
        ratingLabel.setLayoutParams(params);
        ratingLabel.setGravity(Gravity.CENTER);
        ratingLabel.setTypeface(font);
        ratingLabel.setTextSize(42);
        ratingLabel.setTextColor(0xFFFFFFFF);
        // Animates the label's rotation once from 0 to -10 degrees, so the label stays tilted by
        // -10 degrees for every later rating.
        ObjectAnimator.ofFloat(ratingLabel , "rotation", 0f, -10f).start();
        addView(ratingLabel);
    }

    /**
     * Ratings match case-sensitively. A word outside the five leaves the background unchanged and
     * gives the outline color 0, which is fully transparent. isGoldMove only matters for "bad": it
     * swaps in the yeah gradient while keeping the bad outline color.
     */
    public void flashRating(String rating, boolean isGoldMove){
        int color = 0;
        String locId = "";

        if (rating.equals("bad") ){
            this.setBackgroundDrawable(isGoldMove ? yeahColor : badColor);
            color = R.color.bad;
            locId = "Phone_Feedback_Bad";
        }
        else if (rating.equals("ok") ){
            this.setBackgroundDrawable(okColor);
            color = R.color.ok;
            locId = "Phone_Feedback_OK";
        }
        else if (rating.equals("good") ){
            this.setBackgroundDrawable(goodColor);
            color = R.color.good;
            locId = "Phone_Feedback_Good";
        }
        else if (rating.equals("perfect") ){
            this.setBackgroundDrawable(perfectColor);
            color = R.color.perfect;
            locId = "Phone_Feedback_Perfect";
        }
        else if (rating.equals("yeah") ){
            this.setBackgroundDrawable(yeahColor);
            color = R.color.yeah;
            locId = "Phone_Feedback_Yeah";
        }

        // Update label
        this.setLabelText(MSVOasis.getInstance().getStringFromId(locId));
        // Update outline
        ratingLabel.setShadowLayer(1.0F, 0.0F, 0.0F, color != 0 ? getResources().getColor(color) : 0);
    }

    public void setLabelText(String text){
        // Update text
        ratingLabel.setText(text);
        // Animate
        Animation anim = ratingLabel.getAnimation();
        // The fade targets this whole view, not the label: alpha goes from 1 to 0 over 1000 ms, so
        // each call shows the new rating at full opacity and lets it vanish. If a view Animation
        // is attached to the label instead, it is only reset.
        if ( anim == null ) {
            ObjectAnimator animation =ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
            animation.setDuration(1000);
            animation.start();
        }
        else{
            anim.reset();
        }
    }
}
