package com.valtevo.trax.shared.threadpool;

/**
 * The <code>Semaphor</code> represents the semaphor used in the
 * <code>SingleCPUThread</code> and can be used anywhere.
 *
 */
public class Semaphor {

    /**
     * waits until it is notified (without time limit)
     *
     * @throws InterruptedException
     */
    public void waitS() throws InterruptedException {
        // wait() and notify() need the monitor of this object, otherwise they throw
        // IllegalMonitorStateException.
        synchronized (this) {
            wait();
        }
    }

    /**
     * waits until it is notified or a maximal time has elapsed
     *
     * @param time
     * @throws InterruptedException
     */
    public void waitS(long time) throws InterruptedException {
        synchronized (this) {
            // A time of 0 waits without limit, as with Object.wait.
            wait(time);
        }
    }

    /**
     * notifies one waiting thread (if there are several waiting ones, only one
     * is notified)
     */
    public void notifyS() {
        synchronized (this) {
            // A notify with no waiting thread is not remembered, so waiters must recheck their
            // condition after waking.
            notify();
        }
    }

    /**
     * notifies all waiting threads
     */
    public void notifyAllS() {
        synchronized (this) {
            notifyAll();
        }
    }
}
