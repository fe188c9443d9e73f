/*
 * Status reply that pairs each target name in MTs with the event byte at the same index in events.
 * isConnected(i) is true when events[i] equals Constants.DEVICE_CONNECTED. stripOffAppId rewrites
 * each name in place through UserId.decomposeUserId. copyFlat builds a response with new names but
 * passes the same events array, so the two responses share it. Serialisation writes the status
 * record and then an empty extension block, and reading skips any such block.
 */
package com.valtevo.trax.shared.saps.asynch;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.ids.UserId;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.saps.AsynchronousResponse;
import com.valtevo.trax.shared.saps.BasicAsynchronousResponseVisitable;
import com.valtevo.trax.shared.saps.MultiTarget;

import java.io.IOException;

public class StatusResponse implements AsynchronousResponse, MultiTarget {

	private byte events[];
	
	private String MTs[];
	
	public StatusResponse(String[] MTs, byte events[]) {
		this.events = events;
		this.MTs = MTs;
	}
	
	/**
	 * Appends each name with its event; for MTs {"x","y"} and events {1,2} the result is
	 * "StatusResponse: x:1 y:2". A null MTs array gives just "StatusResponse:".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("StatusResponse:");
		int l = (MTs == null) ? 0 : MTs.length;
		for (int i = 0; i < l; ++i)
			sb.append(" " + MTs[i] + ":" + events[i]);
		return sb.toString();
	}

	public StatusResponse() {
	}

	public MultiTarget copyFlat(String[] newMTs) {
		return new StatusResponse(newMTs, events);
	}

	public void stripOffAppId(String appId) {
		int l = (MTs == null) ? 0 : MTs.length;
		for (int i = 0; i < l; ++i)
			this.MTs[i] = UserId.decomposeUserId(appId, MTs[i]);
	}
	
	public String[] getMTs() {
		return MTs;
	}

	public boolean isConnected(int i) {
		return events[i] == Constants.DEVICE_CONNECTED;
	}

	public byte[] getEvents() {
		return events;
	}

	public void setEvents(byte[] events) {
		this.events = events;
	}

	public void setMTs(String[] mt) {
		this.MTs = mt;
	}

	public void visitResponse(BasicAsynchronousResponseVisitable visitable) {
		visitable.visitStatusResponse(this);
	}

	
	// ------------------------ Serialisable methods

	public byte getResponseType() {
		// Uses the same type code, Constants.API_STATUS_INFO, as NamedStatusRequest's request
		// type.
		return Constants.API_STATUS_INFO;
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readStatusResponse(this);
		
		// Skip any extra data written by a newer version
		s.skipShortLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeStatusResponse(this);
		
		/*
		 * Written all main data, now allow for future expansion in vX
		 */
		s.writeZeroShortLenBytesForNewerVersion();		
	}

	public void v1SkipAware() {
	}

}
