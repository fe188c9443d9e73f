/*
 * Visitor with one method per asynchronous response kind, status or position update, chosen by
 * visitResponse.
 */
package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.saps.asynch.PositionUpdateResponse;
import com.valtevo.trax.shared.saps.asynch.StatusResponse;

public interface BasicAsynchronousResponseVisitable
{
	public void visitStatusResponse(StatusResponse response);
	
	public void visitPositionUpdateResponse(PositionUpdateResponse response);
}
