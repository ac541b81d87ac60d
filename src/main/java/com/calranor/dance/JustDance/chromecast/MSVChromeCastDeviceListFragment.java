/*
 * Shows a popup listing Chromecast devices. A tapped row's position is handed to
 * MSVHeuristicManager as a connection request. onStart sets the title, wires the close button and
 * attaches a fresh MSVChromecastDeviceListAdapter, and onDestroyView detaches and releases it. The
 * isConnecting flag is set only by a row tap. At teardown it decides whether the home screen's
 * play button is reset: closing without picking a device resets it, and picking one leaves it
 * alone.
 */
package com.calranor.dance.JustDance.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVHomeFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVChromeCastDeviceListFragment extends MSVPopupFragment implements AdapterView.OnItemClickListener
{

  private ListView listView = null;
  private MSVChromecastDeviceListAdapter listAdapter = null;
  /*
   * pour savoir si on est en train de se connecter à un chromecast
   */
  private boolean isConnecting = false;

  // * life cycle *************************************************************************************************************************
  // ***************************************************************************************************************************************

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.dialog_chromecast_device_list, container, false);
  }

  @Override
  public void onDestroyView()
  {
    // Adapter and click listener are detached before the reference is dropped, so the ListView
    // keeps nothing from this fragment once the view is gone.
    if (listView != null)
    {
      listView.setAdapter(null);
      listView.setOnItemClickListener(null);
    }
    listView = null;

    // The adapter gets onDestroy before it is released. onStart does the same release when it
    // builds a replacement.
    if (listAdapter != null)
    {
      listAdapter.onDestroy();
    }
    listAdapter = null;

    Fragment fragment = MSVBaseActivity.getCurrentFragment();
    // The play button is reset only when the popup closes without a row tap and the current
    // fragment is the home screen. After a tap the connection flow keeps that button as it is.
    if (!isConnecting && fragment instanceof MSVHomeFragment)
      ((MSVHomeFragment) fragment).resetPlayButton();

    super.onDestroyView();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    Typeface defaultTypeface = MSVViewUtility.getDefaultTypeface();
    TextView title = (TextView) getView().findViewById(R.id.dialog_chromecast_list_title);
    title.setTypeface(defaultTypeface);
    title.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Chromecast"));

    MSVTintableImageButton button = (MSVTintableImageButton) getView().findViewById(R.id.dialog_chromecast_list_close_button);
    button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          onCloseAction();
        }
      }
    );

    // A new adapter is built on every onStart; the previous one is released first, and the last one in onDestroyView.
    listView = (ListView) getView().findViewById(R.id.dialog_chromecast_list_list);
    if (listAdapter != null)
    {
      listAdapter.onDestroy();
    }
    listAdapter = new MSVChromecastDeviceListAdapter();
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // position is the row index in the adapter, passed on unchanged. isConnecting is set before
    // onCloseAction so that the later teardown in onDestroyView sees it and skips resetPlayButton.
    MSVHeuristicManager.getInstance().connectToChromeCastByIndex(position);
    isConnecting = true;
    onCloseAction();
  }
}
