/*
 * Answers an event request with the matching ChannelItem and the subscription id it belongs to.
 * serialize passes the whole object to the Serialisor and then writes an empty int-length block.
 * deserialize reads the fields and skips an int-length block, so this response uses the int width
 * while RequiredEventRequest uses the short width.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class RequiredEventResponse implements Serialisable {
    /**
     * Package-private like the request's itemId, so same-package code can reach it without
     * getEvent or setEvent.
     */
    ChannelItem event;
    private long subscriptionId;

    public RequiredEventResponse(ChannelItem event, long subscriptionId) {
        super();
        this.event = event;
        this.subscriptionId = subscriptionId;
    }
    
    /**
     * @return the subscriptionId
     */
    public long getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * @param subscriptionId the subscriptionId to set
     */
    public void setSubscriptionIds(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Leaves event null and subscriptionId zero until deserialize or the setters fill them.
     */
    public RequiredEventResponse() {
        super();
    }

    /**
     * @return the event
     */
    public ChannelItem getEvent() {
        return event;
    }

    /**
     * @param event the event to set
     */
    public void setEvent(ChannelItem event) {
        this.event = event;
    }

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
     */
    public void deserialize(Serialisor s) throws IOException {
        s.readRequiredEventResponse(this);
        s.skipIntLenBytesOfNewerVersion();
    }

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
     */
    public void serialize(Serialisor s) throws IOException {
        s.writeRequiredEventResponse(this);
        s.writeZeroIntLenBytesForNewerVersion();
    }

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.io.Serialisable#v1SkipAware()
     */
    public void v1SkipAware() {
    }

}
