package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointConfigurator;

/**
 * Implementations map the byte id to a factory. PositionProviderFactoryFactory keeps external for
 * id 3 and otherwise builds a random waypoint factory from ranConfig.
 */
public interface IPositionProviderFactoryFactory {

    /**
     * Called when a client has asked the client library to provide a new position provider
     * 
     * @param id the type of position source
     * @param external the instance of an external PositionProvider class, in case of custom
     *            implementation
     * @param ranConfig if a simulation is to be used, contains the configuration elements for
     *            simulation
     * @param tc the instance of the library to which this factory is linked
     * @param blankCellIdServletURL the URL of the cell ID servlet
     */
    public PositionProviderFactory initFactory(byte id, PositionProviderFactory external,
            RandomWaypointConfigurator ranConfig, TraXClient tc, String blankCellIdServletURL);
    
}
