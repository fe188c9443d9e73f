/*
 * Action meaning that nothing happens: perform does nothing, and serialization uses a byte-length
 * trailer. All NoAction instances are equal and share one hash code, because both come from the
 * class alone.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class NoAction extends Action
{
    /**
     * Shared instance for events without an action; a read NoAction is its own object, since it
     * carries a custom label and icon.
     */
    public static NoAction noActionDummy = new NoAction();
    
    public NoAction()
    {
        
    }
    
    @Override
    public byte getActionType() {
        return PBConstants.ACTION_NONE;
    }
    
    public void perform()
    {
        
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readNoAction( this);
        // Byte-width trailer, the narrowest width among these actions; serialize must write the
        // same width.
        s.getSerialisor().skipByteLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writeNoAction( this);
        s.getSerialisor().writeZeroByteLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }
    
    @Override
    public boolean equals( Object obj)
    {
        // Uses an exact class check, so an instance of a NoAction subclass never equals one; a
        // label or icon set on the base action is ignored.
        return (obj != null && obj.getClass() == NoAction.class);
    }

    @Override
    public int hashCode()
    {
        return this.getClass().hashCode();
    }
    
    @Override
    public String toString()
    {
        return "NoAction ()";
    }
}
