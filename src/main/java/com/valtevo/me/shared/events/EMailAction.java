/*
 * URL action subtype for e-mail that also records the index of a referenced web action, which
 * defaults to -1. Unlike the other actions shown, it pairs its serialization with an int-length
 * trailer rather than a short one.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class EMailAction extends UrlAction
{
    private byte    referencedWebActionIndex = (byte)-1;
    
    public EMailAction()
    {
        
    }
    
    public byte getReferencedWebActionIndex()
    {
        return referencedWebActionIndex;
    }

    public void setReferencedWebActionIndex(byte referencedWebActionIndex)
    {
        this.referencedWebActionIndex = referencedWebActionIndex;
    }
    
    public EMailAction(byte referencedWebActionIndex)
    {
        // Runs the no-argument constructor first, so the field initializer's -1 is set before it
        // is overwritten.
        this();
        this.referencedWebActionIndex = referencedWebActionIndex;
    }

    @Override
    public byte getActionType() {
        return PBConstants.ACTION_EMAIL;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readEMailAction( this);
        s.getSerialisor().skipIntLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writeEMailAction( this);
        s.getSerialisor().writeZeroIntLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Yields the constant 31 for every instance, matching equals, under which any two
        // EMailActions are equal whatever their index or inherited fields.
        result = prime * result;
        return result;
    }

    @Override
    public boolean equals( Object obj)
    {
        if( this == obj) {
            return true;
        }
        if( obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString()
    {
        return "EmailAction ()";
    }
}
