package com.calranor.mobilerio.data;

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
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton around the Play in-app billing service, API version 3. It loads prices, starts
 * purchases, replays owned purchases that were never consumed, and consumes one-time items once a
 * purchaseValid broadcast arrives.
 */
public class MSVInAppPurchaseManager {
    final public static int BILLING_RESPONSE_RESULT_OK = 0;
    final public static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    final public static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    final public static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    final public static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    final public static int BILLING_RESPONSE_RESULT_ERROR = 6;
    final public static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    final public static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    final public static int PURCHASE_REQUEST_CODE = 1001;
    public static String PACKAGE_NAME = "com.calranor.mobilerio";

    public interface MSVPriceRequestHandler
    {
        void onPriceRequestSucceeded(ArrayList<JSONObject> products);
        void onPriceRequestFailed(String error,int resultCode);
    }
    public interface MSVPurchaseRequestHandler
    {
        void onPurchaseRequestSucceeded(boolean restoring);
        void onPurchaseRequestFailed(boolean userCancelled);
        void onRestoreRequestEmpty();
    }

    private IInAppBillingService service;
    private boolean isServiceBound = false;
    private ArrayList<String> productIdentifiers;
    private ArrayList<JSONObject> products;
    private JSONObject currentTransaction;
    private MSVBaseActivity activity;
    private MSVPurchaseRequestHandler purchaseHandler;
    private static MSVInAppPurchaseManager instance;

    /**
     * Created on first call. The constructor reads the application context, which must exist by
     * then.
     */
    public static MSVInAppPurchaseManager getInstance()
    {
        if (instance == null)
            instance = new MSVInAppPurchaseManager();
        return instance;
    }

    public MSVInAppPurchaseManager()
    {
        // Replaces the default with the running package name, which every billing call passes.
        PACKAGE_NAME = MSVApplication.getContext().getPackageName();
        Log.i("BILLING", "Package name: " + PACKAGE_NAME);
    }

    /**
     * Ends a transaction that failed validation. The handler gets a non-cancel failure, and both
     * receivers are removed so later broadcasts are ignored.
     */
    private BroadcastReceiver onPurchaseInvalid = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            purchaseHandler.onPurchaseRequestFailed(false);
            purchaseHandler = null;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPurchaseInvalid);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPurchaseValid);
            currentTransaction = null;
        }
    };

    /**
     * Runs the work on a worker thread because consumePurchase is a blocking remote call.
     */
    private BroadcastReceiver onPurchaseValid = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Thread()
            {
                public void run()
                {
                    boolean success = false;
                    try
                    {
                        Log.d("BILLING", "Purchase valid");
                        MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
                        // Consume item
                        if (currentTransaction == null)
                            return;
                        String productId = currentTransaction.getString("productId");
                        String token = currentTransaction.getString("purchaseToken");
                        final boolean isRestoring = currentTransaction.optBoolean("restoring");

                        success = true;

                        // A product id containing "sub" is treated as a subscription here, in
                        // requestPrices and in purchase. Subscriptions are not consumed; only
                        // one-time items are.
                        if (productId.contains("sub"))
                        {
                            currentTransaction = null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    purchaseHandler.onPurchaseRequestSucceeded(isRestoring);
                                    purchaseHandler = null;
                                }
                            });
                        }
                        else {
                            // Consuming a one-time item lets it be bought again. Every billing
                            // call in this class passes API version 3.
                            int response = service.consumePurchase(3, PACKAGE_NAME, token);
                            if (response == 0) {
                                currentTransaction = null;
                                success = true;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchaseHandler.onPurchaseRequestSucceeded(isRestoring);
                                        purchaseHandler = null;
                                    }
                                });
                            }
                        }
                    }
                    catch (JSONException e) { success = false; }
                    catch (RemoteException e) { success = false; }
                    if (!success)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                purchaseHandler.onPurchaseRequestFailed(false);
                                purchaseHandler = null;
                            }
                        });
                }
            }.start();

            // Both receivers are removed on the UI thread right away, before the worker finishes,
            // so a repeated broadcast cannot start a second consumption of the same transaction.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPurchaseInvalid);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPurchaseValid);
        }
    };

    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("BILLING", "Found billing service");
            // Until this runs, service is null; requestPrices checks isServiceBound before using
            // it.
            MSVInAppPurchaseManager.this.service = IInAppBillingService.Stub.asInterface(service);
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("BILLING", "Billing service disconnected");
            service = null;
            isServiceBound = false;
        }
    };

    public void bindService(MSVBaseActivity activity)
    {
        // The explicit package is required, since Android 5.0 bindService rejects implicit service
        // intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean result = activity.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        if (result)
            Log.i("BILLING", "Bound to InAppBillingService");
        else
            Log.i("BILLING", "Failed to bind InAppBillingService");
        // Kept even when binding fails, because every later callback posts through this activity.
        this.activity = activity;
    }

    public void unbindService(MSVBaseActivity activity)
    {
        try {
            // unbindService throws when nothing is bound; that is caught and logged.
            activity.unbindService(serviceConn);
        }
        catch (Exception e)
        {
            Log.i("RIO", "Service not bound");
        }
    }

    /**
     * Price handlers are always called on the UI thread.
     */
    private void notifyPriceRequestFailed(final MSVPriceRequestHandler handler, final String error, final int resultCode)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onPriceRequestFailed(error, resultCode);
            }
        });

    }

    public void requestPrices(final MSVPriceRequestHandler handler)
    {
        if (!isServiceBound) {
            notifyPriceRequestFailed(handler, "No billing service found", 0);
            return;
        }

        ArrayList<String> skuList = new ArrayList<String>();
        ArrayList<String> subList = new ArrayList<String>();

        // setProductIdentifiers must have been called first. The ids are split because
        // getSkuDetails takes one product type per call.
        for (String entry : productIdentifiers)
        {
            if (!entry.contains("sub")) {
                skuList.add(entry);
                Log.d("DEV_IAPP", "Config productID: " + entry);
            }
            else
            {
                subList.add(entry);
                Log.d("DEV_IAPP", "Config productID: " + entry);
            }
        }

        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        final Bundle querySubSkus = new Bundle();
        querySubSkus.putStringArrayList("ITEM_ID_LIST", subList);

        new Thread()
        {
            public void run()
            {
                try {
                    // Support is checked for "inapp" only; the subs query runs regardless.
                    int response = service.isBillingSupported(3, PACKAGE_NAME, "inapp");
                    if (response != 0) {
                        Log.w("BILLING", "Billing not supported: " + String.valueOf(response));
                        notifyPriceRequestFailed(handler, "Billing not supported", response);
                    } else {
                        Bundle skuDetails = service.getSkuDetails(3, PACKAGE_NAME, "inapp", querySkus);
                        Bundle skuSubDetails = service.getSkuDetails(3, PACKAGE_NAME, "subs", querySubSkus);

                        int responsePass = skuDetails.getInt("RESPONSE_CODE");
                        int responseSub = skuSubDetails.getInt("RESPONSE_CODE");

                        // Replaced on every request. onPurchaseResponse and notifyPurchaseStarted
                        // look up prices in this list.
                        products = new ArrayList<JSONObject>();
                        if (responsePass == 0) {
                            ArrayList<String> downloadedSkus = skuDetails.getStringArrayList("DETAILS_LIST");

                            for (String downloadedSku : downloadedSkus) {
                                JSONObject product = new JSONObject(downloadedSku);
                                Log.d("DEV_IAPP", "Get purchases productId: " + product.getString("productId"));
                                products.add(product);
                            }
                        }
                        if (responseSub == 0) {
                            ArrayList<String> downloadedSubSkus = skuSubDetails.getStringArrayList("DETAILS_LIST");

                            for (String downloadedSub : downloadedSubSkus) {
                                JSONObject product = new JSONObject(downloadedSub);
                                Log.d("DEV_IAPP", "Get purchases productId: " + product.getString("productId"));
                                products.add(product);
                            }
                        }
                        // Success needs both queries to succeed. The code passed on failure is the
                        // inapp one, which is 0 when only the subs query failed.
                        if (responseSub == 0 && responsePass == 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onPriceRequestSucceeded(products);
                                }
                            });
                        } else {
                            notifyPriceRequestFailed(handler, "Error", responsePass);
                        }
                    }
                }
                catch (RemoteException e)
                {
                    // Negative codes keep connection and parse failures apart from billing
                    // response codes.
                    notifyPriceRequestFailed(handler, "Unable to get items", -1);
                }
                catch (JSONException e)
                {
                    notifyPriceRequestFailed(handler, "Failed to parse items", -2);
                }
            }
        }.start();
    }

    public void purchase(final String productIdentifier, final MSVPurchaseRequestHandler handler)
    {
        this.purchaseHandler = handler;

        new Thread()
        {
            public void run()
            {
                boolean success = false;
                try
                {
                    String developerPayload = "";

                    // A purchase that is owned but not consumed is replayed instead of starting a
                    // new one. Returning here also skips the failure callback below, because the
                    // replay reports through onPurchaseResponse.
                    if (processUnconsumedPurchases(true))
                        return;

                    // Set before the remote calls, so only the exceptions below turn it back to
                    // false.
                    success = true;

                    // processUnconsumedPurchases set the restoring flag; it is cleared here once a
                    // new purchase is really starting.
                    MSVFlurryManager.getInstance().setIsRestoringPurchases(false);

                    notifyPurchaseStarted(productIdentifier);

                    String type = productIdentifier.contains("sub") ? "subs" : "inapp";
                    // BUY_INTENT is absent when the service refuses the request. The
                    // NullPointerException from using it is caught below and reported as a
                    // failure.
                    PendingIntent buyIntent = service.getBuyIntent(3, PACKAGE_NAME, productIdentifier, type, developerPayload).getParcelable("BUY_INTENT");
                    Log.i("BILLING", "Type: " + type);
                    Log.i("BILLING", productIdentifier);
                    Log.i("BILLING", "BuyIntent: " + buyIntent);
                    // Opens the store's purchase screen; its result returns to the activity under
                    // PURCHASE_REQUEST_CODE.
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
                catch (RemoteException e) { success = false; }
                catch (IntentSender.SendIntentException e) { success = false; }
                catch (NullPointerException e) { success = false; }

                if (!success)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onPurchaseRequestFailed(false);
                        }
                    });
            }
        }.start();
    }

    public boolean processUnconsumedPurchases(boolean checkCache) throws RemoteException
    {
        // Set first; purchase clears it again when nothing was replayed.
        MSVFlurryManager.getInstance().setIsRestoringPurchases(true);

        Bundle ownedSubs = service.getPurchases(3, PACKAGE_NAME, "subs", null);
        int responseSubTest = ownedSubs.getInt("RESPONSE_CODE");
        boolean subAvailable = false;
        Bundle ownedItems = service.getPurchases(3, PACKAGE_NAME, "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        boolean passAvailable = false;
        if (responseSubTest == 0) {
            ArrayList<String> ownedSkus = ownedSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedSubs.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedSubs.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // True only when the subs query succeeded and returned nothing. If either query fails,
            // its flag stays false and onRestoreRequestEmpty is never sent.
            subAvailable = ownedSkus.size() == 0;

            Log.i("BILLING", "Consuming already purchased products: " + ownedSkus.size());
            // Only the first owned item is replayed per call. Subscriptions are checked before
            // one-time items, and the method returns true after the first one.
            if (!purchaseDataList.isEmpty()) {
                String sku = ownedSkus.get(0);
                String purchaseData = purchaseDataList.get(0);
                String signature = signatureList.get(0);
                Log.i("BILLING", "SKU: " + sku + ", PurchaseData: " + purchaseData);

                // Fake the consume success by returning a success intent
                Log.i("BILLING", "Faking a successful purchase");
                try
                {
                    JSONObject obj = new JSONObject(purchaseData);
                    final String prodIdent = obj.getString("productId");
                    // A parse failure only skips this notification; the replay still goes ahead.
                    notifyPurchaseStarted(prodIdent);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The replay carries the same extras as a real purchase result, with RESTORING
                // set, so the item is validated and consumed like a new purchase.
                final Intent fakeIntent = new Intent();
                fakeIntent.putExtra("RESPONSE_CODE", 0);
                fakeIntent.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                fakeIntent.putExtra("INAPP_DATA_SIGNATURE", signature);
                fakeIntent.putExtra("RESTORING", true);

                // Delivered on the UI thread, as a real purchase result would be.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseResponse(Activity.RESULT_OK, fakeIntent);
                    }
                });

                return true;
            }
        }

        if (response == 0)
        {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            passAvailable = ownedSkus.size() == 0;

            Log.i("BILLING", "Consuming already purchased products: " + ownedSkus.size());
            if (!purchaseDataList.isEmpty())
            {
                String sku = ownedSkus.get(0);
                String purchaseData = purchaseDataList.get(0);
                String signature = signatureList.get(0);
                Log.i("BILLING", "SKU: " + sku + ", PurchaseData: " + purchaseData);

                // Fake the consume success by returning a success intent
                Log.i("BILLING", "Faking a successful purchase");
                try
                {
                    JSONObject obj = new JSONObject(purchaseData);
                    final String prodIdent = obj.getString("productId");
                    notifyPurchaseStarted(prodIdent);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                final Intent fakeIntent = new Intent();
                fakeIntent.putExtra("RESPONSE_CODE", 0);
                fakeIntent.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                fakeIntent.putExtra("INAPP_DATA_SIGNATURE", signature);
                fakeIntent.putExtra("RESTORING", true);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseResponse(Activity.RESULT_OK, fakeIntent);
                    }
                });

                return true;
            }
        }

        // Only a restore, where checkCache is false, reports an empty result; a purchase simply
        // proceeds.
        if (!checkCache && passAvailable && subAvailable)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    purchaseHandler.onRestoreRequestEmpty();
                }
            });
        }

        return false;
    }

    /**
     * Handles the result of the purchase screen or of a replayed purchase. An OK result with data
     * stores currentTransaction and sends the purchase for validation; the outcome arrives later
     * as a broadcast.
     */
    public void onPurchaseResponse(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == BILLING_RESPONSE_RESULT_OK)
            {
                boolean success = purchaseData != null;
                if (success) {
                    // Receivers are registered before the validation request is sent further down,
                    // so the reply cannot arrive unheard.
                    LocalBroadcastManager.getInstance(activity).registerReceiver(onPurchaseInvalid, new IntentFilter("purchaseInvalid"));
                    LocalBroadcastManager.getInstance(activity).registerReceiver(onPurchaseValid, new IntentFilter("purchaseValid"));

                    success = false;
                    try
                    {
                        Log.i("BILLING", "onPurchaseResponse: " + purchaseData);
                        currentTransaction = new JSONObject(purchaseData);
                        boolean restoring = data.getBooleanExtra("RESTORING", false);
                        // Stored in the transaction so onPurchaseValid can tell the handler
                        // whether this was a restore.
                        currentTransaction.put("restoring", restoring);
                        String packageName = currentTransaction.getString("packageName");
                        String productId = currentTransaction.getString("productId");
                        String purchaseToken = currentTransaction.getString("purchaseToken");

                        JSONObject productFound = null;
                        // The product must be among those loaded by requestPrices, matched
                        // ignoring case. If none matches, nothing is sent and the handler gets a
                        // failure.
                        for (JSONObject product: products)
                        {
                            if (product.getString("productId").equalsIgnoreCase(productId))
                            {
                                productFound = product;
                                break;
                            }
                        }
                        if (productFound != null) {
                            double price;
                            String currency;

                            // Micros to units: 990000 becomes 0.99. A missing field gives 0, which
                            // triggers the fallback below.
                            double realPrice = productFound.optLong("price_amount_micros") / 1000000.0;
                            String realCurrency = productFound.optString("price_currency_code");
                            if (realCurrency.length() == 0 || realPrice == 0)
                            {
                                // Use price
                                String realPriceString = productFound.getString("price");
                                // The fallback parses the formatted price. "€1,99" becomes
                                // "€1.99", then "1.99" once everything but digits and dots is
                                // stripped.
                                realPriceString = realPriceString.replaceAll("[:,]", ".");
                                realPriceString = realPriceString.replaceAll("[^0-9.]", "");
                                realPriceString = realPriceString.trim();
                                // A currency prefix ending in a dot leaves a leading dot.
                                // "Rs.99.00" becomes ".99.00", and dropping that dot gives
                                // "99.00". A lone ".99" keeps its dot and parses as 0.99.
                                if (realPriceString.length() > 1 && realPriceString.startsWith(".") && (realPriceString.indexOf(".", 1) != -1)) {
                                    realPriceString = realPriceString.substring(1);
                                }
                                try {
                                    realPrice = Double.valueOf(realPriceString);
                                } catch (NumberFormatException e) {
                                    // An unparsable string gives a price of 0 rather than a
                                    // failure.
                                    realPrice = Double.valueOf(0);
                                }
                                // The currency is whatever remains of the formatted price once
                                // digits and separators are removed, for example "Rs" from
                                // "Rs.99.00".
                                realCurrency = productFound.getString("price");
                                realCurrency = realCurrency.replaceAll("[0-9.:,]", "");
                                realCurrency = realCurrency.trim();
                            }

                            price = realPrice;
                            currency = realCurrency;

                            Log.i("BILLING", "" + price);
                            Log.i("BILLING", currency);

                            activity.getFacebookEventsLogger().logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));

                            Log.d("DEV_IAPP", "Purchase response: " + productId);
                            JSONObject jsonObj = MSVFuncFactory.createValidatePurchaseObject(packageName, productId, purchaseToken, "time", purchaseData, signature);
                            notifyValidatePurchase();
                            MSVGameConnection.getInstance().send(jsonObj);
                            success = true;
                        }
                    } catch (JSONException e)
                    {
                    }
                }

                if (!success)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            purchaseHandler.onPurchaseRequestFailed(false);
                            purchaseHandler = null;
                        }
                    });
            }
            else
            {
                // A non-zero RESPONSE_CODE inside an OK result counts as a failure, not a cancel.
                purchaseHandler.onPurchaseRequestFailed(false);
                purchaseHandler = null;
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // Only RESULT_CANCELED reports that the user cancelled.
            purchaseHandler.onPurchaseRequestFailed(true);
            purchaseHandler = null;
        }
    }

    /**
     * Passing false makes processUnconsumedPurchases report an empty restore. A RemoteException is
     * only printed, and the handler gets no callback.
     */
    public void restorePurchases(final MSVPurchaseRequestHandler handler) {
        this.purchaseHandler = handler;

        LocalBroadcastManager.getInstance(activity).registerReceiver(onPurchaseInvalid, new IntentFilter("purchaseInvalid"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(onPurchaseValid, new IntentFilter("purchaseValid"));

        new Thread() {
            public void run() {
                try {
                    processUnconsumedPurchases(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sent synchronously, so listeners run on the calling thread before this returns. Price and
     * currency are added only when the product is found. After any exception the broadcast is
     * still sent with whatever was set.
     */
    private void notifyPurchaseStarted(String identifier)
    {
        Intent intent = new Intent("kNotifPurchaseStarted");

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("productIdentifier", identifier);

            JSONObject productFound = null;
            for (JSONObject product: products)
            {
                // Matched case-sensitively, unlike the lookup in onPurchaseResponse.
                if (product.getString("productId").equals(identifier))
                {
                    productFound = product;
                    break;
                }
            }

            if (productFound != null)
            {
                // Get Android price billing
                double realPrice = productFound.optLong("price_amount_micros") / 1000000.0;
                String realCurrency = productFound.optString("price_currency_code");
                if (realCurrency.length() == 0 || realPrice == 0) {
                    // Use price
                    String realPriceString = productFound.getString("price");
                    realPriceString = realPriceString.replaceAll("[:,]", ".");
                    realPriceString = realPriceString.replaceAll("[^0-9.]", "");
                    realPriceString = realPriceString.trim();
                    if (realPriceString.length() > 1 && realPriceString.startsWith(".") && (realPriceString.indexOf(".", 1) != -1)) {
                        realPriceString = realPriceString.substring(1);
                    }
                    try {
                        realPrice = Double.valueOf(realPriceString);
                    } catch (NumberFormatException e) {
                        realPrice = Double.valueOf(0);
                    }
                    realCurrency = productFound.getString("price");
                    realCurrency = realCurrency.replaceAll("[0-9.:,]", "");
                    realCurrency = realCurrency.trim();
                    obj.put("price", realPrice);
                    obj.put("currency", realCurrency);
                } else {
                    obj.put("price", realPrice);
                    obj.put("currency", realCurrency);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        MSVJSONEvent event = new MSVJSONEvent("kNotifPurchaseStarted", obj);
        intent.putExtra(MSVApplication.PARCELABLE_DATA, event);

        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
    }

    private void notifyValidatePurchase()
    {
        Intent intent = new Intent("kNotifValidatePurchase");

        JSONObject obj = new JSONObject();
        try
        {
            // A missing orderId leaves the event with an empty object.
            obj.put("transactionID", currentTransaction.getString("orderId"));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        MSVJSONEvent event = new MSVJSONEvent("kNotifValidatePurchase", obj);
        intent.putExtra(MSVApplication.PARCELABLE_DATA, event);

        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
    }

    public ArrayList<String> getProductIdentifiers() {
        return this.productIdentifiers;
    }

    /**
     * Must be set before requestPrices; the list is stored as given.
     */
    public void setProductIdentifiers(ArrayList<String> productIdentifiers) {
        this.productIdentifiers = productIdentifiers;
    }
}
