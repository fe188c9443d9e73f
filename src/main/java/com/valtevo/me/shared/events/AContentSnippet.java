package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisable;

/**
 * A content snippet describes the way an event is presented within the user's
 * location based feed.
 */
public abstract class AContentSnippet implements PBSerialisable
{
    /**
     * Return the type of this object.
     * @return the type that describes this object.
     */
    public abstract byte getContentSnippetType();
    
    /**
     * Creates a copy of this object. All subclasses must override this
     * function.
     * @return a copy of this object.
     */
    @Override
    public abstract Object clone();
}
