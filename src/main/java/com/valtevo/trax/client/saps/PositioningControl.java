package com.valtevo.trax.client.saps;

import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointConfigurator;

/**
 * Role interface to interact with the positioning manager
 */
public interface PositioningControl {
    /**
     * obtain the current priorities of the positioning providers
     */
    public byte[] getPriorities();
            
    /**
     * set the priorities of the positioning providers
     * @param pPriorities
     */
    public void setPriorities(byte[] pPriorities);
   
    /**
     * Set a manual wgs84Position and accuracy. 
     * @param pLatitude
     * @param pLongitude
     * @param pAccuracy
     */
    void setManualWGS84Position(double pLatitude,double pLongitude,float pAccuracy);
    
    /**
     * Sets the current timeout in seconds for a positioning source.
     * @param pPositioningSrc the positioning source from {@link com.valtevo.trax.client.saps.PositioningConstants#POS_SRC_BLUETOOTH_GPS}, .. {@link com.valtevo.trax.client.saps.PositioningConstants#POS_SRC_EMBEDDED_GPS }
     * @param pTimeoutInSeconds
     */
    public void setTimeout(byte pPositioningSrc,int pTimeoutInSeconds);
    
    
    /**
     * Returns the current timeout in seconds for a positioning source.
     * @param pPositioningSrc the positioning source from {@link com.valtevo.trax.client.saps.PositioningConstants#POS_SRC_BLUETOOTH_GPS}, .. {@link com.valtevo.trax.client.saps.PositioningConstants#POS_SRC_EMBEDDED_GPS }
     * @return the timeout in seconds
     */
    public int getTimeout(byte pPositioningSrc);
    
    
    /**
     * Start the positioning service
     */
    void startPositioning();
    
    
    /**
     * Stop the positioning system.
     */
    void stopPositioning();
    
    /**
     * set the config
     * @param pMinLatitudeInDegree
     * @param pMinLongitudeInDegree
     * @param pMaxLatitudeInDegree
     * @param pMaxLongitudeInDegree
     * @param pMinSpeedInCalibratedSizeUnit
     * @param pMaxSpeedInCalibratedSizeUnit
     * @param pMinPauseInSeconds
     * @param pMaxPauseInSeconds
     */
    public void configureRandomWaypointSimulator(double pMinLatitudeInDegree,double pMinLongitudeInDegree,double pMaxLatitudeInDegree,double pMaxLongitudeInDegree,int pMinSpeedInCalibratedSizeUnit,int pMaxSpeedInCalibratedSizeUnit,int pMinPauseInSeconds,int pMaxPauseInSeconds);

    
    /**
     * Set configuration parameters for the random way point simulator. 
     */
    public void configureRandomWaypointSimulator(RandomWaypointConfigurator pRandomWaypointConfigurator);
    
    
}
