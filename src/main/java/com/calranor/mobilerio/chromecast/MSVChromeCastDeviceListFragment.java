/*
 * Shows a popup listing Chromecast routes, where picking one starts a connection and replaces this
 * popup with a connecting dialog. Each onStart sets the localized title and the close button, and
 * binds a fresh MSVChromecastDeviceListAdapter to the list. Tapping a row reads its
 * MSVChromecastDeviceListChild and hands its route to the shared MSVChromeCastManager.
 * onDestroyView undoes the bindings so the list and adapter are not kept after the view is gone.
 */
package com.calranor.mobilerio.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.popups.MSVPopupFragment;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVChromeCastDeviceListFragment extends MSVPopupFragment implements AdapterView.OnItemClickListener {

    private MSVChromecastDeviceListAdapter listAdapter;
    private ListView listView;
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chromecast_device_list,
            container,
            false);

        return view;
    }

    /**
     * The adapter and listener are detached before the references are dropped, and onDestroy is
     * called on the adapter; both fields stay null until the next onStart.
     */
    @Override
    public void onDestroyView() {
        if (listView != null) {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
        }
        listView = null;

        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        listAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Typeface font = MSVViewUtility.getDefaultTypeface();

        TextView titleText = (TextView) getView().findViewById(R.id.dialog_chromecast_list_title);
        titleText.setTypeface(font);
        titleText.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Chromecast"));

        MSVTintableImageButton closeButton = (MSVTintableImageButton) getView().findViewById(R.id.dialog_chromecast_list_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onCloseAction();
            }
        });

        listView = (ListView) getView().findViewById(R.id.dialog_chromecast_list_list);
        // onStart can run more than once for the same view, so an adapter from an earlier start is
        // destroyed before it is replaced.
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        listAdapter = new MSVChromecastDeviceListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // connectDevice sets the selected device synchronously before its asynchronous connect, so
        // the connecting dialog shown next can read that device's name; this list is closed last.
        MSVChromecastDeviceListChild child = (MSVChromecastDeviceListChild) listView.getAdapter().getItem(position);
        MSVHeuristicManager.getInstance().getChromeCastManager().connectDevice(child.getRouteInfo());
        MSVBaseActivity.showChromecastConnectingDialog();
        onCloseAction();
    }
}
