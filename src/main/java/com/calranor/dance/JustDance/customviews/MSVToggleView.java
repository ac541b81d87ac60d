/*
 * Draws an on/off switch by hand: a track image, two language-dependent labels and a ball made of
 * an "off" image with an "on" image faded over it. currentAlpha, from 0 with the ball at the left
 * to 100 at the right, drives the ball and label opacity in onDraw. Touch input takes one of three
 * paths: a tap flips the state, a drag moves the ball and snaps it to the nearer side on release,
 * and a horizontal swipe picks a side. backgroundRect only exists after the first onDraw, so ball
 * placement before that just sets currentAlpha and the ball rectangle is built on first draw. The
 * listener is told about changes made by touch.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVToggleView extends View
{
	/**
	 * Static, so it holds the on-ball width from the most recently constructed toggle.
	 */
	private static int BALL_IMAGE_WIDTH;
	private static int HALF_BALL_IMAGE_WIDTH;
	private static final String TAG = MSVToggleView.class.getSimpleName();
	private Drawable background;
	private final Drawable ballOn, ballOff;
	private Context context;
	private Rect backgroundRect;
	private Rect ballRect;
	/**
	 * Set to ballRect once a drag reaches the ball and cleared on UP/CANCEL; it decides whether a
	 * release snaps a dragged ball or is checked as a swipe.
	 */
	private Rect affectedRect;
	private boolean active;
	private String activeString, nonActiveString;
	private final Paint activeTextPaint, nonActiveTextPaint;
	private final int padding;
	
	private final float density;
	private final int ACTIVE_MAX_OPAQUE = 255;
	/**
	 * 153 is 60% of 255, so the inactive label never becomes fully opaque.
	 */
	private final int NON_ACTIVE_TEXT_MAX_OPAQUE = 153;
	private final int textPadding;
	private final int textPadding_off;
	
	private float startX;
	private float startY;
	/**
	 * X of the previous event; lets a ball that is pinned at one end stay put while the finger
	 * remains past that end.
	 */
	private float oldX;
	
	private OnToggleListener listener;
	
	private int currentAlpha = 0;
    
	public MSVToggleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		background = context.getResources().getDrawable(R.drawable.toggle_bg);
		ballOff = context.getResources().getDrawable(R.drawable.toggle_off);
		ballOn = context.getResources().getDrawable(R.drawable.toggle_on);
		
		// Layout preview uses fixed labels instead of looking them up through MSVOasis.
		if(!isInEditMode())
		{
			activeString = MSVOasis.getInstance().getStringFromId("Phone_Settings_Menu_On").toUpperCase();
			nonActiveString = MSVOasis.getInstance().getStringFromId("Phone_Settings_Menu_Off").toUpperCase();
		}
		else
		{
			activeString = "ON";
			nonActiveString = "OFF";
		}
	
		density = context.getResources().getDisplayMetrics().density;
		padding = (int)(2 * density);
		// Label insets depend on the language code: at density 2 the default is 30 px on both
		// sides, while Russian uses 20 px for the on label and 4 px for the off label.
		if(MSVOasis.getInstance().getLanguageCode().equals("ru")){
			textPadding = (int)(10 * density);
			textPadding_off = (int)(2 * density);
		}
		else if(MSVOasis.getInstance().getLanguageCode().equals("fi"))
		{	
			textPadding = (int)(5 * density);
			textPadding_off = (int)(5 * density);				
		}
		else{
			textPadding = (int)(15 * density);
			textPadding_off = (int)(15 * density);
		}
		
		activeTextPaint = new Paint();
		activeTextPaint.setAntiAlias(true);
		activeTextPaint.setColor(context.getResources().getColor(R.color.white));
		activeTextPaint.setTextSize(16 * density);
		activeTextPaint.setAlpha(0);
		
		nonActiveTextPaint = new Paint();
		nonActiveTextPaint.setAntiAlias(true);
		nonActiveTextPaint.setColor(context.getResources().getColor(R.color.white));
		nonActiveTextPaint.setTextSize(16 * density);
		nonActiveTextPaint.setAlpha(102);
        
		
		if(!isInEditMode()){
			activeTextPaint.setTypeface(MSVViewUtility.getDefaultTypeface());
			nonActiveTextPaint.setTypeface(MSVViewUtility.getDefaultTypeface());
		}
		
		BALL_IMAGE_WIDTH = ballOn.getIntrinsicWidth();
		HALF_BALL_IMAGE_WIDTH = BALL_IMAGE_WIDTH / 2;
		// Runs before backgroundRect exists, so this only sets currentAlpha; the ball rectangle is
		// built on the first onDraw.
		setActive(true);
	}
	
	public void setOnToggleListener(OnToggleListener listener)
	{
		this.listener = listener;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean active)
	{
		// Neither notifies the listener nor invalidates; the new position shows on the next draw.
		this.active =  active; 
		if(active)
		{
			background = context.getResources().getDrawable(R.drawable.toggle_bg);
			//should move the ball to the right side;
			placeBallRight();
		}
		else
		{
			background = context.getResources().getDrawable(R.drawable.toggle_bg);
			//should move the ball to the left side;
			placeBallLeft();
		}
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int viewWidth = this.getWidth();
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					startY = event.getY();
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A tap is an UP that started inside the track and moved less than 5 px
				// horizontally; vertical movement is not checked.
				if(event.getAction() == MotionEvent.ACTION_UP && backgroundRect.contains((int) startX, (int) startY) && Math.abs(startX - (int) event.getX()) < 5)//if Click
				{
					handleClick();
					
				}
				else if(affectedRect == ballRect)
				{
					// The ball snaps to the half holding its centre: for a track from 0 to 100, a
					// centre at 49 goes left and a centre at 50 goes right.
					if((ballRect.left + HALF_BALL_IMAGE_WIDTH) < backgroundRect.left + ((backgroundRect.right-backgroundRect.left)/2))
					{	
						placeBallLeft();
						background = context.getResources().getDrawable(R.drawable.toggle_bg);
						// The listener hears only a real change, because the old state is compared
						// before it is overwritten.
						if(active && listener != null){
							listener.onToggleDone(false);
						}
						active = false;
					}
					else
					{
						placeBallRight();
						background = context.getResources().getDrawable(R.drawable.toggle_bg);
						if(!active && listener != null){
							listener.onToggleDone(true);
						}
						active = true;
					}
					postInvalidate(backgroundRect.left, backgroundRect.top, backgroundRect.right, backgroundRect.bottom);
				}
				// on swipe
				else if(affectedRect == null)
				{
					// A release that never grabbed the ball is checked as a swipe across the
					// track.
					handleSwipe(event);
				}
				affectedRect = null;
				startX = 0;
				startY = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// The ball is grabbed only once a MOVE passes over it; a DOWN on the ball alone
				// does not grab it.
				if(affectedRect == null && ballRect.contains((int)event.getX(), (int)event.getY()))
				{
					affectedRect = ballRect;
				}	
				if(affectedRect != null)
				{		
					int curX = (int)event.getX();
					if(affectedRect == ballRect)
					{
						//check limits
						//once the ball reached an end, it stays there until the finger moves back inside the limits
						if((curX - HALF_BALL_IMAGE_WIDTH) < (backgroundRect.left+padding))
						{
							// If the previous event was already past this end, the ball and alpha
							// are left as they are and the redraw is skipped by leaving the
							// switch.
							if(oldX < (backgroundRect.left+padding))
							{
								break;
							}
							else
							{
								placeBallLeft();
							}
						}
						else if((curX + HALF_BALL_IMAGE_WIDTH) > (backgroundRect.right-padding))
						{
							if(oldX > (backgroundRect.right-padding))
							{
								break;
							}
							else
							{
								placeBallRight();
							}
						}
						else
						{
							// Within the limits the ball stays centred under the finger and keeps
							// its vertical position.
							ballRect.set(curX - HALF_BALL_IMAGE_WIDTH, ballRect.top, 
											curX + HALF_BALL_IMAGE_WIDTH, ballRect.bottom);
						}
						
						// Alpha follows the finger across the whole view width: at x 75 in a 150
						// px wide view, currentAlpha becomes 50.
						float curAlphaFloat = (float)curX/(float)viewWidth;
						currentAlpha = (int) (curAlphaFloat * 100);
						postInvalidate(backgroundRect.left, backgroundRect.top, backgroundRect.right, backgroundRect.bottom);
						
					}
				}
				break;
		}
		
		// Stored after every event, including the early breaks, so the next MOVE compares against
		// this one.
		oldX = event.getX();
		// Returning true claims the whole gesture, so MOVE and UP keep arriving after DOWN.
		return true;
	}
	
	private void handleSwipe(MotionEvent event)
	{
		// The vertical tolerance equals backgroundRect.top, which onDraw sets to 0, so the
		// accepted Y band runs strictly between the track's top and bottom.
		int POSITIVE_TOUCH_MENA_Y = backgroundRect.top;
		int HALF_BACKGROUND_WITDH = (backgroundRect.right-backgroundRect.left)/2;
		// The first two cases cover a drag that started outside the track on one side and ended
		// past its middle; the last two accept any horizontal move over 10 px inside the band,
		// with the sign of the move choosing the direction.
		if(startX < backgroundRect.left && event.getX()> (backgroundRect.right-HALF_BACKGROUND_WITDH) && 
			startY>(backgroundRect.top-POSITIVE_TOUCH_MENA_Y) && startY < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y) &&
			event.getY() > (backgroundRect.top - POSITIVE_TOUCH_MENA_Y) && event.getY() < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y)
				) //if Swipe From OFF to ON
		{
			swipeRight();
		}
		else if(event.getX() < (backgroundRect.left + HALF_BACKGROUND_WITDH) && startX > backgroundRect.right &&
		   event.getY() > (backgroundRect.top - POSITIVE_TOUCH_MENA_Y) && event.getY() < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y) &&
		   startY>(backgroundRect.top-POSITIVE_TOUCH_MENA_Y) && startY < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y)	
				)
		{
			swipeLeft();
		}
		else if(Math.abs(startX - event.getX()) > 10 && (startX - event.getX()) < 0 && startY>(backgroundRect.top-POSITIVE_TOUCH_MENA_Y) 
				 && startY < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y) 
				  && event.getY() > (backgroundRect.top - POSITIVE_TOUCH_MENA_Y) 
				  && event.getY() < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y)
				 )//if Swipe to right
		{
			swipeRight();
		}
		else if(Math.abs(startX - event.getX()) > 10 && (startX - event.getX()) > 0 
				&& event.getY() > (backgroundRect.top - POSITIVE_TOUCH_MENA_Y) 
				&& event.getY() < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y)
				 && startY>(backgroundRect.top-POSITIVE_TOUCH_MENA_Y) 
				  && startY < (backgroundRect.bottom+POSITIVE_TOUCH_MENA_Y)
				)//if Swipe to left
		{
			swipeLeft();
		}
	}
	
	private void swipeLeft()
	{
		placeBallLeft();
		background = context.getResources().getDrawable(R.drawable.toggle_bg);
		// Notifies only if the toggle was on before, as in the drag path.
		if(active&&listener != null){
			listener.onToggleDone(false);
		}
		active = false;
		postInvalidate(backgroundRect.left, backgroundRect.top, backgroundRect.right, backgroundRect.bottom);
	}
	
	private void swipeRight()
	{
		placeBallRight();
		background = context.getResources().getDrawable(R.drawable.toggle_bg);
		if(!active&&listener != null){
			listener.onToggleDone(true);
		}
		active = true;
		postInvalidate(backgroundRect.left, backgroundRect.top, backgroundRect.right, backgroundRect.bottom);
	}
	
	/**
	 * Unlike the drag and swipe paths, a tap always flips the state, so it always notifies the
	 * listener.
	 */
	private void handleClick()
	{
		if(active)//should move the ball to the left side;
		{
			background = context.getResources().getDrawable(R.drawable.toggle_bg);
			placeBallLeft();
		}
		else //should move the ball to the right side;
		{
			background = context.getResources().getDrawable(R.drawable.toggle_bg);
			placeBallRight();
		}
		
		active = !active;
		if(listener != null)
		{
			listener.onToggleDone(active);
		}			
		postInvalidate(backgroundRect.left, backgroundRect.top, backgroundRect.right, backgroundRect.bottom);
	}
	
	private void placeBallRight()
	{
		// Before the first onDraw there is no track rectangle, so only currentAlpha changes and
		// onDraw later builds ballRect from active.
		if(backgroundRect != null)
		{			
			if(ballRect == null)
			{
				// The ball is a square BALL_IMAGE_WIDTH wide, inset by padding from the track's
				// right and top edges.
				ballRect = new Rect(backgroundRect.right - BALL_IMAGE_WIDTH - padding, 
						backgroundRect.top+padding, 
						backgroundRect.right - padding, 
						backgroundRect.top+BALL_IMAGE_WIDTH+padding);
			}
			else
			{
				ballRect.set(backgroundRect.right - BALL_IMAGE_WIDTH - padding, 
						backgroundRect.top+padding, 
						backgroundRect.right - padding, 
						backgroundRect.top+BALL_IMAGE_WIDTH+padding);
			}
		}
		currentAlpha = 100;
	}
	
	private void placeBallLeft()
	{
		if(backgroundRect != null)
		{	
			if(ballRect == null)
			{
				ballRect = new Rect(backgroundRect.left+padding, 
						backgroundRect.top+padding, 
						backgroundRect.left+BALL_IMAGE_WIDTH+padding, 
						backgroundRect.top+BALL_IMAGE_WIDTH+padding);
			}
			else
			{
				ballRect.set(backgroundRect.left+padding, 
						backgroundRect.top+padding, 
						backgroundRect.left+BALL_IMAGE_WIDTH+padding, 
						backgroundRect.top+BALL_IMAGE_WIDTH+padding);
			}
		}
		currentAlpha = 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Always measures to the track image's intrinsic size, ignoring the size limits from the
		// parent.
		int width = background.getIntrinsicWidth();
		int height = background.getIntrinsicHeight();

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		int width = this.getWidth();

		// Centred horizontally, drawn from the top.
		int top = 0;
		// Centres the track: for a 200 px wide view and a 160 px image, left is 20 and right is
		// 180.
		int left = (width - background.getIntrinsicWidth()) >> 1;
		int right = left + background.getIntrinsicWidth();
		int bottom = top + background.getIntrinsicHeight();

		if(backgroundRect == null)
		{
			backgroundRect = new Rect(left, top, right, bottom);
		}
		else
		{
			backgroundRect.set(left, top, right, bottom);
		}
		
		background.setBounds(backgroundRect);
		background.draw(canvas);

		if(ballRect == null)
		{	
			if(active)
			{
				placeBallRight();
			}
			else
			{
				placeBallLeft();
			}
		}
		
		// Fade the labels according to the ball position.
		setTextAlpha(activeTextPaint, currentAlpha, ACTIVE_MAX_OPAQUE);
		// The labels cross-fade: with currentAlpha 40 the on label gets 255 * 40 / 100 = 102 and
		// the off label 153 * 60 / 100 = 91.8, truncated to 91.
		setTextAlpha(nonActiveTextPaint, (100-currentAlpha), NON_ACTIVE_TEXT_MAX_OPAQUE);
				
		// The baseline is (view height + text size - descent) / 2, which roughly centres the text
		// vertically; the off label is right-aligned by its measured width.
		canvas.drawText(activeString, textPadding + left, (getHeight() + activeTextPaint.getTextSize() - activeTextPaint.getFontMetrics().descent) / 2f  , activeTextPaint);
		canvas.drawText(nonActiveString, right - textPadding_off - activeTextPaint.measureText(nonActiveString), (getHeight() + nonActiveTextPaint.getTextSize() - nonActiveTextPaint.getFontMetrics().descent )/ 2f  , nonActiveTextPaint);

		ballOff.setBounds(ballRect);
		// The off-ball is drawn fully opaque and the on-ball over it with alpha from currentAlpha,
		// so the ball blends from off to on as it moves right.
		ballOff.draw(canvas);
		
		setDrawableAlpha(ballOn, currentAlpha, 255);
		
		ballOn.setBounds(ballRect);
		ballOn.draw(canvas);
	}
	
	private void setTextAlpha(Paint paint, int transparency, int maxAlphaValue) 
	{
		// Clamps to 0..100 before scaling, so out-of-range input gives 0 or maxAlphaValue.
		int alpha = (int) (maxAlphaValue * Math.max(0, Math.min(100, transparency)) / 100f);
		paint.setAlpha(alpha);
	}

	private void setDrawableAlpha(Drawable drawable, int transparency, int maxAlphaValue) 
	{
		int alpha = (int) (maxAlphaValue * Math.max(0, Math.min(100, transparency)) / 100f);
		drawable.setAlpha(alpha);
	}

	
	
	/**
	 * Receives the new state when the user changes the toggle by touch; setActive does not call
	 * it.
	 */
	public interface OnToggleListener
	{
		public void onToggleDone(boolean on);
	}

}
