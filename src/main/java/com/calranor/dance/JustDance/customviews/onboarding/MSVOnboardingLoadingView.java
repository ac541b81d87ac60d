/*
 * Plays the onboarding "joining a room" sequence as a chain of animations, where each step starts
 * the next from an animator listener. startPanel puts the shared room layout into an enlarged,
 * lowered state and fills both room labels. showFirstStep moves the menu, search and back buttons
 * aside and fades in this panel's room layout. showSecondStep repeats an icon animation until
 * MSVDanceRoom reports the join, and showThirdStep swaps in the joined title and room number.
 * moveToTopAnimation then shrinks the shared layout back into place and returns the buttons, so
 * setRoomNumberLayout and setOnboardingView must be called before startPanel.
 */
package com.calranor.dance.JustDance.customviews.onboarding;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.SearchFragment;
import com.calranor.dance.JustDance.customviews.AutoResizeOasisTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelView;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVOnboardingLoadingView extends MSVAfterDancePanelView
{
	/**
	 * Kept for the dp-to-pixel conversions that set animation offsets.
	 */
	private Context context = null;
	/**
	 * roomNumberText sits in this panel's own layout and baseRoomNumberText in the layout passed
	 * to setRoomNumberLayout; startPanel writes the same number to both.
	 */
	private TextView roomNumberText;
	private TextView baseRoomNumberText;
	private View roomNumberLayout;
	private View baseRoomNumberLayout;
	private AutoResizeOasisTextView titleText;
	private View roomIcon;
	private int iconHeight;
	public void setIconHeight(int aHeight) {iconHeight=aHeight;}
	public int getIconHeight() {return iconHeight;}
	/**
	 * menuView, searchButton and backButton come from setRoomNumberLayout; showFirstStep shifts
	 * them by -70dp, -50dp and -70dp, and moveToTopAnimation returns each to 0.
	 */
	private View menuView;
	private View searchButton;
	private View backButton;
	/**
	 * Used only at the end of the sequence, to show the action bar again.
	 */
	private MSVOnboardingView onboardingView;

	public MSVOnboardingLoadingView(Context aContext)
	{
		super(aContext);
		context = aContext;
		init(context);
	}

	public MSVOnboardingLoadingView(Context aContext, AttributeSet attrs)
	{
		super(aContext, attrs);
		context = aContext;
		init(context);
	}

	/**
	 * Called by both constructors; the views passed to setRoomNumberLayout stay null until that
	 * call.
	 */
	void init(Context context)
	{
		inflate(context, R.layout.onboarding_loading, this);
		titleText = (AutoResizeOasisTextView)findViewById(R.id.onboarding_loading_title);
		roomIcon = findViewById(R.id.onboarding_loading_icon);
		roomNumberLayout = findViewById(R.id.onboarding_loading_layout);
		roomNumberText = (TextView)findViewById(R.id.onboarding_loading_text);
		roomNumberText.setTypeface(MSVViewUtility.getDefaultTypeface());
	}

	@Override public void destroyView(){}


	/**
	 * Must run before startPanel, which scales baseRoomNumberLayout and writes to the
	 * actionbar_room_text view found inside it.
	 */
	public void setRoomNumberLayout(View aRoomLayout, View aMenuView, View aSearchButton, View aBackButton)
	{
		baseRoomNumberLayout = aRoomLayout;
		baseRoomNumberText = (TextView)baseRoomNumberLayout.findViewById(R.id.actionbar_room_text);
		searchButton = aSearchButton;
		backButton = aBackButton;
		menuView = aMenuView;
	}

	@Override public void startPanel()
	{
		roomNumberLayout.setVisibility(VISIBLE);
		// The shared layout starts at 2.5x size and 150dp lower, the state that moveToTopAnimation
		// animates back to scale 1 and translation 0.
		ViewHelper.setScaleX(baseRoomNumberLayout,2.5f);
		ViewHelper.setScaleY(baseRoomNumberLayout,2.5f);
		ViewHelper.setTranslationY(baseRoomNumberLayout,MSVViewUtility.dpToPixels(150,context));
		// The icon starts 45dp low; showSecondStep animates it up to 0.
		ViewHelper.setTranslationY(roomIcon,MSVViewUtility.dpToPixels(45,context));
		// The layout is VISIBLE but transparent until showFirstStep fades it in after a 300ms
		// delay.
		ViewHelper.setAlpha(roomNumberLayout,0.0f);
		ViewHelper.setAlpha(titleText,1.0f);
		// The pending room number is formatted as a long, so 4821 becomes "4821" in both labels.
		final String roomNumber = Long.toString(MSVDanceRoom.getInstance().getPendingRoomNumber());
		baseRoomNumberText.setText(roomNumber);
		roomNumberText.setText(roomNumber);
		// Stays hidden until showThirdStep reveals it.
		roomNumberText.setVisibility(INVISIBLE);
		showFirstStep();
	}

	@Override public void stopPanel(){
	}

	public void setOnboardingView(MSVOnboardingView aView){
		onboardingView = aView;
	}

	private void moveToTopAnimation()
	{
		// The no-argument Handler binds to the calling thread's Looper; this is called from an
		// animator end callback, so the runnable runs on that thread 500ms later.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Hiding the local layout while showing the shared one makes the number look as if
				// it moves from the panel into the action bar.
				roomNumberLayout.setVisibility(GONE);
				baseRoomNumberLayout.setVisibility(VISIBLE);
				ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(baseRoomNumberLayout, "scaleX", 1.0f);
				ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(baseRoomNumberLayout, "scaleY", 1.0f);
				ObjectAnimator moveYAnim = ObjectAnimator.ofFloat(baseRoomNumberLayout, "translationY", 0.0f);
				AnimatorSet animationSet = new AnimatorSet();
				animationSet.playTogether(scaleXAnim,scaleYAnim,moveYAnim);
				// One duration on the set applies to all three children.
				animationSet.setDuration(300);
				animationSet.start();
				onboardingView.showActionBar(true, 500);

				// These three animators undo the offsets applied in showFirstStep.
				ObjectAnimator moveXAnim = ObjectAnimator.ofFloat(menuView, "translationX", 0.0f);
				moveXAnim.setDuration(300);
				moveXAnim.start();

				ObjectAnimator moveYSearchButtonAnim = ObjectAnimator.ofFloat(searchButton, "translationY", 0.0f);
				moveYSearchButtonAnim.setDuration(300);
				moveYSearchButtonAnim.start();

				ObjectAnimator moveXBackButtonAnim = ObjectAnimator.ofFloat(backButton, "translationX", 0.0f);
				moveXBackButtonAnim.setDuration(300);
				moveXBackButtonAnim.start();
				moveYAnim.addListener(new Animator.AnimatorListener()
				{
					@Override public void onAnimationStart(Animator animation)
					{
					}

					@Override public void onAnimationEnd(Animator animation)
					{
						// On the search screen the action bar is hidden once the shared layout
						// reaches its place, which overrides the showActionBar call above.
						if(MSVBaseActivity.getCurrentFragment() instanceof SearchFragment)
							MSVBaseActivity.getActivity().getMSVActionBar().hide();
					}

					@Override public void onAnimationCancel(Animator animation)
					{
					}

					@Override public void onAnimationRepeat(Animator animation)
					{
					}
				});
			}
		}, 500);
	}

	/**
	 * Timing: buttons slide over 300ms and the title bounces from scale 0 to 1 over 500ms. The
	 * room layout fades in over 300ms after a 300ms delay, so it ends about 600ms in; it then
	 * vibrates for 500ms and calls showSecondStep.
	 */
	private void showFirstStep()
	{
		ObjectAnimator moveXAnim = ObjectAnimator.ofFloat(menuView, "translationX", MSVViewUtility.dpToPixels(-70,context));
		moveXAnim.setDuration(300);
		moveXAnim.start();

		ObjectAnimator moveYSearchButtonAnim = ObjectAnimator.ofFloat(searchButton, "translationY", MSVViewUtility.dpToPixels(-50,context));
		moveYSearchButtonAnim.setDuration(300);
		moveYSearchButtonAnim.start();

		ObjectAnimator moveXBackButtonAnim = ObjectAnimator.ofFloat(backButton, "translationX", MSVViewUtility.dpToPixels(-70,context));
		moveXBackButtonAnim.setDuration(300);
		moveXBackButtonAnim.start();
		titleText.setText(MSVOasis.getInstance().getStringFromId("onbrd_joining_feedback"));
		// Resizing after the text changes makes the bounce scale the fitted text.
		titleText.resizeText();
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(titleText,"scaleX",0.0f,1.0f);
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(titleText,"scaleY",0.0f,1.0f);
		AnimatorSet scaleAnim = new AnimatorSet();
		scaleAnim.setInterpolator(new BounceInterpolator());
		scaleAnim.playTogether(scaleXAnim,scaleYAnim);
		scaleAnim.setDuration(500);
		scaleAnim.start();
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(roomNumberLayout,"alpha",0.0f,1.0f);
		alphaAnim.setStartDelay(300);
		alphaAnim.setDuration(300);
		alphaAnim.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animator)
			{
			}

			@Override public void onAnimationEnd(Animator animator)
			{
				// vibrate needs the VIBRATE permission.
				Vibrator vibrator = (Vibrator)MSVBaseActivity.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
				showSecondStep();
			}

			@Override public void onAnimationCancel(Animator animator)
			{
			}

			@Override public void onAnimationRepeat(Animator animator)
			{
			}
		});
		alphaAnim.start();

	}

	private void showSecondStep()
	{
		// With a single value, the animation runs from the icon's current translation (45dp from
		// startPanel) to 0 over 1500ms.
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(roomIcon,"translationY",0.0f);

		scaleXAnim.setDuration(1500);
		scaleXAnim.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animator)
			{
			}

			@Override public void onAnimationEnd(Animator animator)
			{
				// keep replaying until the room has been joined
				if(MSVDanceRoom.getInstance().hasOnBoarded())
					showThirdStep();
				else
				{
					// The delay stays set for every later restart, so the join check repeats about
					// every 1520ms until hasOnBoarded returns true.
					animator.setStartDelay(20);
					animator.start();
				}
			}

			@Override public void onAnimationCancel(Animator animator)
			{
			}

			@Override public void onAnimationRepeat(Animator animator)
			{
			}
		});

		scaleXAnim.start();
	}

	private void showThirdStep()
	{
		// Two stages: the old title fades out over 300ms, and its end listener swaps the text and
		// starts animatorSet. The listener is added after start(), but it still gets the end event
		// because the animation finishes on a later frame.
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(titleText, "alpha", 1.0f, 0.0f);
		alphaAnim.setDuration(300);
		alphaAnim.start();


		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(titleText, "scaleX", 0.0f, 1.0f);
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(titleText, "scaleY", 0.0f, 1.0f);
		// The room number pops in from scale 0 and alpha 0 together with the new title.
		ObjectAnimator alphaRoomAnim = ObjectAnimator.ofFloat(roomNumberText, "alpha", 0.0f, 1.0f);
		ObjectAnimator scaleXRoomAnim = ObjectAnimator.ofFloat(roomNumberText, "scaleX", 0.0f, 1.0f);
		ObjectAnimator scaleYRoomAnim = ObjectAnimator.ofFloat(roomNumberText, "scaleY", 0.0f, 1.0f);

		final AnimatorSet animatorSet = new AnimatorSet();
		// The set's duration overrides each child's, so all five animations take 300ms.
		animatorSet.setDuration(300);
		animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaRoomAnim, scaleXRoomAnim, scaleYRoomAnim);
		animatorSet.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animator)
			{
				// Resets the room layout's horizontal scale to 1 as the pop begins.
				ViewHelper.setScaleX(roomNumberLayout, 1.0f);
			}

			@Override public void onAnimationEnd(Animator animator)
			{
				// Last step of the chain.
				moveToTopAnimation();
			}

			@Override public void onAnimationCancel(Animator animator)
			{
			}

			@Override public void onAnimationRepeat(Animator animator)
			{
			}
		});
		alphaAnim.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animator)
			{
			}

			@Override public void onAnimationEnd(Animator animator)
			{
				MSVSoundManager.getInstance().playSound(R.raw.ph_validation_dance);
				// The fade left the title at alpha 0, so alpha is restored before the new text
				// grows from scale 0.
				ViewHelper.setAlpha(titleText, 1.0f);
				titleText.setText(MSVOasis.getInstance().getStringFromId("onbrd_joined_feedback"));
				titleText.resizeText();
				// The view was INVISIBLE since startPanel; animatorSet now brings it in from alpha
				// and scale 0.
				roomNumberText.setVisibility(VISIBLE);
				animatorSet.start();
			}

			@Override public void onAnimationCancel(Animator animator)
			{
			}

			@Override public void onAnimationRepeat(Animator animator)
			{
			}
		});
	}
}
