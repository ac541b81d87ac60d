package com.calranor.dance.JustDance.houston;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the store offers from the game's web server at the houston URL of the server's hello:
 * <houston>offers/primary (a JSON array of MSVHoustonPrimaryStoreOffer: what the store sells for real
 * money) and <houston>offers/secondary (a JSON array of MSVHoustonSecondaryStoreOffer: songs sold for
 * coins). A failed request keeps the offers of the last good one. Listeners are called on the UI
 * thread, with the error or null.
 */
public class MSVHoustonManager {

	public interface MSVHoustonPrimaryStoreOffersListener {
		void onFinishedOfferRequest(VolleyError error);
	}

	public interface MSVHoustonSecondaryStoreOffersListener {
		void onFinishedOfferRequest(VolleyError error);
	}

	private static final String TAG = "HOUSTON";

	private String houstonUrl = "";
	private List<MSVHoustonPrimaryStoreOffer> primaryStoreOffers = new ArrayList<MSVHoustonPrimaryStoreOffer>();
	private HashMap<String, MSVHoustonSecondaryStoreOffer> trackOffers = new HashMap<String, MSVHoustonSecondaryStoreOffer>();
	/** Song ident to the song pack offer holding it. */
	private HashMap<String, MSVHoustonPrimaryStoreOffer> bundleTrackOffers = new HashMap<String, MSVHoustonPrimaryStoreOffer>();

	public void setHoustonUrl(String aUrl) {
		houstonUrl = aUrl;
	}

	public String getHoustonUrl() {
		return houstonUrl;
	}

	public List<MSVHoustonPrimaryStoreOffer> getPrimaryStoreOffersOffers() {
		return primaryStoreOffers;
	}

	/** Secondary offers by song ident; empty until a request succeeds. */
	public HashMap<String, MSVHoustonSecondaryStoreOffer> getTrackOffers() {
		return trackOffers;
	}

	public void requestAvailablePrimaryStoreOffers(final MSVHoustonPrimaryStoreOffersListener aListener) {
		request("offers/primary", new OffersParser() {
			@Override
			public void parse(JSONArray aOffers) throws JSONException {
				List<MSVHoustonPrimaryStoreOffer> offers = new ArrayList<MSVHoustonPrimaryStoreOffer>();
				HashMap<String, MSVHoustonPrimaryStoreOffer> bundles = new HashMap<String, MSVHoustonPrimaryStoreOffer>();
				for (int i = 0; i < aOffers.length(); i++) {
					MSVHoustonPrimaryStoreOffer offer = new MSVHoustonPrimaryStoreOffer(aOffers.getJSONObject(i));
					offers.add(offer);
					for (String song : offer.getSongs()) {
						bundles.put(song, offer);
					}
				}
				Log.i(TAG, "Primary store offers: " + offers.size());
				primaryStoreOffers = offers;
				bundleTrackOffers = bundles;
				// Tracks that are already loaded learn their pack now; the rest when the secondary
				// offers arrive, which is after the song list.
				MSVSongCollection.getInstance().setupBundleTrackOffers(bundleTrackOffers, false);
			}

			@Override
			public void done(VolleyError aError) {
				if (aListener != null) {
					aListener.onFinishedOfferRequest(aError);
				}
			}
		});
	}

	public void requestAvailableSecondaryStoreOffers(final MSVHoustonSecondaryStoreOffersListener aListener) {
		request("offers/secondary", new OffersParser() {
			@Override
			public void parse(JSONArray aOffers) throws JSONException {
				HashMap<String, MSVHoustonSecondaryStoreOffer> offers = new HashMap<String, MSVHoustonSecondaryStoreOffer>();
				for (int i = 0; i < aOffers.length(); i++) {
					MSVHoustonSecondaryStoreOffer offer = new MSVHoustonSecondaryStoreOffer(aOffers.getJSONObject(i));
					offers.put(offer.getSong(), offer);
				}
				Log.i(TAG, "Secondary store offers: " + offers.size());
				trackOffers = offers;
				MSVSongCollection.getInstance().setupBundleTrackOffers(bundleTrackOffers, false);
			}

			@Override
			public void done(VolleyError aError) {
				if (aListener != null) {
					aListener.onFinishedOfferRequest(aError);
				}
			}
		});
	}

	private interface OffersParser {
		void parse(JSONArray aOffers) throws JSONException;
		void done(VolleyError aError);
	}

	private void request(String aPath, final OffersParser aParser) {
		if (houstonUrl == null || houstonUrl.length() == 0) {
			// No server has named a houston URL yet: fail without a request.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					aParser.done(new VolleyError("No houston URL"));
				}
			});
			return;
		}
		String url = houstonUrl + (houstonUrl.endsWith("/") ? "" : "/") + aPath;
		Log.i(TAG, "Fetching " + url);

		JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray aResponse) {
				VolleyError error = null;
				try {
					aParser.parse(aResponse);
				} catch (JSONException e) {
					Log.e(TAG, "Invalid store offers: " + e.getMessage());
					error = new ParseError(e);
				}
				aParser.done(error);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError aError) {
				Log.e(TAG, "Failed to fetch store offers, " + aError.toString());
				aParser.done(aError);
			}
		});
		request.setShouldCache(false);
		MSVHttpClient.getInstance().getRequestQueue().add(request);
	}
}
