/*
 * Groups several actions into one action so an event can offer more than one, serializing them
 * through the PBSerialisor's action-set routines. Lookups by action type scan the array in order
 * and stop at the first match. Equality and hashing work element by element over the array through
 * ArraysHelper, so two lists holding equal actions in the same order are equal.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.util.ArraysHelper;

import java.io.IOException;

public class ActionList extends Action
{
    private Action[]    actions;
    
    public ActionList()
    {
        
    }
    
    public ActionList( Action[] actions)
    {
        this.actions = actions;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readActionSet( this);
        // Skips the short-length trailer that serialize writes after the set; the read and write
        // trailers must keep the same width or the stream falls out of step.
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writeActionSet( this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }

    @Override
    public byte getActionType() {
        return PBConstants.ACTION_LIST;
    }
    
    public Action[] getActions()
    {
        return actions;
    }

    public void setActions(Action[] actions)
    {
        this.actions = actions;
    }
    
    /**
     * Returns false for a null or empty array; otherwise it returns true as soon as one action's
     * type code matches.
     */
    public boolean contains(byte questionableActionType)
    {
        boolean result = false;
        
        if(actions != null)
        {
            for(int i = 0; i < actions.length; i++)
            {
                if(actions[i].getActionType() == questionableActionType)
                {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the earliest action with the given type, for example the first of two call actions,
     * or null when none matches or the array is null.
     */
    public Action getFirstAction(byte questionedActionType)
    {
        Action result = null;
        
        if(actions != null)
        {
            for(int i = 0; i < actions.length; i++)
            {
                if(actions[i].getActionType() == questionedActionType)
                {
                    result = actions[i];
                    break;
                }
            }
        }
        
        return result;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ArraysHelper.hashCode( actions);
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
        ActionList other = (ActionList)obj;
        if( !ArraysHelper.equals( actions, other.actions)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        String result = "ACTIONS:";
        
        for(int id = 0; actions != null && id < actions.length; id++)
        {
            result += "\n    " + actions[id].toString();
        }
        
        return result;
    }
}
