/*
 * A compact player card showing avatar, name, global level, country flag and, in the full layout,
 * a VIP badge. init picks the layout from a boolean styleable attribute, inflates it into the view
 * itself, and sets placeholders. setCurrentPlayer fills it from the global player state and
 * requests the avatar, which arrives through onAvatarImageUpdateSuccess. setPlayer fills it from a
 * dancer-card profile, fetches no avatar and always hides VIP.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;

public class MSVMiniDancerCardView extends LinearLayout implements MSVAvatarImageUpdate  {

    private MSVGradientTextView nameView;
    private ImageView imageView;
    private ImageView countryFlagView;
    private TextView globalLevelView;
    private ImageView vipView;

    public MSVMiniDancerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }
    /**
     * Built from code with no attributes, so it always uses the full layout.
     */
    public MSVMiniDancerCardView(Context context) {
        super(context);
        init(context,null);
    }
    private void init(Context context,AttributeSet attrs) {
        int layoutId = R.layout.mini_dancer_card_layout;
        boolean small = false;
        if (attrs != null) {
            // Index 0 is the first attribute of the styleable. recycle sits in finally so the
            // array is returned even if reading it throws.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MSVMiniDancerCardView);
            if (array != null) {
                try {
                    small = array.getBoolean(0, false);
                    if (small) {
                        layoutId = R.layout.mini_dancer_card_layout_mini;
                    }
                } finally {
                    array.recycle();
                }
            }
        }
        
        // Inflates the chosen layout straight into this LinearLayout, so the findViewById calls
        // below search its children.
        inflate(context, layoutId, this);
        imageView = (ImageView)findViewById(R.id.dancercard_icon);
        // Starts with a circular placeholder avatar until a real image is set.
        Bitmap bitmap = MSVFacebookProfile.circularBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.unknown_friend));
        imageView.setImageBitmap(bitmap);


        globalLevelView = (TextView)findViewById(R.id.global_level);
        globalLevelView.setText("0");

        countryFlagView = (ImageView)findViewById(R.id.country_flag);
        // Default flag, kept until a country bitmap is found.
        countryFlagView.setImageResource(R.drawable.flag_zz);

        nameView = (MSVGradientTextView)findViewById(R.id.dancercard_name);
        nameView.setText("");
        
        // The custom typeface is applied only at run time, not in the layout editor preview.
        if (!isInEditMode()) {
        	Typeface font = MSVViewUtility.getDefaultTypeface();
        	nameView.setTypeface(font);
        	globalLevelView.setTypeface(font);
        }
        
        // Only the full layout is searched for the badge, so vipView stays null for the small
        // variant; every use checks for that.
        if (!small) {
            vipView = (ImageView)findViewById(R.id.home_vip_image);
        }
    }
    public void setCurrentPlayer() {
        MSVPlayerState player = MSVPlayerState.getInstance();
        // Resets to the placeholder so a previous player's picture does not stay while the new
        // avatar is fetched.
        Bitmap bitmap = MSVFacebookProfile.circularBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.unknown_friend));
        imageView.setImageBitmap(bitmap);
        globalLevelView.setText(""+player.getGlobalLevel());
        nameView.setText(player.getPlayerName());
        // VIP means a subscription or a timepass; it drives both the badge and the gradient on the
        // name.
        boolean isVip = player.hasSubscription() || player.hasTimepass();
        if (vipView != null) {
        	vipView.setVisibility(isVip ? View.VISIBLE : View.INVISIBLE);
        }
        nameView.setUseGradient(isVip);
        player.fetchAvatarImage(this);
        MSVCountryFlagCollection flagCollection = MSVCountryFlagCollection.get();
        Bitmap flagBitmap = flagCollection.getBitmapFromCountry(player.getCountry());
        // When no flag exists for the country, the previous flag stays, which is the default one
        // the first time.
        if (flagBitmap != null) {
            countryFlagView.setImageBitmap(flagBitmap);
        }
    }

    public void hideGlobalLevel() {
        globalLevelView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAvatarImageUpdateSuccess(Bitmap bmp) {
        // A null bitmap is ignored, so the placeholder remains.
        if (imageView != null && bmp != null) imageView.setImageBitmap(bmp);

    }

    @Override
    public void onAvatarImageUpdateError(Exception e) {
    }

    public void setPlayer(MSVDancerCardProfile player) {
        Bitmap bitmap = MSVFacebookProfile.circularBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.unknown_friend));
        imageView.setImageBitmap(bitmap);
        globalLevelView.setText(""+player.getGlobalLevel());
        nameView.setText(player.getPlayerName());
        // Profiles never show VIP: the badge is hidden and the name gradient is turned off.
        boolean isVip = false;
        if (vipView != null) {
        	vipView.setVisibility(isVip ? View.VISIBLE : View.INVISIBLE);
        }
        nameView.setUseGradient(isVip);

        MSVCountryFlagCollection flagCollection = MSVCountryFlagCollection.get();
        Bitmap flagBitmap = flagCollection.getBitmapFromCountry(player.getCountry());
        if (flagBitmap != null) {
            countryFlagView.setImageBitmap(flagBitmap);
        }

    }
    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
    public void setVIP(boolean isVip) {
      // Marks VIP through text colour rather than the gradient used by setCurrentPlayer, and does
      // not change the gradient setting.
      nameView.setTextColor(getResources().getColor(isVip? R.color.vip_yellow : R.color.white));
      if (vipView != null) {
    	  vipView.setVisibility(isVip ? View.VISIBLE : View.INVISIBLE);
      }
    }

}
