/*
 * Lets outside code push a position into the pipeline: setManualWGS84Position builds a valid WGS84
 * update, stamps it with the current time, marks it manual or unspecified, and hands it to the
 * inherited newPositionFix. There is no periodic task, no sleeping state and the start/stop hooks
 * are empty, so fixes appear only when that method is called. Any listener that is set is wrapped
 * in a NewPositionFixInvoker together with the executor passed to the constructor.
 */
package com.valtevo.trax.client.positiontrack.external;

import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.client.saps.PositioningConstants;
import com.valtevo.trax.client.threadpool.NewPositionFixInvoker;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Date;

public class ExternalPositionProvider extends GenericPositionProvider {

	private ThreadExecutor singleThread;

	public ExternalPositionProvider(ThreadExecutor singleThreadExecutor) {
		this.singleThread = singleThreadExecutor;
	}

	/**
	 * Latitude and longitude fill the coordinate in that order, and z becomes its third component;
	 * none of the values is range-checked.
	 */
	public void setManualWGS84Position(double lat, double lng, float z) {
		Coord pos = new Coord(lat, lng, z);
		PositionUpdate pu = new PositionUpdate();
		pu.setValid(true);
		pu.setCoordinateReferenceSystemId(WGS84.getInstance().getId());
		pu.setPosition(pos);
		pu.setPositioningMethod(PositionUpdate.METHOD_MANUAL_OR_UNSPECIFIED);
		pu.setTime(new Date());
		newPositionFix(pu);
	}

	@Override
	protected void doStopTrying() {
		// deactivate here if needed
	}

	@Override
	protected void doStartTrying() {
		// activate here if needed
	}

	@Override
	public Runnable getPeriodicTask() {
		return null;
	}

	@Override
	public int getPeriodicity() {
		return 0;
	}

	@Override
	public void sleep(int maxDistance, long maxTime) {	}

	@Override
	public void wakeup() {	}

	@Override
	public boolean isSleeping() {
		return false;
	}

	@Override
	public byte getType() {
		return PositioningConstants.POS_SRC_MANUAL_OR_UNSPECIFIED;
	}
	@Override
	public void setPositionListener(PositionListener pl) {
		super.setPositionListener(new NewPositionFixInvoker(pl, singleThread));
	}

}
