package com.calranor.dance.JustDance.houston;

import org.json.JSONObject;

/**
 * The store product a primary offer sells: {"productId": "<store SKU>"}.
 */
public class MSVHoustonStoreItem {

	private final String productId;

	public MSVHoustonStoreItem(JSONObject aJson) {
		productId = aJson.optString("productId");
	}

	public String getProductId() {
		return productId;
	}
}
