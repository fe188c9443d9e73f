/*
 * Contract for HTTP requests: raw GET and POST return the body as bytes, the GET variants return a
 * String array, and headers are passed as String arrays.
 */
package com.valtevo.trax.shared.io;

import java.io.IOException;

public interface IHttpRequestor {
    byte[] httpRequestRaw(String url) throws HttpResponseException, IOException;

    byte[] httpRequestRawPOST(String url, byte[] body) throws HttpResponseException, IOException;

    byte[] httpRequestRawPOST(String url, byte[] body, String[][] headers) throws HttpResponseException, IOException;

    String[] httpRequestGET(String url) throws HttpResponseException, IOException;

    String[] httpRequestGET(String url, String[][] headers) throws HttpResponseException, IOException;
}
