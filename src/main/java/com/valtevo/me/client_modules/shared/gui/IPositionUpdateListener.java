package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.trax.shared.shape.Coord;

/**
 * Listens to new positions.
 */
public interface IPositionUpdateListener {

    /**
     * Called when the position changes.
     *
     * @param position position that was updated
     */
    public void handlePositionUpdate(Coord position);
}
