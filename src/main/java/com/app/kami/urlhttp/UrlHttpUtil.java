/*
 * Sends form-encoded POST requests on one background thread and reports each result on the main
 * thread through a CallBackUtil. Each request runs to completion inside its executor task, and the
 * body is buffered whole before the connection closes. A Handler on the main looper then calls
 * either onFailure or onParseResponse and onResponse. The executor has a single thread, so
 * requests run, and their callbacks are posted, in the order post was called.
 */
package com.app.kami.urlhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlHttpUtil {
    /**
     * This limit applies separately to connecting and to each read, so a whole request can take
     * longer than this.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    // One request at a time, in the order they are made.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Posts the map as a form to the url off the main thread; the callback then runs on the main
     * thread: onParseResponse and onResponse for a success status, onFailure otherwise.
     */
    public static void post(final String url, final Map<String, String> params, final CallBackUtil callBack) {
        executor.execute(() -> {
            final RealResponse response = new RealResponse();
            // Stays 0 when the request fails before any status arrives, and onFailure then
            // receives 0.
            int code = 0;
            String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form(params).getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                // Any status below 400 counts as success, including a 3xx that was not followed.
                if (code >= 400) {
                    error = "HTTP " + code;
                } else {
                    // The body is buffered here because finally closes the connection before the
                    // callback runs on the main thread.
                    response.inputStream = new ByteArrayInputStream(CallBackUtil.readBytes(connection.getInputStream()));
                }
            } catch (IOException e) {
                // A null message becomes the text "null", so every IOException still ends in
                // onFailure.
                error = String.valueOf(e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final int status = code;
            final String failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure != null) {
                    callBack.onFailure(status, failure);
                } else {
                    callBack.onResponse(callBack.onParseResponse(response));
                }
            });
        });
    }

    /**
     * Keys and values must not be null. For example, {a="x y", b="1&2"} gives a=x+y&b=1%262, in
     * the map's iteration order. An empty map gives an empty body.
     */
    private static String form(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}
