/*
 * Supplies the cells of an avatar grid in which position 0 is a profile slot and every later
 * position p shows the avatar at list index p-1. The constructor copies the collection's avatars
 * and, unless a new dancer card is being created, drops each locked avatar whose number matches no
 * track in the song collection. getView reuses recycled cells, sets the lock badge and "new" label
 * for each avatar, and pulses avatars whose numbers appear in the new-avatar list. The Facebook
 * picture for slot 0 arrives later through the MSVAvatarImageUpdate callbacks, which write into
 * the ImageView last bound to slot 0 only while its tag still reads 0.
 */
package com.calranor.mobilerio.customviews.avatarselection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVAvatarCollection.MSVAvatar;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.ArrayList;
import java.util.HashMap;

public class MSVAvatarSelectionGridAdapter extends BaseAdapter implements MSVAvatarImageUpdate {

    /**
     * A separate copy of the collection's list, so the removals made in the constructor change
     * only this adapter's view of the avatars.
     */
    private ArrayList<MSVAvatar> avatars = new ArrayList(MSVAvatarCollection.getInstance().getAvatars()) ;
    private LayoutInflater inflater;

    /**
     * Avatar numbers to mark as new; getView checks membership with contains, so the boxed values
     * are compared by equals.
     */
    private ArrayList<Integer> newAvatars;


    // Hide locked avatars whose song the user doesn't have.
    public MSVAvatarSelectionGridAdapter(ArrayList<Integer> new_avatars, boolean isCreatingNewDancerCard) {

        // Only filter locked avatars when not creating a new dancer card.
        if(!isCreatingNewDancerCard) {

            // Walks backwards so that remove(i) only shifts entries already visited; with 5
            // avatars, removing index 3 leaves indices 0 to 2 in place for the remaining steps.
            for(int i=this.avatars.size()-1; i>=0; i--)
            {
                MSVAvatar avatar = this.avatars.get(i);
                if(avatar.locked)
                {
                    // Check if we have the corresponding song
                    boolean shouldDelete = true;
                    // A locked avatar is kept as soon as any track carries its avatar number; the
                    // inner loop stops at the first match.
                    HashMap<String,MSVTrackInfo> tracks = MSVSongCollection.getInstance().getTracks();
                    for(MSVTrackInfo trackInfo : tracks.values())
                    {
                        if(trackInfo.getAvatarNumber() == avatar.avatarNumber)
                        {
                            shouldDelete = false;
                            break;
                        }
                    }
                    if(shouldDelete)
                        this.avatars.remove(i);
                }
            }
        }

        newAvatars = new_avatars;
        // The inflater comes from the application context rather than from the grid's parent.
        inflater = (LayoutInflater) MSVApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The index is into the filtered list, not a grid position; grid position p corresponds to
     * index p-1.
     */
    public int getAvatarNumberFromIndex(int index)
    {
        return avatars.get(index).avatarNumber;
    }
    public MSVAvatar getAvatarFromIndex(int index){ return avatars.get(index);}

    @Override
    public int getCount() {
        // With 10 kept avatars the grid reports 11 cells, positions 0 to 10.
        return avatars.size() + 1;
    }    // + 1 to Compensate for FB spot.

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than an avatar; callers resolve avatars through
        // getAvatarFromIndex.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int aGridPosition, View convertView, ViewGroup parent)
    {
        final float scale = parent.getResources().getDisplayMetrics().density;
        // Converts 60dp to pixels, rounding to nearest: density 2.0 gives 120, density 1.5 gives
        // 90.
        int size = (int) (60 * scale + 0.5f);

        final Context context = parent.getContext();
        final MSVGradientTextView text;

        // Typeface, gradient and label text are set only when a cell is first inflated; recycled
        // cells keep them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.avatar_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            text = (MSVGradientTextView) convertView.findViewById(R.id.textView);
            text.setTypeface(MSVViewUtility.getDefaultTypeface());
            int startColor =  Color.parseColor("#ffff00");
            int endColor =  Color.parseColor("#ffcc00");
            int[] colors = {startColor, endColor};
            text.setGradient(colors);
            text.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_New"));
        }else{
            text = (MSVGradientTextView) convertView.findViewById(R.id.textView);
        }

        Bitmap bitmap;
        ImageView img = (ImageView) convertView.findViewById(R.id.avatarItemImage);
        // Clearing the bitmap and animation stops a recycled cell from briefly showing the
        // previous occupant; the tag records which position the cell now shows.
        img.setImageBitmap(null);
        img.setTag(aGridPosition);
        img.clearAnimation();



        ImageView lockedImge = (ImageView) convertView.findViewById(R.id.avatarItemLock);
        Picasso.with(context).load(R.drawable.avatar_lock).into(lockedImge);

        MSVFacebookProfile facebook = MSVPlayerState.getInstance().getFacebookProfile();

        if(aGridPosition == 0)
        {
            if(facebook != null)
            {
                // Keeps this view so the asynchronous fetch of image 0 can fill it; each binding
                // of slot 0 replaces the stored view.
                facebookImageView = img;
                MSVPlayerState.getInstance().fetchAvatarImage(MSVBaseActivity.getActivity(), 0, this);
            }
            else
            {
                Picasso.with(context).load(R.drawable.fb_square_button).into(img);
            }

            // A zero-length animation from full to full opacity with fill-after holds the slot-0
            // image fully opaque.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            img.startAnimation(alphaAnimation);

            text.setVisibility(View.GONE);
            lockedImge.setVisibility(View.GONE);
        }
        else
        {
            // Offset for facebook
            int avatarIndex = aGridPosition - 1;
            MSVAvatar avatar = avatars.get(avatarIndex);

            // The lock badge follows the avatar's locked flag; the "new" label below follows the
            // new-avatar list.
            int isLocked = avatar.locked ? View.VISIBLE : View.GONE;
            lockedImge.setVisibility(isLocked);

            int avatarNumber = avatar.avatarNumber;

            //set new visibility
            int visibility = View.GONE;
            if (newAvatars.contains(avatarNumber)) {
                visibility = View.VISIBLE;
            }
            text.setVisibility(visibility);

            // Only load the bitmap for an index inside the avatar list
            if(avatarIndex < avatars.size())
            {
                bitmap = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
                img.setImageBitmap(bitmap);

                if(visibility == View.VISIBLE)
                {

                    // Only avatars marked new get the scale-in-and-out pulse; others were left
                    // without animation by clearAnimation above.
                    Animation animation = AnimationUtils.loadAnimation(MSVBaseActivity.getActivity().getApplicationContext(), R.anim.scale_in_and_out);
                    img.startAnimation(animation);
                }
            }
        }


        return convertView;
    }

    /**
     * Last ImageView bound to grid position 0, or null until slot 0 is shown with a profile
     * present.
     */
    private ImageView facebookImageView;

    @Override
    public void onAvatarImageUpdateSuccess(Bitmap avatar) {
        // Make sure our call back is valid. Remember the View get recycled do we need to make sure
        // we are still targeting the same grid location.
        if(facebookImageView != null && (Integer)facebookImageView.getTag() == 0)
        {
            // The image is applied only if the stored cell has not since been reused for another
            // position.
            facebookImageView.setImageBitmap(avatar);
        }
    }

    @Override
    public void onAvatarImageUpdateError(Exception e) {
        // On failure the slot-0 cell stays blank, since getView cleared its bitmap before starting
        // the fetch.
        Log.e("avatarError", "Failed to fetch Facebook avatar: " + e);
    }
}
