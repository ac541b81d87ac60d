package com.calranor.dance.JustDance.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store lists it: the JSON of a DETAILS_LIST entry (productId, type, price,
 * price_amount_micros, price_currency_code, title, description).
 */
public class SkuDetails {

	private final String json;
	private final String sku;
	private final String price;
	private final long priceAmountMicros;
	private final String priceCurrencyCode;
	private final String description;

	public SkuDetails(String aJson) throws JSONException {
		json = aJson;
		JSONObject o = new JSONObject(aJson);
		sku = o.getString("productId");
		price = o.optString("price");
		priceAmountMicros = o.optLong("price_amount_micros");
		priceCurrencyCode = o.optString("price_currency_code");
		description = o.optString("description");
	}

	public String getSku() {
		return sku;
	}

	/** The price as the store formats it for the user, e.g. "$4.99". */
	public String getPrice() {
		return price;
	}

	/** The price in millionths of the currency unit; 0 when the store did not send it. */
	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	/** ISO 4217 code; empty when the store did not send it. */
	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
