package com.calranor.dance.JustDance.houston;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An amount of a virtual currency: {"id": "coins", "amount": 500}. What a coin pack grants, or what a
 * song costs. The amount is kept as the text the server sent.
 */
public class MSVHoustonVirtualItem {

	private final String amount;

	public MSVHoustonVirtualItem(JSONObject aJson) {
		amount = aJson.optString("amount", "0");
	}

	public String getAmount() {
		return amount;
	}

	/**
	 * Reads [{"id": .., "amount": ..}, ...] into a map by id; a missing array gives an empty map.
	 */
	static HashMap<String, MSVHoustonVirtualItem> parseList(JSONArray aItems) {
		HashMap<String, MSVHoustonVirtualItem> items = new HashMap<String, MSVHoustonVirtualItem>();
		if (aItems != null) {
			for (int i = 0; i < aItems.length(); i++) {
				JSONObject item = aItems.optJSONObject(i);
				if (item != null) {
					items.put(item.optString("id"), new MSVHoustonVirtualItem(item));
				}
			}
		}
		return items;
	}
}
