/*
 * Builds the after-dance rank panel. It inflates the layout, starts three endless star-background
 * rotations at random angles and speeds, and starts a back-and-forth swing of the glow behind the
 * avatar. Placeholders are set first: the unknown avatar, empty name and level, and a hidden VIP
 * badge. This keeps the panel valid in the layout editor or when there is no after-dance data or
 * track info. refresh then overwrites the placeholders from the player-state singleton, and the
 * avatar image arrives later through an asynchronous callback.
 */
package com.calranor.dance.JustDance.customviews.afterdance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVRotateImageView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;

public class MSVAfterDancePanelRankView extends MSVAfterDancePanelView
{
    private ImageView imageView;
    private ImageView countryFlagView;
    private TextView globalLevelView;
    private MSVGradientTextView nameView;
    private View vipView;
    private MSVRotateImageView imageGlowView;

    public MSVAfterDancePanelRankView(Context context)
    {
        super(context);
        init(context);
    }

    public MSVAfterDancePanelRankView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    @Override
    public void destroyView()
    {

    }

    private void init(Context context)
    {
        inflate(context, R.layout.afterdance_panel_rank, this);

        // Size of the rotating star backgrounds; they rotate around its center
        int maxHeight = MSVViewUtility.dpToPixels(320, context);

        View starImgView = findViewById(R.id.image_star_bkg_1);
        starImgView.startAnimation(createRotateAnimation(maxHeight));

        starImgView = findViewById(R.id.image_star_bkg_2);
        starImgView.startAnimation(createRotateAnimation(maxHeight));

        starImgView = findViewById(R.id.image_star_bkg_3);
        starImgView.startAnimation(createRotateAnimation(maxHeight));

        imageView = (ImageView) findViewById(R.id.dancercard_icon);
        // Placeholder avatar, shown until the fetchAvatarImage callback in refresh replaces it; an
        // error callback leaves it in place.
        Bitmap unknown = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_friend);
        Bitmap circularBitmapUnknown = MSVFacebookProfile.circularBitmap(unknown);
        imageView.setImageBitmap(circularBitmapUnknown);

        countryFlagView = (ImageView) findViewById(R.id.country_flag);
        globalLevelView = (TextView) findViewById(R.id.global_level);
        globalLevelView.setText("");
        vipView = findViewById(R.id.image_vip);
        vipView.setVisibility(View.INVISIBLE);

        nameView = (MSVGradientTextView) findViewById(R.id.dancercard_name);
        nameView.setText("");

        // Glow behind the avatar swings back and forth around its current rotation
        imageGlowView = (MSVRotateImageView) findViewById(R.id.image_glow_bkg);

        Animation a = new Animation()
        {
            private final int ROTATION = 10;
            // Computed once, when the animation object is built, from the glow's rotation at that
            // moment. With ROTATION 10 and a current rotation r, the swing runs from r-5 to r+5.
            private final int START_ROTATION = imageGlowView.getImageRotation() - (ROTATION >> 1);

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                super.applyTransformation(interpolatedTime, t);
                // offset runs from 0 to 10 and is truncated to whole degrees; at interpolatedTime
                // 0.5 it is 5, so the rotation equals the original r.
                int offset = (int)((float)ROTATION * interpolatedTime);
                int rotation = START_ROTATION + offset;
                imageGlowView.setImageRotation(rotation);
            }
        };
        a.setDuration(1000);
        // REVERSE together with INFINITE makes each 1000 ms pass run forward and then backward, so
        // the glow rocks instead of snapping back to its start.
        a.setRepeatMode(Animation.REVERSE);
        a.setRepeatCount(Animation.INFINITE);
        a.setFillBefore(true);

        imageGlowView.startAnimation(a);

        // The layout editor skips the singleton data lookup, so it shows only the placeholders.
        if (!isInEditMode())
        {
            MSVAfterDanceData data = MSVPlayerState.getInstance().getAfterDance();
            if (data != null)
            {
                MSVTrackInfo info = data.getTrackInfo();
                if (data != null && info != null)
                {
                    // Refresh happens only when both the after-dance data and its track info
                    // exist; otherwise the placeholders stay.
                    refresh(data, info);
                }
            }
        }
    }

    private Animation createRotateAnimation(int maxHeight)
    {
        // Random start angle in [0, 360), so the three stars begin out of phase.
        int someAngle = (int)(Math.random() * 360);

        // Pivot is the centre of the square star image, e.g. 320 dp gives half that many pixels on
        // each axis.
        RotateAnimation rotate = new RotateAnimation(someAngle, someAngle + 360,
                maxHeight >> 1, maxHeight >> 1);
        rotate.setInterpolator(new LinearInterpolator());
        // Math.random() * 120000 + 30000 gives one full turn every 30 to 150 seconds, so the
        // layers drift relative to each other.
        rotate.setDuration((long)(Math.random() * 60 * 2000 + 30000));
        rotate.setFillBefore(true);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(Animation.INFINITE);

        return rotate;
    }

    private void refresh(MSVAfterDanceData data, MSVTrackInfo trackInfo)
    {
        MSVPlayerState.getInstance();
        MSVPlayerState playerState = MSVPlayerState.getInstance();
        // Callback only swaps the avatar bitmap; errors are ignored.
        playerState.fetchAvatarImage(new MSVAvatarImageUpdate()
        {
            @Override
            public void onAvatarImageUpdateSuccess(Bitmap bitmap)
            {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onAvatarImageUpdateError(Exception e)
            {

            }
        });

        // Either a subscription or a time pass counts as VIP, which turns on the name gradient and
        // the badge.
        boolean isVIP = playerState.hasSubscription() || playerState.hasTimepass();

        Typeface defTypeface = MSVViewUtility.getDefaultTypeface();

        nameView.setTypeface(defTypeface);
        nameView.setText(playerState.getPlayerName());
        nameView.setUseGradient(isVIP);

        vipView.setVisibility(isVIP ? View.VISIBLE : View.INVISIBLE);

        globalLevelView.setText("" + data.getGlobalLevel());

        MSVCountryFlagCollection flagCollection = MSVCountryFlagCollection.get();
        String countryCode = playerState.getCountry();
        Bitmap countryFlag = flagCollection.getBitmapFromCountry(countryCode);
        // With no bitmap for the country, the flag view keeps whatever the layout gave it.
        if (countryFlag != null)
        {
            countryFlagView.setImageBitmap(countryFlag);
        }
    }
}
