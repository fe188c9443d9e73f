/*
 * Creates a Serialisor bound to the given input and output.
 */
package com.valtevo.trax.shared.io;

import java.io.DataInput;
import java.io.DataOutput;

public interface ISerialisorFactory {
    Serialisor createInstance(DataInput in, DataOutput out);
}
