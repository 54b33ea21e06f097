package com.zenvetra.sherlockprofessionalcolorsystem.remote;

import android.util.Base64;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTPS GET with basic-auth credentials, whose reply body is read as a JSON object. Runs
 * in an AsyncTask's doInBackground. Null stands for a failed request: no connection, a status
 * other than 200, or a body that is not a JSON object.
 */
public class JSONParser {

    /** The library download; the reply holds the "samples" array. */
    public JSONObject makeHttpsBasicRequest(String url, String user, String password) {
        return getJson(url, user, password);
    }

    /** The reader serial check; the reply holds the "status" of the serial. */
    public JSONObject makeHttpsBasicRequestSerial(String url, String user, String password) {
        return getJson(url, user, password);
    }

    private JSONObject getJson(String url, String user, String password) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("Accept", "application/json");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
