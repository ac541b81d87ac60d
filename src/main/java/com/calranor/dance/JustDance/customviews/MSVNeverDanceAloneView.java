/*
 * Shows a Never Dance Alone toggle with an overlay image and a caption, stores the on/off choice
 * in the inverted "nda_disabled" preference, and pushes ghost counts into the dance room
 * singleton. Toggling writes the preference, sends a discard-ghosts request for the current track
 * to the game connection, resets the room's count, and plays a sound and an overlay animation.
 * While the view is attached, a local "neverDanceAlone" broadcast updates the count from the
 * server's "ghosts" value. The nested animator chains alpha animations through two listeners and a
 * shared cycle counter, so the caption changes only when a chain finishes.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MSVNeverDanceAloneView extends FrameLayout {

    private MSVToggleView mToggleView;
    private NdaAnimator mNdaAnimator;
    /**
     * Supplies the song ident for the discard-ghosts request; the toggle listener reads it without
     * a null check, so setTrack must run before the user can toggle.
     */
    private MSVTrackInfo mTrack;

    /**
     * The preference wins over the payload: when it is disabled the room gets -1 whatever the
     * server sent, otherwise it gets the "ghosts" value, or 0 when that key is absent.
     */
    private BroadcastReceiver onNeverDanceAlone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final MSVJSONEvent data = (MSVJSONEvent) intent.getParcelableExtra("data");
            final int ghosts = data.getJSONObject().optInt("ghosts", 0);
            final boolean disabled = MSVPreferences.getInstance().getBoolean("nda_disabled");

            MSVDanceRoom.getInstance().setNDACount(disabled ? -1 : ghosts);
        }
    };

    public MSVNeverDanceAloneView(final Context context) {
        super(context);
        init(context);
    }

    public MSVNeverDanceAloneView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors come here after the superclass is set up. In the layout preview the
     * edit-mode guards skip the preference and broadcast singletons, so the toggle keeps its
     * default state there.
     */
    private void init(final Context context) {
        View.inflate(context, R.layout.never_dance_alone_view, this);

        final ImageView ndaOverlay = (ImageView) findViewById(R.id.nda_overlay);
        final MSVOasisTextView ndaText = (MSVOasisTextView) findViewById(R.id.nda_text);
        mToggleView = (MSVToggleView) findViewById(R.id.toggle_view);

        ndaText.setOasisTextId("NDA_Coach_Enable");
        mNdaAnimator = new NdaAnimator(ndaOverlay, ndaText);

        final MSVPreferences prefs = MSVPreferences.getInstance();

        if (!isInEditMode()) {
            final boolean ndaDisabled = prefs.getBoolean("nda_disabled");
            // The stored flag means "disabled", so the toggle is shown as its inverse.
            mToggleView.setActive(!ndaDisabled);
        }

        mToggleView.setOnToggleListener(new MSVToggleView.OnToggleListener() {

            @Override
            public void onToggleDone(boolean active) {
                prefs.setBoolean("nda_disabled", !active);

                // Send ghost info to server
                MSVGameConnection.getInstance().send(MSVFuncFactory.createDiscardGhosts(mTrack.getSongIdent(), !active));
                // -1 marks the feature as off; 0 clears any earlier ghost count when it is turned
                // on, until the next "neverDanceAlone" broadcast brings a real number.
                MSVDanceRoom.getInstance().setNDACount(!active ? -1 : 0);

                // Start animation
                if (active) {
                    MSVSoundManager.getInstance().playCheckboxOn();
                    mNdaAnimator.startAnimation(NdaAnimator.TYPE_CONNECT);
                } else {
                    MSVSoundManager.getInstance().playCheckboxOff();
                    mNdaAnimator.startAnimation(NdaAnimator.TYPE_DISCONNECT);
                }
            }
        });

        // Registration happens in onAttachedToWindow, with the same edit-mode guard and manager
        // as the unregistration in onDetachedFromWindow, so the two calls pair up.
        if (!isInEditMode()) {
            // If NDA is enabled, start the enabled-animation on load
            if (mToggleView.isActive()) {
                // The connect animation starts 500 ms after construction rather than at once; the
                // animator ignores it if a connect run is already current.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNdaAnimator.startAnimation(NdaAnimator.TYPE_CONNECT);
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            broadcastManager.registerReceiver(onNeverDanceAlone, new IntentFilter("neverDanceAlone"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!isInEditMode()) {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            broadcastManager.unregisterReceiver(onNeverDanceAlone);
        }
    }

    public void setTrack(MSVTrackInfo track) {
        mTrack = track;
    }

    /**
     * Drives the overlay and caption through one run per type. CONNECT fades from 0 to 1 over 1000
     * ms, which counts as cycle 1, then two 700 ms dips to 0.3 and back bring the count to 3, and
     * the caption becomes joined. DISCONNECT makes two dips (cycles 1 and 2) and then a 1000 ms
     * fade to 0 that restores the enable caption. The state lives in the instance fields, which
     * the listeners of the current run share.
     */
    private static class NdaAnimator {

        public static final int TYPE_CONNECT = 1;
        public static final int TYPE_DISCONNECT = 2;

        private static final int CONNECT_ANIMATION_REPEAT_COUNT = 3;
        private static final int DISCONNECT_ANIMATION_REPEAT_COUNT = 2;
        private static final long FULL_ANIMATION_DURATION = 1000;
        private static final float ANIMATION_MINIMUM_ALPHA = 0.3f;
        /**
         * The window after a connect starts in which a disconnect skips its animation and only
         * resets the overlay and caption.
         */
        private static final long FIRST_PLAYER_JOIN_DELAY = 1500;

        private ImageView mImageView;
        private MSVOasisTextView mTextView;
        private int mAnimationCycles;
        /**
         * This is 0 until the first call, so the same-type guard never skips the first request of
         * either type.
         */
        private int mCurrentAnimation;
        /**
         * Holds elapsedRealtime at the last connect start. It begins at 0, so a disconnect before
         * any connect takes the reset path only if the device booted less than 1500 ms earlier.
         */
        private long mConnectedTimestamp;

        public NdaAnimator(final ImageView targetImageView, final MSVOasisTextView targetTextView) {
            mImageView = targetImageView;
            mTextView = targetTextView;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface NdaType {
        }

        public void startAnimation(@NdaType final int type) {
            // Should not re-start same animation
            if (type == mCurrentAnimation) {
                return;
            }

            // Any other value is ignored and changes no state.
            if (type == TYPE_CONNECT || type == TYPE_DISCONNECT) {
                mCurrentAnimation = type;

                // If disconnect animation is requested within the first "connected period",
                // just reset
                if (type == TYPE_DISCONNECT && SystemClock.elapsedRealtime() - mConnectedTimestamp < FIRST_PLAYER_JOIN_DELAY) {
                    // mCurrentAnimation already holds DISCONNECT here, so pending callbacks from
                    // the connect run stop advancing.
                    mTextView.setOasisTextId("NDA_Coach_Enable");
                    mImageView.clearAnimation();
                    mImageView.setImageDrawable(null);
                    return;
                }

                mAnimationCycles = 0;

                final AlphaAnimation fullyFadeInAnimation = new AlphaAnimation(0.0f, 1f);
                fullyFadeInAnimation.setDuration(FULL_ANIMATION_DURATION);

                final AlphaAnimation fullyFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fullyFadeOutAnimation.setDuration(FULL_ANIMATION_DURATION);
                // setFillAfter keeps the end alpha once the animation finishes, so the overlay
                // stays at 0 (or at 0.3 for the dips) instead of snapping back to full.
                fullyFadeOutAnimation.setFillAfter(true);

                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, ANIMATION_MINIMUM_ALPHA);
                fadeOutAnimation.setDuration(700);
                fadeOutAnimation.setFillAfter(true);

                final AlphaAnimation fadeInAnimation = new AlphaAnimation(ANIMATION_MINIMUM_ALPHA, 1f);
                fadeInAnimation.setDuration(700);
                fadeInAnimation.setFillAfter(true);

                // Remove any previous animations
                mImageView.clearAnimation();

                // Start first animation
                if (type == TYPE_CONNECT) {
                    mConnectedTimestamp = SystemClock.elapsedRealtime();
                    mTextView.setOasisTextId("NDA_Coach_Global_Joining");
                    mImageView.setImageResource(R.drawable.nda_overlay_on);
                    mImageView.startAnimation(fullyFadeInAnimation);
                }
                else {
                    mTextView.setOasisTextId("NDA_Coach_Remove");
                    mImageView.setImageResource(R.drawable.nda_overlay_off);
                    mImageView.startAnimation(fadeOutAnimation);
                }

                // Fires when a dip to 0.3 ends, which starts the matching rise, or when the final
                // fade to 0 ends, which restores the caption. Each callback is dropped once
                // another type has become current.
                final Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mCurrentAnimation == type) {
                            if (animation == fadeOutAnimation) {
                                mImageView.startAnimation(fadeInAnimation);
                            } else if (animation == fullyFadeOutAnimation) {
                                // Done with fullout animation
                                mTextView.setOasisTextId("NDA_Coach_Enable");
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };

                final Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mCurrentAnimation == type) {
                            // Each finished rise counts as one cycle, including the first full
                            // fade-in.
                            mAnimationCycles++;

                            // Example for DISCONNECT: after the second rise the count is 2, which
                            // is not below 2, so the full fade-out runs.
                            int repeatCount = type == TYPE_CONNECT ? CONNECT_ANIMATION_REPEAT_COUNT : DISCONNECT_ANIMATION_REPEAT_COUNT;
                            if (mAnimationCycles < repeatCount) {
                                mImageView.startAnimation(fadeOutAnimation);
                            } else {
                                if (type == TYPE_CONNECT) {
                                    // For CONNECT -> just change text
                                    mTextView.setOasisTextId("NDA_Coach_Global_Joined");
                                } else {
                                    // For DISCONNECT -> Animate out
                                    mImageView.startAnimation(fullyFadeOutAnimation);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };

                // The two full fades share listeners with the dips; the identity checks inside the
                // listeners tell them apart.
                fadeOutAnimation.setAnimationListener(fadeOutListener);
                fullyFadeOutAnimation.setAnimationListener(fadeOutListener);
                fadeInAnimation.setAnimationListener(fadeInListener);
                fullyFadeInAnimation.setAnimationListener(fadeInListener);
            }

        }
    }
}
