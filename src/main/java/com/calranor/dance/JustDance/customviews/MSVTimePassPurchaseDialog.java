/*
 * Shows the time-pass products that the billing manager reports, lets the user buy one or restore
 * earlier purchases, and shows the current VIP membership status above the list. onStart builds
 * the views, registers this fragment as the billing manager's SKU-details and purchase handler,
 * and refreshes inventory if billing setup is done; the billing results then arrive through the
 * four handler callbacks. Between onResume and onStop three local broadcast receivers are
 * registered, and onStop reports to analytics how the visit ended. The app-wide progress dialog
 * from MSVBaseActivity is shared: it is shown while a purchase runs and then reused for short
 * result messages.
 */
package com.calranor.dance.JustDance.customviews;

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

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVTimePassListAdapter;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.popups.MSVPromoteShopFragment;
import com.calranor.dance.JustDance.purchase.IabResult;
import com.calranor.dance.JustDance.purchase.MSVInAppBillingManager;
import com.calranor.dance.JustDance.purchase.Purchase;
import com.calranor.dance.JustDance.purchase.SkuDetails;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MSVTimePassPurchaseDialog extends MSVPopupFragment implements MSVInAppBillingManager.MSVSkuDetailsHandler, MSVInAppBillingManager.MSVPurchaseRequestHandler {

    private ViewGroup vipStatusHeader;
    private TextView lblHeader;
    private TextView lblTimeRemaining;
    private TextView lblMemberUntil;
    private MSVAlertDialog purchaseStatusDialog;
    private MSVTintableButton restoreBtn;
    /**
     * Reset in onResume, set by the purchase callbacks and onPurchaseValid, and read in onStop to
     * pick the analytics flag; success outranks failure.
     */
    private boolean purchaseSucceeded;
    private boolean purchaseFailed;

    private ProgressBar progressBar;
    private ListView listView;

    /**
     * Replaced outright by the list from onSkuDetailsRequestSucceeded, and the adapter is built on
     * it.
     */
    private List<SkuDetails> displayedProducts = new ArrayList<SkuDetails>();

    /**
     * Set only by the restore button and cleared in onStop, so the "no previous purchases" message
     * appears only when the user asked for a restore.
     */
    private boolean triggeredRestorePurchases = false;

    private MSVTimePassListAdapter adapter = null;

    /**
     * Set in onDestroyView and cleared in onStart; the SKU callbacks check it because they can
     * arrive after the view fields have been nulled.
     */
    private boolean destroyed = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_time_pass_purchase, container, false);
    }

    /**
     * Builds the views and wires the buttons each time the fragment starts, not in onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();

        final MSVOasis oasis = MSVOasis.getInstance();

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

        // Inflating with the list as parent but attach=false gives the header the list's layout
        // params; header and footer are added before any adapter is set, which happens later in
        // onSkuDetailsRequestSucceeded.
        vipStatusHeader = (ViewGroup) inflater.inflate(R.layout.time_pass_list_header, listView, false);
        // The false argument makes the header row not selectable, so taps on it are not treated as
        // item clicks; the footer below is added the same way.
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

        restoreBtn = (MSVTintableButton) footer.findViewById(R.id.dialog_time_btn_restore);
        restoreBtn.setText(oasis.getStringFromId("Phone_Store_Restore"));
        restoreBtn.setTypeface(font);
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                triggeredRestorePurchases = true;
                MSVInAppBillingManager.getInstance(getActivity()).restorePurchases();
            }
        });

        // The handlers are set on a shared singleton instance; if setup is not done yet, no
        // refresh is requested here.
        MSVInAppBillingManager billingManager = MSVInAppBillingManager.getInstance(getActivity());
        billingManager.setSkuDetailsHandler(this);
        billingManager.setPurchaseRequestHandler(this);
        if (billingManager.isSetupDone()) {
            billingManager.refreshInventory();
        }
        // The spinner is hidden only in onSkuDetailsRequestSucceeded.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing both flags on each resume makes the onStop analytics flag describe only this
        // visit.
        updateTimeRemainingLabel();
        purchaseSucceeded = false;
        purchaseFailed = false;

        MSVFlurryManager.getInstance().screenShown("Buy_VIP_Store");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.registerReceiver(onPurchaseValid, new IntentFilter("purchaseValid"));
        broadcastManager.registerReceiver(onRestoreRequestEmpty, new IntentFilter("kNotifRestoreRequestEmpty"));
        broadcastManager.registerReceiver(onMembershipStatusUpdated,
                new IntentFilter("kNotifMembershipStatusUpdated"));

    }

    @Override
    public void onStop() {
        super.onStop();

        triggeredRestorePurchases = false;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.unregisterReceiver(onPurchaseValid);
        broadcastManager.unregisterReceiver(onMembershipStatusUpdated);
        broadcastManager.unregisterReceiver(onRestoreRequestEmpty);

        // Example: a failure followed by a success on a later attempt reports "Purchase", and no
        // callback at all reports "Abandon".
        String buyFlag;
        if (purchaseSucceeded) {
            buyFlag = "Purchase";
        } else if (purchaseFailed) {
            buyFlag = "Fail";
        } else {
            buyFlag = "Abandon";
        }
        MSVFlurryManager.getInstance().leaveStore(buyFlag, "");

        // The shared progress dialog may still be showing from initiatePurchase or a result
        // message, so it is closed when leaving.
        MSVBaseActivity.getProgressDialog().dismiss();

    }

    /**
     * Shows the shared progress dialog and starts the billing flow; onPurchaseRequestSucceeded or
     * onPurchaseRequestFailed later dismisses it.
     */
    private void initiatePurchase(SkuDetails product) {

        MSVOasis oasis = MSVOasis.getInstance();
        String processingStr = oasis.getStringFromId("Phone_Store_PuschaseInProgress");
        MSVBaseActivity.getProgressDialog().setMessage(processingStr);
        MSVBaseActivity.getProgressDialog().show();

        // Handlers are called on success/error
        MSVInAppBillingManager billing = MSVInAppBillingManager.getInstance(getActivity());
        billing.purchase(product.getSku(), getActivity(), null);
    }

    /**
     * Chooses the header content from the player's expiration and renewal dates. With neither
     * date, the header's children are hidden. With only an expiration, it shows the "member until"
     * label and the date formatted as year-month-day hour:minute. With a renewal date, the
     * subscription label wins, because its branch runs last, and the time text is cleared.
     */
    private void updateTimeRemainingLabel() {
        final java.util.Date exp = MSVPlayerState.getInstance().getTimeExpirationDate();
        final java.util.Date ren = MSVPlayerState.getInstance().getTimeRenewalDate();
        MSVOasis oasis = MSVOasis.getInstance();
        // Redraws the product rows so they reflect the new membership state.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // A null list means the view was destroyed, so the header labels are not touched.
        if (listView != null) {
            if (exp == null && ren == null) {
                MSVViewUtility.setVisibilityForChildViews(vipStatusHeader, View.GONE);
            } else {
                MSVViewUtility.setVisibilityForChildViews(vipStatusHeader, View.VISIBLE);
                if (exp != null) {
                    lblMemberUntil.setText(oasis.getStringFromId("Phone_Store_MemberUntil"));
                    java.text.SimpleDateFormat dt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    lblTimeRemaining.setText(dt.format(exp));
                }
                if (ren != null) {
                    lblMemberUntil.setText(oasis.getStringFromId("Phone_Store_Subscription"));
                    lblTimeRemaining.setText("");
                }
            }
        }
    }

    /**
     * Sets destroyed before nulling the views, so late billing callbacks skip their UI work.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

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

        // Removes the confirm listener before dismissing so that an open failure dialog is closed
        // exactly once.
        if (purchaseStatusDialog != null) {
            purchaseStatusDialog.setOnConfirmListener(null);
            purchaseStatusDialog.dismiss();
            purchaseStatusDialog = null;
        }

        progressBar = null;
    }

    /**
     * Binds a new adapter over the received list, with onButtonClick as the row button handler,
     * then hides the spinner.
     */
    @Override
    public void onSkuDetailsRequestSucceeded(List<SkuDetails> skuList) {
        Log.i("BILLING", "onSkuDetailsRequestSucceeded: " + skuList.size());
        if (!destroyed) {
            displayedProducts = skuList;
            adapter = new MSVTimePassListAdapter(MSVBaseActivity.getActivity(), displayedProducts, onButtonClick);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }

    }


    /**
     * Shows a one-button alert; the confirm listener below closes it and clears the field.
     */
    @Override
    public void onSkuDetailsRequestFailed(IabResult result) {
        Log.w("BILLING", "onSkuDetailsRequestFailed");
        if (!destroyed) {
            MSVOasis oasis = MSVOasis.getInstance();
            String message = oasis.getStringFromId("Phone_Store_PurchaseItemRequestFailed");
            String confirmStr = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");

            purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
            purchaseStatusDialog.setDialogText(message);
            purchaseStatusDialog.setConfirmText(confirmStr);
            purchaseStatusDialog.show();
            // The listener detaches itself and nulls the field, so onDestroyView finds nothing
            // left to dismiss.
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
     * Turns the shared progress dialog into a one-second message with no spinner; wasRestored
     * picks the "restore done" text over "purchase successful".
     */
    @Override
    public void onPurchaseRequestSucceeded(Purchase purchase, boolean wasRestored) {
        purchaseSucceeded = true;


        Log.i("BILLING", "onPurchaseRequestSucceeded");
        MSVBaseActivity.getProgressDialog().dismiss();
        String message;

        if (wasRestored) {
            message = MSVOasis.getInstance().getStringFromId("Phone_Store_Restore_Done");
        } else {
            message = MSVOasis.getInstance().getStringFromId("Phone_Store_PurchaseSuccessful");
        }

        MSVBaseActivity.getProgressDialog().setMessage(message);
        MSVBaseActivity.getProgressDialog().setProgressIndicatorEnabled(false);
        MSVBaseActivity.getProgressDialog().setTimeoutDelay(1000);
        MSVBaseActivity.getProgressDialog().setTimeoutEvent(null);
        MSVBaseActivity.getProgressDialog().show();
    }


    /**
     * A cancellation still sets purchaseFailed, so onStop reports "Fail", but the user sees no
     * alert.
     */
    @Override
    public void onPurchaseRequestFailed(IabResult result) {

        purchaseFailed = true;

        // response code 1: purchase cancelled by the user
        boolean cancelledByUser = result.getResponse() == 1;

        Log.w("BILLING", "onPurchaseRequestFailed, cancelledByUser: " + String.valueOf(cancelledByUser));
        MSVBaseActivity.getProgressDialog().dismiss();
        if (!cancelledByUser) {
            MSVOasis oasis = MSVOasis.getInstance();
            String message = oasis.getStringFromId("Phone_Store_PurchaseFailed");
            String confirmStr = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");

            purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
            purchaseStatusDialog.setDialogText(message);
            purchaseStatusDialog.setConfirmText(confirmStr);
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

    private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTimeRemainingLabel();
        }
    };

    /**
     * Always closes the progress dialog, but shows the one-second "no previous purchases" message
     * only for a restore the user started here.
     */
    private BroadcastReceiver onRestoreRequestEmpty = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            MSVBaseActivity.getProgressDialog().dismiss();

            if (triggeredRestorePurchases) {
                String message = MSVOasis.getInstance().getStringFromId("Phone_Store_NoPrev");

                MSVBaseActivity.getProgressDialog().setMessage(message);
                MSVBaseActivity.getProgressDialog().setProgressIndicatorEnabled(false);
                MSVBaseActivity.getProgressDialog().setTimeoutDelay(1000);
                MSVBaseActivity.getProgressDialog().setTimeoutEvent(null);
                MSVBaseActivity.getProgressDialog().show();
            }
        }
    };

    /**
     * Marks the visit as a purchase and broadcasts a membership update, which this fragment's own
     * onMembershipStatusUpdated receiver catches to refresh the header.
     */
    private BroadcastReceiver onPurchaseValid = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MSVBaseActivity.getProgressDialog().dismiss();
            purchaseSucceeded = true;
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVBaseActivity
                                                                                               .getActivity());
            broadcastManager.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
        }
    };

    /**
     * The clicked view's tag must be a SkuDetails; a null tag throws at the log line, and any
     * other type fails the cast.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i("RIO", "" + v.getTag().toString());
            SkuDetails product = (SkuDetails) v.getTag();
            initiatePurchase(product);
        }
    };
}
