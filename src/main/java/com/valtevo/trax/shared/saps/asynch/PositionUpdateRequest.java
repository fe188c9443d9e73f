package com.valtevo.trax.shared.saps.asynch;

import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.positiontrack.PositionUpdateJob;
import com.valtevo.trax.shared.saps.BasicAsynchronousRequestVisitable;

import java.io.IOException;

/**
 * Request sent to a single target, carrying a PositionUpdateJob.
 */
public class PositionUpdateRequest extends AsynchronousSingleTargetRequest {

	private PositionUpdateJob job;
	
	
	/**
	 * Instantiate a position update request.
	 * 
	 * @param id request id
	 * @param handleId client's handle
	 * @param MT target
	 * @param job Update job
	 */
	public PositionUpdateRequest(String id, String handleId, String MT,  PositionUpdateJob job) {
		super(id, handleId, MT);
		this.job = job;
	}

	public String toString() {
		return "[PositionUpdateRequest] job = " + job + " " + super.toString();
	}

	public PositionUpdateRequest() {
	}

	public PositionUpdateJob getJob() {
		return job;
	}

	public void setJob(PositionUpdateJob j) {
		this.job = j;
	}

	public void visitRequest(BasicAsynchronousRequestVisitable visitable) {
		visitable.visitPositionUpdateRequest(this);
	}

	public byte getRequestType() {
		// Request type 4, the same number PositionUpdateResponse gives as its response type.
		return 4;
	}

	public void serialize(Serialisor s) throws IOException {
		s.writePositionUpdateRequest(this);

		/*
		 * Written all main data, now allow for future expansion in vX
		 */
		s.writeZeroShortLenBytesForNewerVersion();		
	}

	/**
	 * Main data is read first, then any trailer a newer writer added is skipped, keeping the
	 * stream aligned for the next message.
	 */
	public void deserialize(Serialisor s) throws IOException {
		s.readPositionUpdateRequest(this);

		// Skip any extra data written by a newer version
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}
}
