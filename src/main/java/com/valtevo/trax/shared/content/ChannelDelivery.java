/*
 * Carries the per-channel content of one delivery: an array of normal channel transactions and an
 * array of geographic ones, either of which may be null. The constructor or setters fill the
 * fields, a Serialisor encodes and decodes them, and reset nulls both so the object can be
 * refilled.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ChannelDelivery extends Delivery {

    /**
     * the normal channels and their transactions
     */
    private ChannelTransaction[] normalChannels;
    /**
     * the geographic channels and their transactions
     */
    private GeographicChannelTransaction[] geographicChannels;


    public ChannelDelivery(ChannelTransaction[] normalChannels, GeographicChannelTransaction[] geographicChannels) {
        this.normalChannels = normalChannels;
        this.geographicChannels = geographicChannels;
    }

    public ChannelDelivery() {
    }

    public void reset() {
        this.normalChannels = null;
        this.geographicChannels = null;
    }

    /**
     * Checks only for null, so an empty array still counts as data.
     */
    public boolean hasData(){
        return this.normalChannels != null || this.geographicChannels != null;
    }

    /**
     * Reads the fields and then skips the trailing newer-version bytes, mirroring serialize, so
     * the two must keep this order.
     */
    public void deserialize(Serialisor s) throws IOException {
        s.readChannelDelivery(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeChannelDelivery(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void v1SkipAware() {

    }

    public GeographicChannelTransaction[] getGeographicChannels() {
        return geographicChannels;
    }

    public void setGeographicChannels(GeographicChannelTransaction[] geographicChannels) {
        this.geographicChannels = geographicChannels;
    }

    public ChannelTransaction[] getNormalChannels() {
        return normalChannels;
    }

    public void setNormalChannels(ChannelTransaction[] normalChannels) {
        this.normalChannels = normalChannels;
    }
}
