/*
 * Queues social jobs and runs them one at a time on a worker thread, which the first addJob call
 * starts. init must supply the requestor and the SingleCPUThread: the scheduler sleeps until the
 * requestor is set, and delayed jobs and IOException retries go through the SingleCPUThread, which
 * re-queues them via addJob. The jobs vector is the shared state and is guarded by synchronizing
 * on it. When Facebook is not online or the app id is not fetched, only jobs that need neither are
 * run; if none can run, the scheduler waits until addJob, shutDown or a social status change
 * notifies it.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.threadpool.Semaphor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

/**
 * Executes communication tasks in a single thread that can wait for Connection.
 *
 * TODO: use the semaphor for general waiting, not only waiting for network
 *
 */
public class SocialWorker implements ISocialStateListener {

    /**
     * Set by init. Delays jobs (addJobLater and IOException retries), runs periodic tasks, and is
     * told to die by shutDown.
     */
    private SingleCPUThread procrastinator;

    /**
     * pause between retries, if the last connection attempt resulted in an IOException.
     */
    private static final int IO_EXCEPTION_RETRY_DELAY = 3000;

    /**
     * interval used by the scheduler while waiting for the requestor to be available
     */
    private static final int INIT_WAIT_SLEEP = 1000;

    /**
     * Pause between checks of PushPluginController.isNetworkAvailable while a job waits for the
     * network.
     */
    private static final int WAIT_FOR_CONNECTION_RETRY_INTERVAL = 5000;

    /**
     * Set only by shutDown and checked by every scheduler loop, so each wait or sleep ends with
     * the thread leaving run.
     */
    private boolean shutdown = false;

    /**
     * Null until init; the scheduler polls it every INIT_WAIT_SLEEP ms before taking any job.
     */
    private IHttpRequestor requestor;

    /**
     * Pending jobs, next one at index 0; a job that contains() finds is never queued twice.
     */
    private Vector jobs = new Vector();

    /**
     * The scheduler waits on this while the queue is empty; addJob and shutDown notify it.
     */
    private Semaphor waitSemaphor = new Semaphor();

    /**
     * Used by waitForConnectionToFacebookOrAppId; notified by addJob, shutDown and by
     * socialStateChanged when Facebook comes online or the app id arrives.
     */
    private Semaphor waitJobLock = new Semaphor();

    /**
     * Remembered states from the last wait, so that only a change to online or to a fetched app id
     * ends the next wait.
     */
    private boolean wasConnectedToFacebook = false;
    private boolean hadFetchedAppId = false;

    /**
     * only nonnull if there actually IS one being processed at the moment.
     */
    private SocialJob currentJob;

    /**
     * Created lazily and cleared by shutDown, so a later addJob starts a new thread.
     */
    private Thread workerThread;

    private SocialController socialController;

    public SocialWorker(SocialController socialController) {
        this.socialController = socialController;
    }

    /**
     * Must run before addJob, since the scheduler, addJobLater, retries and periodic tasks use
     * both values.
     */
    public void init(IHttpRequestor iRequestor, SingleCPUThread coreCPUThread) {
        this.requestor = iRequestor;
        this.procrastinator = coreCPUThread;
    }

    /**
     * Synchronized so that concurrent first calls to addJob create only one thread.
     */
    private synchronized void startThreadIfNecessary() {
        if (workerThread == null) {
            workerThread = new Thread(new Scheduler(this));
            workerThread.start();
        }
    }

    /**
     * After delay ms the job is appended to the end of the queue, not given top priority.
     */
    protected void addJobLater(SocialJob jobForLater, int delay) {
        procrastinator.executeLater(new Procrastination(jobForLater), delay);
    }

    private class Procrastination implements Runnable {
        private final SocialJob job;

        /**
         * @param jobForLater the job to be appended to the queue later.
         */
        public Procrastination(final SocialJob jobForLater) {
            job = jobForLater;
        }

        public void run() {
            if (CoreLog.canLogV()) {
                CoreLog.v("[SocialWorker] executing procrastinated job: " + job);
            }
            addJob(job, false);
        }
    }

    /**
     * A job already queued is only moved to the front when topPrio is set; a new one is inserted
     * and preExecuted once. Example: queue [A, B], addJob(B, true) gives [B, A] with no preExecute
     * call. Both semaphors are notified so the scheduler wakes whether it is idle or waiting for
     * Facebook.
     */
    public void addJob(SocialJob job, boolean topPrio) {
        startThreadIfNecessary();
        synchronized (jobs) {
            if (jobs.contains(job)) {
                if (topPrio) {
                    jobs.removeElement(job);
                    jobs.insertElementAt(job, 0);
                }
            } else {
                if (topPrio) {
                    jobs.insertElementAt(job, 0);
                } else {
                    jobs.addElement(job);
                }
                job.preExecuteIfNecessary();
            }
        }
        waitSemaphor.notifyAllS();
        waitJobLock.notifyAllS();
    }

    /**
     * The flag is set before the notifications so the woken loops see it; the interrupt breaks the
     * scheduler out of its sleeps.
     */
    public void shutDown() {
        shutdown = true;
        waitSemaphor.notifyAllS();
        waitJobLock.notifyAllS();
        if (workerThread != null) {
            try {
                workerThread.interrupt();
            } catch (IllegalThreadStateException e) {
                // ignored
            }
            workerThread = null;
        }
        if (procrastinator != null) {
            procrastinator.die();
        }
    }

    /**
     * This class takes care of scheduling the jobs in the correct order.
     */
    private class Scheduler implements Runnable {

        private final SocialWorker socialWorker;

        public Scheduler(SocialWorker worker) {
            this.socialWorker = worker;
        }

        /**
         * All scheduling happens only when the Facebook module is active; otherwise the thread
         * ends at once and queued jobs are never run.
         */
        public void run() {
            if (DefaultOptions.ACTIVATE_FACEBOOK_MODULE) {
                PushPluginController ppc = (PushPluginController) PushPluginController.instance();
                while (!shutdown && requestor == null) {
                    try {
                        Thread.sleep(INIT_WAIT_SLEEP);
                    } catch (InterruptedException ie) {
                        // ignore, as this should be through fast
                    }
                }
                while (!shutdown) {
                    // Unlocked size check; it is repeated under the lock below because a job may
                    // be taken or shutDown may happen in between.
                    if (jobs.size() <= 0) {
                        try {
                            waitSemaphor.waitS();
                        } catch (InterruptedException ie) {
                            // ignore, as this should be through fast
                        }
                    }
                    synchronized (jobs) {
                        if (shutdown || jobs.size() <= 0) {
                            continue;
                        }
                        final boolean facebookConnected = connectedToFb();
                        final boolean hasAppId = hasAppId();
                        // Example: queue [A needs Facebook, B needs nothing], Facebook offline: A
                        // stays queued and B is taken. If no job fits, currentJob stays null.
                        if (!facebookConnected || !hasAppId) {
                            // sort out the jobs that can not be done at the moment
                            final int l = jobs.size();
                            currentJob = null;
                            for (int i = 0; i < l; i++) {
                                final SocialJob tmpJob = (SocialJob) jobs.elementAt(i);
                                if ((facebookConnected || !tmpJob.needsFbConnection())
                                        && (hasAppId || !tmpJob.needsAppId())) {
                                    currentJob = (SocialJob) jobs.elementAt(i);
                                    jobs.removeElementAt(i);
                                    break;
                                }
                            }
                        } else {
                            // take the next (= first) one
                            currentJob = (SocialJob) jobs.elementAt(0);
                            jobs.removeElementAt(0);
                        }
                    }
                    // there are no jobs left that can be done without facebook
                    if (currentJob == null) {
                        // Blocks until Facebook or the app id becomes available, then the loop
                        // filters the queue again.
                        waitForConnectionToFacebookOrAppId();
                        continue;
                    }

                    // wait until the network is available
                    while (!shutdown && !ppc.isNetworkAvailable()) {
                        try {
                            Thread.sleep(WAIT_FOR_CONNECTION_RETRY_INTERVAL);
                        } catch (InterruptedException ie) {
                            // ignore, as this should be through fast
                        }
                    }

                    // The job decides for itself, given the worker and the SingleCPUThread,
                    // whether to run now; when it declines it is not re-queued here.
                    if (!shutdown && currentJob.shouldProcessNow(socialWorker, procrastinator)) {
                        try {
                            currentJob.process(socialWorker, requestor);
                            if (CoreLog.canLogV()) {
                                CoreLog
                                        .v("[SocialWorker] Job done: " + String.valueOf(currentJob));
                            }
                            currentJob = null;
                        } catch (IOException ioe) {
                            // if the connection was lost (re-)try after a short pause.
                            if (CoreLog.canLogW()) {
                                CoreLog.w("[SocialWorker] IOException during loading of "
                                        + String.valueOf(currentJob) + ": " + ioe.getMessage()
                                        + ". rescheduled.");
                            }
                            // Retried after IO_EXCEPTION_RETRY_DELAY ms, appended to the end of
                            // the queue by Procrastination.
                            procrastinator.executeLater(
                                    new Procrastination(currentJob),
                                    IO_EXCEPTION_RETRY_DELAY);
                            currentJob = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * copies the currently scheduled and executed social jobs to the given vector
     */
    public void getAllJobs(Vector tmpSocialJobs) {
        // Appends queued jobs in reverse order, then the running job. Example: queue [A, B] with C
        // running appends B, A, C.
        synchronized (jobs) {
            for (int i = jobs.size() - 1; i >= 0; i--) {
                tmpSocialJobs.addElement(jobs.elementAt(i));
            }
            final SocialJob currentJobCopy = currentJob;
            if (currentJobCopy != null) {
                tmpSocialJobs.addElement(currentJobCopy);
            }
        }
    }

    /**
     * The remembered flags are first ANDed with the current state, so dropping offline clears
     * them. The listener is registered before the checks so a change after them reaches
     * socialStateChanged. If Facebook or the app id turned true since the flags were last set, the
     * flag is updated and the method returns at once. Example: first call with Facebook online
     * sets wasConnectedToFacebook and returns; the next call with nothing changed waits.
     */
    public void waitForConnectionToFacebookOrAppId() {
        boolean wasConnected = wasConnectedToFacebook;
        wasConnectedToFacebook = wasConnected & connectedToFb();
        wasConnected = hadFetchedAppId;
        hadFetchedAppId = wasConnected & hasAppId();

        socialController.addStatusListener(this);
        boolean wakeUpAtOnce = false;
        if (hasAppId() && !hadFetchedAppId) {
            hadFetchedAppId = true;
            wakeUpAtOnce = true;
        }
        if (connectedToFb() && !wasConnectedToFacebook) {
            wasConnectedToFacebook = true;
            wakeUpAtOnce = true;
        }
        if (!wakeUpAtOnce) {
            synchronized (waitJobLock) {
                try {
                    waitJobLock.waitS();
                } catch (InterruptedException e) {
                }
            }
        }
        socialController.removeStatusListener(this);
    }

    /**
     * Notifies only on a change relative to the remembered flags, which avoids waking the
     * scheduler for unrelated status updates.
     */
    public void socialStateChanged(ISocialStatus nuStatus) {
        boolean fireNotification = !wasConnectedToFacebook && connectedToFb();
        fireNotification |= !hadFetchedAppId && hasAppId();
        if (fireNotification) {
            waitJobLock.notifyAllS();
        }
    }

    private boolean hasAppId() {
        // Relies on the controller's status being a SocialStatus.
        return ((SocialStatus) socialController.getStatus()).hasFetchedAppId();
    }

    private boolean connectedToFb() {
        return socialController.getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE;
    }

    /**
     * Both periodic-task methods pass straight to the SingleCPUThread, so init must have run
     * first.
     */
    public void addPeriodicTask(Runnable task, int millis) {
        procrastinator.addPeriodicTask(task, millis);
    }

    public void updatePeriodicity(Runnable task, int delay) {
        procrastinator.updatePeriodicity(task, delay);
    }
}
