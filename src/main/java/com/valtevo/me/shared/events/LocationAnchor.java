package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisable;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Anchors events by geographical location.
 * <li>{@linkplain PointAnchor} anchor event on a global point
 */
public interface LocationAnchor extends PBSerialisable
{
    /**
     * Check if the given point is inside the range where events can be
     * received.
     * 
     * @param visibilityCheckPoint
     *            Make visibility check on given point.
     * 
     * @return true if inside this range
     */
    boolean eventWithinVisibilityRange( Coord visibilityCheckPoint);
    
    /**
     * Check if the given point is inside the lifetime range of events.
     * 
     * @param lifetimeCheckPoint
     *            Make lifetime check on given point.
     * 
     * @return true if inside this range
     */
    boolean eventWithinLifetimeRange( Coord lifetimeCheckPoint);
    
    /**
     * Get the distance to the range center from another.
     * 
     * @param from
     *            The distance from this point to the own range center
     * 
     * @return distance to our range center
     */
    int getDistance( Coord from);
    
    /**
     * Get how far you need to move before you should check if
     * you are in range of this event again.
     * 
     * @param from
     *            Starting point
     * @return the approximate range to center
     */
    int getDistanceToNextCheck( Coord from);
    
    /**
     * Gets the anchor center.
     * @return point.
     */
    Coord getCenter();
    
    /**
     * Redeclaring equals and hashCode does not force implementers to override them, since Object
     * already supplies both. PointAnchor overrides both, comparing the point.
     */
    @Override
    boolean equals( Object o);
    
    /**
     * Implementations must keep this consistent with equals, so that anchors equal by location
     * hash alike.
     */
    @Override
    int hashCode();
}
