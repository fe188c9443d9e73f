package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.shared.positiontrack.PositionUpdate;

/**
 * Each answer is derived from a position update, so it can differ between updates.
 */
public interface ILocalizationHandler {

    /**
     * Checks whether to use metric or other system.
     *
     * @return true for metric, false otherwise
     */
    boolean useMetricSystem(PositionUpdate position);

    /**
     * Checks which language to use.
     *
     * @param pos
     * @return the language to use
     */
    String getLanguageCode(PositionUpdate pos);

    /**
     * Checks which country to use.
     *
     * @param pos
     * @return the country to use
     */
    String getCountryCode(PositionUpdate pos);
}
