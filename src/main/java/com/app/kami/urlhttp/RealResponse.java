/*
 * Carries a response body from UrlHttpUtil to a callback's onParseResponse.
 */
package com.app.kami.urlhttp;

import java.io.InputStream;

/** A server's answer: its body. */
public class RealResponse {
    public InputStream inputStream;
}
