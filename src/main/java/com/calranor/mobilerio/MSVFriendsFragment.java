/*
 * Shows the player's Facebook friends in a list inside a sliding menu and opens a dancer card
 * popup when a row is tapped. Views are looked up and the adapter is built in onStart. The friend
 * list itself is filled only when the menu opens (onOpen). Without a Facebook profile it shows a
 * login prompt. The login button is gated by an age check. With a profile it shows a spinner and
 * loads friends asynchronously. The adapter and the friends field both hold the current list, and
 * onItemClick indexes into the field.
 */
package com.calranor.mobilerio;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.popups.MSVFacebookSignInFragment;
import com.calranor.mobilerio.popups.MSVFriendDancerCardFragment;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

import java.util.ArrayList;

// Friend list fragment
public class MSVFriendsFragment extends MSVBaseFragment implements SlidingMenu.OnOpenListener, AdapterView.OnItemClickListener
{
    private MSVFriendsListAdapter listAdapter;
    private ListView listView = null;
	/**
	 * Starts as an empty list so the adapter built in onStart has data before any load. Each load
	 * result replaces it, and row taps read from it.
	 */
	private ArrayList<MSVDancerCardProfile> friends = new ArrayList<MSVDancerCardProfile>();
    private ProgressBar spinner;
    private Button facebookButton = null;
    private TextView facebookText;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {			
        // Only inflates the layout. The child views are found in onStart through getView().
        final View v = inflater.inflate(R.layout.fragment_friends_list, container, false);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        // A null adapter is the signal that the asynchronous friend callbacks check, so they skip
        // touching views that are gone.
        listAdapter = null;

        if (listView != null) {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            listView = null;
        }

        spinner = null;

        if (facebookButton != null) {
            facebookButton.setOnClickListener(null);
            facebookButton = null;
        }

        facebookText = null;

        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        listView = (ListView) getView().findViewById(R.id.friends_list_view);
        spinner = (ProgressBar) getView().findViewById(R.id.friends_list_spinner);
        facebookButton = (Button) getView().findViewById(R.id.friends_list_facebook_button);
        facebookText = (TextView) getView().findViewById(R.id.friends_list_facebook_text);

        facebookText.setTypeface(MSVViewUtility.getDefaultTypeface());

        facebookButton.setOnClickListener(loginWithFacebook);

        // Built from whatever list the last load left in friends. After a restart, the previously
        // loaded friends appear until the next onOpen.
        listAdapter = new MSVFriendsListAdapter(getActivity(), friends);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onOpen()
    {
		MSVFlurryManager.getInstance().screenShown("FriendsTab");

        // Show the message by default
        facebookText.setVisibility(View.VISIBLE);

        // A null profile means no Facebook session. That selects the login branch instead of the
        // loading branch.
        MSVFacebookProfile profile = MSVPlayerState.getInstance().getFacebookProfile();

        // do we have a facebook session
        if(profile == null) {
            // Empties the adapter but leaves the friends field as is.
            listAdapter.setFriendsListData(new ArrayList<MSVDancerCardProfile>());
            spinner.setVisibility(View.GONE);
            facebookButton.setVisibility(View.VISIBLE);
            // set the facebook text and button for logging in
            facebookText.setText(MSVOasis.getInstance().getStringFromId("Friends_List_Login_With_Facebook"));
        }
        else {
            // hide the button and show our retrieving message
            facebookButton.setVisibility(View.GONE);
            facebookText.setText(MSVOasis.getInstance().getStringFromId("Friends_List_Getting"));
            spinner.setVisibility(View.VISIBLE);

            // The first argument asks for friends together with their avatars.
            profile.requestFriendsWithAvatar(true, new MSVFacebookProfile.FBProfileFriendsCallback() {
                @Override
                public void onFacebookGetFriendsSuccess(ArrayList<MSVDancerCardProfile> friendsList) {
                    // Assigned before the adapter check, so a result that arrives after
                    // onDestroyView is still kept and shown by the next onStart.
                    friends = friendsList;
                    if (listAdapter == null) {
                        return;
                    }
                    listAdapter.setFriendsListData(friendsList);
                    spinner.setVisibility(View.GONE);
                    // check if the friends list has any entries
                    if (friendsList == null || friendsList.size() == 0) {
                        // no friends to show
                        facebookText.setText(MSVOasis.getInstance().getStringFromId("Friends_List_Invite"));
                    } else {
                        // at least one friend to show
                        facebookText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFacebookGetFriendsError(String errorDescription) {
                    Log.i("FACEBOOK", errorDescription);
                    // On error the stored list becomes empty too, so row taps and the adapter
                    // agree with the blank list.
                    friends = new ArrayList<MSVDancerCardProfile>();
                    if (listAdapter == null) {
                        return;
                    }
                    listAdapter.setFriendsListData(friends);
                    spinner.setVisibility(View.GONE);
                    facebookText.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_ConnectionError"));
                }
            });
        }

    }

    // login with facebook method
    public void performFacebookLogin()
    {
        MSVFacebookSignInFragment signInFragment = new MSVFacebookSignInFragment();
        // Calls setForceSkip(true) on the sign-in popup before it is shown.
        signInFragment.setForceSkip(true);

        MSVBaseActivity.getActivity().createPopupFragment(signInFragment, true, false, 20, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);
    }

    private View.OnClickListener loginWithFacebook = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // block the facebook login if the age requirement isn't met
            if( ! MSVPlayerState.doesPlayerFulFillAgeRequirement())
            {
                // The dialog's neutral button has no listener, so it only closes the dialog. No
                // login is attempted when the age requirement fails.
                new AlertDialog.Builder(getActivity())
                    .setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
                    .setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
                    .show();
            }
            else {
                performFacebookLogin();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // play button press
        if(!MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))	{
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);	
        }

        // create friend detail fragment
        MSVFriendDancerCardFragment cardFragment = new MSVFriendDancerCardFragment();
        // Uses the friends field, which the load callbacks keep in step with the adapter's list,
        // so the position matches the tapped row.
        MSVDancerCardProfile dancerCard = friends.get(position);
        cardFragment.setProfile(dancerCard);
        // Marks the card dirty before the popup opens.
        dancerCard.setDancerCardDirty(true);

        MSVBaseActivity.createPopupFragment(cardFragment, true, true);
    }

    @Override
    protected void setChromeMenuIcon() {

    }

}
