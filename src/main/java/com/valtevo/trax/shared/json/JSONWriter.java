package com.valtevo.trax.shared.json;

import java.io.Writer;

/**
 * Base of JSONStringer: the writer the text goes to and the mode, 'd' once the text is done.
 */
public class JSONWriter {

    protected char mode;

    protected Writer writer;

    public JSONWriter(Writer w) {
        this.mode = 'i';
        this.writer = w;
    }
}
