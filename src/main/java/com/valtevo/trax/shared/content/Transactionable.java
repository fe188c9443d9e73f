/*
 * Accessor pair for an int transaction id; ChannelSynchronization implements it.
 */
package com.valtevo.trax.shared.content;

public interface Transactionable {

    public int getTransactionId();

    public void setTransactionId(int transactionId);

}
