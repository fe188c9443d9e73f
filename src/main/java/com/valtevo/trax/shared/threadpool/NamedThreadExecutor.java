package com.valtevo.trax.shared.threadpool;

/**
 * Interface for executors which support naming of the processing threads
 */
public interface NamedThreadExecutor extends ThreadExecutor {

    /**
     * executes the supplied runnable with an enhanced name of the thread.
     *
     * @param run        the runnable this executor should execute.
     * @param threadName the wanted name of the thread.
     */
    void execute(Runnable run, String threadName);
}
