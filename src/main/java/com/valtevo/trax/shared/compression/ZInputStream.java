package com.valtevo.trax.shared.compression;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a zlib stream (RFC 1950), as the server's compressed frames carry it.
 */
public class ZInputStream extends InflaterInputStream {

    public ZInputStream(InputStream in) {
        super(in);
    }
}
