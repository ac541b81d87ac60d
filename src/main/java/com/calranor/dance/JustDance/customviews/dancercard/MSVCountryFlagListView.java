/*
 * Shows one country flag tile in a list, with a flag image and a selection highlight. The shared
 * flag collection loads the flag for the given country asynchronously. Selection can appear at
 * once through setSelected or as a 300 ms alpha fade through startSelectAnimation.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection.MSVCountryFlag;

public class MSVCountryFlagListView extends LinearLayout {
    private ImageView imageView;
    private View selectedImageView;
    private LocalBroadcastManager broadcastManager;
    private MSVCountryFlag flag;

    public MSVCountryFlagListView(Context context) {
        super(context);
        init(context);
    }

    public MSVCountryFlagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.country_flag_item, this);

        broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());

        selectedImageView = findViewById(R.id.selectedImage);
        selectedImageView.setVisibility(View.INVISIBLE);
        imageView = (ImageView) findViewById(R.id.country_flag);
    }

    /**
     * Changes only the highlight's alpha, from 0 to 1, so the highlight must already be visible
     * through setSelected(true) for the fade to be seen.
     */
    public void startSelectAnimation() {
        ViewHelper.setAlpha(selectedImageView, 0);
        ValueAnimator selectAlphaUp = ObjectAnimator.ofFloat(selectedImageView, "alpha", 0f,1f);
        selectAlphaUp.setEvaluator(new FloatEvaluator());
        selectAlphaUp.setDuration(300);
        selectAlphaUp.start();
    }

    @Override
    public void setSelected(boolean selected) {
        selectedImageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * countryFlag must not be null, because getCountry is called on it directly. The collection
     * fills imageView when the flag is ready.
     */
    public void setCountryFlag(MSVCountryFlag countryFlag) {
        this.flag = countryFlag;
        MSVCountryFlagCollection.get().asyncAttachFlag(imageView, countryFlag.getCountry());
    }
}
