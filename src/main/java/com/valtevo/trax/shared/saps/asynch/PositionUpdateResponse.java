/*
 * Response carrying one PositionUpdate. serialize writes the Serialisor's position-update record
 * and then an empty extension block. deserialize reads the record and then skips any extension
 * block a newer writer added, so both methods must follow the same order. stripOffAppId leaves
 * this response unchanged.
 */
package com.valtevo.trax.shared.saps.asynch;

import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.saps.AsynchronousResponse;
import com.valtevo.trax.shared.saps.BasicAsynchronousResponseVisitable;

import java.io.IOException;

public class PositionUpdateResponse implements AsynchronousResponse {

	private PositionUpdate pu;

	public PositionUpdateResponse(PositionUpdate pu) {
		this.pu = pu;
	}

	public PositionUpdateResponse() {
	}

	/**
	 * Returns the same literal 4 as PositionUpdateRequest.getRequestType.
	 */
	public byte getResponseType() {
		return 4;
	}

	public void serialize(Serialisor s) throws IOException {
		s.writePositionUpdateResponse(this);

		/*
		 * Written all main data, now allow for future expansion in vX
		 */
		s.writeZeroShortLenBytesForNewerVersion();		
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readPositionUpdateResponse(this);

		// Skip any extra data written by a newer version
		s.skipShortLenBytesOfNewerVersion();

	}

	public void v1SkipAware() {
	}

	public PositionUpdate getPositionUpdate() {
		return pu;
	}

	public void setPositionUpdate(PositionUpdate pu) {
		this.pu = pu;
	}

	public void stripOffAppId(String appId) {
	}

	public String toString() {
		return "PositionUpdateResponse for PU " + this.pu;
	}

	public void visitResponse(BasicAsynchronousResponseVisitable visitable) {
		visitable.visitPositionUpdateResponse(this);
	}

}
