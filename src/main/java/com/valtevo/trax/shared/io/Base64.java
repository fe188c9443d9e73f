/*
 * Encodes and decodes Base64 by picking the standard or URL-safe codec of java.util.Base64 from a
 * single option bit. All other option bits have no effect.
 */
package com.valtevo.trax.shared.io;

import java.io.IOException;

/**
 * Base64 with padding and no line breaks. Option 16 selects the URL-safe alphabet ('-' and '_').
 * Hands on to java.util.Base64.
 */
public class Base64 {

    private static final int URL_SAFE = 16;

    public static String encodeBytes(byte[] source, int options) throws IOException {
        return encodeBytes(source, 0, source.length, options);
    }

    public static String encodeBytes(byte[] source, int off, int len, int options) throws IOException {
        // Copies the requested slice first, because the encoder takes a whole array. An off or len
        // outside the source makes arraycopy throw.
        byte[] part = new byte[len];
        System.arraycopy(source, off, part, 0, len);
        return ((options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder())
                .encodeToString(part);
    }

    public static byte[] decode(String s, int options) throws IOException {
        try {
            return ((options & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder())
                    .decode(s);
        } catch (IllegalArgumentException e) {
            // Decoding errors are turned into IOException, so callers handle them together with
            // other I/O failures.
            throw new IOException("not Base64: " + e.getMessage());
        }
    }
}
