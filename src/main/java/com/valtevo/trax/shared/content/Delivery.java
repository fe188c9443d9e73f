/*
 * Serialisable base of delivery payloads; subclasses implement reset by clearing their content.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisable;

public abstract class Delivery implements Serialisable {

    public abstract void reset();
}
