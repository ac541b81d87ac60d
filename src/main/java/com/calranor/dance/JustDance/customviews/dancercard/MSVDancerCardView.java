/*
 * Contract for one dancer card row: it supplies its view, accepts profile updates, reacts to taps
 * and releases its images.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.view.View;

import com.calranor.dance.JustDance.data.MSVDancerCardProfile;

public interface MSVDancerCardView {

    void destroyView();
    void onDancerCardUpdated(MSVDancerCardProfile profile);
    void didTapView();
    View getStatsView();
}
