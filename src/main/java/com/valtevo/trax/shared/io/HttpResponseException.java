/*
 * An IOException carrying the status code, body bytes and URL of a failed HTTP response; each
 * construction also prints them to standard output.
 */
package com.valtevo.trax.shared.io;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private static final long serialVersionUID = 1L;
    private final String url;
    private final int responseCode;
    private final byte[] responseBytes;

    public HttpResponseException(int responseCode, byte[] bs) {
        // Uses "?" as the URL when none is given.
        this("?", responseCode, bs);
    }

    public HttpResponseException(String url, int responseCode, byte[] bs) {
        // new String(bs) decodes with the platform default charset; this print runs on every
        // construction, before the fields are set.
        System.out.println("[HttpResponseException] code:" + responseCode + ", message:" + new String(bs) + ", for url: " + url);
        this.url = url;
        this.responseCode = responseCode;
        this.responseBytes = bs;
    }

    public byte[] getErrorResponse() {
        return this.responseBytes;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public String getUrl() {
        return this.url;
    }
}
