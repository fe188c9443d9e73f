/*
 * Fetches strings by integer ID from a server over HTTP and keeps them in an in-memory table,
 * evicting the least recently read entry once the table passes MAX_CACHED_STRINGS. getString
 * answers from the table, or returns null and queues one Job per ID whose waiters get
 * handleStringLoaded when that pull succeeds. Jobs queued before init only wait; init hands agents
 * to the SingleCPUThread, and afterwards each new Job schedules one pooled or new StringPullAgent.
 * An agent takes a queued job, waits while offline, parses the JSON reply, then caches and
 * notifies; an IOException requeues the job, while a JSON error or unsuccessful reply marks the ID
 * failed so later requests for it are dropped. Each Hashtable and Vector is guarded by
 * synchronized blocks on itself.
 */
package com.valtevo.me.client_modules.shared.string_cache;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringCache;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringWaiter;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pulls strings from the server on demand and caches them in RAM.
 */
public class StringCache implements IStringCache {
  
  /**
   * Eviction threshold: once the table holds more than this many entries, trimCacheIfNecessary
   * removes the least recently read one.
   */
  private static final int MAX_CACHED_STRINGS = 50;
  
  /**
   * Caps how many idle agents repoolMe keeps for reuse; getOrCreateAgent creates new ones whenever
   * the pool is empty.
   */
  private static final int MAX_PULLER_POOL_SIZE = 4;
  
  private final PushPluginController ppc;
  
  /**
   * Delay passed to executeLater before an agent retries, both while the network is unavailable
   * and after an IOException.
   */
  public static final int NO_CONNECTION_WAIT_DELAY = 10000;
  
  /**
   * Until init sets this, getString skips the table and queueJob stores jobs without scheduling an
   * agent.
   */
  private boolean initiated = false;
  
  private IHttpRequestor httpRequestor;
  
  private SingleCPUThread executionThread;
  
  private Hashtable cachedStrings = new Hashtable();
  
  /**
   * Holds at most one Job per ID, so a second request for an ID already queued joins that Job as a
   * waiter instead of causing a second pull.
   */
  private Hashtable jobQueue = new Hashtable();
  
  /**
   * Used as a set of IDs whose pull got an unsuccessful reply or unparsable JSON; nothing in this
   * class removes them.
   */
  private Hashtable failedBuffer = new Hashtable();
  
  private Vector pullerPool = new Vector();
  
  public StringCache(PushPluginController ppc) {
    this.ppc = ppc;
  }
  
  @Override
  public String getString(int ID, IStringWaiter optionalWaiter) {
    String s = null;
    
    Integer boxedID = new Integer(ID);
    
    if (!this.initiated) {
      this.queueJob(boxedID, optionalWaiter);
      
    } else {
      // The lookup and queueJob run under the same lock the agent takes to insert, so the table
      // cannot change between the miss and the queuing.
      synchronized (this.cachedStrings) {
        if (this.cachedStrings.containsKey(boxedID)) {
          CachedString ret = (CachedString) this.cachedStrings.get(boxedID);
          // Reading refreshes the timestamp that trimCacheIfNecessary compares, so frequently read
          // strings stay cached.
          ret.lastAccessTime = System.currentTimeMillis();
          
          s = ret.getString();
          
        } else {
          this.queueJob(boxedID, optionalWaiter);
          
        }
      }
    }
    
    // Null means not loaded yet; a waiter passed in is called back later unless the ID is marked
    // failed.
    return s;
  }
  
  private void queueJob(Integer boxedID, IStringWaiter optionalWaiter) {
    synchronized (this.failedBuffer) {
      // A failed ID is dropped before the waiter is registered, so that waiter is never called
      // back for it.
      if (this.failedBuffer.containsKey(boxedID)) {
        
        if (CoreLog.canLogV()) {
          CoreLog.v("[StringCache] Aborted request for failed ID: " + boxedID.intValue());
        }
        
        return;
      }
    }
    
    synchronized (this.jobQueue) {
      if (this.jobQueue.containsKey(boxedID)) {
        if (optionalWaiter != null) {
          ((Job) this.jobQueue.get(boxedID)).addWaiter(optionalWaiter);
        }
        
      } else {
        this.jobQueue.put(boxedID, new Job(boxedID, optionalWaiter));
        
        if (this.initiated) {
          this.executionThread.execute(this.getOrCreateAgent());
        }
      }
    }
  }
  
  public void init(final IStorageHandler storageHandler, final IHttpRequestor httpRequestor,
      SingleCPUThread thread) {
    this.httpRequestor = httpRequestor;
    this.executionThread = thread;
    
    synchronized (this.jobQueue) {
      // The loop runs size + 1 times, so with 3 queued jobs it schedules 4 agents; an agent that
      // finds the queue empty just returns.
      for (int i = this.jobQueue.size(); i >= 0; i--) {
        this.executionThread.execute(this.getOrCreateAgent());
      }
    }
    
    // Set only after the initial agents are scheduled; jobs queued from here on schedule their own
    // agent.
    this.initiated = true;
  }
  
  private Runnable getOrCreateAgent() {
    synchronized (this.pullerPool) {
      StringPullAgent ret;
      if (this.pullerPool.isEmpty()) {
        ret = new StringPullAgent();
        
      } else {
        ret = (StringPullAgent) this.pullerPool.lastElement();
        this.pullerPool.removeElementAt(this.pullerPool.size() - 1);
      }
      
      return ret;
    }
  }
  
  public void trimCacheIfNecessary() {
    // The size test runs before taking the lock, and each call removes at most one entry: with 51
    // entries it evicts the oldest and leaves 50.
    if (this.cachedStrings.size() > MAX_CACHED_STRINGS && cachedStrings.size() > 0) {
      synchronized (this.cachedStrings) {
        Enumeration elements = this.cachedStrings.elements();
        // Linear scan for the smallest lastAccessTime; on a tie the entry seen first is kept.
        CachedString currentOldest = (CachedString) elements.nextElement();
        long oldestTime = currentOldest.getLastAccessTime();
        while (elements.hasMoreElements()) {
          final CachedString current = (CachedString) elements.nextElement();
          long tmp = current.getLastAccessTime();
          if (tmp < oldestTime) {
            currentOldest = current;
            oldestTime = tmp;
          }
        }
        
        this.cachedStrings.remove(new Integer(currentOldest.getID()));
        
        if (CoreLog.canLogV()) CoreLog.v("[StringCache] trimmed away string "
            + currentOldest.getString());
      }
    }
  }
  
  private class StringPullAgent implements Runnable {
    
    @Override
    public void run() {
      
      if (CoreLog.canLogV()) {
        CoreLog.v("[StringCache] run!");
      }
      
      // While offline the agent reschedules itself without taking a job, so queued jobs stay
      // waiting.
      if (this.postponed()) return;
      
      final Job job = this.fetchJob();
      if (job == null) {
        if (CoreLog.canLogV()) {
          CoreLog.v("[StringCache.Agent] Nothing left in the queue. Aborted.");
        }
        // An agent that finds no job is not returned to the pool.
        return;
      }
      
      if (CoreLog.canLogV()) {
        CoreLog.v("[StringCache] pulling " + job.pullID + " for " + job.waiter.size() + " waiters.");
      }
      
      this.loadAndCacheString(job);
      this.repoolMe();
      
      // After an IOException the requeued Job shares this same waiter Vector, so clearing only
      // this field leaves those waiters intact.
      job.waiter = null;
    }
    
    private Job fetchJob() {
      synchronized (jobQueue) {
        
        final Job job;
        if (jobQueue.size() < 1) {
          job = null;
        } else {
          // The job is removed while it is pulled, so a request for the same ID arriving meanwhile
          // creates a fresh Job; Hashtable key order also means jobs are not taken
          // first-in-first-out.
          final Integer currentKey = (Integer) jobQueue.keys().nextElement();
          job = (Job) jobQueue.get(currentKey);
          jobQueue.remove(currentKey);
        }
        
        return job;
      }
    }
    
    private void repoolMe() {
      synchronized (pullerPool) {
        if (pullerPool.size() < MAX_PULLER_POOL_SIZE) {
          pullerPool.addElement(this);
        }
      }
    }
    
    private void loadAndCacheString(Job job) {
      final StringBuffer urlBuilder = new StringBuffer(StringProvider.instance().getURL(
          IStringProvider.URL_PULL_STRING));
      
      // For ID 42 this yields the pull URL followed by ?id=42&language=<code>&traxUsername=<user
      // name>.
      urlBuilder.append("?").append("id").append('=')
          .append(job.pullID.intValue()).append('&').append("language")
          .append('=').append(DefaultOptions.LANGUAGE_CODE).append('&')
          .append("traxUsername").append('=')
          .append(ppc.getUserName());
      
      try {
        String[] serverResponse = httpRequestor.httpRequestGET(urlBuilder.toString());
        
        // This case neither marks the ID failed nor requeues it and calls no waiter, so a later
        // getString queues it again.
        if (serverResponse == null || serverResponse.length < 1) {
          CoreLog.e("[StringCache] Invalid server response for string " + job.pullID.intValue()
              + "! Aborted.");
          
          return;
        }
        
        // The requestor returns the body as an array of pieces; they are joined with no separator
        // before parsing.
        final StringBuffer concatanator = new StringBuffer(serverResponse[0]);
        for (int i = 1; i < serverResponse.length; i++) {
          concatanator.append(serverResponse[i]);
        }
        
        final JSONObject responseJSON = new JSONObject(concatanator.toString());
        
        if (!responseJSON.getBoolean("resp-succ")
            || !responseJSON.has("strng")) {
          if (CoreLog.canLogW()) {
            CoreLog.w("[StringCache] Loading of string " + job.pullID.intValue()
                + " was not successful. Marked as failed.");
          }
          // the response was not successful or we could not find the string inside.
          this.markJobAsFailed(job);
          return;
        }
        
        int jobID = job.pullID.intValue();
        String nuContent = responseJSON.getString("strng");
        
        final CachedString nuCachedString = new CachedString(jobID, nuContent, System
            .currentTimeMillis());
        
        synchronized (cachedStrings) {
          cachedStrings.put(job.pullID, nuCachedString);
        }
        
        if (CoreLog.canLogV()) {
          CoreLog.v("[StringCache] pulling " + job.pullID + " complete: " + nuContent);
        }
        
        synchronized (jobQueue) {
          // Waiters are called from last registered to first while the jobQueue lock is held.
          for (int i = job.waiter.size() - 1; i >= 0; i--) {
            ((IStringWaiter) job.waiter.elementAt(i)).handleStringLoaded(jobID, nuContent);
          }
        }
        trimCacheIfNecessary();
        
      } catch (IOException e) {
        if (CoreLog.canLogW()) {
          CoreLog.w("[StringCache] Loading of string " + job.pullID.intValue()
              + " failed with IOException: " + e.getMessage() + ". Rescheduled.");
          e.printStackTrace();
        }
        synchronized (jobQueue) {
          // If a request for this ID queued a new Job during the pull, the waiters are merged into
          // it; otherwise a Job carrying the same waiter Vector is queued.
          final Job queued = (Job) jobQueue.get(job.pullID);
          if (queued == null) {
            final Job nuJob = new Job(job.pullID, null);
            nuJob.waiter = job.waiter;
            jobQueue.put(job.pullID, nuJob);
          } else {
            for (int i = 0; i < job.waiter.size(); i++) {
              queued.addWaiter((IStringWaiter) job.waiter.elementAt(i));
            }
          }
        }
        // The same agent retries after the delay, taking whatever job fetchJob yields then, not
        // necessarily this one.
        executionThread.executeLater(this, NO_CONNECTION_WAIT_DELAY);
      } catch (JSONException e) {
        if (CoreLog.canLogW()) {
          CoreLog.w("[StringCache] Loading of string " + job.pullID.intValue()
              + " failed with JSONException: " + e.getMessage() + ". Marked as failed.");
          e.printStackTrace();
        }
        
        this.markJobAsFailed(job);
      }
    }
    
    private void markJobAsFailed(Job job) {
      synchronized (failedBuffer) {
        // The ID serves as both key and value because only containsKey is ever checked.
        failedBuffer.put(job.pullID, job.pullID);
      }
    }
    
    private boolean postponed() {
      if (!ppc.isNetworkAvailable()) {
        executionThread.executeLater(this, NO_CONNECTION_WAIT_DELAY);
        return true;
      }
      return false;
    }
    
  }
  
  private static class CachedString {
    
    private final int ID;
    
    private String string;
    
    /**
     * Not final because the enclosing cache writes this field directly on every read.
     */
    private long lastAccessTime;
    
    public CachedString(int ID, String string, long currentTimeMillis) {
      this.ID = ID;
      this.string = string;
      this.lastAccessTime = currentTimeMillis;
    }
    
    public int getID() {
      return this.ID;
    }
    
    public String getString() {
      return this.string;
    }
    
    public long getLastAccessTime() {
      return lastAccessTime;
    }
    
  }
  
  private static class Job {
    
    public Vector waiter = new Vector();
    
    public Integer pullID;
    
    public Job(Integer iD, IStringWaiter optionalWaiter) {
      this.pullID = iD;
      if (optionalWaiter != null) {
        this.waiter.addElement(optionalWaiter);
      }
    }
    
    public void addWaiter(IStringWaiter nuWaiter) {
      // The check uses equals, so a waiter registered twice for the same ID is called only once.
      if (waiter.contains(nuWaiter)) {
        if (CoreLog.canLogV()) CoreLog.v("[StringCache] rejected already registered waiter for "
            + pullID.intValue());
        return;
      }
      
      waiter.addElement(nuWaiter);
    }
    
  }
  
}
