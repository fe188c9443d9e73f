package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * A channel transaction that also names its cells. equals is inherited, so cellIds take no part in
 * equality.
 */
public class GeographicChannelTransaction extends ChannelTransaction {

    /**
     * the cell ids to which this channel item transaction belongs to
     */
    private int[] cellIds;

    /**
     * @param channelId       the id of the channel to which this transaction belongs to
     * @param delta           the channel items changed by the transactions from the "old"
     *                        version up to the latest version
     * @param transactionId            the id of the last transaction included into the transaction delta
     * @param cellIds the cell ids to which this channel transaction belongs to
     */
    public GeographicChannelTransaction(int channelId, ChannelItem[] delta, int transactionId, int[] cellIds) {
        super(channelId, delta, transactionId);
        this.cellIds = cellIds;
    }

    public GeographicChannelTransaction() {

    }

    public void deserialize(Serialisor s) throws IOException {
        // Reads all ChannelTransaction data, including its int-length trailer, before cellIds and
        // a second trailer. Serialize writes them in the same order.
        super.deserialize(s);
        s.readGeographicChannelTransaction(this);
        s.skipIntLenBytesOfNewerVersion();
    }

    public void serialize(Serialisor s) throws IOException {
        super.serialize(s);
        s.writeGeographicChannelTransaction(this);
        s.writeZeroIntLenBytesForNewerVersion();
    }


    public int[] getCellIds() {
        return cellIds;
    }

    public void setCellIds(int[] cellIds) {
        this.cellIds = cellIds;
    }
}
