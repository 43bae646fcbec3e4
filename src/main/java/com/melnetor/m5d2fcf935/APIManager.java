/*
 * Fetches one named JSON document from the station's API with a blocking HTTP GET. It reads the
 * whole body as UTF-8 lines and parses it as a single JSON object. An unreachable server and a
 * body that is not a JSON object both end in a warning log and null.
 */
package com.melnetor.m5d2fcf935;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's API: each name ("NowPlaying", "History") is a JSON document under the API
 * URL setting.
 */
public class APIManager {
    /**
     * GETs name under the API URL; null when the server can't be reached or the body is not JSON.
     */
    public static JSONObject getDataFromServer(String name) {
        HttpURLConnection connection = null;
        try {
            // The name is appended directly to the API URL. The setting must therefore end with
            // whatever separator the names need, as PlayerHost.serve also assumes.
            connection = (HttpURLConnection) new URL(ConfigSingleton.getInstance().getApiUrl() + name).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();

            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            Log.w("APIManager", "No " + name + " from the server", e);
            return null;
        } finally {
            // The connection is disconnected on every path, including both null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
