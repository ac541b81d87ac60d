/*
 * A shop button that slides in or out depending on whether its track can still be bought. When
 * shown, it displays a VIP icon for members, or else the coin balance or a localized shop label.
 * Callers configure it with setDisplayOnlyIfPurchasable and setTrack and then call update, which
 * reads the dance room, player and song collection singletons. It starts invisible, and touch and
 * enabled state darken or restore its background, text color and left icon.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVBitmapHelper;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVShopButtonView extends LinearLayout {

    private View layout;
    private ImageView vipView;
    private TextView textView;
    private boolean isSelected;
    private boolean displayOnlyIfPurchasable;
    private MSVTrackInfo track;
    private int selectedTextColor;
    private int normalTextColor;


    public MSVShopButtonView(Context context) {
        super(context);
        init(context);
    }

    public MSVShopButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        MSVBaseView.inflate(context, R.layout.shop_button_layout, this);
        this.setOrientation(HORIZONTAL);

        layout = findViewById(R.id.layout);
        vipView = (ImageView)findViewById(R.id.vip_view);
        textView = (TextView)findViewById(R.id.text_view);
        normalTextColor = context.getResources().getColor(R.color.vip_yellow);
        // The pressed text color is derived from the normal yellow once here, so both state
        // methods just swap between two stored ints.
        selectedTextColor = MSVBitmapHelper.getTintColor(normalTextColor);

        // set initial hidden without animation
        if (!isInEditMode() && this.getVisibility() == View.VISIBLE)
            this.setVisibility(View.INVISIBLE);
    }

    public void update() {
        // A GONE button is left alone entirely, so a caller can keep it out of the layout whatever
        // the purchase state.
        if (this.getVisibility() != GONE) {
            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
            // The button counts as purchasable when filtering is off or no track is set. Otherwise
            // it counts only in trial mode, for a track not available in trial and not already
            // unlocked. For example, with filtering on, a track set and trial mode off, update
            // hides the button.
            boolean isPurchasable =     !displayOnlyIfPurchasable
                                            ||
                                        track == null
                                            ||
                                        (danceRoom.isInTrialMode() && !track.isAvailableInTrial()
                                                &&
                                        !MSVPlayerState.getInstance().isSongIdentUnlocked(track.getSongIdent())
                                        );

            if (!isPurchasable) {
                // Only a visible button slides out. INVISIBLE is set when the slide-out ends, so
                // the button keeps its space in the layout.
                if (this.getVisibility() == VISIBLE) {
                    // do not display the button if the song is not purchasable anymore
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_slide_out);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            MSVShopButtonView.this.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    this.startAnimation(animation);
                }
            } else {
                MSVPlayerState player = MSVPlayerState.getInstance();
                // Either a subscription or a timepass counts as membership and replaces the text
                // with the VIP icon.
                boolean isMember = player.hasSubscription() || player.hasTimepass();

                if (isMember) {
                    vipView.setVisibility(VISIBLE);
                    textView.setVisibility(GONE);

                    if (this.getVisibility() != VISIBLE) {
                        this.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shop_slide_in));
                        this.setVisibility(VISIBLE);
                    }
                } else {
                    // update coin balance
                    long coins = player.getWalletBalance();

                    vipView.setVisibility(GONE);
                    textView.setVisibility(VISIBLE);

                    MSVSongCollection songCollection = MSVSongCollection.getInstance();

                    // The coin count with its icon appears only when the balance is positive and
                    // some songs can be unlocked. A balance of 0 falls back to the shop label with
                    // no icon.
                    if (coins > 0 && songCollection.isUnlockableSongsAvailable()) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upsell_coin_small, 0, 0, 0);
                        textView.setText(Long.toString(coins));
                    } else {
                        MSVOasis oasis = MSVOasis.getInstance();
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        textView.setText(oasis.getStringFromId("Phone_Home_Screen_Button_Shop"));
                    }

                    // The loaded slide-in starts with the first frame drawn after the view becomes
                    // visible. An already visible button only has its content updated.
                    if (this.getVisibility() != VISIBLE) {
                        this.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shop_slide_in));
                        this.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // A disabled button uses the same darkened look as a pressed one.
        if (enabled)
            setNormalState();
        else
            setSelectedState();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            int action = event.getAction();

            // isSelected stops repeated DOWN events from reapplying the filter, and UP, CANCEL and
            // OUTSIDE restore the normal look. The event still goes to the superclass, so clicks
            // work as usual.
            if (action == MotionEvent.ACTION_DOWN && !isSelected) {
                isSelected = true;
                setSelectedState();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                isSelected = false;
                setNormalState();
            }
        }

        return super.onTouchEvent(event);
    }

    private void setSelectedState() {
        // mutate gives this view its own copy of the background state, so the semi-transparent
        // black filter does not darken other views drawing the same resource. Index 0 of the
        // compound drawables is the left one, the coin icon set by update.
        layout.getBackground().mutate().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
        textView.setTextColor(selectedTextColor);
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables != null && drawables.length > 0) {
            Drawable drawable = drawables[0];
            if (drawable != null)
                drawable.mutate().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void setNormalState() {
        layout.getBackground().clearColorFilter();
        textView.setTextColor(normalTextColor);
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables != null && drawables.length > 0) {
            Drawable drawable = drawables[0];
            if (drawable != null)
                drawable.clearColorFilter();
        }
    }

    public void setDisplayOnlyIfPurchasable(boolean displayOnlyIfPurchasable) {
        this.displayOnlyIfPurchasable = displayOnlyIfPurchasable;
    }

    public void setTrack(MSVTrackInfo track) {
        this.track = track;
    }
}
