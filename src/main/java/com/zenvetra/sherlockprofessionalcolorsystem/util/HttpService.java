/*
 * Performs one HTTP GET or POST off the main thread as an AsyncTask and hands the outcome to a
 * callback on the UI thread. The constructor stores the URL, the method code and an optional JSON
 * body. doInBackground sends the request and stores the status, two environment headers and, on
 * 200, the body in fields. onPostExecute reads those fields, not its result argument, and picks
 * the onRequestComplete overload that matches what was received. Like any AsyncTask, an instance
 * can be executed only once.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.Credentials;

public class HttpService extends AsyncTask<Object ,Object, Object> {

    /**
     * Any method value other than these two skips both branches, so HttpURLConnection sends its
     * default GET.
     */
    public static final int METHOD_GET = 10;
    public static final int METHOD_POST = 11;

    private static final String TAG = "LONG RESPONSE:";

    private Credentials credentials;
    private String connectionURL;
    private int connectionMethod;
    private String connectionString;
    /**
     * Set only for status 200 (the body) or 204 (the status message); for any other status, or
     * after an exception, the callback gets null.
     */
    private String response;
    private String brainsSystem;
    private String brainsRegion;
    /**
     * Stays 0 if an exception occurs before a status is read.
     */
    private int responseCode;

    /**
     * Must be non-null by the time onPostExecute runs, because it is called without a check.
     */
    public HttpServiceInterface delegate = null;


    public HttpService(HttpServiceInterface httpServiceInterface, String url, int method, String formattedJSONString) {
        delegate = httpServiceInterface;
        connectionURL = url;
        connectionMethod = method;
        connectionString = formattedJSONString;
        credentials = null;
    }

    public HttpService(HttpServiceInterface httpServiceInterface, String url, int method, String formattedJSONString, Credentials userCredentials) {
        delegate = httpServiceInterface;
        connectionURL = url;
        connectionMethod = method;
        connectionString = formattedJSONString;
        credentials = userCredentials;
    }

    // Logs long strings in chunks of 4000 characters
    private static void longInfo(String str) {
        // Logcat truncates long entries, so the string is logged in recursive pieces; a
        // 9000-character body logs as 4000, 4000 and 1000 characters.
        if(str.length() > 4000) {
            Log.i(TAG, str.substring(0, 4000));
            longInfo(str.substring(4000));
        } else
            Log.i(TAG, str);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Object doInBackground(Object... data) {
        StringBuilder stringBuilder = new StringBuilder();

        HttpURLConnection httpURLConnection;
        try {
            URL formattedURL = new URL(connectionURL);
            httpURLConnection = (HttpURLConnection) formattedURL.openConnection();

            if (connectionMethod == METHOD_GET){
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);
            }else{
                if (connectionMethod == METHOD_POST){
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    // Redirects are not followed for POST, so a 3xx arrives as responseCode with a
                    // null response.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty( "charset", "utf-8");
                    httpURLConnection.setUseCaches(false);

                    // With a null body the POST is sent with no content.
                    if (connectionString != null) {
                        // The body must be written before getResponseCode below, because
                        // HttpURLConnection does not accept output once the response has been
                        // read.
                        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                        wr.write(connectionString.getBytes(StandardCharsets.UTF_8));
                        wr.flush();
                        wr.close();
                    }
                }
            }

            // Sends the request if it has not been sent yet; for GET, this is where the connection
            // is actually made.
            responseCode = httpURLConnection.getResponseCode();
            brainsSystem = httpURLConnection.getHeaderField("X-Brains-Environment");
            brainsRegion = httpURLConnection.getHeaderField("X-Brains-Region");
            String message = httpURLConnection.getResponseMessage();
            Log.d("HTTPS_RESPONSE_CODE", String.valueOf(responseCode));
            Log.d("HTTPS_RESPONSE_MESSAGE", message);
            Log.d("HTTPS_RESPONSE_HEADERS", String.valueOf(httpURLConnection.getHeaderFields()));
            // Only 200 reads a body; other 2xx codes such as 201 leave response null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // No charset is given, so the platform default is used, which is UTF-8 on Android.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null){
                    // readLine strips the line endings and each line gets "\n" back, so "a\r\nb"
                    // becomes "a\nb\n", always with a trailing newline.
                    stringBuilder.append(inputStr + "\n");
                }
                streamReader.close();

                response = stringBuilder.toString();
                longInfo(response);
            } else {
                // A 204 response has no body, so the status message text is passed on instead.
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    response = message;
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or an I/O error, is swallowed, and
            // onPostExecute still runs with whatever fields were set.
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The four-argument overload is used only when both headers are present; if either is
        // missing, the two-argument form is used.
        if (brainsSystem != null && brainsRegion != null){
            delegate.onRequestComplete(response, responseCode, brainsSystem, brainsRegion);
        }else{
            delegate.onRequestComplete(response, responseCode);
        }
    }

}
