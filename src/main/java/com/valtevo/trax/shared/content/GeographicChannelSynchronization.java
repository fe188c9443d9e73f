package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * Synchronization state for a geographic channel, tracked per cell. cellIds and transactionIds are
 * parallel arrays and need the same length. For example, cellIds {7, 9} with transactionIds {3, 5}
 * means cell 7 is at transaction 3 and cell 9 at 5.
 */
public class GeographicChannelSynchronization implements Serialisable {

    /**
     * the id of the channel which we send synch data
     */
    private int channelId;

    /**
     * the ids of the cells for which we send synch data
     */
    private int[] cellIds;

    /**
     * the ids of the transactions corresponding to each cell in cellIds
     */
    private int[] transactionIds;


    public GeographicChannelSynchronization(int channelId, int[] cellIds, int[] transactionIds) {
        this.channelId = channelId;
        this.cellIds = cellIds;
        this.transactionIds = transactionIds;
    }

    public GeographicChannelSynchronization() {

    }

    public void deserialize(Serialisor s) throws IOException {
        s.readGeographicChannelSynchronization(this);
        s.skipIntLenBytesOfNewerVersion();
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeGeographicChannelSynchronization(this);
        s.writeZeroIntLenBytesForNewerVersion();
    }

    public void v1SkipAware() {
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int[] getCellIds() {
        return cellIds;
    }

    public void setCellIds(int[] cellIds) {
        this.cellIds = cellIds;
    }

    public int[] getTransactionIds() {
        return transactionIds;
    }

    public void setTransactionIds(int[] transactionIds) {
        this.transactionIds = transactionIds;
    }
}
