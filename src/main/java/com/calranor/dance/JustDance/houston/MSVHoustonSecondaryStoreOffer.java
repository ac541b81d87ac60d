package com.calranor.dance.JustDance.houston;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song sold for virtual currency: {"tradeId", "song": song ident, "forVirtualItems": [{"id", "amount"}]}.
 * The trade id goes to the game server in a virtualPurchase message.
 */
public class MSVHoustonSecondaryStoreOffer {

	private final long tradeID;
	private final String song;
	private final HashMap<String, MSVHoustonVirtualItem> forVirtualItems;

	public MSVHoustonSecondaryStoreOffer(JSONObject aJson) throws JSONException {
		tradeID = aJson.getLong("tradeId");
		song = aJson.getString("song");
		forVirtualItems = MSVHoustonVirtualItem.parseList(aJson.optJSONArray("forVirtualItems"));
	}

	public long getTradeID() {
		return tradeID;
	}

	String getSong() {
		return song;
	}

	/** The price: what the song costs, by virtual currency id. */
	public HashMap<String, MSVHoustonVirtualItem> getForVirualItems() {
		return forVirtualItems;
	}
}
