/*
 * Pairs a channel id with the id of the last transaction a client holds for that channel, and
 * serves as an entry of ChannelDeliverySynchronization. It implements Transactionable through its
 * transaction id accessors and encodes itself through Serialisor, followed by the short-length
 * newer-version trailer.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ChannelSynchronization implements Serialisable, Transactionable {

    /**
     * the id of the transaction the client has the data to, for this channel
     */
    private int transactionId;

    /**
     * the id of the channel which we send synch data
     */
    private int channelId;


    public ChannelSynchronization() {

    }

    /**
     * Argument order is channel first, transaction second; both are int, so swapped arguments
     * compile silently.
     */
    public ChannelSynchronization(int channelId, int transactionId) {
        this.channelId = channelId;
        this.transactionId = transactionId;
    }

    public void deserialize(Serialisor s) throws IOException {
        s.readChannelSynchronization(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeChannelSynchronization(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void v1SkipAware() {
    }



    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }
}
