/*
 * Fetches store data over HTTP on whatever thread runs it and hands the reply to a
 * DynamicStoreEvents listener. The constructor fixes the game id, portal, language and request
 * type. run() then builds the URL from those, opens a GET connection and reads the whole body as
 * one string. It picks the feed or packs callback by request type, parsing product ids for packs.
 * Any failure along the way is logged and ends the run without a callback, and the connection is
 * disconnected in every case.
 */
package com.calranor.orion.monetisationcore.dynamicstore;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoustonDynamicStore implements Runnable
{
    public enum RequestType
    {
        Packs,
        Feed
    }

    private final RequestType requestType;

    private final String houstonProdUrl = "https://store-api.example/store/v2/";
    private final String houstonDevUrl = "https://dev-store-api.example/store/v2/";

    /**
     * Filled by String.format in createConnection in this order: game id as %d, then portal and
     * language as %s.
     */
    private final String requestParameters = "?product=%d&portal=%s&language=%s";
    /**
     * Tag applied to this thread's socket traffic so Android network statistics attribute it to
     * this request.
     */
    private final int THREAD_ID = 4243;

    private final int gameId;
    private final String portal;
    private final String languageCode;
    private final DynamicStoreEvents dynamicStoreEvents;

    public HoustonDynamicStore(int gameId, String portal, String languageCode, DynamicStoreEvents dynamicStoreEvents, RequestType requestType)
    {
        this.gameId = gameId;
        this.portal = portal;
        // A null language falls back to "en", so the formatted URL never carries the text null.
        this.languageCode = languageCode == null ? "en" : languageCode;

        this.dynamicStoreEvents = dynamicStoreEvents;
        this.requestType = requestType;
    }

    //region Houston requests
    private String getHoustonUrl()
    {
        StringBuilder url = new StringBuilder();
        url.append(Utils.isEnableDevEnv() ? houstonDevUrl : houstonProdUrl);

        //Add a type of request to build URL
        if (requestType.equals(RequestType.Packs))
        {
            url.append("packs.php");
        }

        // Feed requests add no path segment, so the query string follows the base directly. For
        // game 12, portal p and language fr, a packs request ends in
        // packs.php?product=12&portal=p&language=fr.
        url.append(requestParameters);
        return url.toString();
    }

    private HttpURLConnection createConnection() throws Exception
    {
        String requestUrl = String.format(getHoustonUrl(), gameId, portal, languageCode);
        Utils.Log("[HoustonDynamicStore] request: " + requestUrl);

        URL url = new URL(requestUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        // Timeouts are in milliseconds, and exceeding either one throws into run's catch block.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);

        return connection;
    }

    private String getJsonResponse(InputStream is) throws Exception
    {
        BufferedInputStream urlReceivedStream = new BufferedInputStream(is);
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlReceivedStream));
        StringBuilder responseBuilder = new StringBuilder();
        String inputStr;
        // readLine strips line terminators, so a multi-line body is joined into one line before
        // parsing.
        while ((inputStr = streamReader.readLine()) != null)
        {
            responseBuilder.append(inputStr);
        }
        Utils.Log("[HoustonDynamicStore] response: " + responseBuilder.toString());
        return responseBuilder.toString();
    }

    private ArrayList<String> getProductIds(String jsonResponse) throws JSONException
    {
        // Throws if the body is not a JSON array; run catches this, so no packs callback fires.
        JSONArray products = new JSONArray(jsonResponse);
        ArrayList<String> productIds = new ArrayList<String>();

        for (int i = 0; i < products.length(); i++)
        {
            JSONObject object = products.getJSONObject(i);

            // Entries lacking an id are skipped rather than failing the whole list, so the result
            // may be shorter than the array.
            if (object == null || !object.has("id"))
            {
                continue;
            }

            productIds.add(object.getString("id"));
        }

        return productIds;
    }
    //endregion

    @Override
    public void run()
    {
        TrafficStats.setThreadStatsTag(THREAD_ID);
        HttpURLConnection connection = null;
        try
        {
            //region Send request to Houston
            connection = createConnection();
            connection.connect();
            // An HTTP error status makes getInputStream throw, so listeners only see successful
            // replies.
            String jsonResponse = getJsonResponse(connection.getInputStream());
            //endregion

            //region Identify callback's event
            switch (requestType)
            {
                case Feed:
                {
                    // Both callbacks always receive response code 0 and an empty request guid.
                    dynamicStoreEvents.OnDynamicStoreFeedListener(0, "", jsonResponse);
                    break;
                }
                case Packs:
                {
                    dynamicStoreEvents.OnDynamicStorePacksListener(0, "", jsonResponse, getProductIds(jsonResponse));
                    break;
                }
            }
            //endregion
        } catch (Exception ex)
        {
            // Failures are only logged; the listener gets no call.
            Utils.LogError("[dynamicStore] Exception: " + ex.getMessage());
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
