/*
 * Store-neutral billing contract: setup and teardown, capability checks, queries, purchase,
 * validation, acknowledge or consume, and dynamic store requests. Results arrive through callbacks
 * rather than return values, except for the two capability checks.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

public interface IBillingService {
    void initialise(Activity mainActivity, int gameId, String language);
    void finalise();

    boolean isStoreAvailable();
    boolean isSubscriptionSupported();

    void queryInventory(List<String> skuList);
    void queryPurchases();
    void queryPurchaseHistory();
    void queryPendingPurchases();

    void purchaseProduct(String productId);
    void setApplicationUsername(String applicationUsername);
    void validatePurchase(String productId, String transactionId, String purchaseToken, String purchaseData, String signature);
    
    /**
     * Both methods take the purchase token as the transaction id.
     */
    void acknowledgePurchase(String transactionID);
    void consumePurchase(String transactionID);

    void getProductsDynamicStore(int gameId, String language);
    void getFeedDynamicStore(int gameId, String language);
}
