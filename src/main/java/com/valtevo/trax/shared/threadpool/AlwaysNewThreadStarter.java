package com.valtevo.trax.shared.threadpool;

/**
 * This executor just starts a new thread for the supplied
 * {@link Runnable} instead of waiting until a currently running thread
 * has finished.
 *
 */
public class AlwaysNewThreadStarter implements NamedThreadExecutor {

    /**
     * Suffix shared by both naming overloads and starting at 1. For example, "worker" gives
     * "worker1" and then "worker2".
     */
    private int count = 1;

    /**
     * executes the supplied runnable. starts a new thread.
     *
     * @param run the runnable this executor should execute.
     */
    public void execute(Runnable run) {
        // Every call gets its own new thread, so tasks are not ordered against each other.
        new Thread(run).start();
    }


    /**
     * executes the supplied runnable with an enhanced name of the thread.
     *
     * @param run        the runnable this executor should execute.
     * @param threadName the wanted name of the thread.
     */
    public void execute(Runnable run, String threadName) {
        // The name is the given prefix plus the running counter, so repeated prefixes still give
        // distinct names.
        new Thread(run, new StringBuffer().append(threadName).append(count++).toString()).start();
    }


    /**
     * executes the supplied runnable in a new thread with the given priority.
     *
     * @param run            the runnable this executor should execute.
     * @param threadPriority the priority of the new thread.
     */
    public void execute(Runnable run, int threadPriority) {
        Thread t = new Thread(run, new StringBuffer().append("AlwaysNewThreadStarter").append(count++).toString());
        // Set before start() so the thread runs at this priority from the beginning.
        // Thread.setPriority rejects values outside MIN_PRIORITY..MAX_PRIORITY.
        t.setPriority(threadPriority);
        t.start();
    }

}
