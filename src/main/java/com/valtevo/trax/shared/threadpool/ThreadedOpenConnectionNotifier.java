package com.valtevo.trax.shared.threadpool;

import com.valtevo.trax.shared.io.openConnection.GenericOpenConnectionClient;
import com.valtevo.trax.shared.io.openConnection.OpenConnectionListener;

/**
 * This class makes it easy to notify other OpenConnectionListener's from within a Thread.
 * Use this class if you are unsure on which thread this listener is informed.
 */
public class ThreadedOpenConnectionNotifier implements OpenConnectionListener {

    /**
     * set in ctor and runs the notifications of the {@link #client}
     */
    private ThreadExecutor pool;

    /**
     * set in ctor and is the {@link OpenConnectionListener} which is notified of the occurring events
     */
    private OpenConnectionListener client;


    /**
     * Events reach client on the pool's thread. Their order is the order the pool runs tasks in.
     */
    public ThreadedOpenConnectionNotifier(OpenConnectionListener client, ThreadExecutor pool) {
        this.pool = pool;
        this.client = client;
    }


    /**
     * calls the {@link #client}'s method {@link OpenConnectionListener#disconnected(GenericOpenConnectionClient)} with the given parameter
     *
     * @param t to notify
     */
    public void disconnected(GenericOpenConnectionClient t) {
        // Each event is wrapped in its own Runner, so this call returns before client is notified.
        this.pool.execute(new Runner(0, t, null, null));

    }


    /**
     * calls the {@link #client}'s method {@link OpenConnectionListener#connected(GenericOpenConnectionClient)} with the given parameter
     *
     * @param t as the connection
     */
    public void connected(GenericOpenConnectionClient t) {
        this.pool.execute(new Runner(1, t, null, null));


    }


    /**
     * calls the {@link #client}'s method {@link OpenConnectionListener#PDUReceived(byte[], GenericOpenConnectionClient)} with the given parameters
     *
     * @param pdu the received PDU
     * @param t   to use
     */
    public void PDUReceived(byte[] pdu, GenericOpenConnectionClient t) {
        // The pdu array is passed on as given. The caller must not change it until the listener
        // has run.
        this.pool.execute(new Runner(2, t, pdu, null));

    }


    /**
     * calls the {@link #client}'s method {@link OpenConnectionListener#forgetLookupToken()}
     */
    public void forgetLookupToken() {
        this.pool.execute(new Runner(4, null, null, null));


    }


    /**
     * calls the {@link #client}'s method {@link OpenConnectionListener#relocate(String[])} with the given parameter
     *
     * @param newURLs to take later on
     */
    public void relocate(String[] newURLs) {
        // The array reference is kept, not copied, so later changes by the caller are seen by
        // client.
        this.pool.execute(new Runner(5, null, null, newURLs));
    }


    /**
     * Runnable implementation to notify the {@link #client} in the run() method
     *
     */
    private class Runner implements Runnable {
        private GenericOpenConnectionClient t;

        private byte[] pdu;

        private int which;

        private String[] newURLs;


        /**
         * which selects the listener method. Only the fields that case reads need values, and the
         * rest may be null.
         */
        public Runner(int which, GenericOpenConnectionClient t, byte[] pdu, String[] newURLs) {
            this.t = t;
            this.pdu = pdu;
            this.which = which;
            this.newURLs = newURLs;
        }


        /**
         * @see Runnable#run()
         */
        public void run() {
            // A which value with no matching case does nothing. Exceptions from client go to the
            // pool's thread.
            switch (which) {
                case 0:
                    client.disconnected(t);
                    break;
                case 1:
                    client.connected(t);
                    break;
                case 2:
                    client.PDUReceived(pdu, t);
                    break;
                case 4:
                    client.forgetLookupToken();
                    break;
                case 5:
                    client.relocate(newURLs);
                    break;
            }
        }


    }

}
