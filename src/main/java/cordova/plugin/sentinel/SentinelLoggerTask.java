/*
 * Posts a TokenError as JSON to a logging URL on a background thread and then hands the same error
 * object back to a callback. doInBackground calls executeAsyncTask, which opens a POST connection,
 * writes the error's JSON as UTF-8 and reads the response body into the error's instance id. When
 * the request fails with an IOException, the error stream is read and logged, and the error is
 * returned without an id. onPostExecute calls the callback only for a non-null result, so the
 * callback still fires when logging fails or the URL is empty, but not when the input error is
 * null.
 */
package cordova.plugin.sentinel;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class SentinelLoggerTask extends AsyncTask<TokenError, Void, TokenError> {

    private static final String TAG = "SentinelLoggerTask";
    private final String mLoggingUrl;
    private final LoggerTaskCallback mCallback;

    public SentinelLoggerTask(String loggingUrl, LoggerTaskCallback postExecuteCallback){
        mLoggingUrl = loggingUrl;
        mCallback = postExecuteCallback;
    }

    @Override
    protected TokenError doInBackground(TokenError... errors) {
        // Only the first error passed to execute is processed.
        return executeAsyncTask(errors[0]);
    }

    @Override
    protected void onPostExecute(TokenError result) {
        if(result != null && mCallback != null) {
            mCallback.onLoggerTaskCompleted(result);
        }
    }

    private TokenError executeAsyncTask(TokenError errorToLog) {

        if(errorToLog == null){
            Log.d(TAG, "SENTINEL: " + "PROBLEM ENCOUNTERED LOGGING ERROR: " +
                    "Given error object is null.");
            return null;
        }

        // Without a URL nothing is sent, but the error is still returned, so the caller's callback
        // runs.
        if(mLoggingUrl == null || mLoggingUrl.isEmpty()){
            Log.d(TAG, "SENTINEL: " + "Might be a misconfiguration because loggingUrl is empty.");
            return errorToLog;
        }

        HttpURLConnection connection = null;
        String logResponse = null;

        Log.d(TAG, String.format("SENTINEL: " +
                "CALLING SENTINEL TO LOG ERROR: %s", errorToLog.jsonSerialize().toString()));

        try {
            connection = setupConnection(mLoggingUrl);
            sendRequest(connection, errorToLog.jsonSerialize());
            logResponse = getResponse(connection);
            Log.d(TAG, String.format("SENTINEL: " +
                    "LOGGED ERROR AND RECEIVED INSTANCE ID: %s", logResponse));
            // The instance id is the entire response body, with its lines joined and no
            // separators.
            errorToLog.setInstanceId(logResponse);
        } catch (IOException e) {
            if(connection != null){
                try {
                    readErrorResponse(connection);
                } catch (IOException e1) {
                    Log.d(TAG, "SENTINEL: " +
                            "PROBLEM ENCOUNTERED LOGGING ERROR: " +
                            "Error during reading http error response");
                }
            }
        }finally{
            if(connection != null){
                // Releases the connection on every path, whether logging succeeded or failed.
                connection.disconnect();
            }
        }

        return errorToLog;
    }

    /**
     * Opens a POST connection with a JSON content type. Output must be enabled before connect so
     * that sendRequest can write a body.
     */
    private HttpURLConnection setupConnection(String url) throws IOException{
        URL link = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) link.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.connect();

        return connection;
    }

    private void sendRequest(HttpURLConnection connection, JSONObject data) throws IOException{

        DataOutputStream outputStream = null;
        try{
            outputStream = new DataOutputStream(connection.getOutputStream());
            // The JSON text is written as UTF-8 bytes, matching the declared JSON content type.
            outputStream.write(data.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        }finally{
            if(outputStream != null) {
                outputStream.close();
            }
        }
    }

    private String getResponse(HttpURLConnection connection) throws IOException{

        InputStream stream = null;
        String response = null;
        try{
            stream = new BufferedInputStream(connection.getInputStream());
            response = readStream(stream);
        }finally{
            if(stream != null) {
                stream.close();
            }
        }

        return response;
    }

    /**
     * Only logs the status code and error body; the error passed in is left unchanged.
     */
    private void readErrorResponse(HttpURLConnection connection) throws IOException{
        InputStream stream = null;
        String response = null;
        try{
            stream = new BufferedInputStream(connection.getErrorStream());
            response = readStream(stream);
            Log.d(TAG, String.format("SENTINEL: " +
                            "PROBLEM ENCOUNTERED LOGGING ERROR, STATUS: %d, RESPONSE: %s",
                    connection.getResponseCode(), response));
        }finally{
            if(stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Reads with the platform default charset and concatenates lines without newlines, for example
     * a body of "ab\ncd" becomes "abcd". Closing the reader also closes the stream.
     */
    private String readStream(InputStream stream) throws IOException{
        BufferedReader reader = null;
        String streamString = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            streamString = builder.toString();
        }finally{
            if(reader != null) {
                reader.close();
            }
        }
        return streamString;
    }
}
