package com.valtevo.trax.shared.threadpool;

/**
 * this class consists of a periodicity, a task and a repetition information if this task
 * should only be processed once.
 *
 */
public class PeriodicTask implements Runnable {

    /**
     * if true, this task will only be executed once.
     */
    private boolean singleExecution = false;

    /**
     * Set by the first run. Together with singleExecution it decides isAlive().
     */
    private boolean alreadyRun = false;

    /**
     * the miliseconds between 2 executions of this task
     */
    private int periodicity;

    /**
     * the runnable of this task
     */
    private Runnable task;

    /**
     * the last time this task was executed.
     */
    private long lastRun;


    /**
     * Constructor for PeriodicTask.
     * The initial start time of this task is defined by the time the given param.
     *
     * @param periodicity    the periodicity for the runnable (in miliseconds)
     * @param task           the task itself
     * @param singleExecution the flag to determine if the periodic task should only be executed once
     * @param time           the initial executed time
     */
    public PeriodicTask(int periodicity, Runnable task, boolean singleExecution, long time) {
        // Units are milliseconds. lastRun starts at time, so with time set to now the first run is
        // due one period later.
        this.periodicity = periodicity;
        this.task = task;
        this.singleExecution = singleExecution;
        this.lastRun = time;
    }


    /**
     * Convenience Constructor for a task which is executed repeatedly.
     *
     * @param periodicity the periodicity for the runnable (in miliseconds)
     * @param task        the task itself
     * @param lastRun     the initial executed time
     */
    public PeriodicTask(int periodicity, Runnable task, long lastRun) {
        this(periodicity, task, false, lastRun);
    }


    /**
     * run the task. sets the internal last run flag to the current date.
     */
    public void run() {
        run(System.currentTimeMillis());
    }


    /**
     * run the task, sets the internal last run flag to the given last run time.
     *
     * @param lastRun the time to be stored as the last run of the task.
     */
    public void run(long lastRun) {
        // lastRun and alreadyRun are set before the task runs, so a task that throws still counts
        // as run and its next due time still moves on.
        this.lastRun = lastRun;
        this.alreadyRun = true;
        task.run();
    }


    /**
     * Method isReady.
     *
     * @param time a given time. in this case supposed to be the system time.
     * @return true if the task must be run again based on the given time.
     */
    public boolean isReady(long time) {
        // Example: lastRun 1000 and periodicity 500 are ready from time 1500 on. A lastRun later
        // than time means the clock went back, and the task counts as ready at once.
        return ((lastRun + periodicity) <= time) || (lastRun > time);
    }

    /**
     * Returns the task.
     *
     * @return Runnable
     */
    public Runnable getTask() {
        return task;
    }

    /**
     * Returns the periodicity.
     *
     * @return int
     */
    public int getPeriodicity() {
        return periodicity;
    }

    /**
     * sets the periodicity for this periodic task.
     *
     * @param p the new periodicity.
     */
    public void setPeriodicity(int p) {
        periodicity = p;
    }


    /**
     * returns if this task must be run once only or if it should be running cyclic.
     *
     * @return true if it should be run once only.
     */
    public boolean isSingleExecution() {
        return singleExecution;
    }

    /**
     * returns if this periodic task is still alive and must be executed.
     *
     * @return true if task should not be removed from queue
     */
    public boolean isAlive() {
        // False only after a single-execution task has run once. The scheduler drops such tasks
        // from its list.
        return !singleExecution || !alreadyRun;
    }

}
