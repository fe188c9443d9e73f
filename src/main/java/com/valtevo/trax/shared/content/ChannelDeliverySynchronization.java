/*
 * Holds what a client reports having for the channel delivery: one synchronization entry per
 * normal channel and one per geographic channel. DeliverySynchronization builds this type for
 * CONTENT_DELIVERY_TYPE_CHANNEL, and getDeliveryType returns that same constant, so the type byte
 * round-trips. Encoding goes through Serialisor, followed by the short-length newer-version
 * trailer.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ChannelDeliverySynchronization extends DeliverySynchronization {

    /**
     * Synch for all normal channels
     */
    private ChannelSynchronization[] normalChannels;

    /**
     * Synch for all channels with geographic info
     */
    private GeographicChannelSynchronization[] geographicChannels;

    @Override
    public String toString() {
        // Prints each array reference with its length in brackets and treats a null array as
        // length 0, so a null normal array and three geographic entries give (0) and (3).
        return "[ChannelDeliverySynchronization]: " +
                "normalChannels : " + normalChannels + "(" + (normalChannels == null ? 0 : normalChannels.length) + "), " +
                "geographicChannels : " + geographicChannels + "(" + (geographicChannels != null ? geographicChannels.length : 0) + ")";
    }

    public ChannelDeliverySynchronization(ChannelSynchronization[] normalChannels, GeographicChannelSynchronization[] geographicChannels) {
        super();
        this.normalChannels = normalChannels;
        this.geographicChannels = geographicChannels;
    }

    public ChannelDeliverySynchronization() {
    }

    public void deserialize(Serialisor s) throws IOException {
        s.readChannelDeliverySynchronization(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    /**
     * Writes the zero short-length trailer after the fields so that the skip call in deserialize
     * has matching bytes to consume.
     */
    public void serialize(Serialisor s) throws IOException {
        s.writeChannelDeliverySynchronization(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void v1SkipAware() {
    }

    public byte getDeliveryType() {
        return Constants.CONTENT_DELIVERY_TYPE_CHANNEL;
    }

    public GeographicChannelSynchronization[] getGeographicChannels() {
        return geographicChannels;
    }

    public void setGeographicChannels(GeographicChannelSynchronization[] geographicChannels) {
        this.geographicChannels = geographicChannels;
    }

    public ChannelSynchronization[] getNormalChannels() {
        return normalChannels;
    }

    public void setNormalChannels(ChannelSynchronization[] normalChannels) {
        this.normalChannels = normalChannels;
    }
}
