/*
 * Chooses the position provider factory for a source type id. The manual/unspecified id returns
 * the external factory unchanged, which may be null. The simulator id and every unrecognised id
 * build a RandomWaypointFactory from ranConfig's bounds, step count and timings, so ranConfig must
 * be non-null on those paths. Only unrecognised ids also log a warning.
 */
package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointConfigurator;
import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointFactory;
import com.valtevo.trax.client.saps.PositioningConstants;
import com.valtevo.trax.shared.io.logging.TraXLog;

/**
 * Independent of any specific implemented Position Provider Factory. Makes it easy for specific
 * factories to be instantiated.
 * 
 */
public class PositionProviderFactoryFactory implements IPositionProviderFactoryFactory {
    
    protected static final String valtevoIdentificatonForCellIdCoder = "examplecorp";
    
    @Override
    public PositionProviderFactory initFactory(byte id, PositionProviderFactory external,
            RandomWaypointConfigurator ranConfig, TraXClient tc, String blankCellIdServletURL) {
        // Only the simulator case clears this flag. That case then falls through into default, so
        // the simulator and unknown ids share one construction path, and only unknown ids reach
        // the warning.
        boolean error = true;
        switch (id) {
            case PositioningConstants.POS_SRC_MANUAL_OR_UNSPECIFIED:
                // keep the external factory
                break;
            case PositioningConstants.POS_SRC_SIMULATOR:
                error = false;
            default:
                RandomWaypointFactory factory = new RandomWaypointFactory(ranConfig.getMinLat(),
                        ranConfig.getMaxLat(), ranConfig.getMinLng(), ranConfig.getMaxLng(),
                        ranConfig.getSteps(), ranConfig.getMillisPerStep(),
                        ranConfig.getMinSleepMillis(), ranConfig.getMaxSleepMillis());
                if (error && TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING,
                            "[com.valtevo.trax.client.TraXClient.PositionProviderFactoryFactory] unrecognized type of position source: "
                                    + id
                                    + ". Will anyway initialize RandomWaypointSimulator, which is probably not what you wanted.");
                }
                // On these paths the caller's external factory is replaced by the simulator
                // factory.
                external = factory;
                break;
        }
        return external;
    }
}
