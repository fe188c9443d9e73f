package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * Base for transactions that carry the changed items up to transactionId.
 */
public abstract class ChannelItemTransaction implements Serialisable {

    /**
     * the id of the last transaction included into delta
     */
    private int transactionId;

    /**
     * the list of deltas describing the transactions from old transactionId to the latest one of this channel
     */
    private ChannelItem[] delta;

    /**
     * Writes no trailer of its own. Subclasses call this first and then handle their own fields,
     * so the base fields come first on the wire.
     */
    public void deserialize(Serialisor s) throws IOException {
        s.readChannelItemTransaction(this);
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeChannelItemTransaction(this);
    }

    public ChannelItemTransaction(ChannelItem[] delta, int transactionId) {
        this.delta = delta;
        this.transactionId = transactionId;
    }

    public ChannelItemTransaction() {

    }

    public ChannelItem[] getDelta() {
        return delta;
    }

    public void setDelta(ChannelItem[] delta) {
        this.delta = delta;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }
}
