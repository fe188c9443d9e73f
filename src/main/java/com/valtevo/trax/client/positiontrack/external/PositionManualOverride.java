package com.valtevo.trax.client.positiontrack.external;

import com.valtevo.trax.client.positiontrack.IPositionFilter;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Date;

/**
 * Sits between a position source and the next listener: in manual mode it reports the stored
 * manual position instead of incoming fixes, which are still remembered for later.
 */
public class PositionManualOverride implements IPositionFilter {

	private PositionUpdate lastManualPU;

	//this can be a position fix from the live gps provider or one coming from devices, etc.
	//the important aspect is that is is "paused" in case the user has manually overriden
	//his position
	private PositionUpdate lastPUFromPipeline;

	private boolean inManualMode;

	private PositionListener nextInPipeline;

	//this is a listener, which can be attached to the live position stream
	//and to the manual position stream at the same time
	private PositionListener forkPositionListener;

	private ThreadExecutor singleCPUThread;
	private Runnable nextInPipelineInvoker = new Runnable() {
		@Override
		public void run() {
			notifyNextInPipeline();
		}
	};



	public PositionManualOverride() {
		super();

		// Default manual position built from a default Coord, valid, with 0 m confidence; it is
		// what gets reported if manual mode is switched on before setManualPosition.
		this.lastManualPU = new PositionUpdate();
		this.lastManualPU.setPosition(new Coord());
		this.lastManualPU.setTime(new Date(System.currentTimeMillis()));
		this.lastManualPU.setCoordinateReferenceSystemId((byte) 1);
		this.lastManualPU.setPositioningMethod(PositionUpdate.METHOD_MANUAL_OR_UNSPECIFIED);
		this.lastManualPU.setValid(true);
		PositionUpdateFieldManager.setConfidenceMeters(this.lastManualPU,0);
	}

	public void init(ThreadExecutor singleCPUThread){
		this.singleCPUThread = singleCPUThread;

	}


	/******************************************************************
	 * This method is called by the Live position fixing tracker typically
	 * running at its own pace. The fix is remembered and passed on; while
	 * the user has overriden the position, the manual position is reported instead
	 */
	@Override
	public void newPositionFix(PositionUpdate pu) {

		// A null position throws here. Only fixes with non-zero lat or lon are kept; exactly (0,0)
		// is dropped silently. Notification runs on the caller's thread, and in manual mode it
		// re-sends the manual position rather than this fix.
		Coord position = pu.getPosition();
		//	filter out invalid updates...
		if(position.getLat() != 0 || position.getLon()!=0){
			//this is a valid position, remember it
			this.lastPUFromPipeline = pu.clonePositionUpdate();
			//immediately enforce the new position update, as it is valid
			this.notifyNextInPipeline();
		}

	}



	/**********************************************************************
	 * This is the gate to the outside opening/closing the manual position
	 * lock
	 *********************************************************************/
	public void setManualMode(boolean manualMode){
		// Computed before the assignment so only a real transition triggers a report; repeating
		// the same value sends nothing.
		boolean changed = this.inManualMode != manualMode;
		this.inManualMode = manualMode;
		if(changed){
			notifyNextInPipelineAsynch();
		}
	}



	/******************************************************************
	 * In case the manually locked position is changed, update it properly
	 */
	public void notifyNextInPipelineAsynch(){
		// Before init no executor is set, and asynchronous notifications are dropped without
		// error.
		if(this.singleCPUThread!=null){
			this.singleCPUThread.execute(this.nextInPipelineInvoker);
		}

	}

	private void notifyNextInPipeline(){
		// Each listener field is read once so the null check and the call use the same reference
		// even if a setter runs meanwhile.
		PositionListener nextCopy = nextInPipeline;
		//this is the listener which can be attached to the manually
		//forced as well as to the "live" stream
		PositionListener forkCopy = forkPositionListener;
		// Both listeners receive the same PositionUpdate instance.
		if(this.inManualMode){
			//the manual override moved, so propagate this on
			if(nextCopy!=null){
				nextCopy.newPositionFix(this.lastManualPU);
			}
			if(forkCopy!=null){
				forkCopy.newPositionFix(this.lastManualPU);
			}
		}else{
			//we aren't in manual mode but (typically through a live position)
			//just enforce what is left in the "rest-stash"
			if(this.lastPUFromPipeline != null && this.lastPUFromPipeline.getPosition()!=null){
				if(nextCopy!=null){
					nextCopy.newPositionFix(this.lastPUFromPipeline);
				}
				if(forkCopy!=null){
					forkCopy.newPositionFix(this.lastPUFromPipeline);
				}
			}
		}

	}



	/**************************************************************
	 *
	 * In case you want to fork the output position updates (live or manual,
	 * depending on the mode) to some listener, do it with this method
	 */
	public void setForkPositionListener(PositionListener nuForkPositionListener){
		this.forkPositionListener = nuForkPositionListener;
	}


	/**
	 * Replaces the manual PositionUpdate with a clone instead of changing it, so an instance
	 * already handed out keeps its old values. Reported asynchronously even outside manual mode,
	 * where the last pipeline fix is re-sent instead.
	 */
	public void setManualPosition(Coord nuPosition){

		//create new instances to avoid synchronisation issues
		this.lastManualPU = this.lastManualPU.clonePositionUpdate();
		this.lastManualPU.setTime(new Date(System.currentTimeMillis()));
		this.lastManualPU.setPosition(new Coord(nuPosition));
		this.notifyNextInPipelineAsynch();
	}



	@Override
	public void setNextInPipeline(PositionListener nextInPipeline) {
		this.nextInPipeline = nextInPipeline;
	}

	public boolean isInManualMode() {
		return inManualMode;
	}

	public PositionUpdate getLatestRealPositionUpdate() {
		// Null until a fix with a non-zero coordinate has arrived.
		return lastPUFromPipeline==null?null:this.lastPUFromPipeline;
	}

	public PositionUpdate getLatestManualPosition() {
		return lastManualPU;
	}

	public PositionUpdate getLatestPositionUpdate() {
		// Outside manual mode this is null until a valid pipeline fix has arrived.
		return this.inManualMode?this.lastManualPU:this.lastPUFromPipeline;
	}

	public void reReportPosition(){
		// Notifies synchronously on the caller's thread, unlike notifyNextInPipelineAsynch.
		this.notifyNextInPipeline();
	}
}
