/*
 * Reads one primary offer in the constructor. Only offerId is required: getString throws
 * JSONException when it is absent, which fails the whole offers request. Every other field is
 * optional and is left empty, or null for storeItem. The lookups check membership in the lists
 * read here.
 */
package com.calranor.dance.JustDance.houston;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer sold for real money through the store:
 * {"offerId", "priceTiers": [tier, ...], "args": ["FREE_TRIAL", "HIDDEN", ...],
 *  "storeItem": {"productId"}, "virtualItems": [{"id", "amount"}], "songs": [song ident, ...]}.
 * virtualItems is what a coin pack grants; songs are the tracks a song pack holds.
 */
public class MSVHoustonPrimaryStoreOffer {

	private final String offerId;
	private final List<String> priceTiers = new ArrayList<String>();
	private final List<String> args = new ArrayList<String>();
	private final MSVHoustonStoreItem storeItem;
	private final HashMap<String, MSVHoustonVirtualItem> virtualItems;
	private final List<String> songs = new ArrayList<String>();

	public MSVHoustonPrimaryStoreOffer(JSONObject aJson) throws JSONException {
		offerId = aJson.getString("offerId");
		readStrings(aJson.optJSONArray("priceTiers"), priceTiers);
		readStrings(aJson.optJSONArray("args"), args);
		JSONObject item = aJson.optJSONObject("storeItem");
		// Null when the offer has no storeItem, so callers must check before reading a product id.
		storeItem = item != null ? new MSVHoustonStoreItem(item) : null;
		// A missing virtualItems array gives an empty map, not null.
		virtualItems = MSVHoustonVirtualItem.parseList(aJson.optJSONArray("virtualItems"));
		readStrings(aJson.optJSONArray("songs"), songs);
	}

	private static void readStrings(JSONArray aArray, List<String> aInto) {
		if (aArray != null) {
			for (int i = 0; i < aArray.length(); i++) {
				// optString stores entries that are not strings as their text.
				aInto.add(aArray.optString(i));
			}
		}
	}

	public String getOfferId() {
		return offerId;
	}

	public boolean containsPriceTier(String aTier) {
		return priceTiers.contains(aTier);
	}

	/**
	 * This and containsHiddenArg test the same args list for whatever text is passed, so the
	 * answer depends only on the argument.
	 */
	public boolean containsFreeTrialArg(String aArg) {
		return args.contains(aArg);
	}

	public boolean containsHiddenArg(String aArg) {
		return args.contains(aArg);
	}

	public MSVHoustonStoreItem getStoreItem() {
		return storeItem;
	}

	public HashMap<String, MSVHoustonVirtualItem> getVirtualItems() {
		return virtualItems;
	}

	/**
	 * Package-private: the manager reads it to map each song ident to the pack that holds it.
	 */
	List<String> getSongs() {
		return songs;
	}
}
