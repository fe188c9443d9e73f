/*
 * Fires when a tracked position crosses a zone boundary in a direction the mode allows, and
 * returns a copy of the update tagged as zone entered or zone left. triggersUpdate asks the zone
 * for the point's state and keeps the last nonzero one in curState, so only a change of state can
 * fire. With triggerPolicy 0, alreadyTriggered blocks all firing after the first.
 * getMinDistanceToNextUpdate reads the same state to say how far the target must move before the
 * result could change.
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * Position update trigger handler, which fires when a target enters and/or
 * leaves a given zone
 *
 */
public class ZoneJob implements PositionUpdateJob
{
	/**
	 * Bit masks matched against the curState codes: 1 enter, 2 leave, 3 (1|2) both.
	 */
	public static final byte MODE_ENTER=1, MODE_LEAVE=2, MODE_ENTER_LEAVE=3;
	private GenericZoneTrigger zone;
	private byte curState=0;// 0=not known; 1=in zone; 2=out of zone
	private byte mode=MODE_ENTER_LEAVE;
	private byte triggerPolicy=1; // 0=trigger only once
	private boolean alreadyTriggered=false; // helper for trigger policy one shot
	
	@Override
	public String toString()
	{
		return
				"ZoneJob: mode="+getMode()+
				", state="+curState+
				",triggerPolicy="+getTriggerPolicy()+
				", alreadyTriggered="+alreadyTriggered+
				", zone="+zone;
	}

	public byte getType()
	{
		return Constants.GENERIC_ZONE_BASED;
	}
	
	public void serialize(Serialisor s) throws IOException
	{
		s.writeZoneJob(this);
		s.writeZeroIntLenBytesForNewerVersion();
	}
	
	public void deserialize(Serialisor s) throws IOException
	{
		s.readZoneJob(this);
		s.skipIntLenBytesOfNewerVersion();
	}

	public void v1SkipAware()
	{
	}
	
	public GenericZoneTrigger getZoneTrigger()
	{
		return zone;
	}
	
	public void setZoneTrigger(GenericZoneTrigger zone)
	{
		this.zone=zone;
	}
	
	public void setMode(byte mode)
	{
		this.mode=mode;
	}
	
	public byte getMode()
	{
		return this.mode;
	}
	
	public PositionUpdate triggersUpdate(PositionUpdate update)
	{
		PositionUpdate toReport=null;
		if(!alreadyTriggered || triggerPolicy!=0)
		{
			CoordinateReferenceSystem refs=CoordinateReferenceSystem.getInstanceById(update.getCoordinateReferenceSystemId());
			byte b=zone.test(refs, update.getPosition());
			// A test result of 0 leaves curState untouched, and a repeat of the current state
			// fires nothing.
			if(b!=0 && curState!=b)
			{
				curState=b;
				// Example: mode 2 with new state 1 gives 2&1=0, so entering is only recorded. A
				// later state 2 gives 2&2=2 and fires.
				if((mode&curState)!=0)
				{
					alreadyTriggered=true;
					toReport=update.clonePositionUpdate();
					toReport.setCause
					(
						curState==1?
							PositionUpdate.CAUSE_ZONE_ENTERED:
							PositionUpdate.CAUSE_ZONE_LEFT
					);
				}
			}
		}
		return toReport;
	}
	
	public void setTriggerPolicy(byte t)
	{
		this.triggerPolicy=t;
	}
	
	public byte getTriggerPolicy()
	{
		return triggerPolicy;
	}
	
	public int getMinDistanceToNextUpdate(CoordinateReferenceSystem refs, Coord c)
	{
		int out;
		// A one-shot job that has fired never fires again, so no distance can matter.
		if(alreadyTriggered && triggerPolicy==0)
		{
			out=Integer.MAX_VALUE;
		}
		else
		{
			out=
			(
				curState==0?
					(
						mode==MODE_ENTER?
							zone.getMinDistanceToEnter(refs, c):
							(
								mode==MODE_LEAVE?
									zone.getMinDistanceToLeave(refs, c):
									Math.min
									(
										zone.getMinDistanceToEnter(refs, c),
										zone.getMinDistanceToLeave(refs, c)
									)
							)
					):
					(
						curState==1?
							zone.getMinDistanceToLeave(refs, c):
							zone.getMinDistanceToEnter(refs, c)
					)
			);
		}
		return out;
	}
	
	public long getMinMillisToNextUpdate()
	{
		// No time bound applies, so the largest int is returned.
		return Integer.MAX_VALUE;
	}
}
