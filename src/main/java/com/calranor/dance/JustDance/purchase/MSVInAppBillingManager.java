/*
 * Wraps the Play billing service, bound by startSetup and checked for both one-time and
 * subscription support on a worker thread. refreshInventory turns the Houston primary offers for
 * the price tier into product ids, asks the store for their details and keeps them in products. A
 * purchase then goes through the store screen, or an owned unconsumed item is replayed, and
 * reaches onPurchaseResponse. That method accepts only products already in products, sends them to
 * the game server and waits for a purchaseValid or purchaseInvalid local broadcast before
 * consuming. Remote calls run on new threads and read a local copy of service; handler callbacks
 * and shared-state writes are posted to the main looper.
 */
package com.calranor.dance.JustDance.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.VolleyError;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.houston.MSVHoustonManager;
import com.calranor.dance.JustDance.houston.MSVHoustonPrimaryStoreOffer;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton around the Play in-app billing service, API version 3. The products it asks the store
 * about are those of the Houston primary store offers for the player's price tier. It loads their
 * details, starts purchases, replays owned purchases that were never consumed, has the game server
 * validate each purchase and consumes one-time items once a purchaseValid broadcast arrives. Results
 * go to the handlers the store screens set, always on the UI thread.
 */
public class MSVInAppBillingManager {
    final public static int BILLING_RESPONSE_RESULT_OK = 0;
    final public static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The manager's own result codes, kept apart from the store's response codes.
    final public static int RESULT_REMOTE_EXCEPTION = -1001;
    /**
     * Used when the Houston offers are missing, when a details list is absent or unparsable, and
     * when a purchase result names no loaded product or cannot be read.
     */
    final public static int RESULT_BAD_RESPONSE = -1002;
    /**
     * Raised only by onPurchaseInvalid, after the game server rejects a purchase.
     */
    final public static int RESULT_VERIFICATION_FAILED = -1003;
    /**
     * Reported when the store screen comes back with RESULT_CANCELED.
     */
    final public static int RESULT_USER_CANCELLED = -1005;

    /**
     * The activity must check for this code in its result callback and pass resultCode and data to
     * onPurchaseResponse; nothing else delivers the store screen's answer.
     */
    final public static int PURCHASE_REQUEST_CODE = 1001;
    /**
     * Not final: the constructor overwrites it with the running package's name, and every billing
     * call passes it, so the literal only matters before the first getInstance.
     */
    public static String PACKAGE_NAME = "com.calranor.dance.JustDance";

    /**
     * Both methods run on the main looper, and only for the handler set at the time the result is
     * posted.
     */
    public interface MSVSkuDetailsHandler
    {
        void onSkuDetailsRequestSucceeded(List<SkuDetails> skuDetails);
        void onSkuDetailsRequestFailed(IabResult result);
    }
    /**
     * restored is true when the result came from a replayed, previously owned purchase (the
     * RESTORING extra), false for a fresh purchase.
     */
    public interface MSVPurchaseRequestHandler
    {
        void onPurchaseRequestSucceeded(Purchase purchase, boolean restored);
        void onPurchaseRequestFailed(IabResult result);
    }

    /**
     * The store's answer to isBillingSupported during setup: -1 while setup has none yet.
     */
    public class Helper
    {
        /**
         * Holds 0 after a good setup, the failing store code otherwise, 3 when binding fails or no
         * interface is found, or -1001 when the support check throws; unbindService and a
         * disconnect put it back to -1.
         */
        public int isBillingSupported()
        {
            return billingSupported;
        }
    }

    private final Context context;
    /**
     * Every handler callback, every finishSetup and every write of products goes through this
     * handler, so handlers always run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MSVHoustonManager houstonManager = new MSVHoustonManager();
    private final Helper helper = new Helper();
    /**
     * Written on the setup thread and cleared on disconnect or unbind; each operation copies it
     * into a local variable first, so a disconnect mid-call cannot turn it null under that
     * operation.
     */
    private volatile IInAppBillingService service;
    private boolean isServiceBound = false;
    private boolean setupStarted = false;
    private volatile boolean setupDone = false;
    private volatile int billingSupported = -1;
    private String priceTier = "";
    /**
     * Empty until a details query fully succeeds; replaced as a whole on the main thread.
     * onPurchaseResponse and notifyPurchaseStarted search it, so purchase results arriving before
     * the first good refreshInventory are rejected as unknown.
     */
    private volatile List<SkuDetails> products = new ArrayList<SkuDetails>();
    /**
     * The one purchase waiting for the game server's verdict; a new purchase result overwrites it,
     * and either validation broadcast clears it.
     */
    private Purchase currentTransaction;
    private boolean currentTransactionRestoring;
    /**
     * Set by purchase and cleared by restorePurchases; read only to add the offer id to the
     * kNotifPurchaseStarted event.
     */
    private MSVHoustonPrimaryStoreOffer currentOffer;
    private MSVSkuDetailsHandler skuDetailsHandler;
    private MSVPurchaseRequestHandler purchaseHandler;
    private static MSVInAppBillingManager instance;

    /**
     * Created on first call, with that call's application context.
     */
    public static synchronized MSVInAppBillingManager getInstance(Context aContext)
    {
        // The first caller's context is the one kept; contexts passed later are ignored.
        if (instance == null)
            instance = new MSVInAppBillingManager(aContext);
        return instance;
    }

    private MSVInAppBillingManager(Context aContext)
    {
        // The application context is kept, so the long-lived singleton does not hold on to a
        // caller's activity.
        context = aContext.getApplicationContext();
        PACKAGE_NAME = context.getPackageName();
        Log.i("BILLING", "Package name: " + PACKAGE_NAME);
    }

    public MSVHoustonManager getHoustonManager() {
        return houstonManager;
    }

    public Helper getHelper() {
        return helper;
    }

    public String getPriceTier() {
        return priceTier;
    }

    public void setPriceTier(String aTier) {
        priceTier = aTier;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Receives SKU details until another handler replaces it.
     */
    public void setSkuDetailsHandler(MSVSkuDetailsHandler aHandler) {
        skuDetailsHandler = aHandler;
    }

    /**
     * Receives purchase and restore results until another handler replaces it.
     */
    public void setPurchaseRequestHandler(MSVPurchaseRequestHandler aHandler) {
        purchaseHandler = aHandler;
    }

    /**
     * The handler field is read when the posted runnable runs, not when it is posted, so a handler
     * set in between gets the result; with none set the result is dropped.
     */
    private void notifySkuDetailsFailed(final IabResult result)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (skuDetailsHandler != null)
                    skuDetailsHandler.onSkuDetailsRequestFailed(result);
            }
        });
    }

    private void notifyPurchaseFailed(final IabResult result)
    {
        // The failure is logged on the calling thread right away, and the handler hears of it
        // later on the main thread.
        Log.w("BILLING", result.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseHandler != null)
                    purchaseHandler.onPurchaseRequestFailed(result);
            }
        });
    }

    private void notifyPurchaseSucceeded(final Purchase purchase, final boolean restored)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseHandler != null)
                    purchaseHandler.onPurchaseRequestSucceeded(purchase, restored);
            }
        });
    }

    /**
     * Ends a transaction that failed validation. The handler gets a failure, and both receivers are
     * removed so later broadcasts are ignored.
     */
    private BroadcastReceiver onPurchaseInvalid = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterValidationReceivers();
            currentTransaction = null;
            notifyPurchaseFailed(new IabResult(RESULT_VERIFICATION_FAILED, "Purchase invalid"));
        }
    };

    private BroadcastReceiver onPurchaseValid = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The transaction and its restoring flag are copied before clearing, so a second
            // purchaseValid, or one with no pending purchase, finds null and stops at the check
            // below.
            final Purchase transaction = currentTransaction;
            final boolean isRestoring = currentTransactionRestoring;
            currentTransaction = null;
            unregisterValidationReceivers();
            if (transaction == null)
                return;
            Log.d("BILLING", "Purchase valid");

            // Consuming is a blocking remote call, so it runs on a new thread with the service
            // copied now; a disconnect after this point does not affect it.
            final IInAppBillingService store = service;
            new Thread()
            {
                public void run()
                {
                    // A product id containing "sub" is treated as a subscription here, in
                    // refreshInventory and in purchase. Subscriptions are not consumed; only
                    // one-time items are.
                    if (transaction.getSku().contains("sub"))
                    {
                        // Subscriptions stay owned, so success is reported straight after
                        // validation.
                        notifyPurchaseSucceeded(transaction, isRestoring);
                        return;
                    }
                    if (store == null)
                    {
                        notifyPurchaseFailed(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service found"));
                        return;
                    }
                    try
                    {
                        // Consuming a one-time item lets it be bought again.
                        int response = store.consumePurchase(3, PACKAGE_NAME, transaction.getToken());
                        if (response == BILLING_RESPONSE_RESULT_OK)
                            notifyPurchaseSucceeded(transaction, isRestoring);
                        else
                            notifyPurchaseFailed(new IabResult(response, "Error consuming " + transaction.getSku()));
                    }
                    catch (RemoteException e)
                    {
                        // The item stays owned and unconsumed; the next purchase or restore will
                        // find and replay it.
                        notifyPurchaseFailed(new IabResult(RESULT_REMOTE_EXCEPTION, "Error consuming " + transaction.getSku()));
                    }
                }
            }.start();
        }
    };

    private void registerValidationReceivers()
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Dropped first, so a receiver is never registered twice.
        unregisterValidationReceivers();
        // The game server's verdict comes back through these two local broadcast actions.
        broadcastManager.registerReceiver(onPurchaseInvalid, new IntentFilter("purchaseInvalid"));
        broadcastManager.registerReceiver(onPurchaseValid, new IntentFilter("purchaseValid"));
    }

    private void unregisterValidationReceivers()
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // LocalBroadcastManager ignores an unregister for a receiver it does not hold, so this may
        // run before anything was registered.
        broadcastManager.unregisterReceiver(onPurchaseInvalid);
        broadcastManager.unregisterReceiver(onPurchaseValid);
    }

    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i("BILLING", "Found billing service");
            // onServiceConnected runs on the main thread, so the blocking support checks are moved
            // to a new thread.
            final IInAppBillingService found = IInAppBillingService.Stub.asInterface(binder);
            if (found == null)
            {
                finishSetup(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return;
            }
            new Thread()
            {
                public void run()
                {
                    int response;
                    try {
                        // Subscriptions are checked only when one-time items are supported, so
                        // response ends up as the first failing code, or 0 when both pass.
                        response = found.isBillingSupported(3, PACKAGE_NAME, "inapp");
                        if (response == BILLING_RESPONSE_RESULT_OK)
                            response = found.isBillingSupported(3, PACKAGE_NAME, "subs");
                    } catch (RemoteException e) {
                        response = RESULT_REMOTE_EXCEPTION;
                    }
                    // Stored even when a check failed; purchase and requestSkuDetails still refuse
                    // it because setupDone stays false.
                    service = found;
                    finishSetup(response);
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("BILLING", "Billing service disconnected");
            // Only the setup state is reset: setupStarted and isServiceBound stay true, so
            // startSetup does nothing, and the system may call onServiceConnected again on the
            // same binding, which reruns the checks.
            service = null;
            setupDone = false;
            billingSupported = -1;
        }
    };

    /**
     * Binds the store's billing service once, and fetches the primary store offers. A SKU details
     * handler set meanwhile gets the inventory, or the failure, when setup ends.
     */
    public void startSetup()
    {
        // setupStarted is only reset by unbindService, so repeated calls from several screens bind
        // once.
        if (setupStarted)
            return;
        setupStarted = true;

        // With a null listener the result only lands in the Houston manager, ready for the first
        // refreshInventory.
        houstonManager.requestAvailablePrimaryStoreOffers(null);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package restricts the bind to the Play Store app's billing service.
        serviceIntent.setPackage("com.android.vending");
        try {
            // bindService returns false when no such service exists, and can throw
            // SecurityException; both paths finish setup as unavailable.
            isServiceBound = context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            isServiceBound = false;
        }
        if (isServiceBound)
            Log.i("BILLING", "Bound to InAppBillingService");
        else
        {
            Log.i("BILLING", "Failed to bind InAppBillingService");
            finishSetup(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
    }

    /**
     * Always posted, so billingSupported and setupDone change on the main thread even when called
     * from the setup thread. If a SKU details handler is already set, setup chains straight into
     * refreshInventory or a failure; a handler set later has to call refreshInventory itself.
     */
    private void finishSetup(final int response)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stays set after a failure, so getHelper can report why setup failed.
                billingSupported = response;
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                Log.i("BILLING", "Billing setup done: " + response);
                if (skuDetailsHandler != null)
                {
                    if (setupDone)
                        refreshInventory();
                    else
                        skuDetailsHandler.onSkuDetailsRequestFailed(new IabResult(response, "Billing not supported"));
                }
            }
        });
    }

    /**
     * Unbinds the service; startSetup binds it again.
     */
    public void unbindService()
    {
        if (isServiceBound)
        {
            try {
                // Unbinding a connection the system no longer holds throws
                // IllegalArgumentException, which is caught and logged.
                context.unbindService(serviceConn);
            }
            catch (Exception e)
            {
                Log.i("BILLING", "Service not bound");
            }
        }
        isServiceBound = false;
        service = null;
        // Clearing setupStarted lets the next startSetup bind afresh.
        setupStarted = false;
        setupDone = false;
        billingSupported = -1;
    }

    /**
     * Fetches the primary store offers again, then the store's details of their products for the
     * price tier (and the free trial's). The result goes to the SKU details handler.
     */
    public void refreshInventory()
    {
        // Volley calls this listener on the main thread, so the offer list is read there.
        houstonManager.requestAvailablePrimaryStoreOffers(new MSVHoustonManager.MSVHoustonPrimaryStoreOffersListener() {
            @Override
            public void onFinishedOfferRequest(VolleyError error) {
                List<MSVHoustonPrimaryStoreOffer> offers = houstonManager.getPrimaryStoreOffersOffers();
                // A failed fetch still proceeds when an older fetch left offers behind. A
                // successful fetch with no offers goes on with an empty id list, which ends as a
                // success with an empty product list.
                if (error != null && offers.isEmpty())
                {
                    notifySkuDetailsFailed(new IabResult(RESULT_BAD_RESPONSE, "No store offers"));
                    return;
                }
                ArrayList<String> productIdentifiers = new ArrayList<String>();
                for (MSVHoustonPrimaryStoreOffer offer : offers)
                {
                    // An offer counts when it lists the current tier or the FREE_TRIAL argument
                    // and has a store item. Two offers selling one product in different tiers
                    // yield its id once.
                    if ((offer.containsPriceTier(priceTier) || offer.containsFreeTrialArg("FREE_TRIAL")) && offer.getStoreItem() != null)
                    {
                        String productId = offer.getStoreItem().getProductId();
                        if (!productIdentifiers.contains(productId))
                            productIdentifiers.add(productId);
                    }
                }
                requestSkuDetails(productIdentifiers);
            }
        });
    }

    private void requestSkuDetails(ArrayList<String> productIdentifiers)
    {
        final IInAppBillingService store = service;
        // Before setup ends, or after a failed setup, this fails with code 3 without asking the
        // store.
        if (!setupDone || store == null) {
            notifySkuDetailsFailed(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service found"));
            return;
        }

        ArrayList<String> skuList = new ArrayList<String>();
        ArrayList<String> subList = new ArrayList<String>();

        // The ids are split because getSkuDetails takes one product type per call.
        for (String entry : productIdentifiers)
        {
            Log.d("DEV_IAPP", "Config productID: " + entry);
            // Any id containing "sub" is queried as a subscription: "pass_sub_monthly" goes to
            // subList, "coins_500" to skuList.
            if (!entry.contains("sub"))
                skuList.add(entry);
            else
                subList.add(entry);
        }

        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        final Bundle querySubSkus = new Bundle();
        querySubSkus.putStringArrayList("ITEM_ID_LIST", subList);
        // An empty list is not sent to the store; its query simply counts as OK.
        final boolean askSkus = !skuList.isEmpty();
        final boolean askSubs = !subList.isEmpty();

        new Thread()
        {
            public void run()
            {
                try {
                    // One-time support is checked again on every refresh, since the store may have
                    // changed since setup.
                    int response = store.isBillingSupported(3, PACKAGE_NAME, "inapp");
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        Log.w("BILLING", "Billing not supported: " + String.valueOf(response));
                        notifySkuDetailsFailed(new IabResult(response, "Billing not supported"));
                        return;
                    }
                    final List<SkuDetails> found = new ArrayList<SkuDetails>();
                    // Both queries fill the same list, one-time items first and subscriptions
                    // after.
                    int responsePass = askSkus ? readSkuDetails(store.getSkuDetails(3, PACKAGE_NAME, "inapp", querySkus), found) : BILLING_RESPONSE_RESULT_OK;
                    int responseSub = askSubs ? readSkuDetails(store.getSkuDetails(3, PACKAGE_NAME, "subs", querySubSkus), found) : BILLING_RESPONSE_RESULT_OK;

                    // Success needs both queries to succeed.
                    if (responseSub == BILLING_RESPONSE_RESULT_OK && responsePass == BILLING_RESPONSE_RESULT_OK) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only a full success replaces products; any failure leaves the
                                // previous list in use.
                                products = found;
                                if (skuDetailsHandler != null)
                                    skuDetailsHandler.onSkuDetailsRequestSucceeded(found);
                            }
                        });
                    } else {
                        // The one-time query's code wins when both failed.
                        notifySkuDetailsFailed(new IabResult(responsePass != BILLING_RESPONSE_RESULT_OK ? responsePass : responseSub, "Error"));
                    }
                }
                catch (RemoteException e)
                {
                    notifySkuDetailsFailed(new IabResult(RESULT_REMOTE_EXCEPTION, "Unable to get items"));
                }
                catch (JSONException e)
                {
                    // Thrown by SkuDetails on a malformed entry; the partly filled list is dropped
                    // with it.
                    notifySkuDetailsFailed(new IabResult(RESULT_BAD_RESPONSE, "Failed to parse items"));
                }
            }
        }.start();
    }

    private static int readSkuDetails(Bundle skuDetails, List<SkuDetails> into) throws JSONException
    {
        // A non-OK code adds nothing to the list and is returned as it is.
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> downloadedSkus = skuDetails.getStringArrayList("DETAILS_LIST");
            if (downloadedSkus == null)
                return RESULT_BAD_RESPONSE;
            for (String downloadedSku : downloadedSkus) {
                SkuDetails product = new SkuDetails(downloadedSku);
                Log.d("DEV_IAPP", "Get purchases productId: " + product.getSku());
                into.add(product);
            }
        }
        return response;
    }

    /**
     * Opens the store's purchase screen for the product; its result comes back to the activity
     * under PURCHASE_REQUEST_CODE and must be handed to onPurchaseResponse. The outcome goes to the
     * purchase handler.
     */
    public void purchase(final String productIdentifier, final Activity activity, MSVHoustonPrimaryStoreOffer offer)
    {
        // Set before the checks, so it stays set even when the purchase fails at once.
        currentOffer = offer;
        final IInAppBillingService store = service;
        if (!setupDone || store == null)
        {
            // Setup must have finished with OK first; otherwise the handler gets code 3.
            notifyPurchaseFailed(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service found"));
            return;
        }

        new Thread()
        {
            public void run()
            {
                try
                {
                    // No developer payload is sent, so none is checked later.
                    String developerPayload = "";

                    // A purchase that is owned but not consumed is replayed instead of starting a
                    // new one. The replay reports through onPurchaseResponse.
                    if (processUnconsumedPurchases(store, true))
                        return;

                    // processUnconsumedPurchases set the restoring flag to true; a fresh purchase
                    // clears it.
                    MSVFlurryManager.getInstance().setIsRestoringPurchases(false);

                    // A synchronous broadcast on this worker thread, so its listeners run here,
                    // not on the UI thread.
                    notifyPurchaseStarted(productIdentifier);

                    // The product type follows the same "sub" rule as the details query.
                    String type = productIdentifier.contains("sub") ? "subs" : "inapp";
                    Bundle buyIntentBundle = store.getBuyIntent(3, PACKAGE_NAME, productIdentifier, type, developerPayload);
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    final PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    Log.i("BILLING", "Type: " + type);
                    Log.i("BILLING", productIdentifier);
                    Log.i("BILLING", "BuyIntent: " + buyIntent + ", response: " + response);
                    // A missing buy intent is a failure even when the code is OK; the handler gets
                    // the store's code.
                    if (response != BILLING_RESPONSE_RESULT_OK || buyIntent == null)
                    {
                        notifyPurchaseFailed(new IabResult(response, "Unable to buy item"));
                        return;
                    }
                    // The store screen is started from the main thread; the three zeros are the
                    // intent flags mask, values and extra flags.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                            } catch (IntentSender.SendIntentException e) {
                                notifyPurchaseFailed(new IabResult(RESULT_REMOTE_EXCEPTION, "Unable to open the purchase screen"));
                            }
                        }
                    });
                }
                catch (RemoteException e)
                {
                    notifyPurchaseFailed(new IabResult(RESULT_REMOTE_EXCEPTION, "Unable to buy item"));
                }
            }
        }.start();
    }

    /**
     * Replays the first owned, unconsumed purchase (subscriptions first) as a purchase result, so it
     * is validated and consumed like a new one, and returns true. With checkCache false (a restore),
     * an empty result is broadcast as kNotifRestoreRequestEmpty.
     */
    private boolean processUnconsumedPurchases(IInAppBillingService store, boolean checkCache) throws RemoteException
    {
        // Left true when a replay or a restore happens, so analytics tags the purchase that
        // follows as a restore.
        MSVFlurryManager.getInstance().setIsRestoringPurchases(true);

        // A null continuation token asks the store for the first page of owned items only.
        Bundle ownedSubs = store.getPurchases(3, PACKAGE_NAME, "subs", null);
        Bundle ownedItems = store.getPurchases(3, PACKAGE_NAME, "inapp", null);
        // True only when the query succeeded and returned nothing. If either query fails, the
        // empty restore is never reported.
        boolean subAvailable = false;
        boolean passAvailable = false;

        // Subscriptions come first, so an owned subscription is replayed before any one-time item
        // is looked at.
        Bundle[] owned = { ownedSubs, ownedItems };
        for (int i = 0; i < owned.length; i++)
        {
            // A failed query is skipped, and its "empty" flag stays false.
            if (owned[i].getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
                continue;
            ArrayList<String> ownedSkus = owned[i].getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = owned[i].getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned[i].getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (ownedSkus == null || purchaseDataList == null || signatureList == null)
                continue;
            if (i == 0)
                subAvailable = ownedSkus.isEmpty();
            else
                passAvailable = ownedSkus.isEmpty();

            Log.i("BILLING", "Consuming already purchased products: " + ownedSkus.size());
            if (!purchaseDataList.isEmpty())
            {
                // Only the first owned item is replayed: with two unconsumed coin packs, two
                // purchases or restores are needed to clear both.
                String purchaseData = purchaseDataList.get(0);
                String signature = signatureList.get(0);
                Log.i("BILLING", "SKU: " + ownedSkus.get(0) + ", PurchaseData: " + purchaseData);

                try
                {
                    // The replay is announced like a new purchase, with the product id read from
                    // the purchase data.
                    notifyPurchaseStarted(new JSONObject(purchaseData).getString("productId"));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The replay carries the same extras as a real purchase result, with RESTORING set.
                final Intent fakeIntent = new Intent();
                fakeIntent.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                fakeIntent.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                fakeIntent.putExtra("INAPP_DATA_SIGNATURE", signature);
                fakeIntent.putExtra("RESTORING", true);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Run on the main thread so onPurchaseResponse sees the same thread as a
                        // real store result.
                        onPurchaseResponse(Activity.RESULT_OK, fakeIntent);
                    }
                });
                // Returning true stops a purchase from opening the store screen; the user has to
                // buy again after this replay completes.
                return true;
            }
        }

        // Only a restore reports an empty result; a purchase simply proceeds.
        if (!checkCache && passAvailable && subAvailable)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("kNotifRestoreRequestEmpty"));
                }
            });
        }

        return false;
    }

    /**
     * Handles the result of the purchase screen (request code PURCHASE_REQUEST_CODE) or of a
     * replayed purchase. An OK result with data stores the transaction and sends the purchase to the
     * game server for validation; the outcome arrives later as a purchaseValid or purchaseInvalid
     * broadcast.
     */
    public void onPurchaseResponse(int resultCode, Intent data)
    {
        // A null data with RESULT_OK falls through to the last branch and is reported as an
        // unknown result.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            // A missing code reads as -1 and is passed to the handler as that failure code.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode != BILLING_RESPONSE_RESULT_OK)
            {
                notifyPurchaseFailed(new IabResult(responseCode, "Purchase failed"));
                return;
            }
            boolean success = false;
            if (purchaseData != null)
            {
                try
                {
                    Log.i("BILLING", "onPurchaseResponse: " + purchaseData);
                    JSONObject json = new JSONObject(purchaseData);
                    String productId = json.getString("productId");
                    // The item type follows the same "sub" rule as the query and the buy intent.
                    Purchase transaction = new Purchase(productId.contains("sub") ? "subs" : "inapp", purchaseData, signature);

                    // The product must be among those loaded by refreshInventory, matched ignoring
                    // case. If none matches, nothing is sent and the handler gets a failure.
                    SkuDetails productFound = null;
                    // Unlike notifyPurchaseStarted, the match here ignores case.
                    for (SkuDetails product : products)
                    {
                        if (product.getSku().equalsIgnoreCase(productId))
                        {
                            productFound = product;
                            break;
                        }
                    }
                    if (productFound != null)
                    {
                        // Receivers are registered before the validation request is sent, so the
                        // reply cannot arrive unheard.
                        currentTransaction = transaction;
                        // RESTORING is set only on replayed intents; a real store result reads
                        // false.
                        currentTransactionRestoring = data.getBooleanExtra("RESTORING", false);
                        registerValidationReceivers();

                        JSONObject price = new JSONObject();
                        // The price and currency go out asynchronously, for the purchase analytics
                        // listeners.
                        price.put("price", priceOf(productFound));
                        price.put("currency", currencyOf(productFound));
                        Log.i("BILLING", price.toString());
                        sendLocalBroadcast("kNotifFacebookLogPurchase", price, false);

                        Log.d("DEV_IAPP", "Purchase response: " + productId);
                        // The game server gets the package, product, token, type, original
                        // purchase JSON and signature; its verdict returns as one of the two
                        // validation broadcasts.
                        JSONObject jsonObj = MSVFuncFactory.createValidatePurchaseObject(transaction.getPackageName(), productId, transaction.getToken(), transaction.getItemType(), transaction.getOriginalJson(), transaction.getSignature());
                        // Reads currentTransaction, so it must follow the assignment above.
                        notifyValidatePurchase();
                        MSVGameConnection.getInstance().send(jsonObj);
                        success = true;
                    }
                } catch (JSONException e)
                {
                }
            }

            // Reached when purchaseData is null, is not JSON, has no productId, or names a product
            // not loaded by refreshInventory.
            if (!success)
                notifyPurchaseFailed(new IabResult(RESULT_BAD_RESPONSE, "Unknown purchase"));
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            notifyPurchaseFailed(new IabResult(RESULT_USER_CANCELLED, "User cancelled"));
        }
        else
        {
            notifyPurchaseFailed(new IabResult(RESULT_BAD_RESPONSE, "Unknown purchase result"));
        }
    }

    /**
     * Replays the first owned purchase that was never consumed, as onPurchaseResponse does for a new
     * one. With none, kNotifRestoreRequestEmpty is broadcast.
     */
    public void restorePurchases() {
        // Cleared so events from the replay carry no offer id from an earlier purchase.
        currentOffer = null;
        final IInAppBillingService store = service;
        if (!setupDone || store == null)
        {
            notifyPurchaseFailed(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service found"));
            return;
        }
        new Thread() {
            public void run() {
                try {
                    // The return value is not needed: a replay reports through onPurchaseResponse
                    // and an empty restore through its broadcast.
                    processUnconsumedPurchases(store, false);
                } catch (RemoteException e) {
                    notifyPurchaseFailed(new IabResult(RESULT_REMOTE_EXCEPTION, "Unable to restore purchases"));
                }
            }
        }.start();
    }

    /**
     * Units from micros: 990000 becomes 0.99. Without micros or currency, the formatted price is
     * parsed: "€1,99" becomes 1.99, "Rs.99.00" 99.00.
     */
    private static double priceOf(SkuDetails product)
    {
        // Micros give exact units: 990000 becomes 0.99 and 1990000 becomes 1.99.
        double realPrice = product.getPriceAmountMicros() / 1000000.0;
        // A missing currency code or a price of zero micros sends the price to the text parse
        // below.
        if (product.getPriceCurrencyCode().length() > 0 && realPrice != 0)
            return realPrice;
        String realPriceString = product.getPrice();
        // Colons and commas become dots, so "€1,99" turns into "€1.99".
        realPriceString = realPriceString.replaceAll("[:,]", ".");
        // Everything but digits and dots is dropped: "€1.99" gives "1.99", "Rs.99.00" gives
        // ".99.00".
        realPriceString = realPriceString.replaceAll("[^0-9.]", "");
        realPriceString = realPriceString.trim();
        // A leading dot followed by another dot is the currency's own dot: ".99.00" becomes
        // "99.00", while ".99" is kept and read as 0.99.
        if (realPriceString.length() > 1 && realPriceString.startsWith(".") && (realPriceString.indexOf(".", 1) != -1)) {
            realPriceString = realPriceString.substring(1);
        }
        try {
            return Double.valueOf(realPriceString);
        } catch (NumberFormatException e) {
            // Text that still is not a number, such as "1.234.56" from "1.234,56", gives 0.
            return 0;
        }
    }

    /**
     * The currency code, or whatever remains of the formatted price once digits and separators are
     * removed, for example "Rs" from "Rs.99.00".
     */
    private static String currencyOf(SkuDetails product)
    {
        double realPrice = product.getPriceAmountMicros() / 1000000.0;
        // Uses the same test as priceOf, so the price and the currency always come from the same
        // source.
        if (product.getPriceCurrencyCode().length() > 0 && realPrice != 0)
            return product.getPriceCurrencyCode();
        // Removes digits and separators: "€1,99" gives "€" and "Rs.99.00" gives "Rs".
        return product.getPrice().replaceAll("[0-9.:,]", "").trim();
    }

    /**
     * Sent synchronously, so listeners run on the calling thread before this returns. Price and
     * currency are added only when the product is found; the offer id when the purchase came from an
     * offer.
     */
    private void notifyPurchaseStarted(String identifier)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("productIdentifier", identifier);
            if (currentOffer != null)
                obj.put("offer", currentOffer.getOfferId());

            for (SkuDetails product : products)
            {
                // Exact match only; a product found only by a case-insensitive match gets no price
                // or currency here.
                if (product.getSku().equals(identifier))
                {
                    obj.put("price", priceOf(product));
                    obj.put("currency", currencyOf(product));
                    break;
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendLocalBroadcast("kNotifPurchaseStarted", obj, true);
    }

    /**
     * Must only be called while currentTransaction is set, as onPurchaseResponse does.
     */
    private void notifyValidatePurchase()
    {
        JSONObject obj = new JSONObject();
        try
        {
            // A missing orderId leaves the event with an empty id.
            obj.put("transactionID", currentTransaction.getOrderId());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendLocalBroadcast("kNotifValidatePurchase", obj, true);
    }

    private void sendLocalBroadcast(String action, JSONObject obj, boolean sync)
    {
        Intent intent = new Intent(action);
        // Listeners find the action and payload wrapped as an MSVJSONEvent under
        // MSVApplication.PARCELABLE_DATA.
        intent.putExtra(MSVApplication.PARCELABLE_DATA, new MSVJSONEvent(action, obj));
        // Synchronous sends run the listeners on the calling thread before returning; the
        // asynchronous send delivers them later on the main thread.
        if (sync)
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        else
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
