package com.valtevo.me.client_modules.shared.request_cache;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

/**
 * An abstract class to manage jobs delegated to threads to be run in the background.
 */
public abstract class ARequestCache {

    private static final int MAX_PULLER_POOL_SIZE = 10;
    private boolean initiated = false;
    private Vector preInitJobs = new Vector();

    public static final int MAX_TRIALS = 3;
    public static final int NO_CONNECTION_AVAILABLE_DELAY = 20000;
    public static final int IO_EXCEPTION_RETRY_DELAY = 2000;

    private SingleCPUThread executionThread;
    protected Object requestor;

    private Vector pullerPool = new Vector();
    private Vector queuedPullers = new Vector();

    public ARequestCache() {
    }

    public void init(Object requestor, SingleCPUThread thread) {
        this.requestor = requestor;
        this.executionThread = thread;
        synchronized (preInitJobs) {
            if (requestor != null) {
                for (int i = preInitJobs.size() - 1; i >= 0; i--) {
                    executionThread.execute(getOrCreateAgent((Job)preInitJobs.elementAt(i)));
                }
            }
            preInitJobs.removeAllElements();
            initiated = true;
        }
    }

    /**
     * Aim: Look up data from cache. If not cached, place request into execution thread.
     *
     * @param request the request data.
     * @param waiter the waiter of the given data. Will be notified with the result.
     * @return the returned data, null if not in cache.
     */
    public Object getData(Object request, Object waiter) {
        Object res = null;
        if (!initiated) {
            synchronized (preInitJobs) {
                if (initiated) {
                    res = getData(request, waiter);
                } else {
                    preInitJobs.insertElementAt(new Job(request, waiter), 0);
                }
            }
        } else if (requestor != null) {
            res = getCachedData(request);
            if (res == null) {
                executionThread.executeFirst(getOrCreateAgent(new Job(request, waiter)));
            }
        }
        return res;
    }

    /**
     * Aim: Look up data from cache only.
     *
     * @param request the request data.
     * @return the returned data, null if not in cache or not initiated.
     */
    public Object getCachedData(Object request) {
        return (!initiated) ? null : getFromCache(request);
    }

    private Runnable getOrCreateAgent(Job job) {
        PullAgent ret;
        synchronized (pullerPool) {
            if (pullerPool.isEmpty()) {
                ret = new PullAgent();
            } else {
                ret = (PullAgent)pullerPool.lastElement();
                pullerPool.removeElementAt(pullerPool.size() - 1);
            }
            queuedPullers.addElement(ret);
            ret.reset(job);
            return ret;
        }
    }

    public void abortRequest(Object toAbort) {
        synchronized (pullerPool) {
            for (int i = queuedPullers.size() - 1; i >= 0; i--) {
                PullAgent currentAgent = (PullAgent)queuedPullers.get(i);
                if (currentAgent.job.waiter != null && currentAgent.job.waiter.equals(toAbort)) {
                    currentAgent.cancel(); // Don't reschedule.
                    waiterRemoved(toAbort);
                }
            }
        }
    }

    private void recyclePuller(Runnable r) {
        synchronized (pullerPool) {
            if (pullerPool.size() < MAX_PULLER_POOL_SIZE) {
                pullerPool.addElement(r);
            }
        }
    }

    private void pullerStarted(Runnable r) {
        synchronized (pullerPool) {
            queuedPullers.removeElement(r);
        }
    }

    /**
     * Aim: add data to the cache.
     *
     * @param request the actual request.
     * @param result the result
     */
    abstract public void addToCache(Object request, Object result);

    abstract protected Object getFromCache(Object request);

    /**
     * Aim: tell the response waiter about the response.
     *
     * @param waiter the data, e.g. incoming message the address should be translated for.
     * @param request the request.
     * @param result the result.
     */
    abstract public void notifyWaiter(Object waiter, Object request, Object result);

    /**
     * Aim: get the actual data. Not in cache.
     *
     * @param request the request.
     * @return the actual data.
     * @throws java.io.IOException if loading fails.
     */
    abstract public Object pullData(Object request) throws IOException;


    abstract protected void waiterRemoved(Object waiter);

    private static class Job {
        public Object request;
        public Object waiter;

        public Job(Object request, Object waiter) {
            this.request = request;
            this.waiter = waiter;
        }
    }

    private class PullAgent implements Runnable {
        private Job job;
        private boolean canceled = false;
        private int trials = 0;

        @Override
        public void run() {
            pullerStarted(this); // Remove from queue.
            if (canceled) { // Aborted.
                if (CoreLog.canLogV()) {
                    CoreLog.v("[ARequestCache] Request canceled: " + job.request + ", waiter: " + job.waiter);
                }
            } else { // Still valid
                Object result = getCachedData(job.request);
                if (result == null && requestor != null) {
                    IPlatformHandler platformHandler = ((PushPluginController)PushPluginController.instance()).getPlatformHandler();
                    if (platformHandler == null || !platformHandler.isMobileNetworkAccessAvailable()) {
                        synchronized (pullerPool) {
                            queuedPullers.addElement(this);
                        }
                        executionThread.executeLater(this, NO_CONNECTION_AVAILABLE_DELAY);
                        return;
                    }
                    trials++;
                    if (trials <= MAX_TRIALS) {
                        try {
                            result = pullData(job.request);
                        } catch (IOException e) {
                            if (CoreLog.canLogV()) {
                                CoreLog.v("[LocationStringCache] IOException when loading. Rescheduling.");
                            }
                            synchronized (pullerPool) {
                                queuedPullers.addElement(this);
                            }
                            executionThread.executeLater(this, IO_EXCEPTION_RETRY_DELAY);
                            return; // Return here to prevent waiter call - and ergo recycling.
                        }
                    }
                    addToCache(job.request, result);
                }
                if (job.waiter != null && !canceled) {
                    notifyWaiter(job.waiter, job.request, result);
                }
            }
            if (job.waiter != null) {
                waiterRemoved(job.waiter);
            }
            reset(null);
            recyclePuller(this);
        }

        public void cancel() {
            canceled = true;
        }

        public void reset(Job job) {
            this.trials = 0;
            this.job = job;
            this.canceled = false;
        }
    }
}
