/*
 * Checks connectivity in two ways: whether the device reports an active network, and whether a URL
 * answers an HTTP HEAD request with 200. Both methods log and swallow exceptions and return a
 * boolean.
 */
package com.privenex.antivirus.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privenex.taflib.helpers.LogHelper;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkHelper {

    public static String TAG = "NetworkHelper";

    /**
     * Returns true while the active network is connected or still connecting; no active network,
     * or any exception, gives false.
     */
    public static boolean isOnline(Context context) {
        boolean result = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                result = true;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    /**
     * Uses a 2000 ms budget, split into 1000 ms to connect and 1000 ms to read, and reports false
     * on failure.
     */
    public static boolean isUrlReachable(String url) {
        return isUrlReachable(url, 2000, false);
    }

    /**
     * The result argument is returned unchanged when any exception occurs, so it acts as the
     * fallback answer.
     */
    public static boolean isUrlReachable(String url, final int MAX_REQ_TIME_MS, boolean result) {
        try {
            // This is a static HttpURLConnection setting and applies to every later connection in
            // the process; with redirects off, a 301 or 302 counts as unreachable.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            con.setConnectTimeout(MAX_REQ_TIME_MS / 2);
            con.setReadTimeout(MAX_REQ_TIME_MS / 2);

            // HEAD fetches only the status line and headers, so the check does not download the
            // body.
            con.setRequestMethod("HEAD");
            con.connect();

            result = con.getResponseCode() == HttpURLConnection.HTTP_OK;
            con.disconnect();
        } catch (Exception e) {
            LogHelper.log(NetworkHelper.TAG, "url : " + url);
            LogHelper.logx(e);
        }

        return result;
    }
}
