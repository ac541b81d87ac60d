/*
 * Binds a list of dancer card profiles to friends_list_item rows and opens a friend dancer card
 * popup when a row is tapped. getView reuses or inflates a row, binds the profile to the row's
 * mini card, tags the card with that profile and starts an avatar fetch whose callback draws only
 * if the card still carries the same profile, so a recycled row does not show another profile's
 * avatar. release drops the adapter's references and empties the list.
 */
package com.calranor.dance.JustDance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.dancercard.MSVMiniDancerCardView;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.popups.MSVFriendDancerCardFragment;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.List;

public class MSVRecentListAdapter
    extends BaseAdapter
    implements MSVAvatarImageUpdate, AdapterView.OnItemClickListener
{

    private List<MSVDancerCardProfile> recent = null;
    private LayoutInflater inflater;
    private Typeface font;
    private MSVMiniDancerCardView dancerCardView;


    public MSVRecentListAdapter(Context context, List<MSVDancerCardProfile> recent)
    {
        this.recent = recent;
        this.inflater = (LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        font = MSVViewUtility.getDefaultTypeface();
    }

    /**
     * The list cleared here is the one passed to the constructor or setFriendsListData, so the
     * caller's list is emptied as well.
     */
    public void release()
    {
        inflater = null;
        font = null;
        if (recent != null)
        {
            recent.clear();
            recent = null;
        }
        dancerCardView = null;
    }


    @Override
    public int getCount()
    {
        return recent.size();
    }

    @Override
    public Object getItem(int index)
    {
        return recent.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        // Every row reports id 0.
        return 0;
    }


    public void setFriendsListData(List<MSVDancerCardProfile> friends)
    {
        // The list reference is stored as given; notifying the data change redraws the rows.
        this.recent = friends;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        View vi = convertView;

        if (vi == null)
        {
            vi = inflater.inflate(R.layout.friends_list_item, null);
        }

        if (getCount() != 0)
        {
            final MSVDancerCardProfile destObject = (MSVDancerCardProfile)getItem(position);

            // Holds only the most recently bound card. Each avatar fetch draws into its own row's card.
            final MSVMiniDancerCardView card = (MSVMiniDancerCardView)vi.findViewById(R.id.dancercard);
            dancerCardView = card;
            card.setPlayer(destObject);
            // The tag is compared by identity in the avatar callback, so a row rebound to another
            // profile ignores the late image.
            card.setTag(R.id.dancercard, destObject);
            destObject.fetchAvatarImage(new MSVAvatarImageUpdate()
            {
                @Override
                public void onAvatarImageUpdateSuccess(Bitmap image)
                {
                    if (card.getTag(R.id.dancercard) == destObject)
                    {
                        card.setImageBitmap(image);
                    }
                }

                @Override
                public void onAvatarImageUpdateError(Exception e)
                {
                }
            });

        }

        return vi;
    }


    @Override
    public void onAvatarImageUpdateSuccess(Bitmap image)
    {
        // Draws into whichever card getView bound last; the per-row callbacks created in getView
        // do not come through here.
        dancerCardView.setImageBitmap(image);
    }


    @Override
    public void onAvatarImageUpdateError(Exception e)
    {
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The validation sound plays unless the dance fragment is current, and before the position
        // check, so an out-of-range tap still plays it.
        if (!MSVBaseActivity.getCurrentFragmentName().equals(
            "MSVDanceFragment"))
        {
            MSVSoundManager.getInstance().playMainValidation();
        }

        // Positions outside 0 to getCount() - 1 are ignored.
        if (position < 0 || position > getCount() - 1)
        {
            return;
        }

        MSVDancerCardProfile profile = (MSVDancerCardProfile)getItem(position);
        if (profile != null)
        {
            MSVFriendDancerCardFragment fragment = new MSVFriendDancerCardFragment();
            fragment.setProfile(profile);

            MSVBaseActivity.createPopupFragment(fragment, true, true);

        }

    }

}
