/*
 * Hosts the challenge list as a popup. onCreateView inflates the layout, and onStart finds the
 * views, builds the adapter and attaches it. Either a local broadcast named
 * kNotifChallengesUpdated or a completed dancer card update calls the adapter's reload().
 * onDestroyView releases and detaches the adapter and unregisters the receiver.
 */
package com.calranor.dance.JustDance.challenge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVChallengesListFragment extends MSVPopupFragment {
	private HeaderListView listView;
	private MSVChallengeListAdapter listAdapter;
	
	/**
	 * Reloads only while an adapter exists, so a broadcast that arrives after onDestroyView does
	 * nothing.
	 */
	private BroadcastReceiver onChallengesUpdated = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
               if (listAdapter != null)
            	   listAdapter.reload();
       }
   };
   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.fragment_challenge_list, container, false);
	}
	
	@Override
	public void onDestroyView() {
		if(listAdapter!=null) {
			listAdapter.release();
			listAdapter = null;
		}
		
		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}
		
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onChallengesUpdated);		
	
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		//Header
		TextView txtHeader = (TextView) getView().findViewById(R.id.challenge_list_header_title);
		//Main view
		listView = (HeaderListView) getView().findViewById(R.id.challenge_list_header_list);

		txtHeader.setTypeface(font);
		txtHeader.setText(MSVOasis.getInstance().getStringFromId("Challenges_Body"));
		
		// A new adapter is built on each onStart, reading MSVPlayerState as it is at that moment.
		listAdapter = new MSVChallengeListAdapter(getActivity(), listView);
		listView.setAdapter(listAdapter);
		
		MSVFlurryManager.getInstance().screenShown("ChallengeList");
		// The receiver registered here is unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onChallengesUpdated, 
				new IntentFilter("kNotifChallengesUpdated"));
        
	}
	
	/**
	 * Asks MSVPlayerState to refresh the dancer card, then reloads the list whether or not the
	 * update succeeded, provided an adapter still exists.
	 */
	public void updateDancercard() {
		MSVPlayerState.getInstance().updateDancerCard(new MSVPlayerState.DancerCardUpdateCallback() {
			@Override
			public void onDancerCardUpdated(boolean success) {
				if(listAdapter!=null) {
					listAdapter.reload();
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
