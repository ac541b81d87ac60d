/*
 * A tappable coin-pack tile showing a coin amount, a price, and optional sale, best value and most
 * popular badges, all hidden at first. setCoins swaps the background drawable. Touch events switch
 * between a darkened pressed look and the normal colors, using four precomputed text colors.
 * Disabling fades the tile to 70% opacity instead of darkening it.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVBitmapHelper;

public class MSVShopCoinView extends LinearLayout {

    private View layoutContent;
    private View layoutSale;
    private View layoutBestValue;
    private View layoutMostPopular;
    private MSVOasisTextView coinsView;
    private TextView priceView;
    private Drawable background;
    private Drawable icon;
    private int selectedWhiteTextColor;
    private int normalWhiteTextColor;
    private int selectedYellowTextColor;
    private int normalYellowTextColor;

    public MSVShopCoinView(Context context) {
        super(context);
        init(context);
    }

    public MSVShopCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setCoins(String coinsText, String priceText, int backgroundId) {
        // The new drawable is mutated so the color filters set on press affect only this tile, and
        // it replaces the drawable those filters target.
        background = getContext().getResources().getDrawable(backgroundId).mutate();
        updateBackground();
        coinsView.setText(coinsText);
        priceView.setText(priceText);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The normal look is restored for both values, which also clears a pressed look left over
        // if the tile is disabled mid-touch, since a disabled tile ignores the later UP.
        setNormalState();

        ViewHelper.setAlpha(this, enabled ? 1f : 0.7f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            int action = event.getAction();

            // Unlike the shop button there is no pressed flag, so every DOWN reapplies the same
            // filter, with no effect beyond the first.
            if (action == MotionEvent.ACTION_DOWN) {
                setSelectedState();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) {
                setNormalState();
            }
        }

        return super.onTouchEvent(event);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.shop_coin_view, this);
        layoutContent = findViewById(R.id.layout_coin_content);
        layoutSale = findViewById(R.id.layout_sale);
        layoutSale.setVisibility(GONE);
        layoutBestValue = findViewById(R.id.layout_best_offer);
        layoutBestValue.setVisibility(GONE);
        layoutMostPopular = findViewById(R.id.layout_most_popular);
        layoutMostPopular.setVisibility(GONE);
        coinsView = (MSVOasisTextView)findViewById(R.id.text_coins);
        priceView = (TextView)findViewById(R.id.text_price);
        normalWhiteTextColor = context.getResources().getColor(R.color.white);
        selectedWhiteTextColor = MSVBitmapHelper.getTintColor(normalWhiteTextColor);
        normalYellowTextColor = context.getResources().getColor(R.color.vip_yellow);
        selectedYellowTextColor = MSVBitmapHelper.getTintColor(normalYellowTextColor);
        // The default background and icon are mutated for the same reason as in setCoins. The icon
        // is drawn only after setInvalidState attaches it to coinsView as its left drawable.
        background = context.getResources().getDrawable(R.drawable.button_shop_small).mutate();
        icon = context.getResources().getDrawable(R.drawable.upsell_coin_small).mutate();
        updateBackground();
        // Being clickable makes the tile receive the whole touch sequence after DOWN.
        // setClipChildren(false) lets children draw past their own bounds.
        this.setClickable(true);
        this.setClipChildren(false);
    }

    private void updateBackground() {
        layoutContent.setBackgroundDrawable(background);
    }

    private void setSelectedState() {
        background.setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
        coinsView.setTextColor(selectedYellowTextColor);
        icon.setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
        priceView.setTextColor(selectedWhiteTextColor);
    }

    private void setNormalState() {
        background.clearColorFilter();
        coinsView.setTextColor(normalYellowTextColor);
        icon.clearColorFilter();
        priceView.setTextColor(normalWhiteTextColor);
    }

    private void setInvalidState() {
        // Resets every color and reapplies the current background, then puts the coin icon to the
        // left of the coin text.
        background.clearColorFilter();
        updateBackground();
        coinsView.setTextColor(normalYellowTextColor);
        icon.clearColorFilter();
        coinsView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        priceView.setTextColor(normalWhiteTextColor);
    }

    public void setSale(boolean enabled) {
        layoutSale.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBestValue(boolean enabled) {
        layoutBestValue.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setMostPopular(boolean enabled) {
        layoutMostPopular.setVisibility(enabled ? VISIBLE : GONE);
    }
}
