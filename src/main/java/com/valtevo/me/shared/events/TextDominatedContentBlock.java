/*
 * Content block holding one description string, which reports the text-dominated block type code.
 * Reading and writing go through PBSerialisor, each followed by the version trailer handling.
 * equals and hashCode compare the description with null-safe logic. The field is protected, so
 * subclasses can use it directly.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class TextDominatedContentBlock extends ContentBlock {

    /**
     * Defaults to null; the no-argument constructor leaves it that way.
     */
    protected String description = null;

    public TextDominatedContentBlock() {
    }

    public TextDominatedContentBlock(String description) {
        this.description = description;
    }

    @Override
    public byte getContentBlockType() {
        return PBConstants.CONTENT_BLOCK_TEXT_DOMINATED;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException {
        s.readTextDominatedContentBlock(this);
        // Skips any length-prefixed bytes that a newer writer appended after the description.
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException {
        s.writeTextDominatedContentBlock(this);
        // Writes a zero-length trailer, so that readers skip nothing after the description.
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null description hashes to 31.
        result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check means a subclass instance never equals a base instance, even with
        // the same description.
        if (getClass() != obj.getClass())
            return false;
        TextDominatedContentBlock other = (TextDominatedContentBlock) obj;
        if (this.description == null) {
            if (other.description != null)
                return false;
        } else if (!this.description.equals(other.description))
            return false;
        return true;
    }

}
