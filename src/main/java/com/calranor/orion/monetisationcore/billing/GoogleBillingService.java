/*
 * Wraps the Play Billing client so the monetisation core can connect, load products, buy,
 * acknowledge, consume and list purchases. Each result is reported to MonetisationEvents as a
 * response code, a debug message and a JSON string. initialise builds the client and starts the
 * connection. Product and purchase queries run INAPP and then SUBS, and each step merges into the
 * shared caches (availableProducts, transactionPurchases, pendingPurchases, transactionHistory)
 * before the final listener serialises them. Acknowledge and consume look transactions up in
 * transactionPurchases, so a purchase query or purchase update must come first; the chosen
 * transaction waits in currentTransaction until the async reply arrives.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.dynamicstore.DynamicStoreEvents;
import com.calranor.orion.monetisationcore.dynamicstore.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.product.GoogleProduct;
import com.calranor.orion.monetisationcore.transaction.GoogleTransaction;
import com.calranor.orion.monetisationcore.validation.GoogleHoustonValidation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class GoogleBillingService implements IBillingService {
    /**
     * Receives every result this service produces; finalise sets it to null.
     */
    private MonetisationEvents monetisationEvents;
    private Activity mainActivity;
    private BillingClient billingClient;

    private int gameId;
    private String language;

    /**
     * Product details keyed by product id. updateAvailableProducts fills it, purchaseProduct reads
     * it, and it is the only source of prices for transactions.
     */
    private Hashtable<String, ProductDetails> availableProducts = new Hashtable<String, ProductDetails>();
    /**
     * Purchases whose state is PURCHASED; findPurchase searches only this list.
     */
    private ArrayList<GoogleTransaction> transactionPurchases = new ArrayList<GoogleTransaction>();
    private ArrayList<GoogleTransaction> transactionHistory = new ArrayList<GoogleTransaction>();
    /**
     * Purchases in any state other than PURCHASED, as sorted by updatePurchases.
     */
    private ArrayList<GoogleTransaction> pendingPurchases = new ArrayList<GoogleTransaction>();

    /**
     * Set just before an acknowledge or consume request and read and cleared by its response
     * listener. It holds one transaction at a time, so a second request made before the first
     * reply replaces it.
     */
    private GoogleTransaction currentTransaction;
    private String applicationUsername;
    /**
     * Runs the HoustonDynamicStore and GoogleHoustonValidation tasks one after another, away from
     * the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public GoogleBillingService(MonetisationEvents monetisationEvents)
    {
        this.monetisationEvents = monetisationEvents;
        applicationUsername = null;
    }

    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Utils.Log("[onBillingSetupFinished] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());

            // With a positive gameId, the initialised event is held back until the pack list and
            // its products have loaded. Otherwise it is sent now with an empty JSON string.
            if(gameId > 0)
            {
                initialiseHoustonAndQueryInventory();
                return;
            }

            monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
        }

        @Override
        public void onBillingServiceDisconnected() {
            Utils.Log("[onBillingServiceDisconnected] ResponseCode: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED + " DebugMessage: Billing Service Disconnected");

            // A disconnect is reported through the same initialised callback with
            // SERVICE_DISCONNECTED; nothing here reconnects.
            monetisationEvents.OnInitialisedListener(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing Service Disconnected", "");
        }
    };

    /**
     * Fetches the pack list on the executor and loads the returned SKUs. The pack JSON is only
     * forwarded once product details have come back.
     */
    private void initialiseHoustonAndQueryInventory()
    {
       executor.execute(new HoustonDynamicStore(gameId, "Google", language, new DynamicStoreEvents() {
            @Override
            public void OnDynamicStorePacksListener(int responseCode, String debugMessage, String json, List<String> skus) {
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    // The private overload runs INAPP then SUBS, so this listener sees the SUBS
                    // reply and its response code. The INAPP results were already merged by the
                    // first step.
                    queryInventory(skus, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, List<ProductDetails> list) {
                            updateAvailableProducts(list);
                            monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), json);
                        }
                    });
                }else {
                    // A failed pack request skips the product query and passes its own code and
                    // message on with empty JSON.
                    monetisationEvents.OnInitialisedListener(responseCode, debugMessage, "");
                }
            }

            @Override
            public void OnDynamicStoreFeedListener(int responseCode, String debugMessage, String json) {
            }
        }, HoustonDynamicStore.RequestType.Packs));
    }

    /**
     * Final step of the public queryInventory. It merges the SUBS reply, then serialises the whole
     * cache, so INAPP products loaded by the first step are included.
     */
    private final ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {

        @Override
        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {
            updateAvailableProducts(list);

            monetisationEvents.OnInventoryReceivedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertProductsToJsonString(getAvailableProducts()));
        }
    };

    /**
     * The client calls this after a purchase flow and for purchases made elsewhere. A null list
     * still yields an event, with an empty JSON array.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
            Utils.Log("[onPurchasesUpdated] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + list);

            ArrayList<GoogleTransaction> transactions = new ArrayList<GoogleTransaction>();
            if(list != null)
            {
                // Merging into the caches lets acknowledgePurchase and consumePurchase find the
                // new purchase by its token.
                updatePurchases(list);
                for(Purchase purchase:list){
                    Utils.Log("[onPurchasesUpdated] JSON: " + purchase.getOriginalJson());
                    // The event carries only the purchases in this update, not the cached lists.
                    // The price is an empty string when the product is not in availableProducts.
                    transactions.add(new GoogleTransaction(purchase, getPriceBySku(purchase)));
                }
            }

            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(transactions));
        }
    };

    /**
     * Second step of queryPurchases. It merges the SUBS purchases and reports only the PURCHASED
     * list.
     */
    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener(){

        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
            updatePurchases(list);
            monetisationEvents.OnPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(transactionPurchases));
        }
    };

    /**
     * Second step of queryPendingPurchases. It merges the SUBS purchases and reports only the
     * non-PURCHASED list.
     */
    private final PurchasesResponseListener pendingPurchasesResponseListener = new PurchasesResponseListener(){

        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
            updatePurchases(list);
            monetisationEvents.OnPendingPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(pendingPurchases));
        }
    };

    /**
     * Second step of queryPurchaseHistory. It appends the SUBS records and reports the combined
     * INAPP and SUBS history.
     */
    private final PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {

        @Override
        public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
            updatePurchaseHistory(list);
            monetisationEvents.OnPurchaseHistoryListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(transactionHistory));            
        }
    };

    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {

        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            Utils.Log("[onAcknowledgePurchaseResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());

            // The reply carries no transaction, so the JSON comes from the transaction saved by
            // acknowledgePurchase.
            monetisationEvents.OnTransactionFinishedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), currentTransaction.toJson().toString());
            currentTransaction = null;
        }
    };

    private final ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {

        @Override
        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
            Utils.Log("[onConsumeResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " PurchaseToken: " + s);

            monetisationEvents.OnProductConsumedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), s, currentTransaction.toJson().toString());
            currentTransaction = null;
        }
    };

    @Override
    public void initialise(Activity mainActivity, int gameId, String language) {
        this.mainActivity = mainActivity;
        this.gameId = gameId;
        this.language = language;

        // enablePendingPurchases lets the client deliver purchases that are not yet paid;
        // updatePurchases files them under pendingPurchases.
        billingClient = BillingClient.newBuilder(mainActivity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // The connection opens asynchronously, and its outcome arrives in
        // billingClientStateListener.
        billingClient.startConnection(billingClientStateListener);
    }

    @Override
    public void finalise() {
        Utils.Log("[finalise] Ending the connection with the billing client API");

        // Guards against finalise being called before initialise has created the client.
        if (billingClient != null) {
            billingClient.endConnection();
        }

        // Drops the references to the listener target, activity, client and caches.
        monetisationEvents = null;
        mainActivity = null;
        billingClient = null;

        currentTransaction = null;
        availableProducts = null;
        pendingPurchases = null;
        transactionHistory = null;
        transactionPurchases = null;

        applicationUsername = null;
    }

    @Override
    public boolean isStoreAvailable() {
        // Depends on initialise having assigned billingClient.
        return billingClient.isReady();
    }

    @Override
    public boolean isSubscriptionSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        // Only an OK response code counts as supported; any other code returns false.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? true : false;
    }

    @Override
    public void queryInventory(List<String> skuList) {
        // Only the public path clears the cache, so a fresh query replaces old products. The
        // initialisation path merges into whatever is already there.
        availableProducts.clear();
        queryInventory(skuList, productDetailsResponseListener);
    }

    // Queries in-app products first, then subscriptions, and hands the final result to responseListener
    private void queryInventory(List<String> skuList, ProductDetailsResponseListener responseListener) {
        // The same SKU list is requested twice, once as INAPP and once as SUBS. For example, [a,
        // b] sends two requests, each for a and b.
        queryInventory(skuList,  BillingClient.ProductType.INAPP, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {
                updateAvailableProducts(list);
                queryInventory(skuList, BillingClient.ProductType.SUBS, responseListener);
            }
        });
    }

    /**
     * Builds one product entry per SKU, all with the given type, and sends them in a single async
     * request.
     */
    private void queryInventory(List<String> skuList, String productType, ProductDetailsResponseListener listener) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for(String sku:skuList)
        {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build();

            products.add(product);
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(params, listener);
    }

    @Override
    public void queryPurchases() {
        // Both lists are emptied so that the INAPP step and then the SUBS step rebuild them from
        // scratch.
        transactionPurchases.clear();
        pendingPurchases.clear();
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                updatePurchases(list);
                queryPurchases(BillingClient.ProductType.SUBS, purchasesResponseListener);
            }
        });
    }

    private void queryPurchases(String productType, PurchasesResponseListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        billingClient.queryPurchasesAsync(params, listener);
    }

    @Override
    public void queryPurchaseHistory() {

        // History is emptied here, then INAPP records and after them SUBS records are appended.
        transactionHistory.clear();
        queryPurchaseHistory(BillingClient.ProductType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                updatePurchaseHistory(list);
                queryPurchaseHistory(BillingClient.ProductType.SUBS, purchaseHistoryResponseListener);
            }
        });
    }

    private void queryPurchaseHistory(String productType, PurchaseHistoryResponseListener listener) {
        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(productType)
                .build();

        billingClient.queryPurchaseHistoryAsync(params, listener);
    }

    @Override
    public void queryPendingPurchases() {
        // Runs the same two-step query as queryPurchases; only the final listener differs,
        // reporting the pending list.
        transactionPurchases.clear();
        pendingPurchases.clear();
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                Utils.Log("[onQueryPendingPurchasesResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + list);
                updatePurchases(list);
                queryPurchases(BillingClient.ProductType.SUBS, pendingPurchasesResponseListener);
            }
        });
    }

    @Override
    public void purchaseProduct(String productId){

        // The product must already be loaded by queryInventory or by initialisation with a
        // positive gameId.
        if(availableProducts.containsKey(productId)){
            purchaseProduct(Objects.requireNonNull(availableProducts.get(productId)));
            return;
        }

        String errorMsg = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
        Utils.LogWarning(errorMsg);
        monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, errorMsg, "");
    }

    /**
     * Only a failed launch is reported here. The outcome of a launched flow arrives later in
     * purchasesUpdatedListener.
     */
    private void purchaseProduct(ProductDetails product){
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
        productDetailsParamsList.add(CreateProductDetailsParams(product));

        // applicationUsername is attached as the account id and is null until
        // setApplicationUsername is called.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(applicationUsername)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, params);
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){

            Utils.LogWarning("Failed to launch billing flow for productId/Sku: " + product.getProductId() + " Error:" + billingResult.getDebugMessage());
            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
        }
    }

    private BillingFlowParams.ProductDetailsParams CreateProductDetailsParams(ProductDetails product)
    {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(product);
        // Subscriptions use the token of their first offer
        if(product.getProductType().equals(BillingClient.ProductType.SUBS)){
            productDetailsParamsBuilder.setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken());
        }

        return productDetailsParamsBuilder.build();
    }

    @Override
    public void consumePurchase(String transactionId) {
        // findPurchase matches only a PURCHASED transaction with this token that is not yet
        // acknowledged.
        GoogleTransaction transaction = findPurchase(transactionId);
        if(transaction != null){
            // Saved so that consumeResponseListener can add this transaction's JSON to its event.
            currentTransaction = transaction;
            consumePurchase(transaction);
            return;
        }

        String errorMsg = "Purchase not found to be consumed for transactionId: " + transactionId;
        Utils.LogWarning(errorMsg);
        // On the not-found path both the token and the transaction JSON are empty strings.
        monetisationEvents.OnProductConsumedListener(BillingClient.BillingResponseCode.ERROR, errorMsg, "", "");
    }

    private void consumePurchase(GoogleTransaction transaction) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(transaction.purchaseToken)
                .build();

        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    @Override
    public void acknowledgePurchase(String transactionId) {
        GoogleTransaction transaction = findPurchase(transactionId);
        if(transaction != null){
            // Saved for acknowledgePurchaseResponseListener, or cleared below if
            // acknowledgePurchase rejects the transaction.
            currentTransaction = transaction;
            acknowledgePurchase(transaction);
            return;
        }

        String errorMsg = "Purchase not found to be acknowledge for transactionId: " + transactionId;
        Utils.LogWarning(errorMsg);
        monetisationEvents.OnTransactionFinishedListener(BillingClient.BillingResponseCode.ERROR, errorMsg, "");
    }

    /**
     * Sends the request only for a PURCHASED transaction that is not yet acknowledged. Any other
     * case reports an error at once and clears currentTransaction, because no async reply will
     * come.
     */
    private void acknowledgePurchase(GoogleTransaction transaction) {

        String errorMsg = null;
        if(transaction.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            if(!transaction.acknowledged)
            {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams_Builder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transaction.purchaseToken);
                billingClient.acknowledgePurchase(acknowledgePurchaseParams_Builder.build(), acknowledgePurchaseResponseListener);
            }
            else
            {
                errorMsg = "Purchase of the transactionId: " + transaction.purchaseToken + " was already acknowledge";
            }
        }
        else{
            errorMsg = "Purchase of the transactionId: " + transaction.purchaseToken + " is at state " + transaction.purchaseState;
        }

        if(errorMsg != null){
            Utils.LogWarning(errorMsg);
            monetisationEvents.OnTransactionFinishedListener(BillingClient.BillingResponseCode.ERROR, errorMsg, "");
            currentTransaction = null;
        }
    }

    @Override
    public void validatePurchase(String productId, String transactionId, String purchaseToken, String purchaseData, String signature) {
        // Validation runs on the executor and reports straight to monetisationEvents; no cache
        // here changes.
        executor.execute(new GoogleHoustonValidation(productId, transactionId, purchaseToken, purchaseData, signature, monetisationEvents));
    }

    @Override
    public void setApplicationUsername(String applicationUsername) {
        this.applicationUsername = applicationUsername;
        Utils.Log("setApplicationUsername = " + this.applicationUsername);
    }

    /**
     * Forwards the pack JSON and ignores the SKU list, so unlike initialisation it loads no
     * products.
     */
    @Override
    public void getProductsDynamicStore(int gameId, String language) {
        executor.execute(new HoustonDynamicStore(gameId, "Google", language, new DynamicStoreEvents() {
            @Override
            public void OnDynamicStorePacksListener(int responseCode, String debugMessage, String json, List<String> skus) {
                monetisationEvents.OnProductDynamicStoreListener(responseCode, debugMessage, json);
            }

            @Override
            public void OnDynamicStoreFeedListener(int responseCode, String debugMessage, String json) {

            }
        }, HoustonDynamicStore.RequestType.Packs));
    }

    @Override
    public void getFeedDynamicStore(int gameId, String language) {
        // Requests the Feed type and forwards only the feed callback; the packs callback is left
        // empty.
        executor.execute(new HoustonDynamicStore(gameId, "Google", language, new DynamicStoreEvents() {
            @Override
            public void OnDynamicStorePacksListener(int responseCode, String debugMessage, String json, List<String> skus) {
            }

            @Override
            public void OnDynamicStoreFeedListener(int responseCode, String debugMessage, String json) {
                monetisationEvents.OnFeedDynamicStoreListener(responseCode, debugMessage, json);
            }
        }, HoustonDynamicStore.RequestType.Feed));
    }

    /**
     * The first details stored for an id win. If the INAPP step stored id "x", a later SUBS reply
     * with "x" is ignored. A null list is ignored too.
     */
    private void updateAvailableProducts(List<ProductDetails> productDetailsList) {
        if(productDetailsList == null) return;

        for(ProductDetails product:productDetailsList){
            Utils.Log("[Product] JSON: " + product.toString());

            if(!availableProducts.containsKey(product.getProductId()))
            {
                availableProducts.put(product.getProductId(), (ProductDetails)product);
            }
        }
    }

    /**
     * The list follows Hashtable key order, not the order of the query.
     */
    private ArrayList<GoogleProduct> getAvailableProducts()
    {
        ArrayList<GoogleProduct> products = new ArrayList<GoogleProduct>();
        for(String productKey:availableProducts.keySet()){
            ProductDetails product = (ProductDetails) Objects.requireNonNull(availableProducts.get(productKey));
            products.add(new GoogleProduct(product));
        }

        return products;
    }

    private void updatePurchaseHistory(List<PurchaseHistoryRecord> list)
    {
        if(list == null) return;

        for(PurchaseHistoryRecord purchaseHistoryRecord:list){
            Utils.Log("[PurchaseHistoryRecord] JSON: " + purchaseHistoryRecord.getOriginalJson());
            transactionHistory.add(new GoogleTransaction(purchaseHistoryRecord, getPriceBySku(purchaseHistoryRecord)));
        }
    }

    /**
     * PURCHASED goes to transactionPurchases, and every other state goes to pendingPurchases.
     * Entries are appended without checking for an existing token, so purchase updates add to
     * whatever the last query left.
     */
    private void updatePurchases(List<Purchase> list)
    {
        if(list == null) return;

        for(Purchase purchase:list){
            Utils.Log("[Purchase] JSON: " + purchase.getOriginalJson());
            GoogleTransaction transaction = new GoogleTransaction(purchase, getPriceBySku(purchase));
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                transactionPurchases.add(transaction);
            }else{
                pendingPurchases.add(transaction);
            }
        }
    }

    /**
     * Returns the first entry whose token equals transactionId and that is not acknowledged. It
     * returns null for unknown or already acknowledged tokens.
     */
    private GoogleTransaction findPurchase(String transactionId){
        for(GoogleTransaction purchase:transactionPurchases){
            if(purchase.purchaseToken.equals(transactionId))
            {
                if(!purchase.acknowledged)
                {
                    return purchase;
                }
            }
        }

        return null;
    }

    /**
     * Only the first product id of the record sets the price. A record with no products gets an
     * empty string.
     */
    private String getPriceBySku(PurchaseHistoryRecord purchaseHistoryRecord){
        if(purchaseHistoryRecord.getProducts().size() > 0)
        {
            return getPriceBySku(purchaseHistoryRecord.getProducts().get(0));
        }

        return "";
    }

    private String getPriceBySku(Purchase purchase){
        if(purchase.getProducts().size() > 0)
        {
            return getPriceBySku(purchase.getProducts().get(0));
        }

        return "";
    }

    /**
     * INAPP products use the one-time offer's formatted price. Other types use the first pricing
     * phase of the first offer, and an id that is not cached or has no offers or phases gives an
     * empty string.
     */
    private String getPriceBySku(String productId){
        if(availableProducts.containsKey(productId)){
            ProductDetails product = availableProducts.get(productId);
            if (product.getProductType().equals(BillingClient.ProductType.INAPP)){
                return Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice();

            }else{
                // Subscriptions are priced by the first pricing phase of their first offer
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = product.getSubscriptionOfferDetails();
                if(subscriptionOfferDetailsList.size() > 0){
                    List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetailsList.get(0).getPricingPhases().getPricingPhaseList();
                    if(pricingPhaseList.size() > 0){
                        return pricingPhaseList.get(0).getFormattedPrice();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Each product becomes one element via toJson; an empty list serialises as "[]".
     */
    private String ConvertProductsToJsonString(ArrayList<GoogleProduct> products) {

        JSONArray productListObj = new JSONArray();
        for(GoogleProduct product: products){
            productListObj.put(product.toJson());
        }

        return productListObj.toString();
    }

    /**
     * Each transaction becomes one element via toJson; an empty list serialises as "[]", which the
     * purchase events send when nothing matched.
     */
    private String ConvertTransactionsToJsonString(ArrayList<GoogleTransaction> transactions) {

        JSONArray transactionListObj = new JSONArray();
        for(GoogleTransaction transaction: transactions){
            transactionListObj.put(transaction.toJson());
        }

        return transactionListObj.toString();
    }
}
