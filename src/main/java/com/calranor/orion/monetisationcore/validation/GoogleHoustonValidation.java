/*
 * Validates a Google purchase against a remote server, meant to run on a background thread, and
 * reports the outcome through a MonetisationEvents listener. run gets a POST connection from
 * createConnection, writes the form body from buildRequestData, reads the whole reply with
 * getJsonResponse, and maps it to a HoustonTransaction with createHoustonTransaction. Any
 * exception along the way is logged and the listener is not called.
 */
package com.calranor.orion.monetisationcore.validation;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.transaction.HoustonTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleHoustonValidation implements Runnable {

    // URLs
    private final String houstonGoogleReleaseUrl = "https://iap-mob.example/partners/google/";
    private final String houstonGoogleDevUrl   = "https://dev-iap-mob.example/partners/google/";

    /**
     * The dev flag is checked each time a connection is made, so changing it affects only later
     * runs.
     */
    private String getHoustonUrl() {
        return Utils.isEnableDevEnv() ? houstonGoogleDevUrl : houstonGoogleReleaseUrl;
    }

    /**
     * Passed to TrafficStats so that socket traffic from the validating thread is counted under
     * this tag.
     */
    private final int THREAD_ID = 4242;

    private final String signature;
    private final String originalJson;
    private final String price;
    private final String deviceId;
    private final String publicKey;
    private final MonetisationEvents monetisationEvents;

    /**
     * Only stores the values; nothing is sent until run is called.
     */
    public GoogleHoustonValidation(final String a_signature, final String a_originalJson, final String a_price, final String a_deviceId, final String a_publicKey, final MonetisationEvents a_monetisationEvents) {
        signature = a_signature;
        originalJson = a_originalJson;
        price = a_price;
        deviceId = a_deviceId;
        publicKey = a_publicKey;
        monetisationEvents = a_monetisationEvents;
    }

    /**
     * Joins the fields into ampersand-separated key=value pairs, so price 0.99 and deviceid abc
     * give "action=transaction&price=0.99&...&deviceid=abc".
     */
    private String buildRequestData() throws Exception{

        //request
        String requestData = "action=transaction&price=" + price + "&publickey=" + publicKey +
                "&signature=" + signature + "&receipt=" + originalJson + "&deviceid=" + deviceId;

        // signature and receipt are left out of the log
        Utils.Log("[GoogleHoustonValidation] requestData: action=transaction&price=" + price + "&deviceid=" + deviceId);

        return requestData;
    }

    /**
     * setDoOutput(true) is required before a body can be written; the timeouts are in
     * milliseconds, so 10 seconds for reads and 15 seconds for connecting.
     */
    private HttpURLConnection createConnection() throws Exception{

        HttpURLConnection url_con = (HttpURLConnection) new URL(getHoustonUrl()).openConnection();
        url_con.setDoOutput(true);
        url_con.setRequestMethod("POST");
        url_con.setRequestProperty("Accept-Charset", "UTF-8");
        url_con.setReadTimeout(10000);
        url_con.setConnectTimeout(15000);

        return url_con;
    }

    /**
     * readLine strips line breaks, so the lines are joined with none; JSON parsing ignores that
     * whitespace, but an empty or non-JSON body makes the JSONObject constructor throw, which run
     * catches.
     */
    private JSONObject getJsonResponse(InputStream isData) throws Exception{

        //get response
        InputStream in = new BufferedInputStream(isData);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        Utils.Log("getJsonResponse: " + sb.toString());

        return new JSONObject(sb.toString());
    }

    /**
     * Only the first entry of "orders" is read; any key that is absent leaves the matching
     * HoustonTransaction field at its default.
     */
    private HoustonTransaction createHoustonTransaction(JSONObject jsonObject) throws Exception{

        HoustonTransaction houstonTransaction = new HoustonTransaction();

        if (jsonObject.has("orders")){

            JSONArray orders = jsonObject.getJSONArray("orders");
            if (orders.length()>0){

                JSONObject firstOrder = orders.getJSONObject(0);
                if (firstOrder.has("expires_date"))
                    houstonTransaction.expiresDate = firstOrder.getString("expires_date");

                // expired becomes true only for the exact string "yes"; any other value gives
                // false.
                if (firstOrder.has("expired"))
                    houstonTransaction.expired = firstOrder.getString("expired").equals("yes");

                if (firstOrder.has("autoRenewing"))
                    houstonTransaction.autoRenewing = firstOrder.getBoolean("autoRenewing");
            }
        }

        if (jsonObject.has("renewal_data")){

            JSONObject renewalData = jsonObject.getJSONObject("renewal_data");

            if (renewalData.has("status"))
                houstonTransaction.renewalStatus = renewalData.getString("status");

        }

        return houstonTransaction;
    }

    public void run() {

        // The tag must be set before the connection is opened so that its traffic is counted.
        TrafficStats.setThreadStatsTag(THREAD_ID);

        try{

            //connection
            HttpURLConnection url_con = createConnection();
            url_con.connect();

            //write
            DataOutputStream out = new DataOutputStream(url_con.getOutputStream());
            // writeBytes keeps only the low eight bits of each char in the body.
            out.writeBytes(buildRequestData());
            out.flush();
            out.close();

            //get response
            JSONObject jsonObject = getJsonResponse(url_con.getInputStream());

            // parse information
            int errorCode = jsonObject.getInt("code");
            // getInt and getString throw if "code" or "code_str" is missing, which skips the
            // listener call.
            String errorMessage = jsonObject.getString("code_str");
            HoustonTransaction houstonTransaction = createHoustonTransaction(jsonObject);

            // read transaction id from header
            houstonTransaction.houstonTransactionId = url_con.getHeaderField("ubisoft-transaction-id");

            // houston transaction to json
            String houstonTransactionData = houstonTransaction.toJson().toString();

            Utils.Log("[GoogleHoustonValidation] houstonTransaction: " + houstonTransactionData + " errorCode: " + errorCode + " errorMessage: " + errorMessage);

            // notify validation is done
            monetisationEvents.OnValidatePurchaseListener(errorCode, errorMessage, houstonTransactionData);

            // Reached only when every step above succeeds.
            url_con.disconnect();

        }catch (Exception er){

            // No listener callback is made on this path, so a caller waiting for a result receives
            // nothing.
            Utils.LogError("[validatePurchase] Exception: " + er.getMessage());
        }
    }

}
