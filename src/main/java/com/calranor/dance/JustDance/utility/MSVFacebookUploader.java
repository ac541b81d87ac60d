/*
 * Sends one multipart/form-data POST on a background thread with three text fields taken from the
 * task parameters, then logs the HTTP status code. doInBackground opens the connection, writes
 * each field through appendField, closes the body with terminate, and only then reads the response
 * code. Any failure is printed and swallowed, the connection and stream are released in the
 * finally block, and the task always yields null.
 */
package com.calranor.dance.JustDance.utility;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MSVFacebookUploader extends AsyncTask<String, Void, Void> {

    private static final String BOUNDARY = "BOUNDARYboundaryBOUNDARY";

    @Override
    protected Void doInBackground(String... params) {

        // parameters
        String thumbUrl = params[0];
        String accessToken = params[1];
        String msg = params[2];
        String targetUrl = params[3];

        HttpURLConnection conn = null;
        OutputStream stream = null;

        try {

            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            // The boundary declared here must match the one written by appendField and terminate,
            // or the server cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            stream = conn.getOutputStream();

            appendField("thumbUrl", thumbUrl, stream);
            appendField("accessToken", accessToken, stream);
            appendField("text", msg, stream);

            terminate(stream);

            // getResponseCode waits for the server's reply, so the whole body must already be
            // written and closed by terminate.
            int response = conn.getResponseCode();
            Log.i("Video shared: ", "" + response);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();

                } catch (Exception e) {    // do nothing
                }
            }
            // terminate has already closed this stream, so any exception from closing it again is
            // ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    private void appendField(String name, String value, OutputStream output) throws IOException {
        // Each part is the boundary line, a Content-Disposition header, a blank line, then the
        // value; for name "text" and value "hi" the part ends with "\r\n\r\nhi\r\n".
        String s = "--" + BOUNDARY + "\r\n";
        s += "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n";
        s += value + "\r\n";
        output.write(s.getBytes());
    }

    private void terminate(OutputStream output) throws IOException {
        // The closing delimiter is the boundary with a trailing "--", and it closes the stream, so
        // it must be the last write.
        String s = "--" + BOUNDARY + "--\r\n";
        output.write(s.getBytes());
        output.flush();
        output.close();
    }
}
