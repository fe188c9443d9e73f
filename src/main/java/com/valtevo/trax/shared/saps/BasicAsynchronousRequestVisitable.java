/*
 * Visitor with one method per asynchronous request kind: named status, unnamed status and position
 * update. Each request's visitRequest calls the matching method.
 */
package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.saps.asynch.NamedStatusRequest;
import com.valtevo.trax.shared.saps.asynch.PositionUpdateRequest;
import com.valtevo.trax.shared.saps.asynch.UnnamedStatusRequest;

public interface BasicAsynchronousRequestVisitable
{
	public void visitNamedStatusRequest(NamedStatusRequest request);
	
	public void visitUnnamedStatusRequest(UnnamedStatusRequest request);
	
	public void visitPositionUpdateRequest(PositionUpdateRequest request);
}
