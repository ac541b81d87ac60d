/*
 * Popup page that lists all songs in a recycler view, with the player's global level shown above
 * the list. The view and its margin are built in onCreateView, and the layout manager and adapter
 * are rebuilt on each onStart. setPartOfNavigationPopup therefore only takes effect if it is
 * called before the view is created. onDestroy clears Picasso's cache and detaches the list from
 * its adapter and layout manager.
 */
package com.calranor.dance.JustDance.popups;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVAllSongsListAdapter;
import com.calranor.dance.JustDance.customviews.MSVRecyclerView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;

public class MSVAllSongsFragment extends MSVPopupFragment {

    private MSVRecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private TextView globalView;
    /**
     * Read only in onCreateView, where it adds a 15 dp top margin to the list.
     */
    private boolean isPartOfNavigationPopup = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View inflatedView = inflater.inflate(R.layout.activity_allsongs, container, false);

        recyclerView = (MSVRecyclerView) inflatedView.findViewById(R.id.allsongs_list);
        // Fixed size lets the list skip re-measuring itself when its adapter's content changes.
        recyclerView.setHasFixedSize(true);
        globalView = (TextView) inflatedView.findViewById(R.id.global_level);

        if (isPartOfNavigationPopup) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recyclerView.getLayoutParams();
            params.setMargins(0, MSVViewUtility.dpToPixels(15, getActivity()), 0, 0);
        }

        return inflatedView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Concatenated with an empty string so the level is set as text, not passed as a resource
        // id to the int overload of setText.
        globalView.setText("" + MSVPlayerState.getInstance().getGlobalLevel());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A new adapter on each start reloads the list whenever the popup comes back to the
        // foreground.
        adapter = new MSVAllSongsListAdapter();
        recyclerView.setAdapter(adapter);

        MSVFlurryManager.getInstance().screenShown("Mycollection");
    }

    @Override
    public void onDestroy(){

        // Drops the images Picasso has cached in memory.
        PicassoTools.clearCache(Picasso.with(getActivity()));

        // The null check skips this step when onCreateView never ran; detaching the adapter and
        // layout manager first drops the references the list holds.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
            recyclerView = null;
            adapter = null;
            layoutManager = null;
        }

        super.onDestroy();
    }

    public void setPartOfNavigationPopup(boolean isPartOfNavigationPopup) {
        this.isPartOfNavigationPopup = isPartOfNavigationPopup;
    }
}
