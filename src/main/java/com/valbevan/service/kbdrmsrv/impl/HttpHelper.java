/*
 * Two static network helpers: one reports whether an active network is connected, the other
 * performs a GET and reports its outcome through an INetworkEventCallback instead of a return
 * value. The GET blocks its calling thread until the whole body is read, then calls OnSuccess or
 * OnFail on that same thread, exactly once per request.
 */
package com.valbevan.service.kbdrmsrv.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {

    public static boolean IsNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * GETs url with params as its query, in the calling thread. A 200 answer goes to OnSuccess with
     * the body under "result"; any other answer or an I/O error goes to OnFail with params.
     */
    public static void getUrlRequest(String url, Map<String, String> params, INetworkEventCallback callback) {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The first pair gets "?" and later ones "&"; e.g. {gid=1} on url gives url?gid=1.
                // An empty map adds no query at all, and pairs follow the map's own iteration
                // order.
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            try {
                // Asking for the response code sends the request; a non-200 code reports failure
                // without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.OnFail(params);
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // read gives -1 at end of stream; only the n bytes filled each round are
                    // copied.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                Map<String, String> data = new HashMap<String, String>();
                data.put("result", body.toString("UTF-8"));
                callback.OnSuccess(data);
            } finally {
                // Runs on every path once the connection exists, including the early non-200
                // return.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Encoding and connection errors end here, and OnFail gets the caller's own params
            // back.
            e.printStackTrace();
            callback.OnFail(params);
        }
    }
}
