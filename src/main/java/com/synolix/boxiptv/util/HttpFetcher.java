package com.synolix.boxiptv.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL and gives back the response body as text. Callers parse or log the result, so any
 * failure (bad URL, no connection, an error status) gives "" and never null.
 */
public class HttpFetcher {

    /**
     * Blocks until the whole body is read, so call it off the main thread. The body is decoded as
     * UTF-8 whatever charset the server declares.
     */
    public String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // getInputStream throws for an error status, which ends up as "" below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            // No size limit: the whole body is held in memory.
            while ((count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            reader.close();
            return body.toString();
        } catch (Exception e) {
            // Only the exception's type: its message can hold the URL and so the credentials.
            Log.d("XCIPTV_TAG", "HttpFetcher failed - " + e.getClass().getSimpleName());
            // Callers cannot tell an empty body from a failure.
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
