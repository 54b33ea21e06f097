/*
 * Decides whether a device serial number is approved, first from a local cache and otherwise by
 * asking a remote server over HTTPS. The cache key is the MD5 hex of the app version string
 * followed by the serial, stored as a boolean in shared preferences. Only approvals are cached, so
 * a serial that was denied is checked against the server again on every call. The server response
 * is read line by line, and any line containing "APPROVED: True" counts as approval; any exception
 * is printed and treated as not approved.
 */
package com.zenvetra.nixsensor_lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class SerialApprovalChecker {
    private static String getAppVersion(Context ctx) {
        return ctx.getString(R.string.version);
    }


    private static String md5Hex(String s)  {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            byte[] digest = m.digest(s.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest)
                hexString.append(Integer.toHexString(0xFF & b | 0x100).substring(1, 3));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // A null return here becomes a null key for the preference lookups.
            return null;
        }
    }

    public static final boolean isSerialApproved(Context ctx, String serialNumber) {
        HttpsURLConnection conn = null;
        if (isCachedApproval(ctx, serialNumber))
            return true;
        else {
            // The app version resource is sent as the UUID query parameter, alongside the serial.
            String server = "https://vendor.example/serialcheck/SerialCheck.php?UUID=" + getAppVersion(ctx) + "&SERIAL=" + serialNumber;

            try {
                URL url = new URL(server);
                conn = (HttpsURLConnection) url.openConnection();

                // Starts the query
                conn.connect();

                // Get response
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String input;
                while ((input = in.readLine()) != null) {
                    if (input.contains("APPROVED: True")) {
                        cacheApproval(ctx, serialNumber);
                        return true;
                    }
                }
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnect
                if (conn != null)
                    conn.disconnect();
            }
            // Reached when no response line matched or when an exception was thrown.
            return false;
        }
    }

    private static boolean isCachedApproval(Context ctx, String serialNumber) {
        String entry = md5Hex(getAppVersion(ctx) + serialNumber);
        // Mode 0 is MODE_PRIVATE; the lookup defaults to false, so a version and serial pair that
        // has never been approved counts as uncached.
        SharedPreferences preferences = ctx.getSharedPreferences("GooglePlayServices", 0);
        return preferences.getBoolean(entry, false);
    }

    private static void cacheApproval(Context ctx, String serialNumber) {
        String entry = md5Hex(getAppVersion(ctx) + serialNumber);
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        ctx.getSharedPreferences("GooglePlayServices", 0).edit().putBoolean(entry, true).apply();
    }

}
