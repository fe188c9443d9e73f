/*
 * Base type for every action an event can carry: it stores an optional custom label and icon
 * shared by all actions, while each subclass reports its own type code and defines its own
 * equality.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisable;

public abstract class Action implements PBSerialisable
{
    private String  customLabel = null;
    private byte   customIcon   = 0;
    
    public byte getCustomIcon() {
        return customIcon;
    }
    
    public void setCustomIcon( byte customIcon) {
        this.customIcon = customIcon;
    }
    
    public String getCustomLabel() {
        return customLabel;
    }
    
    public void setCustomLabel( String customLabel) {
        this.customLabel = customLabel;
    }
    
    @Override
    public abstract boolean equals( Object o);
    
    public abstract byte getActionType();
}
