/*
 * Runs a four-step onboarding flow inside a layout that slides a background, an overlay and a
 * panel container up and down. createPanels builds the panels in a fixed order: join, join
 * description, room dialer, then loading. Their button callbacks drive the flow by calling
 * transitionToPanel together with showExpanded, showSmall or showActionBar. Each slide starts from
 * the last positions that two update listeners record in bgPositionY and bgOverlayPostionY, so a
 * new slide carries on from wherever the previous one stopped. currentPanel tracks the visible
 * panel, and the fade methods start the incoming panel and then stop and hide the outgoing one.
 */
package com.calranor.dance.JustDance.customviews.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVActionBar;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSVOnboardingView extends RelativeLayout
{
    /**
     * The panel now shown, or null when none is; it is stopped and hidden once it is replaced or
     * cleared.
     */
    private MSVAfterDancePanelView currentPanel;
    /**
     * Panels kept in creation order, so index 0 is join, 1 is description, 2 is the room dialer
     * and 3 is loading; callers pass these indexes to fadeUpPanel and transitionToPanel.
     */
    private List<MSVAfterDancePanelView> panels;
    private ViewGroup panelsLayout;
    private MSVOnboardingLoadingView loadingView;
    private View bgLayout, bgOverlay;
    /**
     * Last known translations in pixels, written by the animator update listeners and used as
     * start values for the next slide; bgPositionY is first set to the action-bar position in
     * createPanels, and the overlay starts at 0.
     */
    private int bgPositionY = 0, bgOverlayPostionY = 0;
    /**
     * Target translations in dp, converted to pixels when an animation is built. SMALL is used by
     * showSmall, EXPAND by showExpanded and as the overlay target of showSmall, and the two
     * ACTIONBAR values by showActionBar.
     */
    private final int SMALL_POSITION = -252;
    private final int EXPAND_POSITION = -10;
    private final int ACTIONBAR_POSITION = -432;
    private final int ACTIONBAR_BG_OVERLAY_POSITION = -133;
    /**
     * Only the set started by showActionBar is stored here, so setVisibility can cancel it if the
     * view is shown again in the middle of that animation.
     */
    private AnimatorSet animatorSet;
    private Context context;

    public MSVOnboardingView(Context aContext)
    {
        super(aContext);
        context = aContext;
        // Layout editor previews skip init, which inflates the layout and builds the panels.
        if(!this.isInEditMode())
        {
            init(context);
        }
    }
    public MSVOnboardingView(Context aContext, AttributeSet attrs)
    {
        super(aContext, attrs);
        context = aContext;
        if(!this.isInEditMode())
        {
            init(context);
        }

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    private void init(Context context)
    {
        // Inflation must come first because every findViewById below looks up views from
        // onboarding_base.
        inflate(context, R.layout.onboarding_base, this);
        panels = new CopyOnWriteArrayList<MSVAfterDancePanelView>();
        panelsLayout = (ViewGroup)findViewById(R.id.onboarding_panels);
        bgLayout = findViewById(R.id.onboarding_bg_layout);
        bgOverlay = findViewById(R.id.onboarding_bg_overlay);

        // Swallow all touches on the background
        bgLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        createPanels();
        // Raises the panel container above its siblings so the panels draw over the background and
        // the overlay.
        panelsLayout.bringToFront();
    }

    public void setRoomNumberLayout( View aRoomLayout , View menuView, View searchButton, View backButton){
        // Index 3 is the loading panel, added last in createPanels; the cast depends on that
        // order.
        MSVOnboardingLoadingView loading =  (MSVOnboardingLoadingView) panels.get(3);
        loading.setRoomNumberLayout(aRoomLayout, menuView, searchButton, backButton);
    }

    private void createPanels()
    {
        // The background starts at the action-bar position, -432dp converted to pixels, so the
        // first slide animates from there.
        bgPositionY = MSVViewUtility.dpToPixels(ACTIONBAR_POSITION, context);

        MSVOnboardingJoinView joinView = new MSVOnboardingJoinView(context);
        // Every panel starts hidden; only fadeUpPanel or transitionToPanel makes one visible.
        joinView.setVisibility(GONE);
        joinView.setOnJoinButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Join expands the background, crossfades to the description panel and shows the
                // action bar's fade background.
                MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showExpanded();
                        transitionToPanel(1);
                        MSVBaseActivity.getActivity().getMSVActionBar().showFadeBG();
                    }
                });
            }
        });
        panels.add(joinView);
        panelsLayout.addView(joinView);

        MSVOnboardingJoinDescription descView = new MSVOnboardingJoinDescription(context);
        descView.requestLayout();
        descView.setVisibility(GONE);
        descView.setOnJoinButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MSVBaseActivity.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        transitionToPanel(2);
                    }
                });
            }
        });
        panels.add(descView);
        panelsLayout.addView(descView);


        MSVOnboardingRoomDialerView dialerView = new MSVOnboardingRoomDialerView(context);
        dialerView.requestLayout();
        dialerView.setVisibility(GONE);
        dialerView.setDailerCallbacks(new MSVOnboardingRoomDialerView.DailerCallbacks()
        {
            @Override
            public void onCancelPressed()
            {
                MSVBaseActivity.getActivity().
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cancel in the join state collapses back to the small layout on
                                // the join panel. Otherwise the view slides up to the action-bar
                                // position and stays visible while the current panel fades out.
                                if (MSVBaseActivity.getActivity().getMSVActionBar().getActionBarState().
                                        equals(MSVActionBar.MSVActionBarState.ABS_JOIN_STATE)) {
                                    showSmall(false);
                                    transitionToPanel(0);
                                    MSVBaseActivity.getActivity().getMSVActionBar().hideFadeBG();
                                } else {
                                    showActionBar(false, 0);
                                    MSVBaseActivity.getActivity().getMSVActionBar().hideFadeBG();
                                }
                            }
                        });
            }
        });
        panels.add(dialerView);
        panelsLayout.addView(dialerView);



        loadingView = new MSVOnboardingLoadingView(context);
        // The loading panel gets a back-reference to this view.
        loadingView.setOnboardingView(this);
        loadingView.setVisibility(GONE);
        panels.add(loadingView);
        panelsLayout.addView(loadingView);

    }

    private AnimatorSet createOnboardingViewAnimation(int bgTranslation, int bgOverlayTranslation, boolean fast)
    {
        // Runs for 300 ms, or 150 ms when fast is set.
        int duration = 300;
        if(fast)
        {
            duration = 150;
        }
        // The background slides from its recorded position to the target, and the listener keeps
        // bgPositionY current so an interrupted slide resumes from where it actually is.
        ObjectAnimator expandView = ObjectAnimator.ofFloat(bgLayout, "translationY", bgPositionY, MSVViewUtility.dpToPixels(bgTranslation, context));
        expandView.setDuration(duration);
        expandView.addUpdateListener(updateBgPosition);

        ObjectAnimator collapsedBgOverlayView = ObjectAnimator.ofFloat(bgOverlay, "translationY", bgOverlayPostionY, MSVViewUtility.dpToPixels(bgOverlayTranslation, context));
        collapsedBgOverlayView.setDuration(duration);
        collapsedBgOverlayView.addUpdateListener(updateBgOverlayPosition);

        // The panel container uses the same start and end values as the background, so the two
        // move as one.
        ObjectAnimator panelAnim = ObjectAnimator.ofFloat(panelsLayout, "translationY", bgPositionY, MSVViewUtility.dpToPixels(bgTranslation, context));
        panelAnim.setDuration(duration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(expandView, collapsedBgOverlayView, panelAnim);
        return animatorSet;
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Showing the view while the showActionBar set is running cancels that set. Listeners are
        // removed first because a cancelled set still reports its end, and that handler would hide
        // this view again and clear the panel.
        if(visibility == VISIBLE && animatorSet != null && animatorSet.isRunning())
        {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            // Restores alpha in case the cancelled set had partly faded the view.
            ViewHelper.setAlpha(this, 1.0f);
            if(currentPanel != null)
            {
                ViewHelper.setAlpha(currentPanel, 1.0f);
                currentPanel.stopPanel();
                currentPanel.setVisibility(View.GONE);
                currentPanel = null;
            }
        }

        super.setVisibility(visibility);
    }

    public void showExpanded()
    {
        createOnboardingViewAnimation(EXPAND_POSITION, EXPAND_POSITION, false).start();
    }

    public void showSmall(boolean fast)
    {
        // Only the background and panels drop to -252dp; the overlay goes to -10dp, the same as in
        // the expanded state.
        createOnboardingViewAnimation(SMALL_POSITION, EXPAND_POSITION, fast).start();
    }

    public void showActionBar(boolean hideView, int aDelay)
    {
        List<Animator> animations = new ArrayList<Animator>();
        // The base slide moves the background to -432dp and the overlay to -133dp; the panel fade
        // and the whole-view fade are added only when needed, and each lasts 300 ms.
        AnimatorSet baseAnimation = createOnboardingViewAnimation(ACTIONBAR_POSITION, ACTIONBAR_BG_OVERLAY_POSITION, false);
        animations.add(baseAnimation);

        if(currentPanel != null)
        {
            ObjectAnimator panelAlphaDown = ObjectAnimator.ofFloat(currentPanel, "alpha", 1.0f, 0.0f);
            panelAlphaDown.setDuration(300);
            animations.add(panelAlphaDown);
        }

        if(hideView)
        {
            ObjectAnimator alphaHide = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
            alphaHide.setDuration(300);
            animations.add(alphaHide);
        }

        animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Alpha is restored before GONE so the view is not transparent the next time it is
                // shown.
                if(hideView)
                {
                    ViewHelper.setAlpha(MSVOnboardingView.this, 1.0f);
                    MSVOnboardingView.this.setVisibility(View.GONE);
                    MSVBaseActivity.getActivity().getMSVActionBar().hideFadeBG();
                }

                // The faded panel is reset to full alpha, stopped and dropped, leaving no current
                // panel, so a later transitionToPanel goes through fadeUpPanel.
                if(currentPanel != null)
                {
                    ViewHelper.setAlpha(currentPanel, 1.0f);
                    currentPanel.stopPanel();
                    currentPanel.setVisibility(View.GONE);
                    currentPanel = null;
                }

            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        animatorSet.playTogether(animations);
        // aDelay, in milliseconds, postpones the whole set.
        animatorSet.setStartDelay(aDelay);
        animatorSet.start();
    }

    public void fadeUpPanel(int panelIndex, boolean fast)
    {
        // Unlike transitionToPanel, the old panel is cut at once instead of being crossfaded.
        if(currentPanel != null)
        {
            currentPanel.stopPanel();
            currentPanel.setVisibility(View.GONE);
        }
        int duration = 300;
        if (fast){
            duration = 150;
        }
        currentPanel = panels.get(panelIndex);
        currentPanel.startPanel();
        currentPanel.setVisibility(View.VISIBLE);
        // Alpha is set to 0 before animating so the panel fades in from invisible.
        ViewHelper.setAlpha(currentPanel, 0.0f);
        ObjectAnimator fadeUp = ObjectAnimator.ofFloat(currentPanel, "alpha", 0.0f, 1.0f);
        fadeUp.setDuration(duration);
        fadeUp.start();
    }
    public int getCurrentIndex(){
        if (currentPanel != null) {
            // Gives the position in creation order, or -1 when no panel is shown.
            return panels.indexOf(currentPanel);
        }
        return -1;
    }

    public void transitionToPanel(int panelIndex)
    {
        // With nothing shown there is nothing to crossfade, so the panel simply fades in.
        if(currentPanel == null)
        {
            fadeUpPanel(panelIndex, false);
            return;
        }

        final MSVAfterDancePanelView previousPanel = currentPanel;
        currentPanel = panels.get(panelIndex);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(currentPanel, "alpha", 0.0f, 1.0f);
        fadeIn.setDuration(300);

        // The incoming panel is started and made visible, then both 300 ms fades run at the same
        // time.
        currentPanel.startPanel();
        currentPanel.setVisibility(View.VISIBLE);
        fadeIn.start();

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(previousPanel, "alpha", 1.0f, 0.0f);
        fadeOut.setDuration(300);
        fadeOut.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // The outgoing panel is stopped and hidden only after it has faded. Its alpha is
                // reset to 1 so it is opaque when shown again.
                previousPanel.stopPanel();
                previousPanel.setVisibility(View.GONE);
                ViewHelper.setAlpha(previousPanel, 1.0f);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        fadeOut.start();
    }

    private ValueAnimator.AnimatorUpdateListener updateBgPosition = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
            Float animatedValue = (Float) valueAnimator.getAnimatedValue();
            // Truncates to whole pixels, so 123.7 becomes 123, and stores the result as the start
            // point of the next slide.
            bgPositionY = animatedValue.intValue();
        }
    };

    private ValueAnimator.AnimatorUpdateListener updateBgOverlayPosition = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
            Float animatedValue = (Float) valueAnimator.getAnimatedValue();
            // Stores the overlay position, truncated the same way, as the start point of the
            // overlay's next slide.
            bgOverlayPostionY = animatedValue.intValue();
        }
    };
}
