/*
 * Receives position fixes, keeps the latest valid one and checks each fix against the registered
 * position update jobs, sending a PositionUpdateResponse to the owning app when a job reports an
 * update. Jobs are stored under a string key that an IDMapper derives from the pair of handle id
 * and request id, and that pair is looked up again to find where to send the answer. After a fix,
 * the smallest distance and time any job needs before its next update go to the efficiency
 * control, which must be set with setEfficiencyControl before fixes, observations or next-fix
 * registrations arrive.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.client.positiontrack.PositionProviderEfficiencyControl;
import com.valtevo.trax.client.threadpool.PositionListenerInvoker;
import com.valtevo.trax.shared.coordref.Angle;
import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.ids.BunchOfIds;
import com.valtevo.trax.shared.ids.IDMapper;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.positiontrack.PositionUpdateJob;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.HandleManager;
import com.valtevo.trax.shared.saps.SynchronousRequest;
import com.valtevo.trax.shared.saps.SynchronousResponse;
import com.valtevo.trax.shared.saps.TraXHandle;
import com.valtevo.trax.shared.saps.asynch.PositionUpdateRequest;
import com.valtevo.trax.shared.saps.asynch.PositionUpdateResponse;
import com.valtevo.trax.shared.saps.synch.PollingResponse;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.Semaphor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PositionMonitor implements IPositionMonitor, PositionListener {
    
    private static final int MAX_INACCURACY_THAT_AVOIDS_CHASING_JOBS = 200;
    
    private HandleManager hm;
	private PositionProviderEfficiencyControl efficiencyControl;
	/**
	 * Maps the mapper's key for each handle id and request id pair to that request's
	 * PositionUpdateJob; getCurrentJobs returns this table itself, so callers see its live
	 * contents.
	 */
	private Hashtable jobs = new Hashtable();
	private IDMapper idmapper = new IDMapper();
	private Semaphor lock = new Semaphor();
	/**
	 * Set once, from the first valid fix, and never cleared; a non-null value ends waitForFirstFix
	 * and makes addPositionListener replay the latest update.
	 */
	private Coord firstFix = null;
	/**
	 * Counts every addObservation call and is not decremented by removals, so countAdded can
	 * exceed countPendingJobs.
	 */
	private int added=0;
	private Vector positionListeners = new Vector();
    /**
     * Listeners from registerForNextFix; each receives only the next fix, after which the vector
     * is emptied.
     */
    private Vector waitingForNextFix = new Vector();
	/**
	 * Together with minTime, the smallest distance and time any job needs before its next update
	 * since the last resetMins; triggerSingleJob only lowers them and communicateMins hands them
	 * to the efficiency control.
	 */
	private int minDistance = Integer.MAX_VALUE / 2; // avoiding overflow
	private long minTime = Integer.MAX_VALUE;
	/**
	 * One-element array holding the latest valid fix, handed as a whole to PollingResponse by
	 * synchRequest; it starts with a placeholder that the constructor marks invalid.
	 */
	private PositionUpdate[] lastUpdate = new PositionUpdate[] {new PositionUpdate()};
	private SingleCPUThread singleCPUThread;
	
    public PositionMonitor(HandleManager hm, SingleCPUThread singleCPUThread) {
    	// An invalid placeholder makes getCurrentFix return null, calcHeading skip it and
    	// addObservation fall back to the efficiency control's last known position until a real
    	// fix arrives.
    	lastUpdate[0].setValid(false);
        this.hm = hm;
        this.singleCPUThread = singleCPUThread;
    }

    public void addPositionListener(PositionListener pl) {
        positionListeners.addElement(pl);
        // A listener added after the first fix gets the latest update at once instead of waiting
        // for the next fix.
        if (firstFix != null) {
        	pl.newPositionFix(lastUpdate[0]);
        }
    }
    
    /**
     * @return the currently registered jobs
     */
	public Hashtable getCurrentJobs() {
		return jobs;
	}
    
    private static void calcHeading(PositionUpdate oldPU, PositionUpdate newPU) {
    	if ((oldPU == null) || (!oldPU.isValid())) {
    		return;
    	}
    	if ((newPU == null) || (!newPU.isValid())) {
    		return;
    	}
    	// The heading is the angle of the step from the previous position to the new one,
    	// normalized to a positive angle and converted to degrees; only the new update is changed.
    	double heading = Angle.toDegrees(Angle.normalizePositive(Angle.angle(oldPU.getPosition(), newPU.getPosition())));
		PositionUpdateFieldManager.setHeading(newPU, heading);
	}

    public void newPositionFix(PositionUpdate up) {
    	// Invalid fixes are neither stored nor checked against jobs, so lastUpdate only ever holds
    	// valid updates after the placeholder.
    	if (!up.isValid()) return;
    	
    	IntField accuracy = PositionUpdateFieldManager.getConfidenceMeters(up);
    	int acc = ((accuracy == null)? 0 : accuracy.getValue());
    	
    	PositionUpdate lu = lastUpdate[0];
    	// The heading must be computed before lastUpdate is overwritten, since it needs the
    	// previous fix; the first fix gets no heading because the placeholder is invalid.
    	calcHeading(lu, up);
		lastUpdate[0] = up;
		
    	if (firstFix == null) {
    		firstFix = up.getPosition();
    		// Releases every thread blocked in waitForFirstFix.
    		lock.notifyAllS();
    		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
    			TraXLog.log(
    				4,
    				"[PositionMonitor] First position fix received: " +
    				up.getPosition().getX() + "/" + up.getPosition().getY()
    			);
    		}
    	} else {
    		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
    			TraXLog.log(
    				4,
    				"[PositionMonitor] New position fix received: " + 
    				up.getPosition().getX() + "/" + up.getPosition().getY() +
    				" is checked against " + jobs.size() + " jobs."
    			);
    		}
    	}
    	
    	boolean triggered = false;
    	// The minima are reset so they reflect only the jobs checked against this fix; with no
    	// jobs the efficiency control receives Integer.MAX_VALUE / 2 and Integer.MAX_VALUE.
    	resetMins();

    	{
            Enumeration enux = jobs.keys();
            while (enux.hasMoreElements()) {
                String jobKey = (String)enux.nextElement();
                	PositionUpdateJob j = (PositionUpdateJob)jobs.get(jobKey);
            		// Every job is checked even after one has triggered, because each must still
            		// contribute its minimum distance and time.
            		boolean t = triggerSingleJob(j, jobKey, up);
            		if (!triggered) triggered = t;
            }        		
    	}
    	
    	// One-shot listeners are notified first and then all dropped, so a later fix reaches them
    	// only if they register again.
    	notifyAboutFix(up, waitingForNextFix);
        waitingForNextFix.removeAllElements();
    	
    	notifyAboutFix(up, positionListeners);
    	
    	// Runs only after all jobs were checked, so the sleep hint is the minimum over all of
    	// them.
    	communicateMins();
        if (triggered) {
        	if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
        		TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[PositionMonitor] Position fix triggered an update: " + up.getPosition());
        	}
        }
    }
    
    private void resetMins() {
		minDistance = Integer.MAX_VALUE / 2;
		minTime = Integer.MAX_VALUE;
	}

	private void communicateMins() {
		efficiencyControl.sleep(minDistance, minTime);			
	}

	private boolean triggerSingleJob(PositionUpdateJob j, String jobKey, PositionUpdate up) {
		boolean triggered = false;
		// A non-null result is the update the job wants reported; the handle id and request id
		// recovered from the job key route it to the app, and nothing is sent when the mapping,
		// the handle or its app is gone.
		PositionUpdate toReport = j.triggersUpdate(up);
		if (toReport != null) {
			BunchOfIds bunch = idmapper.reverseLookup(jobKey);
			if (bunch != null) {
				TraXHandle handle = hm.lookupHandle(bunch.ids[0]);
				if ((handle != null) && (handle.getApp() != null)) {
					handle.getApp().update(
							bunch.ids[1], 
							new PositionUpdateResponse(toReport)
					);
					triggered = true;
				}
			}
		}
    // Runs whether or not the job triggered and can only lower the shared minima; jobs needing 50
    // m and 120 m leave minDistance at 50.
    int myMinDistance = j.getMinDistanceToNextUpdate(
				CoordinateReferenceSystem.getInstanceById(up.getCoordinateReferenceSystemId()), 
				up.getPosition()
		);
		long myMinTime = j.getMinMillisToNextUpdate();
		if (myMinDistance < minDistance) minDistance = myMinDistance;
		if (myMinTime     < minTime    ) minTime     = myMinTime; 
		return triggered;
	}

	private void notifyAboutFix(PositionUpdate up, Vector positionListeners) {
		// The size is read once, so listeners appended during this loop are not called until the
		// next fix.
		final int l = positionListeners.size();
        for (int i = 0; i < l; i++) {
        	PositionListener pl = (PositionListener)positionListeners.elementAt(i);
        	pl.newPositionFix(up);						
		}
	}
    
    public Coord waitForFirstFix() {
        try {
        	// firstFix is re-checked after each wake-up, so the method returns only once a first
        	// fix exists or the wait is interrupted.
        	while (firstFix == null) {
        		lock.waitS();
        	}
        } catch (InterruptedException ie) {
        	TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[PositionMonitor] waiting for position fix interrupted", ie);
        }
        // Returns the most recent fix rather than firstFix; after an interrupt before any fix,
        // this is the position of the invalid placeholder.
        return lastUpdate[0].getPosition();
    }    

    public void removeAll(String handleId) {
    	// Clears only the jobs of handleId, together with their idmapper entries.
    	Vector pairs = new Vector();
    	// Pairs whose handle id equals handleId are collected first and removed only after the
    	// enumeration of the job keys has finished.
    	Enumeration enux = jobs.keys();
    	while (enux.hasMoreElements()) {
    		BunchOfIds bunch = idmapper.reverseLookup((String)enux.nextElement());
    		if ((bunch != null) && handleId.equals(bunch.ids[0])) {
    			pairs.addElement(bunch);
    		}
    	}
    	for (int i = 0; i < pairs.size(); i++) {
    		// removeString drops the pair from the mapper and yields its key, which is then
    		// removed from jobs.
    		jobs.remove(idmapper.removeString((BunchOfIds)pairs.elementAt(i)));
    	}
    }
    
    public void addObservation(AsynchronousRequest req) {
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
			TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[PositionMonitor] addObservation: " + req);		      
		}    	
		BunchOfIds bunch = new BunchOfIds(new String[] {req.getHandleId(), req.getId()});
	    String jobKey = idmapper.lookupString(bunch);
		// The request must be a PositionUpdateRequest, or this cast throws.
		PositionUpdateJob pur = ((PositionUpdateRequest)req).getJob();
		jobs.put(jobKey, pur);
		// A sleeping provider is only woken, leaving the new job for the next fix; an awake one
		// has the job checked now against the latest fix, or the efficiency control's last known
		// position when no valid fix exists.
		if (efficiencyControl.isSleeping()) {
			efficiencyControl.wakeup();
		} else {
			PositionUpdate pu = lastUpdate[0];
			if ((pu == null) || !pu.isValid()) {
				pu = efficiencyControl.getLastKnownPosition();
			}
			if ((pu != null) && pu.isValid()) {
				triggerSingleJob(pur, jobKey, pu);
				// The minima are not reset here, so the new job's values combine with those kept
				// from the last fix: a stored 300 m and a new job needing 80 m give a sleep
				// distance of 80 m.
				communicateMins();
			}
		}
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
			TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[PositionMonitor] new PositionUpdateJob Added: " + pur + ", now " + jobs.size() + " in total");
		}
		added ++;
    }
    
    public void removeObservation(String handleId, String jobId) {
        BunchOfIds pair = new BunchOfIds(new String[] {handleId, jobId});
        // A pair the mapper doesn't know is ignored.
        if (idmapper.containsString(pair)) {
        	String jobKey = idmapper.removeString(pair);
        	jobs.remove(jobKey);
        }
    }
    
    public SynchronousResponse synchRequest(String handleId, SynchronousRequest req) {
    	// Ignores handleId and the request and answers with the latest-update array.
    	return new PollingResponse(lastUpdate);
    }

	public int countAdded() {
		return added;
	}

	public int countPendingJobs() {
		return jobs.size();
	}

	public void setEfficiencyControl(PositionProviderEfficiencyControl efficiencyControl) {
		this.efficiencyControl = efficiencyControl;
	}

    /**
     * register to get a next update as fast as possible
     * @param maxWaitForHotMillis max millis to wait for a said update
     */
	public void registerForNextFix(int maxWaitForHotMillis, PositionListener listener) {
		// Wakes the provider so a fresh fix can arrive; that fix also reaches the listener through
		// waitingForNextFix.
		efficiencyControl.wakeup();
		waitingForNextFix.addElement(listener);
		// Schedules a PositionListenerInvoker delayed by maxWaitForHotMillis; lastUpdate[0] is
		// read at registration, not when the task runs.
		singleCPUThread.executeLater(new PositionListenerInvoker(listener, lastUpdate[0]), maxWaitForHotMillis);
	}

    public PositionUpdate getCurrentFix(int maxHotAgeMillis) {
        // pu is never null here: it starts as the placeholder and newPositionFix only stores
        // updates that passed isValid.
        PositionUpdate pu = lastUpdate[0];
        // Whether the provider is awake or sleeps, a valid fix taken 10000 ms ago is returned for
        // maxHotAgeMillis 10000 but not for 5000.
        if (
            pu.isValid() && (System.currentTimeMillis() - pu.getTime().getTime() <= maxHotAgeMillis)
        ) {
            return pu;
        }
        return null;
    }
}
