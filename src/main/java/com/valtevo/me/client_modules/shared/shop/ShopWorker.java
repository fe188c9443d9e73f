/*
 * Runs shop jobs one at a time on a lazily started background thread, fetching each job's URL over
 * HTTP and handing the parsed JSON back to the job. Callers queue jobs with addJob or addJobs,
 * which wake the Scheduler through waitSemaphor. Before each job, the Scheduler waits for a usable
 * position fix (signalled through newPositionFix) and for network availability. Jobs that fail
 * with I/O or JSON errors are parked in procrastinatedJobs, and a Procrastinator task on the
 * shared SingleCPUThread moves each one back to the queue after a delay. init must supply the
 * requestor before any job is processed.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.Semaphor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

public class ShopWorker implements PositionListener
{
    /**
     * Source of the plugin controller that supplies positions, network state and nonce checks.
     */
    private final ShopController shopController;
    
    /**
     * Job the Scheduler thread has taken off the queue and is processing; null between jobs, and
     * read by getAllJobs.
     */
    private ShopJob currentJob;
    private IHttpRequestor requestor;
    private boolean shutdown = false;
    /**
     * Runs the delayed re-queue tasks; cleared by shutDown, after which failed jobs are parked but
     * no longer re-queued.
     */
    private SingleCPUThread procrastinator;
    private Thread workerThread;
    /**
     * Pending jobs, head first; every access is synchronized on this vector.
     */
    private Vector jobs = new Vector();
    /**
     * Jobs waiting out a retry delay; they appear in neither jobs nor currentJob until their
     * Procrastinator runs.
     */
    private Vector procrastinatedJobs = new Vector();
    private Semaphor waitSemaphor = new Semaphor();
    /**
     * Signalled by newPositionFix to release waitForFirstPosition.
     */
    private Semaphor firstPositionLock = new Semaphor();
    
    private final static boolean DEBUG = true;
    private final static int INIT_WAIT_SLEEP = 500;
    private static final int WAIT_FOR_CONNECTION_RETRY_INTERVAL = 5000;
    private static final int IO_RESCHEDULE_DELAY = 3000;

    public ShopWorker(ShopController shopController)
    {
        this.shopController = shopController;
    }

    public void init(IHttpRequestor requestor, SingleCPUThread procrastinator)
    {
        this.requestor = requestor;
        this.procrastinator = procrastinator;
    }

    /**
     * Synchronized so that concurrent first calls cannot start two Scheduler threads.
     */
    private synchronized void startThreadIfNecessary()
    {
        if (workerThread == null)
        {
            workerThread = new Thread(new Scheduler(this));
            workerThread.start();
        }
    }

    /**
     * adds the given shop job to the worker scheduling, note that if the job is already part of the list the given enqueueAsHead
     * determines if it is moved to the head of the list or if nothing happens.
     * 
     * @param job
     *            the shop job to add.
     * @param enqueueAsHead
     *            true if the job should processed asap, else its just added to the end of the list if not present.
     */
    protected void addJob(ShopJob job, boolean enqueueAsHead)
    {
        // The thread is started before the lock is taken; its Scheduler only polls for the
        // requestor until init has been called.
        startThreadIfNecessary();
        synchronized (jobs)
        {
            if (jobs.contains(job))
            {
                if (enqueueAsHead)
                {
                    jobs.removeElement(job);
                    jobs.insertElementAt(job, 0);
                }
            }
            else
            {
                // Only newly added jobs are marked as scheduled; a job already queued keeps its
                // state and is at most moved.
                job.setLoadingState(ClientShopConstants.SHOPJOB_SCHEDULED_FOR_PROCESSING);
                if (enqueueAsHead)
                {
                    jobs.insertElementAt(job, 0);
                }
                else
                {
                    jobs.addElement(job);
                }
            }
        }
        // Wakes the Scheduler if it is blocked on an empty queue.
        waitSemaphor.notifyAllS();
    }

    /**
     * adds the given jobs to the worker scheduling in their given order, note that if a job is already part of the list the given
     * enqueueAsHead determines if it is moved to the head of the list or if nothing happens.
     * 
     * @param nuJobs
     *            the new jobs to schedule.
     * @param enqueueAsHead
     *            true if should be insterted at the head, else at the bottom.
     */
    protected void addJobs(ShopJob[] nuJobs, boolean enqueueAsHead)
    {
        startThreadIfNecessary();
        synchronized (jobs)
        {
            ShopJob currentNewJob;
            for (int i = 0; i < nuJobs.length; i++)
            {
                currentNewJob = nuJobs[i];
                if (jobs.contains(currentNewJob))
                {
                    if (enqueueAsHead)
                    {
                        jobs.removeElement(currentNewJob);
                        jobs.insertElementAt(currentNewJob, i);
                    }
                }
                else
                {
                    // Slot i is used for head insertion so that the array keeps its order at the
                    // front; with queue [x] and array [a, b], a goes to index 0 and b to index 1,
                    // giving [a, b, x].
                    nuJobs[i].setLoadingState(ClientShopConstants.SHOPJOB_SCHEDULED_FOR_PROCESSING);
                    if (enqueueAsHead)
                    {
                        jobs.insertElementAt(currentNewJob, i);
                    }
                    else
                    {
                        jobs.addElement(nuJobs[i]);
                    }
                }
            }
        }
        waitSemaphor.notifyAllS();
    }

    public void shutDown()
    {
        // The flag is set before the wake-ups so that every loop that wakes up sees it and exits.
        shutdown = true;
        waitSemaphor.notifyAllS();
        if (workerThread != null)
        {
            try
            {
                // Interrupting breaks the Scheduler out of its sleep or wait calls.
                workerThread.interrupt();
            }
            catch (IllegalThreadStateException e2)
            {
            }
            workerThread = null;
        }
        procrastinator = null;
    }

    /**
     * Appends the queued jobs in reverse queue order, then the delayed jobs in reverse, then the
     * job in progress. Locking jobs first and procrastinatedJobs inside it matches the order
     * Procrastinator uses.
     */
    public void getAllJobs(Vector collector)
    {
        synchronized (jobs)
        {
            for (int i = jobs.size() - 1; i >= 0; i--)
            {
                collector.addElement(jobs.elementAt(i));
            }
            synchronized (procrastinatedJobs)
            {
                for (int i = procrastinatedJobs.size() - 1; i >= 0; i--)
                {
                    collector.addElement(procrastinatedJobs.elementAt(i));
                }
            }
            // currentJob is read once into a local so that the null check and the add see the same
            // value.
            ShopJob currentJobCopy = currentJob;
            if (currentJobCopy != null)
            {
                collector.addElement(currentJobCopy);
            }
        }
    }

    /**
     * Blocks until the controller reports a position whose X and Y are both non-zero, or until
     * shutdown. While waiting, it registers itself as a location listener, waits for a fix,
     * unregisters and checks again.
     */
    public void waitForFirstPosition()
    {
        PushPluginController ppc = shopController.getPluginController();
        Coord latestPosition;
        while (!shutdown)
        {
            latestPosition = ppc.getLatestPosition();
            // A coordinate of exactly 0 on either axis counts as having no position yet.
            if (latestPosition == null || latestPosition.getX() == 0 || latestPosition.getY() == 0)
            {
                ppc.addInternalLocationListener(this);// todo check if its better to put this outside of this method
                synchronized (firstPositionLock)
                {
                    try
                    {
                        firstPositionLock.waitS();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                ppc.removeInternalLocationListener(this);
                CoreLog.w("[ShopWorker] Waiting for first position! rescheduled.");
                continue;
            }
            return;
        }
    }

    /**
     * Parks the job so that getAllJobs still reports it, then schedules its return to the queue
     * after the given milliseconds. If shutDown has cleared the procrastinator, the job stays
     * parked.
     */
    public void rescheduleWithDelay(ShopJob currentJob, int ioRescheduleDelay)
    {
        synchronized (procrastinatedJobs)
        {
            procrastinatedJobs.add(currentJob);
        }
        // Local copy, because shutDown may null the field at any moment.
        SingleCPUThread procrastinatorCopy = procrastinator;
        if (procrastinatorCopy != null)
        {
            procrastinatorCopy.executeLater(new Procrastinator(currentJob), ioRescheduleDelay);
        }
    }

    private class Scheduler implements Runnable
    {
        private final ShopWorker shopWorker;

        public Scheduler(ShopWorker shopWorker)
        {
            this.shopWorker = shopWorker;

        }

        /**
         * Main loop: wait for the requestor, then repeatedly wait for work, a position and a
         * network, take the head job, fetch its URL and hand the result to the job.
         */
        public void run()
        {
            PushPluginController ppc = shopController.getPluginController();
            // TODO check if this is bad because we block the thread infinitely if we dont get a requestor init!
            while (!shutdown && requestor == null)
            {
                try
                {
                    Thread.sleep(INIT_WAIT_SLEEP);
                }
                catch (InterruptedException e)
                {
                }
            }
            while (!shutdown)
            {
                // The size is checked without the lock; the re-check inside the synchronized block
                // below decides whether a job is really taken.
                if (jobs.size() <= 0)
                {
                    try
                    {
                        waitSemaphor.waitS();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                waitForFirstPosition();
                // Retries every WAIT_FOR_CONNECTION_RETRY_INTERVAL ms until the network is back or
                // shutdown is requested.
                while (!shutdown && !ppc.isNetworkAvailable())
                {
                    try
                    {
                        Thread.sleep(WAIT_FOR_CONNECTION_RETRY_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (shutdown)
                {
                    continue;
                }
                synchronized (jobs)
                {
                    if (shutdown || jobs.size() <= 0)
                    {
                        continue;
                    }
                    currentJob = (ShopJob) jobs.elementAt(0);
                    jobs.removeElementAt(0);
                }
                // A job that refuses to load is dropped without being requeued.
                if (!currentJob.tryLoadingNow())
                {
                    currentJob = null;
                    continue;
                }
                String jobUrl = currentJob.getBasicUrl();
                try
                {
                    jobUrl = currentJob.createProcessUrl();
                    // An empty or null URL is turned into an IOException so that it takes the
                    // delayed-retry path.
                    if (jobUrl == null || jobUrl.equals(""))
                    {
                        throw new IOException("[ShopWorker] Creation of url for job " + currentJob + " failed.");
                    }
                    JSONObject update = loadJob(jobUrl);
                    // With a stale nonce, the job is appended to the tail right away with no
                    // delay, behind any other pending jobs.
                    if (ppc.getNonceProvider().checkForInvalidNonce(update))
                    {
                        if (CoreLog.canLogW())
                        {
                            CoreLog.w("[ShopWorker] Invalid nonce, rescheduling job.");
                        }
                        synchronized (jobs)
                        {
                            jobs.addElement(currentJob);
                            currentJob = null;
                        }
                        continue;
                    }
                    currentJob.process(shopWorker, update);
                    CoreLog.w("[ShopWorker] :) job done: " + currentJob);
                    currentJob = null;
                }
                catch (IOException ioe)
                {
                    CoreLog.log(ILogger.WARNING, "[ShopWorker] IOException during loading of " + jobUrl
                            + ": " + ioe.getMessage() + ". rescheduling with delay.");
                    // Both failure kinds retry after IO_RESCHEDULE_DELAY (3000 ms) through the
                    // procrastinator.
                    rescheduleWithDelay(currentJob, IO_RESCHEDULE_DELAY);
                    currentJob = null;
                }
                catch (JSONException je)
                {
                    if (CoreLog.canLogW())
                    {
                        CoreLog.w("[ShopWorker] JSONException during loading of " + jobUrl
                                + ": " + je.getMessage() + ". rescheduled.");
                    }
                    rescheduleWithDelay(currentJob, IO_RESCHEDULE_DELAY);
                    currentJob = null;
                }
            }
        }

        /**
         * Runs a GET and joins the returned string array with no separators before parsing it as
         * one JSON object. A null response is reported as an IOException so that the caller
         * retries the job.
         */
        private JSONObject loadJob(String url) throws IOException, JSONException
        {
            String[] response = requestor.httpRequestGET(url);
            if (response == null)
            {
                throw new IOException("[ShopWorker] response was null. Interpreted as IOException.");
            }
            StringBuffer concatinator = new StringBuffer();
            for (int i = 0; i < response.length; i++)
            {
                concatinator.append(response[i]);
            }
            return new JSONObject(concatinator.toString());
        }
    }

    /**
     * Delayed task that returns a parked job to the tail of the queue and wakes the Scheduler.
     */
    private class Procrastinator implements Runnable
    {
        private final ShopJob job;

        public Procrastinator(ShopJob job)
        {
            this.job = job;
        }

        public void run()
        {
            if (CoreLog.canLogV())
            {
                CoreLog.v("[ShopWorker]");
            }
            // The job is added to jobs before it leaves procrastinatedJobs, both under the jobs
            // lock, so getAllJobs never sees the job in neither list.
            synchronized (jobs)
            {
                jobs.add(job);
                synchronized (procrastinatedJobs)
                {
                    procrastinatedJobs.remove(job);
                }
            }
            waitSemaphor.notifyAllS();
        }
    }

    /**
     * Any fix releases waitForFirstPosition, which then checks the latest position itself.
     */
    public void newPositionFix(PositionUpdate pu)
    {
        firstPositionLock.notifyAllS();
    }
}
