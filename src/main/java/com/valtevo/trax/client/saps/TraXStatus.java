/*
 * Mutable status holder covering connection, shutdown, roaming, authentication failure, server
 * overload and positioning. Each flag has its own setter. The current and available position
 * sources change together through one setter, so a reader never sees a source from one call paired
 * with an array from another. Instances are what TraXStatusListener receives.
 */
package com.valtevo.trax.client.saps;

import com.valtevo.trax.shared.threadpool.ReusableObjects;

public class TraXStatus {
    private boolean connected=false;
    private boolean shutDown=false;
    private boolean roaming=false;
    private boolean authenticationError=false;
    
    /**
     * Starts at POS_SRC_NONE, so isPositionAvailable reports false until setPositionSources stores
     * a different source.
     */
    private byte currentPositionSource=PositioningConstants.POS_SRC_NONE; 
    /**
     * Starts as the shared ReusableObjects.byteArrayDummy instead of null; the getter hands back
     * whichever array reference was last stored.
     */
    private byte[] availablePositionSources=ReusableObjects.byteArrayDummy;

    private boolean serverIsOverloaded=false;
    
    
    public void setShutDown(boolean pShutDown) {
        shutDown=pShutDown;
    }
    
    public boolean isShutDown() {
        return shutDown;
    }
    
    public boolean isServerIsOverloaded() {
        return serverIsOverloaded;
    }
    
    public boolean isConnected() {
        return this.connected;
    }
    
    public boolean isRoaming() {
        return roaming;
    }
    
    /**
     * Any source other than POS_SRC_NONE counts as available, including
     * POS_SRC_MANUAL_OR_UNSPECIFIED and POS_SRC_SIMULATOR.
     */
    public boolean isPositionAvailable() {
        return currentPositionSource != PositioningConstants.POS_SRC_NONE;
    }
    
    public byte getCurrentPositionSource() {
        return currentPositionSource;
    }
    
    public byte[] getAvailablePositionSources() {
        return availablePositionSources;
    }
    
    public void setConnected(boolean pConnected) {
        this.connected=pConnected;
    }
    
    public void setRoaming(boolean pRoaming) {
        this.roaming=pRoaming;
    }
    
    public void setPositionSources(byte pCurrentSource,byte[] pAvailableSources) {
        currentPositionSource=pCurrentSource;
        availablePositionSources=pAvailableSources;
    }

    public boolean isAuthenticationError() {
        return authenticationError;
    }

    public void setAuthenticationError(boolean pAuthenticationError) {
        authenticationError=pAuthenticationError;
    }
    
    @Override
    public String toString() {
        // Leaves out availablePositionSources, printing only the current source byte.
        return "connected= "+connected+", shutDown="+shutDown+", authenticationError="+authenticationError+", roaming="+roaming+", currentPositionSource="+currentPositionSource+", serverIsOverloaded="+serverIsOverloaded;
    }
    
    public void setServerIsOverloaded(boolean pServerIsOverloaded) {
        serverIsOverloaded=pServerIsOverloaded;
    }
}
