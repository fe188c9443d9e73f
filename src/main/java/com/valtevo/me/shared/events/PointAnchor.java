/*
 * Location anchor at a single coordinate, serialized with a byte-length trailer. getDistance
 * measures from a given position to the point through WGS84 and truncates the result to an int.
 * Both range checks always return false, and the next-check distance is always 0. Equality and
 * hashing delegate to the point.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * Event is anchored on a single point.
 */
public class PointAnchor implements LocationAnchor
{
    private Coord point;

    public PointAnchor()
    {
        // The default point has both coordinates at -1.0 until setLat and setLng fill them; those
        // setters write into this same Coord object.
        point = new Coord( -1.0, -1.0, 0.0F);
    }

    public PointAnchor(Coord point)
    {
        this.point = point;
    }

    public Coord getPoint()
    {
        return point;
    }
    
    public void setLat(double latitude)
    {
        // Latitude goes into the Coord's X and longitude into its Y.
        point.setX(latitude);
    }

    public void setLng(double longitude)
    {
        point.setY(longitude);
    }

    public void setPoint(Coord point)
    {
        this.point = point;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readPointAnchor( this);
        s.getSerialisor().skipByteLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writePointAnchor( this);
        s.getSerialisor().writeZeroByteLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }
    
    @Override
    public boolean equals( Object obj)
    {
        boolean result = false;
        
        // Uses instanceof rather than an exact class check, so null gives false and a subclass
        // instance can compare equal.
        if(obj instanceof PointAnchor)
        {
            PointAnchor otherPoint = (PointAnchor)obj;
            result = point.equals( otherPoint.getPoint());
        }
        
        return result;
    }

    @Override
    public int hashCode()
    {
        return point.hashCode();
    }

    @Override
    public boolean eventWithinLifetimeRange(Coord currentPosition)
    {
        return false;
    }

    @Override
    public boolean eventWithinVisibilityRange(Coord currentPosition)
    {
        return false;
    }

    @Override
    public int getDistance(Coord currentPosition)
    {
        // Casting the double distance to int drops the fraction, so 12.9 becomes 12.
        return (int)WGS84.getInstance().getDistance( currentPosition, point);
    }

    @Override
    public int getDistanceToNextCheck(Coord currentPosition)
    {
       return 0;
    }

    @Override
    public Coord getCenter()
    {
        return point;
    }
    
    @Override
    public String toString()
    {
        String result = this.getClass().getName();
        
        if (point != null)
            result += ": " + point.toString();
        
        return result;
    }   
}
