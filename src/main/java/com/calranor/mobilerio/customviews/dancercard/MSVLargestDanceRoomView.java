/*
 * Dancer-card panel that shows a header and the player's largest dance room value. The constructor
 * inflates the layout and styles the header in a flat color with no gradient or shadow. It gives
 * the value a gradient and a shadow in the header's color. onDancerCardUpdated writes the
 * profile's value as text, and getStatsView hands the inflated root to the host.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVLargestDanceRoomView implements MSVDancerCardView
{
    private View mRootView;
    /**
     * Kept as a field because each update writes to it; the header is only needed during
     * construction.
     */
    private MSVGradientTextView txtLargestDanceRoom;

    public MSVLargestDanceRoomView()
    {
        LayoutInflater inflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
        mRootView = inflater.inflate(R.layout.dancer_card_largest_dance_room, null);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        MSVGradientTextView txtLargestDanceRoomHeader = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_largest_dance_room_header);
        txtLargestDanceRoom = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_largest_dance_room);

        txtLargestDanceRoomHeader.setTypeface(font);
        txtLargestDanceRoom.setTypeface(font);

        // Gradient and shadow are switched off so the header shows in the plain color set on the
        // next line.
        txtLargestDanceRoomHeader.setUseGradient(false);
        txtLargestDanceRoomHeader.setUseShadow(false);
        txtLargestDanceRoomHeader.setTextColor(Color.parseColor("#b9fdeb"));
        txtLargestDanceRoomHeader.invalidate();

        txtLargestDanceRoom.setGradient(new int[] { Color.parseColor("#b9fdeb"), Color.parseColor("#29e4e2") });
        // The shadow uses the gradient's lighter color, with a 2.0 radius, which reads as a glow
        // around the value.
        txtLargestDanceRoom.setShadowColor(Color.parseColor("#b9fdeb"));
        txtLargestDanceRoom.setShadowRadius(2.0f);
        txtLargestDanceRoom.invalidate();

        txtLargestDanceRoomHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Largest_Dance_Room"));
    }

    @Override
    public void onDancerCardUpdated(MSVDancerCardProfile profile)
    {
        // The value is turned into text with String.valueOf before being set.
        txtLargestDanceRoom.setText(String.valueOf(profile.getLargestDanceRoom()));
    }

    @Override
    public View getStatsView()
    {
        return mRootView;
    }
}
