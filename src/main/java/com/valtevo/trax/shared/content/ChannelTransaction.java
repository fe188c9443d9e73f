/*
 * A channel transaction holds the changed items of one channel plus the id of the last transaction
 * they cover. Serialization runs in layers: ChannelItemTransaction encodes the delta and
 * transaction id first, then this class adds the channel id, then an int-length newer-version
 * trailer. Deserialize reads in the same order, so a subclass such as GeographicChannelTransaction
 * appends its own part after these. equals and hashCode compare content rather than identity.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ChannelTransaction extends ChannelItemTransaction {

    /**
     * the id of the channel to which this transaction belongs to
     */
    private int channelId;

    /**
     * @param channelId       the id of the channel to which this transaction belongs to
     * @param delta           the channel items changed by the transactions from the "old" version up to the latest version
     * @param transactionId            the id of the last transaction included into the transaction delta
     */
    public ChannelTransaction(int channelId, ChannelItem[] delta, int transactionId) {
        super(delta, transactionId);
        this.channelId = channelId;
    }

    public ChannelTransaction() {

    }

    @Override
    public void deserialize(Serialisor s) throws IOException {
        super.deserialize(s);
        s.readChannelTransaction(this);
        s.skipIntLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(Serialisor s) throws IOException {
        super.serialize(s);
        s.writeChannelTransaction(this);
        s.writeZeroIntLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware() {
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * Yields for example "channelId 3, transactionId 7, with 2 channel items"; the item count is
     * left out when delta is null.
     */
    public String toString() {
        String result = "channelId " + channelId + ", transactionId " + getTransactionId();
        if (getDelta() != null) {
            result += ", with " + getDelta().length + " channel items";
        }
        return result;
    }

    public String toStringWithContent() {
        String result = toString() + "\n";
        if (getDelta() != null) {
            for (int i = 0; i < getDelta().length; i++) {
                ChannelItem channelItem = getDelta()[i];
                result += channelItem.toString() + "\n";
            }
        }

        return result;
    }

    public boolean equals(Object obj) {
        boolean result = false;
        // Requires the exact same class, so a GeographicChannelTransaction never equals a plain
        // ChannelTransaction, even when channel, delta and transaction id match.
        if (obj != null && this.getClass() == obj.getClass()) {
            final ChannelTransaction other = (ChannelTransaction) obj;
            if (channelId == other.channelId) {
                //check the channel items
                if (getDelta() != other.getDelta()) {
                    if (getDelta() != null) {
                        if (other.getDelta() == null || getDelta().length != other.getDelta().length) {
                            return result;
                        }
                        for (int i = 0; i < getDelta().length; i++) {
                            final ChannelItem channelItem = getDelta()[i];
                            final ChannelItem otherItem = other.getDelta()[i];
                            if (!channelItem.equals(otherItem)) {
                                return result;
                            }
                            // ChannelItem.equals compares only ids, so field contents are checked
                            // separately.
                            if (!channelItem.fieldsEqual(otherItem)) {
                                return result;
                            }
                        }
                    } else {
                        return result;
                    }
                }

                //other fields
                if (getTransactionId() != other.getTransactionId()) {
                    return result;
                }

                result = true;
            }
        }
        return result;
    }

    public int hashCode() {
        // Uses the same two fields that equals compares; channel 2 and transaction 5 hash to
        // 31*2+5 = 67.
        return 31 * channelId + getTransactionId();
    }
}
