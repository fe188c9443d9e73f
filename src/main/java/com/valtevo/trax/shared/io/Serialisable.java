/*
 * Objects that write and read their own state through a Serialisor.
 */
package com.valtevo.trax.shared.io;

import java.io.IOException;

public interface Serialisable {
    void serialize(Serialisor serialisor) throws IOException;

    void deserialize(Serialisor serialisor) throws IOException;

    void v1SkipAware();
}
