/*
 * Base for the callbacks UrlHttpUtil runs on the main thread. For a status below 400 it passes the
 * buffered body to onParseResponse and that result to onResponse; otherwise it calls onFailure.
 * readBytes also buffers bodies for UrlHttpUtil.
 */
package com.app.kami.urlhttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** What UrlHttpUtil calls on the main thread when a request ends. */
public abstract class CallBackUtil {
    /** A failed connection, or an error status. */
    public abstract void onFailure(int code, String errorMessage);

    /** Called after onParseResponse with what it returned. */
    public abstract void onResponse(Object response);

    /**
     * Turns the body into the value onResponse receives. When called from UrlHttpUtil the stream
     * is already in memory, so reading it here does not wait on the network.
     */
    public abstract Object onParseResponse(RealResponse response);

    /** The body as UTF-8 text, "" when there is none. */
    public String getRetString(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        try {
            return new String(readBytes(inputStream), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error gives the same result as having no stream at all.
            return "";
        }
    }

    /**
     * Reads to the end of the stream and always closes it, even on failure, so the caller's stream
     * is used up afterwards.
     */
    static byte[] readBytes(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
