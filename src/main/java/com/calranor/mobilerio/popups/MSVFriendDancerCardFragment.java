/*
 * Shows another player's dancer card read-only, reusing the layout and fields of
 * MSVDancerCardFragment. onStart installs an adapter built on the friend's profile, hides editing,
 * listens for "dancerCards" broadcasts and calls setupPlayerInfo. If the stored card is marked
 * dirty, it is requested from the game connection by Facebook id, and the reply broadcast
 * refreshes the profile. Otherwise the adapter is updated at once. The screen name and Facebook
 * picture are filled in either way.
 */
package com.calranor.mobilerio.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.dancercard.MSVDancerCardListAdapter;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVFriendDancerCardFragment extends MSVDancerCardFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.activity_dancer_card, container, false);
        return root;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A new adapter bound to the friend's profile is made on each start, replacing whatever
        // list content the base class set up.
        listAdapter = new MSVDancerCardListAdapter(MSVFriendDancerCardFragment.this, profile, false);
        listView.setAdapter(listAdapter);

        // The edit control is hidden and the profile picture stays visible but cannot be tapped.
        editButton.setVisibility(View.GONE);
        profileButton.setOnClickListener(null);
        profileButton.setEnabled(false);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        // Registered on the application-context manager and unregistered in onStop through
        // getActivity(). getInstance keeps one process-wide manager, so both calls reach the same
        // registry.
        broadcastManager.registerReceiver(onMultipleDancerCards, new IntentFilter("dancerCards"));

        setupPlayerInfo();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(onMultipleDancerCards);
    }

    @Override
    public void setupPlayerInfo()
    {
        // A dirty card is fetched with a one-element id list holding only this friend's Facebook
        // id. The list is filled when the reply arrives in onMultipleDancerCards.
        if ( profile.isDancerCardDirty() )
        {
            List<String> facebookIds = new ArrayList<String>();
            facebookIds.add(profile.getFacebookProfile().getProfileId());
            MSVGameConnection.getInstance().send(MSVFuncFactory.createGetMultipleDancerCards(facebookIds));
        }
        else
        {
            listAdapter.onDancerCardUpdated(profile);
        }

        screenName.setText(profile.getFacebookProfile().getUserName());

        profile.getFacebookProfile().requestProfileImage(new MSVFacebookProfile.FBProfileImageCallback()
        {
            @Override
            public void onFacebookImageSuccess(Bitmap bitmap)
            {
                // The image callback can arrive after the view is torn down, so the button is
                // checked first. An image error leaves the button unchanged.
                if ( profileButton != null )
                {
                    profileButton.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFacebookImageError(VolleyError e) {
            }
        });
    }

    private BroadcastReceiver onMultipleDancerCards = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every "dancerCards" broadcast is handled, whatever request produced it.
            // getJSONObject throws JSONException when "dancerCards" or this friend's id is
            // missing. That sends control to the catch, which reports a failed update through
            // onDancerCardUpdated(false).
            MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
            try
            {
                JSONObject json = event.getJSONObject();
                JSONObject jsonDancerCards = json.getJSONObject("dancerCards");


                if ( jsonDancerCards != null )
                {
                    JSONObject jsonDancerCard = jsonDancerCards.getJSONObject(profile.getFacebookProfile().getProfileId());
                    profile.parseDancerCard(jsonDancerCard);
                    onDancerCardUpdated(true);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                onDancerCardUpdated(false);
            }
        }
    };
}
