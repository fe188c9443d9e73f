/*
 * Base for simulated positions: each run() asks the subclass for a coordinate through
 * calculatePositionFix. It wraps that coordinate in a WGS84 update stamped with the current time,
 * marked as simulated with a 200 m confidence, and passes it to the inherited newPositionFix. The
 * provider is its own periodic task and reports sleepInterval, 1000 ms by default, as its period;
 * sleep and wakeup do nothing.
 */
package com.valtevo.trax.client.positiontrack.simulator;

import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.client.saps.PositioningConstants;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Date;

public abstract class SimulatedPositionProvider extends GenericPositionProvider implements Runnable {

	private int sleepInterval = 1000;

	@Override
	protected void doStopTrying() {
		//no op
	}

	@Override
	protected void doStartTrying() {
		// Emits one fix as soon as tracking starts instead of waiting for the first period.
		run();
	}

	@Override
	public Runnable getPeriodicTask() {
		return this;
	}

	@Override
	public int getPeriodicity() {
		return this.sleepInterval;
	}

	public void setSleepInterval(int millis){
		this.sleepInterval = millis;
	}

	@Override
	public void sleep(int maxDistance, long maxTime) {
		//no op
	}

	@Override
	public void wakeup() {
		//no op
	}

	@Override
	public boolean isSleeping() {
		return false;
	}

	@Override
	public byte getType() {
		return PositioningConstants.POS_SRC_SIMULATOR;
	}

	@Override
	public void run() {
		Coord trg = calculatePositionFix();
		PositionUpdate nu = new PositionUpdate();
		nu.setCoordinateReferenceSystemId(WGS84.getInstance().getId());
		nu.setPosition(trg);
		nu.setTime(new Date());
		nu.setPositioningMethod(PositionUpdate.METHOD_SIMULATOR);
		PositionUpdateFieldManager.setConfidenceMeters(nu,200);
		newPositionFix(nu);
	}

	protected abstract Coord calculatePositionFix();
}
