/*
 * Records the latest dashboard and meta-channel transaction ids a client holds, mirroring the two
 * parts of GeneralContentDelivery. DeliverySynchronization creates this type for
 * CONTENT_DELIVERY_TYPE_GENERAL, and getDeliveryType returns that constant. The no-argument
 * constructor leaves both ids at 0 until deserialize or the setters fill them.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class GeneralContentDeliverySynchronization extends DeliverySynchronization {

    /**
     * the latest transaction id for the dashboard
     */
    private int dashboardTransactionId;

    /**
     * the latest transaction id for the meta-channel
     */
    private int metaChannelTransactionId;

    public GeneralContentDeliverySynchronization() {
        super();
    }

    /**
     * Dashboard id comes first and meta-channel id second; both are int, so swapped arguments
     * compile without error.
     */
    public GeneralContentDeliverySynchronization(int dashboardTransactionId, int metaChannelTransactionId) {
        this.dashboardTransactionId = dashboardTransactionId;
        this.metaChannelTransactionId = metaChannelTransactionId;
    }

    /**
     * Uses the int-length trailer variant, so serialize must keep writing the int-length zero
     * trailer to match.
     */
    public void deserialize(Serialisor s) throws IOException {
        s.readGeneralContentDeliverySynchronization(this);
        s.skipIntLenBytesOfNewerVersion();
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeGeneralContentDeliverySynchronization(this);
        s.writeZeroIntLenBytesForNewerVersion();
    }

    public void v1SkipAware() {
    }

    public byte getDeliveryType() {
        return Constants.CONTENT_DELIVERY_TYPE_GENERAL;
    }

    public int getDashboardTransactionId() {
        return dashboardTransactionId;
    }

    public void setDashboardTransactionId(int dashboardTransactionId) {
        this.dashboardTransactionId = dashboardTransactionId;
    }

    public int getMetaChannelTransactionId() {
        return metaChannelTransactionId;
    }

    public void setMetaChannelTransactionId(int metaChannelTransactionId) {
        this.metaChannelTransactionId = metaChannelTransactionId;
    }

    public String toString() {
        return "dashboardTransactionId= " + dashboardTransactionId + ", metaChannelTransactionId=" + metaChannelTransactionId;
    }
}
