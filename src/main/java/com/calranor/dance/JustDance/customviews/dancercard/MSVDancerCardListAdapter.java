/*
 * Backs the dancer card list with a fixed sequence of rows: eight stat rows, plus a
 * recent-activity row when showActivity is true. Each row supplies its own pre-built view, which
 * getView returns as it is. onDancerCardUpdated passes a profile to each row only the first time,
 * tracked in initedItems. updateChildAtIndex refreshes one row at any time. Item clicks are
 * forwarded to the tapped row's didTapView unless clicks are disabled.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.popups.MSVDancerCardFragment;
import com.calranor.dance.JustDance.utility.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MSVDancerCardListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private ArrayList<MSVDancerCardView> items = new ArrayList<MSVDancerCardView>();
    private ArrayList<MSVDancerCardView> initedItems = new ArrayList<MSVDancerCardView>();
    private DecimalFormat myScoreFormatter;
    private boolean disableClickEvent;

    public MSVDancerCardListAdapter(MSVDancerCardFragment dancerCardFragment,
                                    MSVDancerCardProfile profile, boolean showActivity) {

        // Uses a US-locale number format with a space as grouping separator, shared by the rows
        // that show scores. For example, 1234567 formats as "1 234 567".
        myScoreFormatter = (DecimalFormat) NumberFormat.getInstance( Locale.US );
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance( Locale.US );
        symbols.setGroupingSeparator(' ');
        myScoreFormatter.setDecimalFormatSymbols(symbols);

        items.add(new MSVHighscoreView(dancerCardFragment, myScoreFormatter, profile));
        items.add(new MSVDancerCardChallengesStatsView(dancerCardFragment));
        items.add(new MSVHoroscopeView());
        items.add(new MSVHighlightedStatsView(myScoreFormatter));
        items.add(new MSVLargestDanceRoomView());
        items.add(new MSVPlayedSongsView());
        items.add(new MSVStarsView());
        items.add(new MSVDetailedStatsView(myScoreFormatter));
        // Gives 8 rows without the activity row and 9 with it; positions follow this insertion
        // order.
        if(showActivity)
            items.add(new MSVRecentActivityView());
    }

    public void destroyAdapter() {

        for(MSVDancerCardView item : initedItems){
            item.destroyView();
        }

        for (MSVDancerCardView item : items)
            item.destroyView();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null when there are no rows; otherwise i must be a valid index.
        return items != null && items.size() > 0 ? items.get(i) : null;
    }

    /**
     * Skips the once-only check in initItem, so the row at index is always updated.
     */
    public void updateChildAtIndex(MSVDancerCardProfile profile, int index){
        items.get(index).onDancerCardUpdated(profile);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // convertView is ignored because each row owns exactly one view, and reusing another row's
        // view would show the wrong content.
        MSVDancerCardView item = items.get(i);

        return item.getStatsView();
    }

    public void onDancerCardUpdated(MSVDancerCardProfile dancerCardProfile) {
        for(MSVDancerCardView item : items){
            initItem(item, dancerCardProfile);
        }
    }

    /**
     * Rows are matched by identity (==), so a row already in initedItems is skipped and gets no
     * second update.
     */
    private void initItem(MSVDancerCardView item, MSVDancerCardProfile dancerCardProfile){
        for(MSVDancerCardView view : initedItems){
            if(view == item)
                return;
        }
        item.onDancerCardUpdated(dancerCardProfile);
        initedItems.add(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.i("RIO", "onItemClick: " + disableClickEvent);

        // While clicks are disabled, taps are logged and then dropped.
        if(!disableClickEvent){
            MSVDancerCardView item = (MSVDancerCardView)getItem(position);
            item.didTapView();
        }
    }

    public void setDisableClickEvent(boolean disableClickEvent) {
        this.disableClickEvent = disableClickEvent;
    }
}
