package com.valtevo.trax.client.io;

/**
 * Notified when a %Transaction returns, which is when the whole exchange of Request(s) and Response
 * has finished. This is to add a way to trigger operations basing on Response(s) received from the
 * TraX kernel.
 * 
 */
public interface TransactionListener {
    /**
     * At this point all the Request(s) were successfully sent, and all the Response(s) received.
     */
    void transactionFinished(Transaction t);

    /**
     * At this point it was impossible to send all the Request(s).
     */
    void transactionNotExecutedBecauseNotAbleToSend(Transaction t);
}
