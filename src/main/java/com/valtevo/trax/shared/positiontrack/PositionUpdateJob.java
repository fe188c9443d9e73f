package com.valtevo.trax.shared.positiontrack;

/**
 * A position checker identified by a type code.
 */
public interface PositionUpdateJob extends PositionChecker {
    /**
     * Type codes in this package: 1 periodic, 2 distance, 5 grid cell.
     */
    public byte getType();
}
