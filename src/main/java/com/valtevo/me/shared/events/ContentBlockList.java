/*
 * Holds an ordered array of content blocks and serializes it through the PBSerialisor's
 * content-block-list routines, each read and write followed by a short-length trailer. It answers
 * whether a block of a given type is present. It compares and hashes element by element over the
 * array, and prints one block per line.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisable;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.util.ArraysHelper;

import java.io.IOException;

public class ContentBlockList implements PBSerialisable
{
    private ContentBlock[] contentBlocks;
    
    public ContentBlock[] getContentBlocks()
    {
        return contentBlocks;
    }

    public void setContentBlocks(ContentBlock[] contentBlocks)
    {
        this.contentBlocks = contentBlocks;
    }
    
    public ContentBlockList()
    {
        
    }
    
    public ContentBlockList(ContentBlock[] blocks)
    {
        this.contentBlocks = blocks;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readContentBlockList( this);
        // Matches the short-length trailer written by serialize; the two must change together.
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writeContentBlockList( this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }
    
    /**
     * Despite its name, the parameter is compared against each block's content-block type code; a
     * null or empty array yields false, and the scan stops at the first match.
     */
    public boolean contains(byte questionableActionType)
    {
        boolean result = false;
        
        if(contentBlocks != null)
        {
            for(int i = 0; i < contentBlocks.length; i++)
            {
                if(contentBlocks[i].getContentBlockType() == questionableActionType)
                {
                    result = true;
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
        // Array-based hash through ArraysHelper, consistent with the element-wise equals below.
        result = prime * result + ArraysHelper.hashCode( contentBlocks);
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
        ContentBlockList other = (ContentBlockList)obj;
        if( !ArraysHelper.equals( contentBlocks, other.contentBlocks)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Builds the text by repeated concatenation, each block indented on a new line; a null
        // array prints only the header.
        String result = "CONTENT_BLOCKS:";
        
        for(int i = 0; contentBlocks != null && i < contentBlocks.length; i++)
        {
            result += "\n    " + contentBlocks[i].toString();
        }
        
        return result;
    }
}
