/*
 * Feeds the side drawer menu's rows and handles their taps. Rows come from SideMenuChild in
 * declaration order, minus the Facebook entry when the player already has a Facebook profile.
 * getView tags each inflated row with its constant, and onItemClick reads that tag to call the
 * matching MSVBaseActivity action. Each constant has its own view type, which is what lets
 * recycled rows skip rebinding.
 */
package com.calranor.dance.JustDance.popups;

import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MSVSideMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public enum SideMenuChild {
        SMC_FACEBOOK(R.drawable.facebook_menu_icon, "Drawer_Menu_Screen_Button_Facebook"),
        SMC_MY_SONG(R.drawable.icon_mysongs, "Drawer_Menu_Screen_Button_MySongs"),
        SMC_CHALLENGES(R.drawable.icon_challenges, "Drawer_Menu_Screen_Button_Challenges"),
        SMC_FRIENDS(R.drawable.icon_friends, "Drawer_Menu_Screen_Button_Friends"),
        SMC_SHOP(R.drawable.btn_shop, "Drawer_Menu_Screen_Button_Shop"),
        SMC_INFO(R.drawable.icon_info, "Drawer_Menu_Screen_Button_Help");

        /**
         * mIcon is a drawable resource; mStringId is a text key resolved through
         * MSVOasis.getStringFromId.
         */
        private int mIcon;
        private String mStringId;

        SideMenuChild(@DrawableRes int icon, String stringId) {
            mIcon = icon;
            mStringId = stringId;
        }
    }

    /**
     * List order is display order.
     */
    private ArrayList<SideMenuChild> items = new ArrayList<SideMenuChild>();

    public MSVSideMenuAdapter() {

        MSVPlayerState player = MSVPlayerState.getInstance();
        for(SideMenuChild child : SideMenuChild.values()) {            
            // Facebook sign-in is left out for players who already have a Facebook profile.
            if(child == SideMenuChild.SMC_FACEBOOK && player.hasFacebookProfile())
                continue;

            items.add(child);
        }
    }

    public void addItem(SideMenuChild menuChild) {
        // Duplicates are ignored, and new items go to the top. removeItem on an absent item
        // changes nothing.
        if(!items.contains(menuChild)) {
            items.add(0, menuChild);
        }
    }

    public void removeItem(SideMenuChild menuChild) {
        items.remove(menuChild);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null on an empty list. Any other out-of-range index throws from ArrayList.
        return items != null && items.size() > 0 ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public int getViewTypeCount() {
        // One view type per constant, six in all, matching the ordinals used below.
        return SideMenuChild.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is always in [0, getViewTypeCount()), as ListView requires.
        return items.get(position).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SideMenuChild child = items.get(position);
        View view = null;
        if (convertView != null) {
            // Reused as is, without rebinding. This works because the view type equals the
            // constant's ordinal, so a recycled row already shows the same item's icon, text and
            // tag.
            view = convertView;
        } else {
            MSVOasis msvOasis = MSVOasis.getInstance();
            view = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.side_menu_child, null); //Here we inflate the view, NO PARENT
            view.setTag(child);
            ImageView icon =  (ImageView) view.findViewById(R.id.side_menu_child_icon);
            TextView text = (TextView)view.findViewById(R.id.side_menu_child_text);
            text.setTypeface(MSVViewUtility.getDefaultTypeface());
            icon.setImageResource(child.mIcon);
            text.setText(msvOasis.getStringFromId(child.mStringId));
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch uses the row's tag, not position, so it depends on getView having tagged every
        // row.
        SideMenuChild menuChild = (SideMenuChild)view.getTag();
        final MSVBaseActivity activity = MSVBaseActivity.getActivity();
        switch (menuChild) {
            case SMC_MY_SONG:
                activity.openAllSongsPopup();
                break;
            case SMC_CHALLENGES:
                activity.openChallengesPopup();
                break;
            case SMC_FRIENDS:

                // The drawer closes first; after 400 ms it is reopened showing the friends list.
                activity.closeDrawerMenu();

                // Reopen the drawer with the friends list once it has closed
                final Timer delayTimer = new Timer();
                delayTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Cancelling inside run ends the Timer's background thread after this
                        // single run.
                        delayTimer.cancel();
                        // The Timer runs off the UI thread, so the view changes are posted to it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showFriendsList();
                                activity.getFriendsFragment().onDrawerOpened(null);
                                activity.openDrawerMenu();
                            }
                        });

                    }
                }, 400);

                break;
            case SMC_SHOP:
                activity.openTimePassPopup("DrawerMenu_Button", "VIP");
                break;
            case SMC_INFO:
                activity.openSettingsPopup();
                break;
            case SMC_FACEBOOK:
                MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
                frag.setForceSkip(true);
                // Opens Facebook sign-in as a popup with skipping forced, at ABOVE_NORMAL
                // priority.
                activity.createPopupFragment(frag, true, false, 20, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);
                break;
        }
    }
}
