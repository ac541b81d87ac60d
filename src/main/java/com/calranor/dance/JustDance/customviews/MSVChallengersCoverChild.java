/*
 * Shows a 40dp-square avatar for one dancer card profile. init builds an ImageView holding a
 * circular placeholder bitmap, adds it to this layout, and asks the profile to fetch the real
 * avatar, which replaces the placeholder when it arrives. release clears the image and drops the
 * view and profile references. init must run before release, because release dereferences
 * imageView without a null check.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;

public class MSVChallengersCoverChild extends RelativeLayout {	
	private ImageView imageView;
	private Context myContext;
	private MSVDancerCardProfile myProfile;
	
	public MSVChallengersCoverChild(Context context) {
		super(context);
		
		myContext = context;
	}
	
	
	
	public void release(){
		imageView.setImageBitmap(null);
		imageView = null;
		myProfile = null;
	}
	
	public void init(MSVDancerCardProfile profile){
		imageView = new ImageView(myContext);
		myProfile = profile;        
		Bitmap bm = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.unknown_friend);
		bm = MSVFacebookProfile.circularBitmap(bm); 
		imageView.setImageBitmap(bm);
        
        myProfile.fetchAvatarImage(new MSVAvatarImageUpdate() {
            @Override
            public void onAvatarImageUpdateSuccess(Bitmap bitmap) {
            	// The fetch may finish after release has nulled imageView; this check skips the
            	// update in that case.
            	if (imageView != null)
            	{
            		imageView.setImageBitmap(bitmap);
            	}
            }

            // Errors are ignored, so the circular placeholder stays visible.
            @Override
            public void onAvatarImageUpdateError(Exception e) {

            }
        });        
        
        LayoutParams lp = new LayoutParams(
        		MSVViewUtility.dpToPixels(40, myContext),
        		MSVViewUtility.dpToPixels(40, myContext));
        this.addView(imageView, lp);
	}
}
