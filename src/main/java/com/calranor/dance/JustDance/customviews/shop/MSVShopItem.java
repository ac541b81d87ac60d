/*
 * Builds one shop button from the shop_content_item layout and fills it as a coin pack (setCoins),
 * a VIP offer (setVIP), a golden free-trial VIP offer (setFreeTrialVIP) or a hidden spacer
 * (setSpace). setCoins and setVIP also parse a numeric price, which MSVShopAdapter uses for
 * sorting. The isVip flag they set picks the background family in setBackgroundByIndex, so one of
 * them must run before the item's background is set. Touches darken the background and switch the
 * text to tinted colours until the finger lifts or the gesture is cancelled.
 */
package com.calranor.dance.JustDance.customviews.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVBitmapHelper;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVShopItem extends RelativeLayout {

	View rootLayout;
	ImageView itemBG;
	TextView vipText;
	TextView coinsText;
	TextView priceText;
	
	TextView freeTrialPopularText;
	TextView freeTrialDescText;
	
	/**
	 * Stays -1 for spacer and free-trial items, and when price parsing fails, so these sort ahead
	 * of priced items.
	 */
	int price = -1;
	
	Context context;

	private int normalYellowTextColor;
	private int normalWhiteTextColor;
	private int selectedYellowTextColor;
	private int selectedWhiteTextColor;

	/**
	 * Set by setVIP and setCoins. It is read only by setBackgroundByIndex.
	 */
	private boolean isVip = false;

	public MSVShopItem(Context aContext) {
		super(aContext);

		init(aContext);
	}
	
	public MSVShopItem(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);

		init(aContext);
	}
	
	void init (Context aContext) {
		
		context = aContext;
		View.inflate(context, R.layout.shop_content_item, this);
		rootLayout = findViewById(R.id.shop_content_item_layout);
		itemBG = (ImageView) findViewById(R.id.shop_content_item_bg);
		vipText = (TextView) findViewById(R.id.shop_content_item_vip_text);
		coinsText = (TextView) findViewById(R.id.shop_content_item_coins_text);
		priceText = (TextView) findViewById(R.id.shop_content_item_price);

		freeTrialDescText = (TextView) findViewById(R.id.shop_content_item_freetrial_desc);
		freeTrialPopularText = (TextView) findViewById(R.id.shop_content_item_freetrial_popular);
		// Rotated 52 degrees. setClipChildren(false) below lets this text be drawn past the item's
		// bounds.
		freeTrialPopularText.setRotation(52);

		normalWhiteTextColor = context.getResources().getColor(R.color.white);
		// The pressed colours are computed once from the normal colours, so the touch handlers
		// only swap values that are already known.
		selectedWhiteTextColor = MSVBitmapHelper.getTintColor(normalWhiteTextColor);

		normalYellowTextColor = context.getResources().getColor(R.color.vip_yellow);
		selectedYellowTextColor = MSVBitmapHelper.getTintColor(normalYellowTextColor);
		
		setClickable(true);

		// Allows the freetrial popular text to fly outside the view
		setClipChildren(false);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);

		//reset the colors
		setNormalState();

		//dims the whole view when disabled
		ViewHelper.setAlpha(this, isEnabled ? 1f : 0.7f);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override 
	public boolean onTouchEvent(MotionEvent event) {

		// A disabled item skips the colour changes, but super.onTouchEvent still runs, so the item
		// stays clickable.
		if(isEnabled() == true){
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					setSelectedState();
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					setNormalState();
					break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	public int getPrice()
	{
		return price;
	}
	
	private void setSelectedState(){
		// Lays a semi-transparent black over the background image. SRC_ATOP draws it only where
		// the image itself has opaque pixels.
		itemBG.setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
		coinsText.setTextColor(selectedYellowTextColor);
		vipText.setTextColor(selectedWhiteTextColor);
		priceText.setTextColor(selectedWhiteTextColor);
	}
	
	private void setNormalState(){
		itemBG.clearColorFilter();	
		coinsText.setTextColor(normalYellowTextColor);
		vipText.setTextColor(normalWhiteTextColor);
		priceText.setTextColor(normalWhiteTextColor);
	}
	
	public void setSpace() {
		rootLayout.setVisibility(View.GONE);
	}
	
	public void setVIP(String aTimeText, String aPrice) {
		isVip = true;
		vipText.setText(aTimeText);
		priceText.setText(aPrice);

		// Keeps only the digits of the displayed price, so "$4.99" becomes 499. The decimal point
		// is dropped, and prices compare as whole digit strings.
		String strPrice = aPrice.replaceAll("[^0-9]+", "");
		
		try
		{
			// A price with no digits gives an empty string, and an over-long one overflows int.
			// Either throws, and price keeps its earlier value.
			price = Integer.valueOf(strPrice);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		vipText.setVisibility(VISIBLE);
		coinsText.setVisibility(GONE);
	}

	public void setFreeTrialVIP(String aTimeText, String desc) {
		// Set vip text view width manually
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels and rounds. At density 2.0, 160 * 2 + 0.5 = 320.5, which truncates
		// to 320.
		int widthInPixels = (int)(160 * scale + 0.5f); // 160 dp to pixels
		vipText.getLayoutParams().width = widthInPixels;

		// set the size of 7 (7 days) larger
		int indexOfSeven = aTimeText.indexOf("7");
		SpannableString timeText = new SpannableString(aTimeText);
		if (indexOfSeven >= 0) {
			// Only the first "7" is enlarged, to 35 dip because the second argument is true. A
			// text with no "7" is shown unchanged.
			timeText.setSpan(new AbsoluteSizeSpan(35,true),indexOfSeven,indexOfSeven + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		vipText.setText(timeText);
		vipText.setSingleLine();

		freeTrialDescText.setText(desc);

		freeTrialPopularText.setText(MSVOasis.getInstance().getStringFromId("Phone_Popular"));

		vipText.setVisibility(VISIBLE);
		freeTrialDescText.setVisibility(VISIBLE);
		freeTrialPopularText.setVisibility(VISIBLE);
		// The price is hidden and never parsed here, so this item keeps price -1.
		coinsText.setVisibility(GONE);
		priceText.setVisibility(GONE);
	}
	
	public void setCoins(String aCoinsText, String aPrice) {
		isVip = false;
		coinsText.setText(aCoinsText);
		priceText.setText(aPrice);

		String strPrice = aPrice.replaceAll("[^0-9]+", "");
		
		try
		{
			price = Integer.valueOf(strPrice);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Only vipText and coinsText are switched. The free-trial views are left as they were.
		vipText.setVisibility(GONE);
		coinsText.setVisibility(VISIBLE);
	}
	
	/**
	 * VIP items use art 1 and 2 for indexes 1 and 2 and art 3 for every other index, including 0.
	 * Coin packs map indexes 1 to 8 directly and fall back to art 9 for any other index. For
	 * example, a coin pack added at index 11 shows coinpack9.
	 */
	public void setBackgroundByIndex(int aIndex) {
		
		int drawableId;
		
		if (isVip)
		{
			if(aIndex == 1) {
				drawableId = R.drawable.shop_button_vip1;
			}
			else if(aIndex == 2) {
				drawableId = R.drawable.shop_button_vip2;
			}
			else 
				drawableId = R.drawable.shop_button_vip3;
		}
		else
		{
			if(aIndex == 1) {
				drawableId = R.drawable.shop_button_coinpack1;
			}
			else if(aIndex == 2) {
				drawableId = R.drawable.shop_button_coinpack2;
			}
			else if(aIndex == 3) {
				drawableId = R.drawable.shop_button_coinpack3;
			}
			else if(aIndex == 4) {
				drawableId = R.drawable.shop_button_coinpack4;
			}
			else if(aIndex == 5) {
				drawableId = R.drawable.shop_button_coinpack5;
			}
			else if(aIndex == 6) {
				drawableId = R.drawable.shop_button_coinpack6;
			}
			else if(aIndex == 7) {
				drawableId = R.drawable.shop_button_coinpack7;
			}
			else if(aIndex == 8) {
				drawableId = R.drawable.shop_button_coinpack8;
			}
			else 
				drawableId = R.drawable.shop_button_coinpack9;	
		}
	
		itemBG.setImageDrawable(getResources().getDrawable(drawableId));
	}

	/**
	 * Uses the free-trial art whatever the item's index or isVip flag.
	 */
	public void setGoldenBackground() {
		int drawableId;
		drawableId = R.drawable.shop_button_vip_freetrial;
		itemBG.setImageDrawable(getResources().getDrawable(drawableId));
	}
	
	
}
