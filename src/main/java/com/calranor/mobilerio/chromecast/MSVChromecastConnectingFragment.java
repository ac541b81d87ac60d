/*
 * Popup shown while a Chromecast connection is being set up, naming the selected device. onStart
 * schedules runnable to cancel the popup after 30 seconds. onDestroyView removes that runnable, so
 * the timeout never fires after the view is gone.
 */
package com.calranor.mobilerio.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.popups.MSVPopupFragment;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVChromecastConnectingFragment extends MSVPopupFragment {
    /**
     * Timeout in milliseconds: 30000 ms is 30 seconds.
     */
    private final int interval = 30000;
    /**
     * Bound to the looper of the thread that constructs the fragment, so runnable runs on that
     * thread.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connecting_to_chromecast, container, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Typeface font = MSVViewUtility.getDefaultTypeface();

        TextView nameText = (TextView) this.getView().findViewById(R.id.connecting_to_chromecast_name);
        nameText.setTypeface(font);
        // Read once per start; the name is empty if no device is selected.
        nameText.setText(MSVHeuristicManager.getInstance().getChromeCastManager().currentDeviceName());

        TextView connectingText = (TextView) this.getView().findViewById(R.id.connecting_to_chromecast_connecting);
        connectingText.setTypeface(font);
        connectingText.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_ConnectingTo"));

        handler.postDelayed(runnable, interval);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
                onCancelAction();
        }
    };
}
