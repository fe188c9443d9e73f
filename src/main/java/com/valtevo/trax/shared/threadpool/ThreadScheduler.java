package com.valtevo.trax.shared.threadpool;

/**
 * The <code>ThreadScheduler</code> is the interface for all execution of
 * tasks in threads which can be scheduled by an application. This allows the
 * use of different thread libraries of the same operation system.
 */
public interface ThreadScheduler extends ThreadExecutor {

    /**
     * Schedules the given task periodically in a given interval.
     *
     * @param r
     * @param periodicity
     */
    void addPeriodicTask(Runnable r, int periodicity);

    /**
     * executes the given task once after the given delay.
     *
     * @param r
     * @param millisInFuture the time when the task should be executed (in milliseconds relative to current time).
     */
    void executeLater(Runnable r, int millisInFuture);

}
