/*
 * Shows another player's dancer card read-only. onResume rebuilds the list adapter with a false
 * flag, hides the edit button, disables clicks on the card, listens for the "friendDancerCard"
 * local broadcast, hides the add button if the player is already a friend, and then
 * setupPlayerInfo asks the server for that player's card. The reply arrives as an MSVJSONEvent
 * under "data"; its "dancercard" object is parsed into the shared profile and the card view is
 * refreshed.
 */
package com.calranor.dance.JustDance.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.dancercard.MSVDancerCardListAdapter;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVFriendDancerCardFragment extends MSVDancerCardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dancer_card, container, false);
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }


    @Override
	public void onResume() {
		
		super.onResume();
		
        // The old adapter and its click listener are detached before the new adapter, built for
        // this profile, replaces both.
        listView.setAdapter(null);
        listAdapter = null;
        listView.setOnItemClickListener(null);
        listAdapter = new MSVDancerCardListAdapter(this, profile, false);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(listAdapter);
        editButton.setVisibility(View.GONE);
        dancerCardView.setOnClickListener(null);
        dancerCardView.setEnabled(false);
        
		LocalBroadcastManager lBManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		// Unregistering first keeps repeated onResume calls from registering the receiver twice,
		// which would deliver each broadcast more than once.
		lBManager.unregisterReceiver(onFriendDancerCard);
		lBManager.registerReceiver(onFriendDancerCard, new IntentFilter("friendDancerCard"));
		
		if (MSVPlayerState.getInstance().getFriendProfiles().containsKey(profile.getUniqueId())) {
			addButton.setVisibility(View.GONE);
		}
		
		setupPlayerInfo();
	}


	@Override
	public void onStop() {
		super.onStop();
		// Both this call and the registration get the same manager, because
		// LocalBroadcastManager.getInstance works from the application context.
		LocalBroadcastManager lBManager = LocalBroadcastManager.getInstance(getActivity());
		lBManager.unregisterReceiver(onFriendDancerCard);
	}


	private BroadcastReceiver onFriendDancerCard = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	MSVJSONEvent friendDancerCardEvent = intent.getParcelableExtra("data");
        	JSONObject dancerCard;
			try {
				// getJSONObject throws when "dancercard" is missing rather than returning null, so
				// a missing card takes the catch path; both failure paths report false.
				dancerCard = friendDancerCardEvent.getJSONObject().getJSONObject("dancercard");
				if (dancerCard != null) {
					profile.parseDancerCard(dancerCard);

					onDancerCardUpdated(true);
					dancerCardView.setPlayer(profile);
					// The avatar is fetched again after parsing, since the parsed card can change
					// it.
					profile.fetchAvatarImage(MSVFriendDancerCardFragment.this);
				} else {
					onDancerCardUpdated(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				onDancerCardUpdated(false);
			}
        }
    };

	@Override
	public void updateMembershipStatus() {
	}
	
	@Override
	public void setupPlayerInfo() {
		// Only sends the request; the card is filled in when onFriendDancerCard receives the
		// reply.
		MSVGameConnection.getInstance().send(MSVFuncFactory.createGetFriendDancerCard(profile.getUniqueId()));
		
		dancerCardView.setPlayer(profile);
		
		profile.fetchAvatarImage(this); // always fetch
	}

	
	
}
