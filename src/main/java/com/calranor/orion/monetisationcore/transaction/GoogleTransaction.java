/*
 * Snapshots a Play Billing purchase, either a current Purchase or a PurchaseHistoryRecord,
 * together with a caller-supplied price, and serializes it to JSON. The Purchase constructor
 * copies every field listed here from the purchase. The history constructor copies only what a
 * history record carries and fills the rest with false, 0 or null. Both keep just the first
 * product id as sku. toJson writes each field under its own name.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTransaction implements ITransaction
{
    public final boolean acknowledged;
    public final String developerPayload; //optional
    public final String packageName;
    public final String obfuscatedProfileId; //optional
    public final String obfuscatedAccountId; //optional
    public final String signature;
    public final String purchaseToken;
    public final String originalJson;
    public final String orderId;
    public final long purchaseTime;
    public final int purchaseState;
    public final boolean autoRenewing;
    /**
     * First product id of the purchase, or empty when the purchase lists none.
     */
    public final String sku;

    /**
     * Passed in by the caller rather than read from the purchase, and serialized exactly as given.
     */
    public final String price;

    public GoogleTransaction(Purchase purchase, String price)
    {
        this.price = price;
        sku = purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : "";
        acknowledged = purchase.isAcknowledged();
        purchaseState = purchase.getPurchaseState();
        originalJson = purchase.getOriginalJson();
        developerPayload = purchase.getDeveloperPayload();
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        purchaseTime = purchase.getPurchaseTime();
        purchaseToken = purchase.getPurchaseToken();
        signature = purchase.getSignature();
        autoRenewing = purchase.isAutoRenewing();
        // Account identifiers may be absent, so both account ids fall back to null instead of
        // throwing.
        obfuscatedProfileId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedProfileId() : null;
        obfuscatedAccountId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null;
    }

    public GoogleTransaction(PurchaseHistoryRecord purchaseHistoryRecord, String price)
    {
        this.price = price;
        sku = purchaseHistoryRecord.getProducts().size() > 0 ? purchaseHistoryRecord.getProducts().get(0) : "";

        // A history record has no acknowledgement, state, order id, package or renewal data, so
        // these take fixed defaults that do not reflect the actual purchase.
        acknowledged = false;
        purchaseState = 0;
        originalJson = purchaseHistoryRecord.getOriginalJson();
        developerPayload = purchaseHistoryRecord.getDeveloperPayload();
        orderId = null;
        packageName = null;
        purchaseTime = purchaseHistoryRecord.getPurchaseTime();
        purchaseToken = purchaseHistoryRecord.getPurchaseToken();
        signature = purchaseHistoryRecord.getSignature();
        autoRenewing = false;
        obfuscatedProfileId = null;
        obfuscatedAccountId = null;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("sku", sku);
            jsonObject.put("acknowledged", acknowledged);
            jsonObject.put("purchaseState", purchaseState);
            jsonObject.put("originalJson", originalJson);
            jsonObject.put("developerPayload", developerPayload);
            jsonObject.put("orderId", orderId);
            jsonObject.put("packageName", packageName);
            jsonObject.put("purchaseTime", purchaseTime);
            jsonObject.put("purchaseToken", purchaseToken);
            jsonObject.put("signature", signature);
            jsonObject.put("autoRenewing", autoRenewing);
            // JSONObject.put with a null value removes the key, so null fields are absent from the
            // JSON rather than written as null.
            jsonObject.put("obfuscatedProfileId", obfuscatedProfileId);
            jsonObject.put("obfuscatedAccountId", obfuscatedAccountId);
            jsonObject.put("price", price);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
