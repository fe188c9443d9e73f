/*
 * Default factory that builds a plain Serialisor over the given input and output.
 */
package com.valtevo.trax.shared.io;

import java.io.DataInput;
import java.io.DataOutput;

public class SerialisorFactory implements ISerialisorFactory {
    public Serialisor createInstance(DataInput in, DataOutput out) {
        return new Serialisor(in, out);
    }
}
