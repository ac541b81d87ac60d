/*
 * A popup page shows one avatar's thumbnail under a localized unlock description. The caller sets
 * the avatar number before the page starts, since onStart reads it each time it runs.
 */
package com.calranor.dance.JustDance.popups;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVPlayToUnlockAvatarFragment extends MSVPopupFragment
{    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_playtounlock_avatars, container, false);
    }
    
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
    }

    /**
     * Stays 0 if setAvatarNumber is never called; it is passed as-is to the avatar collection
     * lookup.
     */
    private int avatarNumber;
    /**
     * Sets the avatar to display
     * @param avatarNumber : number of the avatar
     */
    public void setAvatarNumber(int avatarNumber){
    	this.avatarNumber = avatarNumber;	
    }
    
    @Override
    public void onStart ()
    {
        super.onStart();
        Typeface font =	MSVViewUtility.getDefaultTypeface();
        
        MSVGradientTextView title = (MSVGradientTextView)getView().findViewById(R.id.playtounlock_description);
        title.setTypeface(font);
        
        // The "[Song name]" placeholder is replaced with an empty string, so the description
        // appears without any song name.
        String desc = MSVOasis.getInstance().getStringFromId("Phone_UnlockAvatars_Unlock").replace("[Song name]", ""); 
        title.setText(desc);
        
        ImageView avatarThumb = (ImageView) getView().findViewById(R.id.playtounlock_avatar_image);
        avatarThumb.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber));
    }
}
