/*
 * Shows the membership purchase popup: on resume it asks the in-app purchase manager for prices,
 * fills a list with the returned product JSON objects, and a tap on a row sends that row's product
 * to a purchase request. The manager answers through the price and purchase handler callbacks this
 * class implements. Those callbacks drive the activity's shared progress dialog, plus an alert
 * dialog for failures. A local purchaseValid broadcast stores the new expiration and renewal dates
 * in player state and re-broadcasts a status update, which refreshes the header showing when
 * membership ends. On stop the receivers are removed and an analytics event records whether the
 * visit ended in a purchase, a failure or abandonment.
 */
package com.calranor.mobilerio.customviews;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.data.MSVInAppPurchaseManager;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVTimePassListAdapter;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.popups.MSVPopupFragment;
import com.calranor.mobilerio.popups.MSVPromoteShopFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVTimePassPurchaseDialog extends MSVPopupFragment implements MSVInAppPurchaseManager.MSVPriceRequestHandler, MSVInAppPurchaseManager.MSVPurchaseRequestHandler {

    private ArrayList<String> allProducts;
    /**
     * Products currently bound to the list; each successful price request replaces the whole list.
     */
    private ArrayList<JSONObject> displayedProducts = new ArrayList<JSONObject>();

    private ProgressBar progressBar;

    private ListView listView;
    /**
     * Remaining automatic price re-requests after a failure. It is decremented once per retry and
     * never reset, so one instance retries at most three times.
     */
    private int numRetries = 3;

    private MSVTimePassListAdapter adapter = null;
    /**
     * Set in onDestroyView and cleared in onStart. Price callbacks can arrive after the views are
     * gone and return early while it is set.
     */
    private boolean destroyed = false;
    /**
     * These two flags pick the result reported in onStop. Both are cleared on each resume, and
     * success is checked before failure.
     */
    private boolean purchaseSucceeded;
    private boolean purchaseFailed;

    private TextView lblHeader, lblTimeRemaining, lblMemberUntil;
    private MSVTintableButton restoreBtn;

    /**
     * Alert for price or purchase failures. It is nulled when confirmed or when the view is
     * destroyed, so it is dismissed only once.
     */
    private MSVAlertDialog purchaseStatusDialog;

    private ViewGroup vipStatusHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_time_pass_purchase, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        MSVOasis oasis = MSVOasis.getInstance();
        destroyed = false;
        Typeface font = MSVViewUtility.getDefaultTypeface();
        lblHeader = (TextView) getView().findViewById(R.id.dialog_time_pass_header);
        lblHeader.setTypeface(font);
        lblHeader.setText(oasis.getStringFromId("Phone_Store_VIPHead"));

        TextView lblInfo = (TextView) getView().findViewById(R.id.dialog_time_pass_info);
        lblInfo.setTypeface(font);
        lblInfo.setText(oasis.getStringFromId("Phone_Store_VIPMembership"));

        progressBar = (ProgressBar) getView().findViewById(R.id.dialog_time_pass_progress);
        listView = (ListView) getView().findViewById(R.id.dialog_time_pass_list);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The status header and restore footer are added before any adapter is set; the adapter
        // comes later, in onPriceRequestSucceeded. Passing false as isSelectable keeps taps on
        // them from acting as row clicks.
        vipStatusHeader = (ViewGroup) inflater.inflate(R.layout.time_pass_list_header, listView, false);
        listView.addHeaderView(vipStatusHeader, null, false);
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.time_pass_list_footer, listView, false);
        listView.addFooterView(footer, null, false);

        lblMemberUntil = (TextView) vipStatusHeader.findViewById(R.id.dialog_time_member_until_label);
        lblMemberUntil.setTypeface(font);
        lblMemberUntil.setText(oasis.getStringFromId("Phone_Store_MemberUntil"));

        lblTimeRemaining = (TextView) vipStatusHeader.findViewById(R.id.dialog_time_active_label);
        lblTimeRemaining.setTypeface(font);

        AutoResizeTintableButton benefitsButton = (AutoResizeTintableButton) getView().findViewById(R.id.dialog_time_pass_benefits);
        benefitsButton.setTypeface(font);
        benefitsButton.setText(oasis.getStringFromId("Phone_Store_VIP_Benefits"));
        benefitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MSVPromoteShopFragment frag = new MSVPromoteShopFragment();
                pushFragment(frag);
            }
        });

        // The restore request passes this dialog as its callback target, so its outcome comes back
        // through the handler methods below.
        restoreBtn = (MSVTintableButton) footer.findViewById(R.id.dialog_time_btn_restore);
        restoreBtn.setText(oasis.getStringFromId("Phone_Store_Restore"));
        restoreBtn.setTypeface(font);
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MSVInAppPurchaseManager iapManager = MSVInAppPurchaseManager.getInstance();
                iapManager.restorePurchases(MSVTimePassPurchaseDialog.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the membership header from player state before prices are requested. The
        // progress bar stays visible until onPriceRequestSucceeded hides it.
        updateTimeRemainingLabel();
        purchaseSucceeded = false;
        purchaseFailed = false;

        progressBar.setVisibility(View.VISIBLE);
        MSVInAppPurchaseManager.getInstance().requestPrices(this);

        MSVFlurryManager.getInstance().screenShown("Buy_VIP_Store");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        // Registered here and removed in onStop. A purchaseValid broadcast updates player state
        // and then sends the status-updated broadcast that the second receiver handles.
        broadcastManager.registerReceiver(onPurchaseValid, new IntentFilter("purchaseValid"));
        broadcastManager.registerReceiver(onMembershipStatusUpdated, new IntentFilter("kNotifMembershipStatusUpdated"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.unregisterReceiver(onPurchaseValid);
        broadcastManager.unregisterReceiver(onMembershipStatusUpdated);

        // The result defaults to abandonment unless a purchase callback or the purchaseValid
        // receiver set one of the flags while the popup was shown.
        String result = "Abandon";
        if (purchaseSucceeded) {
            result = "Purchase";
        } else if (purchaseFailed) {
            result = "Fail";
        }
        MSVFlurryManager.getInstance().leaveStore(result);

        // The progress dialog belongs to the activity, so it is dismissed here in case a purchase
        // was still in progress when the popup stopped.
        MSVBaseActivity.getProgressDialog().dismiss();
    }

    @Override
    public void onPriceRequestSucceeded(ArrayList<JSONObject> priceList) {
        Log.i("BILLING", "onPriceRequestSucceeded: " + priceList.size());
        // After onDestroyView the list is null, so late results are dropped.
        if (destroyed) {
            return;
        }

        displayedProducts = priceList;
        // The adapter gets onButtonClick, so each row's clickable view must carry its product JSON
        // object as its tag.
        adapter = new MSVTimePassListAdapter(MSVBaseActivity.getActivity(), displayedProducts, onButtonClick);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPriceRequestFailed(String errorDescription, int errorCode) {
        Log.w("BILLING", "onPriceRequestFailed");
        if (destroyed) {
            return;
        }

        // Prices are re-requested only while retries remain and allProducts is non-null; otherwise
        // an alert reports the failure.
        if (numRetries > 0 && allProducts != null) {
            numRetries--;
            MSVInAppPurchaseManager.getInstance().requestPrices(this);
        } else {
            // couldn't get prices, so too bad!
            MSVOasis oasis = MSVOasis.getInstance();

            String message = oasis.getStringFromId("Phone_Store_PurchaseItemRequestFailed");
            String confirm = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");
            purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);

            purchaseStatusDialog.setDialogText(message);
            purchaseStatusDialog.setConfirmText(confirm);
            purchaseStatusDialog.show();

            // On confirm the listener detaches itself, dismisses the alert and clears the field.
            // The null check skips this if onDestroyView already did it.
            purchaseStatusDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (purchaseStatusDialog != null) {
                        purchaseStatusDialog.setOnConfirmListener(null);
                        purchaseStatusDialog.dismiss();
                        purchaseStatusDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Shows the shared progress dialog, then asks the manager to buy the product named by its
     * productId key, with this dialog as the handler for the result.
     */
    private void tryPurchase(JSONObject product) {
        try {
            String message = MSVOasis.getInstance().getStringFromId("Phone_Store_PuschaseInProgress");
            MSVBaseActivity.getProgressDialog().setMessage(message);
            MSVBaseActivity.getProgressDialog().show();

            String productId = product.getString("productId");
            Log.d("JEREMY_IAPP", "Press purchase button: " + productId);
            MSVInAppPurchaseManager.getInstance().purchase(productId, MSVTimePassPurchaseDialog.this);
        } catch (JSONException e) {
            // if this fails, how do we know how much time they want?
        }
    }

    /**
     * The shared progress dialog is reused as a timed message. It is dismissed, reconfigured with
     * no spinner, a timeout delay of 1000 and no timeout event, then shown again.
     */
    @Override
    public void onRestoreRequestEmpty() {
        MSVBaseActivity.getProgressDialog().dismiss();

        String message = MSVOasis.getInstance().getStringFromId("Phone_Store_NoPrev");
        MSVBaseActivity.getProgressDialog().setMessage(message);
        MSVBaseActivity.getProgressDialog().setProgressIndicatorEnabled(false);
        MSVBaseActivity.getProgressDialog().setTimeoutDelay(1000);
        MSVBaseActivity.getProgressDialog().setTimeoutEvent(null);
        MSVBaseActivity.getProgressDialog().show();
    }

    /**
     * Uses the same timed-message pattern with the restore-done text, whether or not wasRestored
     * is set. In this class the membership dates are updated only by the purchaseValid receiver.
     */
    @Override
    public void onPurchaseRequestSucceeded(boolean wasRestored) {
        purchaseSucceeded = true;

        Log.i("BILLING", "onPurchaseRequestSucceeded");

        MSVBaseActivity.getProgressDialog().dismiss();

        String message = MSVOasis.getInstance().getStringFromId("Phone_Store_Restore_Done");
        MSVBaseActivity.getProgressDialog().setMessage(message);
        MSVBaseActivity.getProgressDialog().setProgressIndicatorEnabled(false);
        MSVBaseActivity.getProgressDialog().setTimeoutDelay(1000);
        MSVBaseActivity.getProgressDialog().setTimeoutEvent(null);
        MSVBaseActivity.getProgressDialog().show();
    }

    @Override
    public void onPurchaseRequestFailed(boolean wasCancelledByUser) {
        purchaseFailed = true;
        Log.w("BILLING", "onPurchaseRequestFailed, cancelledByUser: " + String.valueOf(wasCancelledByUser));

        MSVBaseActivity.getProgressDialog().dismiss();

        // A user cancellation only sets the failure flag and dismisses progress; no alert is
        // shown.
        if (!wasCancelledByUser) {
            MSVOasis oasis = MSVOasis.getInstance();

            String message = oasis.getStringFromId("Phone_Store_PurchaseFailed");
            String confirm = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");
            purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);

            purchaseStatusDialog.setDialogText(message);
            purchaseStatusDialog.setConfirmText(confirm);
            purchaseStatusDialog.show();

            purchaseStatusDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (purchaseStatusDialog != null) {
                        purchaseStatusDialog.setOnConfirmListener(null);
                        purchaseStatusDialog.dismiss();
                        purchaseStatusDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Row click handler handed to the adapter. It casts the clicked view's tag to the product JSON
     * object and starts a purchase with it.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            com.calranor.mobilerio.utility.Log.i("RIO", "" + v.getTag().toString());
            tryPurchase((JSONObject) v.getTag());
        }
    };


    /**
     * Handles the server's purchaseValid notification. It closes this popup if it is the
     * navigation popup's root, dismisses progress, stores the new dates and announces the
     * membership change.
     */
    private BroadcastReceiver onPurchaseValid = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVNavigationDialogFragment navPopup = MSVBaseActivity.getActivity().getNavigationPopup();
            if (navPopup != null) {
                // if the popup is us, close it!
                if (navPopup.getRootFragmentName().equals(MSVTimePassPurchaseDialog.class.toString())) {
                    navPopup.close();
                }
            }

            // we received a server notif about the purchase state, so dismiss our progress dlg
            MSVBaseActivity.getProgressDialog().dismiss();

            purchaseSucceeded = true; // do not send an abandon event when we're closed
            MSVJSONEvent evt = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
            // A missing expiration or renewalDate key yields 0, which is stored as-is.
            long expiration = evt.getJSONObject().optLong("expiration", 0);
            long renewalDate = evt.getJSONObject().optLong("renewalDate", 0);

            MSVPlayerState.getInstance().setTimeExpirationDate(expiration);
            MSVPlayerState.getInstance().setTimeRenewalDate(renewalDate);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVBaseActivity.getActivity());
            // Triggers onMembershipStatusUpdated here and any other listener for the same action.
            broadcastManager.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
        }
    };

    private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTimeRemainingLabel();
        }
    };

    /**
     * Rebuilds the membership header from player state and refreshes the adapter. It is called on
     * resume and whenever the status-updated broadcast arrives.
     */
    private void updateTimeRemainingLabel() {
        Date exp = MSVPlayerState.getInstance().getTimeExpirationDate();
        Date ren = MSVPlayerState.getInstance().getTimeRenewalDate();
        MSVOasis oasis = MSVOasis.getInstance();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // listView is null before onStart and after onDestroyView, so the labels are left alone
        // then.
        if (listView != null) {
            if (exp == null && ren == null) {
                // With neither date known, the whole status header is hidden.
                MSVViewUtility.setVisibilityForChildViews(vipStatusHeader, View.GONE);
            } else {
                MSVViewUtility.setVisibilityForChildViews(vipStatusHeader, View.VISIBLE);
                if (exp != null) {
                    lblMemberUntil.setText(oasis.getStringFromId("Phone_Store_MemberUntil"));

                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    lblTimeRemaining.setText(dt.format(exp));
                }
                // When both dates exist, this later branch overwrites the label with the renewal
                // date.
                if (ren != null) {
                    lblMemberUntil.setText(oasis.getStringFromId("Phone_Store_MemberUntil"));

                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    lblTimeRemaining.setText(dt.format(ren));
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Views are released so late price callbacks and receivers find null references and the
        // destroyed flag.
        destroyed = true;
        adapter = null;
        lblHeader = null;
        lblTimeRemaining = null;
        lblMemberUntil = null;

        restoreBtn.setOnClickListener(null);

        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }

        // An open failure alert is closed with the view so its listener cannot run after the
        // fragment's views are gone.
        if (purchaseStatusDialog != null) {
            purchaseStatusDialog.setOnConfirmListener(null);
            purchaseStatusDialog.dismiss();
            purchaseStatusDialog = null;
        }

        progressBar = null;
    }

}
