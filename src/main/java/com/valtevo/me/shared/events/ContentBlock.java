/*
 * Base type for serializable content blocks, each subclass reporting its own type code.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisable;

public abstract class ContentBlock implements PBSerialisable
{
    public abstract byte getContentBlockType();
}
