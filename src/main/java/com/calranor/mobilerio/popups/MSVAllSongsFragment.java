/*
 * Shows the full song list in a popup fragment, with an extra 15 dp top margin when
 * setPartOfNavigationPopup(true) was called before the view is created. Each start attaches a new
 * MSVAllSongsListAdapter and reports the screen through MSVFlurryManager. The list's scroll state
 * saved in onStop is restored once on the next start.
 */
package com.calranor.mobilerio.popups;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVAllSongsListAdapter;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.utility.MSVFlurryManager;

public class MSVAllSongsFragment extends MSVPopupFragment {
    private ListView listView;
    private Parcelable listState = null;

    private boolean isPartOfNavigationPopup = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.activity_allsongs, container, false);

        if (isPartOfNavigationPopup) {
            // The margin is changed on the params object already attached to the list, before
            // layout runs, so no setLayoutParams call is needed.
            ListView listView = (ListView) layout.findViewById(R.id.allsongs_list);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.setMargins(0, MSVViewUtility.dpToPixels(15, getActivity()), 0, 0);
        }

        return layout;
    }

    public void setPartOfNavigationPopup(boolean isPartOfNavigationPopup) {
        this.isPartOfNavigationPopup = isPartOfNavigationPopup;
    }

    @Override
    public void onStart() {
        super.onStart();

        View layout = getView();

        listView = (ListView) layout.findViewById(R.id.allsongs_list);

        listView.setAdapter(new MSVAllSongsListAdapter());

        MSVFlurryManager.getInstance().screenShown("AllSongs");

        // The state is restored after the adapter is set so it applies to the populated list, then
        // cleared so it is used only once.
        if (listState != null) {
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
    }

    @Override
    public void onStop() {
        if (listView != null) {
            listState = listView.onSaveInstanceState();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dropping the adapter and the click listener on destroy lets the list release them.
        if (listView != null) {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            listView = null;
        }
        super.onDestroy();
    }

}
