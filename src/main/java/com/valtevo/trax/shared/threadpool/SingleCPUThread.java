package com.valtevo.trax.shared.threadpool;

import com.valtevo.trax.shared.io.logging.TraXLog;

import java.util.Vector;

/**
 * An object of this class is run by a {@link java.lang.Thread Thread}
 * and allows the execution of scheduled tasks in one single thread. Moreover,
 * the class allows the scheduling of periodic tasks. The
 * <code>SingleCPUThread</code> can be used in applications which run on
 * a single processor environment where it can be used as the only place where
 * to schedule tasks. It works without <code>java.util.Timer</code>.
 * <p/>
 * An instance of <code>SingleCPUThread</code> stores tasks for scheduling purpose
 * in the two {@link Vector}s <code>periodicTasks</code> and <code>cpuTasks</code>.
 * The second one is used to enqueue all tasks which are to be executed in that thread.
 * The first one is used to enqueue periodic tasks. If a periodic task is scheduled
 * it is enqueued in this vector.
 * <p/>
 * see also <code>{@link PeriodicTask}</code> and <code>{@link Runnable}</code>
 *
 * @see PeriodicTask
 * @see Runnable
 */
public class SingleCPUThread implements Runnable, ThreadScheduler {

    /**
     * A vector of all non-periodic tasks.
     */
    private Vector cpuTasks = new Vector();

    /**
     * A vector of all periodic tasks.
     */
    private Vector periodicTasks = new Vector();

    /**
     * A vector internally used by this class to hold the non-periodic tasks
     * which are run in the current pass.
     */
    private Vector tmpCpuTasks = new Vector();

    /**
     * A vector internally used by this class used for the timing mechanism of
     * periodic tasks.
     */
    private Vector tmpPeriodicTasks = new Vector();

    /**
     * Lock this object and wait if there is no task to perform.
     */
    private Semaphor lock = new Semaphor();

    /**
     * whether to go on running
     */
    private boolean running = true;

    /**
     * contains the greatest common divisor of all periods.
     */
    private int smallestPeriodicity = Integer.MAX_VALUE;

    /**
     * contains the last time when the periodic tasks have been done. (needed
     * because the periodic tasks will only be done, if the smallest
     * periodicity has elapsed again.
     */
    private long lastPeriodicRun = System.currentTimeMillis();

    /**
     * used for debug purposes.
     */
    private long periodicTasksDone = 0;

    /**
     * used for debug purposes.
     */
    private long cpuTasksScheduled = 0;

    /**
     * used for debug purposes.
     */
    private long cpuTasksDone = 0;

    /**
     * the common task which is last to be performed if {@link #die(Runnable[],
     * Runnable)} has been called with a non-null argument.
     */
    private Runnable finalTask;

    /**
     * the clean up tasks which are performed before {@link #finalTask} if
     * {@link #die(Runnable[], Runnable)} has been called with a non-null
     * argument.
     */
    private Runnable[] cleanUpTasks;

    /**
     * is non-<code>null</code> once the clean up tasks given to {@link
     * #die(Runnable[], Runnable)} are being performed. In that case it holds
     * all tasks which are scheduled from then on; they are performed after
     * the clean up tasks and before the final task.
     */
    private Vector postCleanUpTasks;

    /**
     * the {@link ReusableObjects} object
     */
    private ReusableObjects reusableObjects = new ReusableObjects();

    /**
     * used for synchronization.
     */
    private Object locker = new Object();


    /**
     * schedules a runnable task to be executed in the one thread which runs
     * the instance of <code>SingleCPUThread</code>.
     * <p/>
     * Note: Executing a runnable using this method leads to no CPU usage if
     * the queue is empty and the {@link Thread} object of the object of the
     * {@link SingleCPUThread} is blocked or waiting. As soon as a task is
     * enqueued it is signalled to continue to work.
     *
     * @param task A runnable object to be executed in the queue of this
     *             object.
     */
    public void execute(Runnable task) {
        // Once clean up has started after die(), new tasks go to postCleanUpTasks and run after
        // the clean up tasks, not in the main queue.
        if (postCleanUpTasks != null) {
            postCleanUpTasks.addElement(task);
        } else {
            synchronized (locker) {
                cpuTasksScheduled++;
                cpuTasks.addElement(task);
            }
            // Wakes the run loop if it is waiting for work or for the next periodic pass.
            lock.notifyAllS();
        }
    }


    /**
     * executes the given task as soon as possible.
     *
     * @param task the task to be executed.
     */
    public void executeFirst(Runnable task) {
        if (postCleanUpTasks != null) {
            postCleanUpTasks.addElement(task);
        } else {
            synchronized (locker) {
                cpuTasksScheduled++;
                // Index 0 puts the task ahead of all queued ones, so two executeFirst calls run in
                // reverse order of calling.
                cpuTasks.insertElementAt(task, 0);
            }
            lock.notifyAllS();
        }
    }


    /**
     * Adds a new periodic task to the list of periodic tasks. The first
     * execution of the task is after one period.
     *
     * @param task        the Runnable to be executed.
     * @param periodicity the periodicity of the task (in milliseconds).
     */
    public void addPeriodicTask(Runnable task, int periodicity) {
        this.addPeriodicTask(task, periodicity, false);
    }


    /**
     * executes the given task with a delay of X miliseconds given by parameter millisInFuture
     *
     * @param task           the runnable to be executed sometimes in future.
     * @param millisInFuture the time when the task should be executed (in milliseconds relative to current time).
     */
    public void executeLater(Runnable task, int millisInFuture) {
        // Runs once, about millisInFuture ms from now. It is dropped on a later periodic pass.
        this.addPeriodicTask(task, millisInFuture, true);
    }


    /**
     * Adds a new periodic task to the list of periodic tasks. The first
     * execution of the task is after one period.
     *
     * @param task        the Runnable to be executed.
     * @param periodicity the periodicity of the task (in milliseconds).
     * @param singleExecution whether this task should only be executed once.
     */
    private void addPeriodicTask(Runnable task, int periodicity, boolean singleExecution) {
        synchronized (locker) {
            // Integer.MAX_VALUE means no periodic task yet. Otherwise the wake-up step is the
            // greatest common divisor, e.g. periods 500 and 200 give 100, so every due time falls
            // on a step.
            smallestPeriodicity = (smallestPeriodicity == Integer.MAX_VALUE) ? periodicity : ggt(
                    smallestPeriodicity, periodicity);
            // The start time is now, so the first run comes one period later.
            periodicTasks.addElement(new PeriodicTask(periodicity, task, singleExecution, System.currentTimeMillis()));
        }
        // Wakes the loop so it recomputes its wait with the new step.
        lock.notifyAllS();
    }


    /**
     * Changes the periodicity of a given task.
     *
     * @param task        the runnable which has been scheduled as periodic task.
     * @param periodicity the new periodicity.
     */
    public void updatePeriodicity(Runnable task, int periodicity) {
        synchronized (locker) {
            for (int i = 0; i < periodicTasks.size(); i++) {
                PeriodicTask pt = (PeriodicTask) periodicTasks.elementAt(i);
                // Tasks match by identity, and only the first match is changed.
                if (pt.getTask() == task) {
                    pt.setPeriodicity(periodicity);
                    // A divisor cannot be undone step by step, so it is rebuilt from all tasks.
                    this.calcSmallestPeriodicity();
                    lock.notifyAllS();
                    break;
                }
            }
        }

    }


    /**
     * this method recalculates the smallest periodicity out of all currently
     * known periodic tasks.
     */
    private void calcSmallestPeriodicity() {
        // With no periodic tasks the result stays Integer.MAX_VALUE, which makes the loop wait
        // until notified.
        int temp = Integer.MAX_VALUE;
        PeriodicTask pt;
        int periodicity;
        for (int i = 0; i < periodicTasks.size(); i++) {
            pt = (PeriodicTask) periodicTasks.elementAt(i);
            periodicity = pt.getPeriodicity();
            if (temp == Integer.MAX_VALUE) {
                temp = periodicity;
            } else {
                temp = ggt(temp, periodicity);
            }
        }
        smallestPeriodicity = temp;
    }


    /**
     * recursive method to calculate the greatest common divisor of two
     * given numbers <code>a</code> and <code>b</code>
     *
     * @param a one number
     * @param b another number
     * @return the greatest common divisor of two numbers.
     */
    private static int ggt(int a, int b) {
        // Example: ggt(500, 200) -> ggt(200, 100) -> ggt(100, 0) = 100.
        return ((b != 0) ? ggt(b, (a % b)) : a);
    }


    /**
     * Stops this <code>SingleCPUThread</code>. The main loop ends, then the
     * optional clean up tasks and the optional final task are performed in
     * this thread.
     *
     * @param cleanUpTasks This is an optional parameter. The argument is not used
     *                     if it is <code>null</code>. An array of runnables objects
     *                     can be given which are executed by the thread before final
     *                     death of this object. The arguments are executed in the order
     *                     of their positions in this array. Its content must not be null.
     * @param finalTask    This is an optional parameter which is executed
     *                     just before the thread dies. May be null.
     */
    public void die(Runnable[] cleanUpTasks, Runnable finalTask) {
        this.cleanUpTasks = cleanUpTasks;
        this.finalTask = finalTask;
        // The loop checks this flag between steps, so a task already running finishes. Tasks taken
        // from the queue but not yet run are skipped.
        running = false;
        // Wakes a waiting loop so it sees the flag.
        lock.notifyAllS();
    }


    /**
     * Same as {@link #die(Runnable[], Runnable)} with null for both
     * arguments.
     */
    public void die() {
        this.die(null, null);
    }


    /**
     * the real processing of the tasks. the main loop.
     */
    public void run() {
        while (running) {
            try {
                // 1. Wait until there is something to do
                long deltaT;
                // The check and the wait hold the lock that notifyAllS takes, so a task added
                // in between cannot wake the loop before it waits.
                synchronized (lock) {
                    // Waiting is in a loop because a wake-up may come from die(), a new periodic task
                    // or a timeout rather than new work.
                    while (running && cpuTasks.size() == 0) {
                        // The sum is computed as long, so Integer.MAX_VALUE with no periodic tasks
                        // gives a very long wait, not an overflow.
                        deltaT = ((smallestPeriodicity + lastPeriodicRun) - System.currentTimeMillis());

                        // A lastPeriodicRun in the future means the clock went back. Then the periodic
                        // check runs at once instead of waiting.
                        if (deltaT > 0 && !(lastPeriodicRun > System.currentTimeMillis())) {
                            lock.waitS(deltaT);
                        } else {
                            break;
                        }
                    }
                }
                // 2. check for tasks
                tmpCpuTasks.removeAllElements();
                int l;
                // synchronized block
                synchronized (locker) {
                    // Tasks are copied out under locker and run outside it, so other threads can
                    // enqueue meanwhile. Tasks scheduled during this pass run in the next one.
                    l = cpuTasks.size();
                    if (running && l > 0) {
                        int i;
                        for (i = 0; i < l; i++) {
                            tmpCpuTasks.addElement(cpuTasks.elementAt(i));
                        }
                        cpuTasks.removeAllElements();
                    }
                } // end of synchronized block
                l = tmpCpuTasks.size();
                // After die(), the remaining tasks of this batch are not run.
                for (int i = 0; i < l && running; i++) {
                    try {
                        ((Runnable) tmpCpuTasks.elementAt(i)).run();
                        // for the statistics only.
                        cpuTasksDone++;
                    } catch (Throwable x) {
                        // A failing task is logged, and the rest of the batch still runs.
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[SingleCPUThread] exception ", x);
                        }
                    }
                }
                // the exact time is used as base to determine if it is time
                // to check for the periodic tasks. the base must be the system
                // time.
                long ti = System.currentTimeMillis();
                // Due when one step has passed since the last periodic pass, or when the clock
                // went back. Example: last pass at 1000 with step 100 is due from 1100.
                if (lastPeriodicRun <= (ti - smallestPeriodicity) || lastPeriodicRun > ti) {
                    tmpPeriodicTasks.removeAllElements();
                    PeriodicTask e = null;
                    int pl;
                    synchronized (locker) {
                        for (int i = 0; i < periodicTasks.size(); i++) {
                            e = (PeriodicTask) periodicTasks.elementAt(i);

                            // Single-execution tasks that already ran are removed here. i-- keeps
                            // the element that shifts into this index from being skipped.
                            if (!e.isAlive()) {
                                periodicTasks.removeElementAt(i);
                                i--;
                                // recalculate smallest periodicity.
                                calcSmallestPeriodicity();
                            } else {
                                // Ready tasks are collected under locker and run outside it, like
                                // the queued tasks.
                                if (e.isReady(ti)) {
                                    tmpPeriodicTasks.addElement(e);
                                }
                            }
                        } // for()
                    }// synchronized

                    pl = tmpPeriodicTasks.size();
                    for (int i = 0; i < pl && running; i++) {
                        e = (PeriodicTask) tmpPeriodicTasks.elementAt(i);
                        try {
                            // All tasks of one pass store the same start time ti as their last
                            // run, so their due times stay on the step grid.
                            e.run(ti);
                            // for the statistics only.
                            periodicTasksDone++;
                        } catch (Throwable x) {
                            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[SingleCPUThread] exception ", x);
                            }
                        }
                    }
                    // Taken after the tasks ran, so time spent in them delays the next pass.
                    lastPeriodicRun = System.currentTimeMillis();
                }

            } catch (Throwable x) {
                // Any other failure is logged, and the loop goes on while running is true.
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[SingleCPUThread] exception ", x);
                }
            }
        }
        // running has been set to false by die()
        if (cleanUpTasks != null) {
            {
                // Non-null from here on, so execute() and executeFirst() collect tasks to run
                // after the clean up tasks.
                postCleanUpTasks = new Vector();
                int i;
                for (i = 0; i < cleanUpTasks.length; i++) {
                    try {
                        // Each clean up task runs even if an earlier one threw.
                        cleanUpTasks[i].run();
                    } catch (Throwable x) {
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[SingleCPUThread] exception ", x);
                        }
                    }
                }
                try {
                    // The size is read once, so only tasks present now are run. One that throws
                    // ends this loop, and the rest are skipped.
                    int l = postCleanUpTasks.size();
                    for (i = 0; i < l; i++) {
                        Runnable r = (Runnable) postCleanUpTasks.elementAt(i);
                        r.run();
                    }
                } catch (Throwable x) {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[SingleCPUThread] exception ", x);
                    }
                }
            }
        }
        // Runs last, after the clean up and post clean up tasks, and also when cleanUpTasks is
        // null.
        if (finalTask != null) {
            try {
                finalTask.run();
            } catch (Throwable x) {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[SingleCPUThread] exception ", x);
                }
            }
        }
    }


    /**
     * Returns the reusableObjects.
     *
     * @return ReusableObjects
     */
    public ReusableObjects getReusableObjects() {
        // The objects returned are meant only for tasks run by this instance's thread, since they
        // are not synchronized.
        return reusableObjects;
    }

}
