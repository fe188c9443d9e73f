/*
 * Subscription-bound event typed CHANNEL_CLOSE_EVENT_TYPE that also carries a maximum distance and
 * a maximum primary sort index. Serialisation writes the parent's data, then these fields through
 * writeChannelCloseEvent, then the trailer from writeZeroShortLenBytesForNewerVersion.
 * Deserialisation reads back in the same order, so any change to one side must be matched on the
 * other.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ChannelCloseEvent extends ClientEventWithSubscriptionID {

    float maxDistance;
    float maxPrimarySortIndex;

    /**
     * ClientEvent.getEvent creates instances through this constructor, with -1 as the subscription
     * ID.
     */
    public ChannelCloseEvent() {
        this(-1L);
    }

    public ChannelCloseEvent(long pSubscriptionId) {
        super(pSubscriptionId);
        eventType = ClientEventConstants.CHANNEL_CLOSE_EVENT_TYPE;
    }

    /**
     * Returns only the class label, without the subscription ID or the two maximum values.
     */
    public String toString() {
        return "ChannelCloseEvent";
    }

    public void serialize(Serialisor pOut) throws IOException {
        super.serialize(pOut);
        pOut.writeChannelCloseEvent(this);
        pOut.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(Serialisor pIn) throws IOException {
        super.deserialize(pIn);
        pIn.readChannelCloseEvent(this);
        pIn.skipShortLenBytesOfNewerVersion();
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(float pMaxDistance) {
        this.maxDistance = pMaxDistance;
    }

    public float getMaxPrimarySortIndex() {
        return maxPrimarySortIndex;
    }

    public void setMaxPrimarySortIndex(float pMaxPrimarySortIndex) {
        this.maxPrimarySortIndex = pMaxPrimarySortIndex;
    }
}
