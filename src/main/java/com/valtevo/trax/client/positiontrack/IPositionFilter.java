package com.valtevo.trax.client.positiontrack;

/**
 * Each filter is a listener that forwards to the listener set by setNextInPipeline.
 */
public interface IPositionFilter extends PositionListener {

    /**
     * This will be either another filter or a filter terminator
     * 
     * @param nextInPipeline
     */
    public void setNextInPipeline(PositionListener nextInPipeline);
    
}
