/*
 * Accessor pair for an int source-of-synch value on implementing types.
 */
package com.valtevo.trax.shared.content;

public interface SourceOfSynchIdentifieable {

    public int getSourceOfSynch();

    public void setSourceOfSynch(int sourceOfSynch);
}
