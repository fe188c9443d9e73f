package com.valtevo.trax.client.positiontrack;

/**
 * General interface of a position provider.
 * 
 */
public interface PositionProvider extends PositionProviderEfficiencyControl {
    
    /**
     * Nobody listens. Operation ceases to every extent possible.
     */
    void stopTrying();
    
    /**
     * Try to find new positions for the user
     */
    void startTrying();
    
    /**
     * Do not deliver new positions to anyone.
     */
    void stopReporting();
    
    /**
     * Start reporting new position fixes, and try to obtain/maintain a working position drive.
     */
    void startReporting();
    
    /**
     * Sets the single position listener of this provider.
     */
    void setPositionListener(PositionListener gl);
    
    /**
     * The listener in charge of switching between providers as needed.
     */
    public void setHotListener(PositionProviderHotListener hl);
    
    /**
     * @param maxAge
     * @return whether a position was given less than maxAge milliseconds ago
     */
    boolean isHot(int maxAge);
    
    /**
     * @return whether this provider can be used
     */
    boolean isAvailable();
    
    /**
     * @return The type of the provider
     */
    byte getType();
    
    /**
     * @return the periodicity of this provider
     */
    int getPeriodicity();
    
    /**
     * Position providers may have intervals between each activation, in order to save battery
     * power.
     * 
     * @return the task to be executed periodically for this provider
     */
    Runnable getPeriodicTask();
    
    /**
     * Notifies the position listener again of the last reported fix, if any.
     */
    void reReportLastFix();
}
