package com.valtevo.trax.client.positiontrack;

/**
 * Listens for Position Providers becoming hot, that is, delivering position fixes.
 */
public interface PositionProviderHotListener {
    
    /**
     * @param pp The position provider that has become hot.
     */
    void positionProviderIsHot(PositionProvider pp);
}
