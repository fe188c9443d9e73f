package com.valtevo.trax.client.positiontrack;

/**
 * Factory for position providers
 * 
 */
public interface PositionProviderFactory {
    /**
     * Produces an object implementing PositionProvider.
     * 
     * @return the Position Provider produced
     */
    PositionProvider createInstance();
}
