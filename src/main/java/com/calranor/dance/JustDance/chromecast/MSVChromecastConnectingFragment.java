/*
 * Non-cancelable popup shown while connecting to a Chromecast, with the device name and a
 * connecting message. onStart schedules a timeout on a Handler that calls onCancelAction 30
 * seconds later. onDestroyView removes the pending timeout so it cannot fire after the view is
 * gone.
 */
package com.calranor.dance.JustDance.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVChromecastConnectingFragment extends MSVPopupFragment
{

  public MSVChromecastConnectingFragment()
  {
    super();
  }

  // * members declaration ****************************************************************************************************************
  // ***************************************************************************************************************************************

  private final int interval = 30000; // 30 Seconds
  /**
   * Created with the fragment on the thread that builds it, so the timeout runs on that thread's
   * looper.
   */
  private Handler handler = new Handler();

  // * life cycle *************************************************************************************************************************
  // ***************************************************************************************************************************************
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_connecting_to_chromecast, container, false);
  }

  @Override
  public void onDestroyView()
  {
    if (handler != null)
    {
      // Removing the pending timeout keeps an early close from triggering onCancelAction later.
      handler.removeCallbacks(runnable);
    }

    super.onDestroyView();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    Typeface defaultTypeface = MSVViewUtility.getDefaultTypeface();

    // name
    TextView name = (TextView) getView().findViewById(R.id.connecting_to_chromecast_name);
    name.setTypeface(defaultTypeface);
    name.setText(MSVHeuristicManager.getInstance().getChromeCastManager().currentDeviceName());

    TextView connecting = (TextView) getView().findViewById(R.id.connecting_to_chromecast_connecting);
    connecting.setTypeface(defaultTypeface);
    connecting.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_ConnectingTo"));

    // interval is 30000 ms, so the timeout fires 30 s after this onStart unless the view is
    // destroyed first.
    handler.postDelayed(runnable, interval);
  }

  @Override
  protected boolean isCancelable()
  {
    // Reports this popup as not cancelable to MSVPopupFragment.
    return false;
  }

  // We need to create runnable separately so we could remove it
  private Runnable runnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Reached only if the view was not destroyed within the 30 seconds.
      onCancelAction();
    }
  };

}
