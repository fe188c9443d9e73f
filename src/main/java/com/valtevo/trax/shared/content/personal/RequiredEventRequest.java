/*
 * Asks for one event by its string item id. serialize writes the request through the Serialisor
 * followed by an empty short-length block, and deserialize reads it and skips a short-length
 * block.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class RequiredEventRequest implements Serialisable {
    /**
     * Package-private rather than private, so classes in this package can read and set it without
     * the accessors.
     */
    String itemId;

    public RequiredEventRequest(String itemId) {
        super();
        this.itemId = itemId;
    }

    public RequiredEventRequest() {
        super();
    }

    /**
     * @return the itemId
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * @param itemId the itemId to set
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
     */
    public void deserialize(Serialisor s) throws IOException {
        s.readRequiredEventRequest(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
     */
    public void serialize(Serialisor s) throws IOException {
        s.writeRequiredEventRequest(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.io.Serialisable#v1SkipAware()
     */
    public void v1SkipAware() {
    }

    public String toString() {
        // A null itemId prints as the text null, since StringBuffer.append writes that for a null
        // string.
        return new StringBuffer().append("").append(itemId).toString();
    }
}
