/*
 * Shows a free-trial offer popup and drives the purchase of a seven-day trial subscription through
 * the billing manager. onStart registers this fragment as the image callback and as the
 * SKU-details and purchase handler, and refreshes the inventory when billing setup is done. The
 * SKU results pick the trial entry and its matching store offer, then rewrite the price text. A
 * tap made before the details arrive is remembered in popupClicked, so the purchase starts when
 * they land, or a failure dialog shows if the request failed. Purchase results and local
 * broadcasts dismiss the shared progress dialog and either close the navigation popup or show an
 * error dialog.
 */
package com.calranor.dance.JustDance.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVProgressDialog;
import com.calranor.dance.JustDance.houston.MSVHoustonManager;
import com.calranor.dance.JustDance.houston.MSVHoustonPrimaryStoreOffer;
import com.calranor.dance.JustDance.houston.MSVHoustonStoreItem;
import com.calranor.dance.JustDance.interfaces.FreeTrialImageCallback;
import com.calranor.dance.JustDance.purchase.IabResult;
import com.calranor.dance.JustDance.purchase.MSVInAppBillingManager;
import com.calranor.dance.JustDance.purchase.Purchase;
import com.calranor.dance.JustDance.purchase.SkuDetails;
import com.calranor.dance.JustDance.utility.FreeTrialImageHandler;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.List;

public class FreeTrialPopupFragment extends MSVPopupFragment implements MSVInAppBillingManager.MSVSkuDetailsHandler, MSVInAppBillingManager.MSVPurchaseRequestHandler, FreeTrialImageCallback {

    private View progressBar;
    /**
     * Set in onDestroyView; the billing callbacks check it so they leave views and popups alone
     * once the view is gone.
     */
    private boolean destroyed = false;
    private boolean purchaseFailed;
    private boolean purchaseSucceeded;
    private MSVAlertDialog purchaseStatusDialog = null;
    /**
     * True once the popup has been tapped; lets the SKU callbacks start the purchase, or show the
     * failure dialog, for a tap that came before the details did.
     */
    private boolean popupClicked = false;
    /**
     * Cleared once the SKU request finishes either way, so later taps no longer show the spinner.
     */
    private boolean progressBarShowable = true;
    private TextView freeTrialPriceInfo;
    /**
     * Set by onSkuDetailsRequestFailed; a later tap then shows the cannot-purchase dialog instead
     * of waiting.
     */
    private boolean skuReqFailed = false;
    /**
     * Keeps the deferred purchase in onSkuDetailsRequestSucceeded from running more than once if
     * SKU details arrive again.
     */
    private boolean IAPshown = false;
    private String priceType = "";

    private RelativeLayout freeTrialPopupLayout;
    private String freeTrialPopupImageUrl;

    private Bitmap freeTrialPopupBitmap;

    /**
     * The trial SKU and its matching store offer; both are null until onSkuDetailsRequestSucceeded
     * finds them, and both are reset on each onStart.
     */
    private MSVHoustonPrimaryStoreOffer offer;
    private SkuDetails entry;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_trial, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        final View view = getView();

        Log.d("FreeTrial","OnStart");
        // Registered before the bitmap check, so an image that finishes loading later still
        // reaches loadFreeTrialImage.
        FreeTrialImageHandler.getInstance().setFreeTrialImageCallback(this);
        if(FreeTrialImageHandler.getInstance().getFreeTrialBitmap()!= null) {
            // Posted to the current thread's looper, so setPopupImage runs after onStart has
            // returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    setPopupImage();
                }
            });
        }

        freeTrialPriceInfo = (TextView) view.findViewById(R.id.free_trial_price_info);

        // Filled with a fixed price and a dollar sign until onSkuDetailsRequestSucceeded rewrites
        // the text from the store entry.
        String freeTrialPriceText = MSVOasis.getInstance().getStringAndReplace("Phone_7days_Free",  "[%d]", "3.99");
        freeTrialPriceText = freeTrialPriceText.replace("[%currency]", "$");

        freeTrialPriceInfo.setText(freeTrialPriceText);

        progressBar = view.findViewById(R.id.free_trial_popup_progress);
        progressBar.setVisibility(View.GONE);

        // Cleared so that a restarted fragment waits for fresh SKU details before a tap can start
        // a purchase.
        offer = null;
        entry = null;

        MSVInAppBillingManager billingManager = MSVInAppBillingManager.getInstance(getActivity());

        billingManager.setSkuDetailsHandler(this);
        billingManager.setPurchaseRequestHandler(this);

        // The inventory is refreshed only when setup is done; otherwise this onStart makes no
        // request.
        if(billingManager.isSetupDone()){
            billingManager.refreshInventory();
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Activate free trial", "view clicked");
                // The Activate event is sent only for the first tap.
                if (popupClicked == false) {
                    MSVFlurryManager.getInstance().sendPopAction("Activate", "TrialOffer", MSVFlurryManager.getInstance().getFreeTrialPopupPosition());
                }
                popupClicked = true;
                if (progressBarShowable) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Both checks run on every tap: a failed request shows the dialog, and a known
                // entry starts the purchase. With neither, the tap only shows the spinner and
                // waits for the SKU callback.
                if (skuReqFailed) {
                    showCannotMakePurchaseDialog();
                }

                if (entry != null) {
                    initiatePurchase(entry, offer);
                }
            }
        });

        MSVFlurryManager.getInstance().freeTrialPopupSeen();
    }

    /**
     * Dismisses the shared progress dialog when a restore request comes back empty.
     */
    private BroadcastReceiver onRestoreRequestEmpty = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVProgressDialog progress = MSVBaseActivity.getProgressDialog();
            progress.dismiss();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Reset on each resume, before the receivers are registered.
        purchaseFailed = false;
        purchaseSucceeded = false;

        // Both receivers are registered here and unregistered in onStop.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.registerReceiver(onPurchaseValid, new IntentFilter("purchaseValid"));
        broadcastManager.registerReceiver(onRestoreRequestEmpty, new IntentFilter("kNotifRestoreRequestEmpty"));

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.unregisterReceiver(onPurchaseValid);
        broadcastManager.unregisterReceiver(onRestoreRequestEmpty);

    }

    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
    }

    @Override
    protected void onCloseAction() {
        super.onCloseAction();

        if (FreeTrialManager.getInstance().isIniPopupActive()) {

        }
        // The same Close event is sent for the close, back and cancel actions.
        MSVFlurryManager.getInstance().sendPopAction("Close", "TrialOffer", MSVFlurryManager.getInstance().getFreeTrialPopupPosition());
    }

    @Override
    protected void onBackAction() {
        super.onBackAction();
        if (FreeTrialManager.getInstance().isIniPopupActive()){
        }
        MSVFlurryManager.getInstance().sendPopAction("Close", "TrialOffer", MSVFlurryManager.getInstance().getFreeTrialPopupPosition());
    }

    @Override
    protected void onCancelAction() {
        super.onCancelAction();
        if (FreeTrialManager.getInstance().isIniPopupActive()) {

        }
        MSVFlurryManager.getInstance().sendPopAction("Close", "TrialOffer", MSVFlurryManager.getInstance().getFreeTrialPopupPosition());
    }

    /**
     * Ignored once the view is destroyed. Otherwise it finds the trial entry and its offer, hides
     * the spinner for good, rewrites the price text, and starts any purchase that is waiting on a
     * tap.
     */
    public void onSkuDetailsRequestSucceeded(List<SkuDetails> list) {
        if (!destroyed) {
            MSVInAppBillingManager billingManager = MSVInAppBillingManager.getInstance(getActivity());
            String priceTier = billingManager.getPriceTier();

            MSVHoustonManager houstonManager = billingManager.getHoustonManager();

            List<MSVHoustonPrimaryStoreOffer> offers = houstonManager.getPrimaryStoreOffersOffers();

            // Stops at the first SKU whose id contains .7.d.trial. With no match, entry stays null
            // after onStart and the price text keeps its default.
            for (int i = 0; i < list.size(); i++) {
                SkuDetails tempEntry = list.get(i);
                if (tempEntry.getSku().contains(".7.d.trial")) {
                    entry = tempEntry;
                    break;
                }
            }

            if (entry != null) {
                // offer stays null when no store offer matches; initiatePurchase is still called
                // with the null offer.
                offer = getStoreOffer(offers, entry, priceTier);
            }

            if (offer != null) {
                String productId = entry.getSku();
                Log.d("free trial sku ID", productId);
            }

            progressBarShowable = false;
            progressBar.setVisibility(View.GONE);

            if (entry != null) {
                // The store price is split in two. For "$3.99", removing everything except digits,
                // '.', ':' and ',' gives "3.99" for [%d], and removing those characters gives "$"
                // for [%currency]. "3,99 €" gives "3,99" and "€".
                String freeTrialPriceText = MSVOasis.getInstance().getStringAndReplace("Phone_7days_Free",  "[%d]", String.valueOf(entry.getPrice().replaceAll("[^0-9.:,]", "").trim()));
                freeTrialPriceText = freeTrialPriceText.replace("[%currency]", entry.getPrice().replaceAll("[0-9.:,]", "").trim());
                freeTrialPriceInfo.setText(freeTrialPriceText);
            }

            // Starts a purchase the user asked for before the details arrived.
            if (popupClicked && !IAPshown && entry != null) {
                initiatePurchase(entry, offer);
                IAPshown = true;
            }
        }
    }


    @Override
    public void onSkuDetailsRequestFailed(IabResult result) {
        Log.w("BILLING", "onSkuDetailsRequestFailed_popup");
        if (!destroyed) {
            // Marks the failure so later taps show the dialog; if a tap was already made, the
            // dialog shows now.
            skuReqFailed = true;

            progressBarShowable = false;
            progressBar.setVisibility(View.GONE);

            if (popupClicked) {
                showCannotMakePurchaseDialog();
            }
        }
    }

    @Override
    public void onPurchaseRequestSucceeded(Purchase purchase, boolean isSubRestoration) {
        // These two steps run even after destruction, since the progress dialog and the
        // eligibility flag live outside this fragment.
        MSVBaseActivity.getProgressDialog().dismiss();
        purchaseSucceeded = true;

        // The player is marked as no longer eligible for the free trial.
        FreeTrialManager.getInstance().setPlayerFreeTrialEligibility(false);

        if (!destroyed) {
            DialogFragment navigationPopup = MSVBaseActivity.getActivity().getNavigationPopup();
            // dismissAllowingStateLoss lets the popup close even after the activity has saved its
            // state.
            if (navigationPopup != null)
                navigationPopup.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPurchaseRequestFailed(IabResult result) {
        purchaseFailed = true;

        // -1005: purchase cancelled by the user
        boolean cancelledByUser = result.getResponse() == -1005;
        Log.w("BILLING", "onPurchaseRequestFailed, cancelledByUser: " + cancelledByUser);

        MSVBaseActivity.getProgressDialog().dismiss();
        // Only failures other than a user cancel show an error dialog; a cancel just dismisses the
        // spinner.
        if (!cancelledByUser) {
            MSVOasis oasis = MSVOasis.getInstance();
            String dialogText = oasis.getStringFromId("Phone_Store_PurchaseFailed");
            String confirmText = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");

            purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
            purchaseStatusDialog.setDialogText(dialogText);
            purchaseStatusDialog.setConfirmText(confirmText);
            purchaseStatusDialog.show();
            // The listener clears itself and the field before dismissing, so a second tap does
            // nothing and a new status dialog can be created later.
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
     * Does nothing while a status dialog is already up, because the field is non-null. Confirming
     * the dialog also closes the navigation popup unless the view is destroyed.
     */
    private void showCannotMakePurchaseDialog() {
        if (purchaseStatusDialog == null) {
            MSVOasis oasis = MSVOasis.getInstance();
            String dialogText = oasis.getStringFromId("Phone_Store_PurchaseItemRequestFailed");
            String confirmText = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");

            // Stuff that updates the UI
            purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
            purchaseStatusDialog.setDialogText(dialogText);
            purchaseStatusDialog.setConfirmText(confirmText);
            purchaseStatusDialog.show();
            purchaseStatusDialog.setOnConfirmListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (purchaseStatusDialog != null) {
                        purchaseStatusDialog.setOnConfirmListener(null);
                        purchaseStatusDialog.dismiss();
                        purchaseStatusDialog = null;

                        if (!destroyed) {
                            DialogFragment navigationPopup = MSVBaseActivity.getActivity().getNavigationPopup();
                            if (navigationPopup != null)
                                navigationPopup.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Treats the purchase as valid: it dismisses the spinner and sends
     * kNotifMembershipStatusUpdated to other local listeners.
     */
    private BroadcastReceiver onPurchaseValid = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            MSVBaseActivity.getProgressDialog().dismiss();
            purchaseSucceeded = true;

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVBaseActivity.getActivity());
            broadcastManager.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
        }
    };

    /**
     * Uses the bitmap held by FreeTrialImageHandler as the layout's background; getView() must be
     * non-null here.
     */
    public void setPopupImage() {
        freeTrialPopupBitmap = FreeTrialImageHandler.getInstance().getFreeTrialBitmap();
        freeTrialPopupLayout = (RelativeLayout)getView().findViewById(R.id.free_trial_popup_layout);
        Drawable dr = new BitmapDrawable(getResources(), freeTrialPopupBitmap);
        freeTrialPopupLayout.setBackgroundDrawable(dr);
    }

    /**
     * Returns the first offer that has the price tier or the FREE_TRIAL argument, has a store
     * item, and whose product id equals the SKU ignoring case. A null list or no match gives null.
     */
    private MSVHoustonPrimaryStoreOffer getStoreOffer(List<MSVHoustonPrimaryStoreOffer> offers, SkuDetails entry, String priceTier) {
        MSVHoustonPrimaryStoreOffer ret = null;
        if (offers != null) {
            for (MSVHoustonPrimaryStoreOffer offer : offers) {
                if (offer.containsPriceTier(priceTier) || offer.containsFreeTrialArg("FREE_TRIAL")) {
                    MSVHoustonStoreItem storeItem = offer.getStoreItem();

                    if (storeItem != null) {
                        String productId = storeItem.getProductId();
                        String sku = entry.getSku();
                        if (productId.equalsIgnoreCase(sku)) {
                            ret = offer;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Shows the shared progress dialog with the in-progress text, then passes the SKU and the
     * offer to the billing manager, where this fragment is the registered purchase handler.
     */
    private void initiatePurchase(SkuDetails product, MSVHoustonPrimaryStoreOffer offer) {
        String message = MSVOasis.getInstance().getStringFromId("Phone_Store_PuschaseInProgress");
        MSVBaseActivity.getProgressDialog().setMessage(message);
        MSVBaseActivity.getProgressDialog().show();

        MSVInAppBillingManager billing = MSVInAppBillingManager.getInstance(getActivity());

        billing.purchase(product.getSku(), getActivity(), offer);

    }

    @Override
    public void loadFreeTrialImage() {
        if(getView() != null){
            setPopupImage();
        }
    }
}
