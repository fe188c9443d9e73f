package com.valtevo.trax.shared.threadpool;

/**
 * The <code>ThreadExecutor</code> is the interface for all execution of
 * tasks in threads which can be started by an application. This allows the
 * use of different thread libraries of the same operation system.
 */
public interface ThreadExecutor {

    /**
     * executes the given Runnable in an own thread.
     *
     * @param r the task to be executed.
     */
    public void execute(Runnable r);

}
