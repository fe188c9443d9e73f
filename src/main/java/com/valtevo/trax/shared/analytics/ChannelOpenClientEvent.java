/*
 * Subscription-bound event typed CHANNEL_OPEN_EVENT_TYPE with no fields of its own; the
 * no-argument constructor passes -1 as the subscription ID.
 */
package com.valtevo.trax.shared.analytics;

public class ChannelOpenClientEvent extends ClientEventWithSubscriptionID {

    public ChannelOpenClientEvent() {
        this(-1L);
    }

    public ChannelOpenClientEvent(long pSubscriptionId) {
        super(pSubscriptionId);
        eventType = ClientEventConstants.CHANNEL_OPEN_EVENT_TYPE;
    }

    public String toString() {
        return "ChannelOpenClientEvent";
    }
}
