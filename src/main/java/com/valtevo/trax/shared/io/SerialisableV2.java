/*
 * Extends Serialisable with one more hook method, v2SkipAware, for implementers.
 */
package com.valtevo.trax.shared.io;

public interface SerialisableV2 extends Serialisable {
    void v2SkipAware();
}
