/*
 * A pressable shop tile for a VIP offer that shows a validity text, a price and an icon over a
 * background drawable. While the view is enabled, onTouchEvent switches to a darkened "selected"
 * look on ACTION_DOWN and back to the normal look on up, cancel or outside, and setEnabled also
 * resets to the normal look and dims the tile. The background and icon drawables are mutated
 * copies, so the color filters applied here change only this view's copies. The sale, best-value
 * and most-popular badges start hidden, and only their setters show them.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVBitmapHelper;

public class MSVShopVIPView extends LinearLayout
{
	private View layoutContent;
	private View layoutSale;
	private View layoutBestValue;
	private View layoutMostPopular;
	
	private TextView validView;

	private ImageView iconView;
	
	private TextView priceView;
	
	/**
	 * Drawable shown behind layoutContent; setVIP replaces it, and both state methods filter it in
	 * place.
	 */
	private Drawable background;
	
	private Drawable icon;
	
	private int normalWhiteTextColor;
	private int selectedWhiteTextColor;
	
	private int normalYellowTextColor;
	private int selectedYellowTextColor;
	
	public MSVShopVIPView(Context context)
	{
		super(context);
		init(context);
	}

	public MSVShopVIPView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setNormalState();
		// Disabled tiles are drawn at 70% opacity through the nineoldandroids ViewHelper.
		ViewHelper.setAlpha(this, enabled ? 1.0f : 0.7f);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// When disabled, the look is left alone, but the event still reaches the superclass.
		if(isEnabled())
		{
			final int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN)
			{
				setSelectedState();
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE)
			{
				setNormalState();
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	public void setVIP(String valid, String price, int background)
	{
		// mutate() gives this drawable its own state, so the color filter from setSelectedState
		// does not reach other drawables loaded from the same resource. The new drawable has no
		// filter, so the tile shows its normal background.
		this.background = getContext().getResources().getDrawable(background).mutate();
		updateBackground();

		validView.setText(valid);
		priceView.setText(price);
	}
	
	@SuppressWarnings("deprecation")
	private void updateBackground()
	{
		// Called again after every filter change or drawable swap so that layoutContent shows the
		// current background.
		layoutContent.setBackgroundDrawable(background);
	}
	
	private void init(Context context)
	{
		inflate(context, R.layout.shop_vip_view, this);
		
		layoutContent = findViewById(R.id.layout_vip_content);
		layoutSale = findViewById(R.id.layout_sale);
		layoutSale.setVisibility(GONE);
		layoutBestValue = findViewById(R.id.layout_best_offer);
		layoutBestValue.setVisibility(GONE);
		layoutMostPopular = findViewById(R.id.layout_most_popular);
		layoutMostPopular.setVisibility(GONE);
		
		iconView = (ImageView)findViewById(R.id.icon);
		validView = (TextView)findViewById(R.id.text_valid);
		priceView = (TextView)findViewById(R.id.text_price);
		
		normalWhiteTextColor = context.getResources().getColor(R.color.white);
		// Pressed text colors are derived from the normal colors by MSVBitmapHelper.getTintColor,
		// once per view.
		selectedWhiteTextColor = MSVBitmapHelper.getTintColor(normalWhiteTextColor);
		
		normalYellowTextColor = context.getResources().getColor(R.color.vip_yellow);
		selectedYellowTextColor = MSVBitmapHelper.getTintColor(normalYellowTextColor);
		
		background = context.getResources().getDrawable(R.drawable.button_shop_small).mutate();
		
		icon = context.getResources().getDrawable(R.drawable.vip).mutate();

		updateBackground();
		
		setClickable(true);
		setClipChildren(false);
		
		// True only in a layout editor preview, where the best-value badge is shown so the badge
		// can be seen.
		if(isInEditMode())
		{
			setBestValue(true);
		}
	}
	
	private void setSelectedState()
	{
		// A translucent black color filter with SRC_ATOP darkens only the drawable's own painted
		// pixels and leaves its transparent areas clear.
		background.setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
		updateBackground();
		
		validView.setTextColor(selectedYellowTextColor);
		
		icon.setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
		// The drawable is set again so the ImageView draws it with the new filter.
		iconView.setImageDrawable(icon);
		
		priceView.setTextColor(selectedWhiteTextColor);
	}
	
	private void setNormalState()
	{
		background.clearColorFilter();
		updateBackground();
		
		validView.setTextColor(normalYellowTextColor);
		
		icon.clearColorFilter();
		iconView.setImageDrawable(icon);
		
		priceView.setTextColor(normalWhiteTextColor);
	}
	
	public void setSale(boolean sale)
	{
		layoutSale.setVisibility(sale ? VISIBLE : GONE);
	}
	
	public void setBestValue(boolean best)
	{
		layoutBestValue.setVisibility(best ? VISIBLE : GONE);
	}
	
	public void setMostPopular(boolean popular)
	{
		layoutMostPopular.setVisibility(popular ? VISIBLE : GONE);
	}
}
