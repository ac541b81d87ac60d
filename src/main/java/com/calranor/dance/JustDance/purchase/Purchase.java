package com.calranor.dance.JustDance.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the INAPP_PURCHASE_DATA JSON (orderId, packageName, productId,
 * purchaseTime, purchaseState, developerPayload, purchaseToken) and its INAPP_DATA_SIGNATURE. The game
 * server validates both before anything is granted.
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String packageName;
	private final String sku;
	private final String token;

	public Purchase(String aItemType, String aJsonPurchaseInfo, String aSignature) throws JSONException {
		itemType = aItemType;
		originalJson = aJsonPurchaseInfo;
		signature = aSignature;
		JSONObject o = new JSONObject(aJsonPurchaseInfo);
		orderId = o.optString("orderId");
		packageName = o.getString("packageName");
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}

	/** "inapp" or "subs". */
	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
