/*
 * Subscription-bound event typed CHANNEL_ADD_TRIGGERED_EVENT_TYPE that adds no fields beyond its
 * parent's. ClientEvent.getEvent creates it through the no-argument constructor, which passes -1
 * as the subscription ID.
 */
package com.valtevo.trax.shared.analytics;

/**
 * Event for an ad triggered from a channel.
 */
public class ChannelAdTriggeredClientEvent extends ClientEventWithSubscriptionID {

    public ChannelAdTriggeredClientEvent() {
        this(-1L);
    }

    public ChannelAdTriggeredClientEvent(long pSubscriptionId) {
        super(pSubscriptionId);
        eventType = ClientEventConstants.CHANNEL_ADD_TRIGGERED_EVENT_TYPE;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ChannelAddTriggeredClientEvent (");
        sb.append(getSubscriptionID());
        sb.append(")");
        return sb.toString();
    }
}
