/*
 * Carries the general content of one delivery: a meta-channel update and a dashboard update,
 * either of which may be null. Encoding goes through Serialisor, followed by an int-length
 * newer-version trailer, and reset nulls both fields so hasData turns false.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class GeneralContentDelivery extends Delivery {

    /**
     * the meta-channel update
     */
    private ChannelTransaction metaChannelUpdate;

    private DashboardTransaction dashboardUpdate;

    public GeneralContentDelivery(ChannelTransaction metaChannelUpdate, DashboardTransaction dashboardUpdate) {
        this.metaChannelUpdate = metaChannelUpdate;
        this.dashboardUpdate = dashboardUpdate;
    }

    public GeneralContentDelivery() {

    }

    /**
     * Null fields print as "null"; the meta-channel part uses ChannelTransaction.toString, which
     * omits item content.
     */
    public String toString() {
        return "metaChannelUpdate=" + metaChannelUpdate + ", " +
                "dashboardUpdate=" + dashboardUpdate;
    }

    public void reset() {
        this.dashboardUpdate = null;
        this.metaChannelUpdate = null;
    }

    /**
     * True when at least one update is set, whether or not it holds any items.
     */
    public boolean hasData() {
        return dashboardUpdate != null || metaChannelUpdate != null;
    }

    public void deserialize(Serialisor s) throws IOException {
        s.readGeneralContentDelivery(this);
        s.skipIntLenBytesOfNewerVersion();
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeGeneralContentDelivery(this);
        s.writeZeroIntLenBytesForNewerVersion();
    }

    public void v1SkipAware() {
    }


    public DashboardTransaction getDashboardUpdate() {
        return dashboardUpdate;
    }

    public void setDashboardUpdate(DashboardTransaction dashboardUpdate) {
        this.dashboardUpdate = dashboardUpdate;
    }

    public ChannelTransaction getMetaChannelUpdate() {
        return metaChannelUpdate;
    }

    public void setMetaChannelUpdate(ChannelTransaction metaChannelUpdate) {
        this.metaChannelUpdate = metaChannelUpdate;
    }
}
