/*
 * Uploads a recorded video file as a multipart/form-data POST on a background thread, then
 * announces the resulting video and thumbnail URLs over the game connection. doInBackground takes
 * five positional parameters and writes the form fields, the file and the closing boundary through
 * appendField, appendVideoFile and terminate, in that order. It returns the response body, or null
 * on any failure. onPostExecute parses that body as JSON and sends a message built from its
 * videoUrl and thumbUrl entries, and it only logs null results and parse errors.
 */
package com.calranor.dance.JustDance.utility;

import android.os.AsyncTask;

import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVVideoUploader extends AsyncTask<Object, Void, String> {

    /**
     * Separates every multipart part and must not occur inside any field value or in the video
     * bytes.
     */
    private static final String BOUNDARY = "BOUNDARYboundaryBOUNDARY";
    
    public MSVVideoUploader(){}

    @Override
    protected String doInBackground(Object... params) {
        // Parameters must be in this order and of these types: video path, cookie, media URL,
        // start time as a Long, upload URL; a wrong type or a missing entry throws before the try
        // block and is not caught here.
        String videoPath = (String)params[0];
        String cookie = (String)params[1];
        String mediaUrl = (String)params[2];
        long startTime = (Long)params[3];
        String url = (String)params[4];
        
        // Headers
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        String data = null;

        StringBuilder result;

        String line;

        try{
            URL u = new URL(url);
            connection = (HttpURLConnection)u.openConnection();

            // Setting HTTP Headers
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            outputStream = connection.getOutputStream ();

            // Injecting form data parts
            appendField("player_id", MSVPlayerState.getInstance().getUniqueId(), outputStream);
            appendField("cookie", cookie, outputStream);
            appendField("song", mediaUrl, outputStream);
            appendField("startTime", Long.toString(startTime), outputStream);
            // Fixed form value sent with every upload.
            appendField("process", "rotate", outputStream);
            appendVideoFile(videoPath, outputStream);
            // The request body has to be complete and the output stream closed before the response
            // is read.
            terminate(outputStream);
            
            // Retrieving Server Response
            inputStream = connection.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            result = new StringBuilder();
            
            // Lines are joined without separators, which is harmless for a single JSON object.
            while ((line = r.readLine()) != null) {
                result.append(line);
            }
            data = result.toString();

        }catch(Exception e){
            e.printStackTrace();
            
        } finally {
            try {
                if(connection != null)
                    connection.disconnect();
            } catch (Exception e) {}
            
            try {
                if(outputStream != null)
                    outputStream.close();
            } catch (Exception e) {}
            
            try {
                if(inputStream != null)
                    inputStream.close();
            } catch (Exception e) {}
        }
        
        // Null when any step above threw, which onPostExecute treats as a connection error.
        return data;
    }

    @Override
    protected void onPostExecute(String result) {
        try{
            // A null result is turned into a JSONException so that it goes through the same
            // logging path as a malformed response.
            if (result == null)
                throw new JSONException("Connection error");
            
            JSONObject obj;

            obj = new JSONObject(result);

            String videoUrl = obj.getString("videoUrl");
            
            String thumbnailUrl = obj.getString("thumbUrl");
            
            // Both keys are required; if either is missing, getString throws and nothing is sent.
            MSVGameConnection.getInstance().send( MSVFuncFactory.createVideoRecAvailable(videoUrl, thumbnailUrl) );
        }catch(JSONException ex){
            Log.e("RIO", "videoUpload response: " + result);
            ex.printStackTrace();
        }
    }

    private void appendField(String fieldName, String value, OutputStream outputStream)
            throws IOException
    {
        // Each part is "--BOUNDARY", a Content-Disposition header, a blank line, then the value
        // and CRLF; the text is encoded with the platform default charset.
        String data = "--" + BOUNDARY + "\r\n" +
                "Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n\r\n" +
                value + "\r\n";

        outputStream.write(data.getBytes());
    }

    private void appendVideoFile(String videoPath, OutputStream outputStream)
            throws IOException
    {
        // Part header for the file, sent under the form name "video" with a fixed file name and
        // MP4 content type whatever the file actually holds.
        String data = "--" + BOUNDARY + "\r\n" +
                "Content-Disposition: form-data; name=\"" + "video" + "\"; " +
                "filename=\"" + "video.mp4" + "\"\r\n" +
                "Content-Type: " + "video/mp4" + "\r\n" +
                "Content-Transfer-Encoding: " + "binary" + "\r\n\r\n";

        outputStream.write(data.getBytes());
        FileInputStream fileInputStream = null;
        
        try {
            fileInputStream = new FileInputStream(videoPath);
        } catch (IOException e1) {
            throw e1;
        }

        int bytesRead; 
        // Copies the file in chunks of up to 1 MiB without holding the whole video in memory.
        byte[] buffer = new byte[1024 * 1024];
        try{
            while ((bytesRead = fileInputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, bytesRead);
            }

            // Closing file stream
            fileInputStream.close();
            
        }catch(IOException e){
            throw e;
        }finally{
            try{
                if (fileInputStream != null)
                    fileInputStream.close();
            }catch(Exception e){}
        }
        
        // The CRLF after the file bytes ends the part, so the next boundary line starts on its own
        // line.
        outputStream.write("\r\n".getBytes());
    }

    private void terminate(OutputStream outputStream)
            throws IOException
    {
        // The closing delimiter has two trailing dashes, which marks the end of the multipart
        // body.
        String data = "--" + BOUNDARY + "--\r\n";
        outputStream.write(data.getBytes());

        // Sending bytes to output
        outputStream.flush();

        // Terminating output stream
        outputStream.close();
    }
}
