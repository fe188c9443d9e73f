package com.valtevo.trax.shared.saps.asynch;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.BasicAsynchronousRequestVisitable;
import com.valtevo.trax.shared.saps.NameResolver;

import java.io.IOException;

/**
 * A status request that names no targets.
 *
 */
public class UnnamedStatusRequest extends AsynchronousRequest {


	public UnnamedStatusRequest(String id, String handleId) {
		super(id, handleId);
	}
	
	public UnnamedStatusRequest() {
	}


	public byte getRequestType() {
		return Constants.API_UNNAMED_STATUS_INFO;
	}

	public void visitRequest(BasicAsynchronousRequestVisitable visitable) {
		visitable.visitUnnamedStatusRequest(this);
	}

	/**
	 * Writes an empty trailer after the main data, the same layout the other requests use.
	 */
	public void serialize(Serialisor s) throws IOException {
		s.writeUnnamedStatusRequest(this);
	
		/*
		 * Written all main data, now allow for future expansion in vX
		 */
		s.writeZeroShortLenBytesForNewerVersion();
	}
	
	public void deserialize(Serialisor s) throws IOException {
		s.readUnnamedStatusRequest(this);
		
		// Skip any extra data written by a newer version
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}

	public void resolveNames(NameResolver nr) {
		// No names to resolve in an unnamed/status request
	}
	
	public void integrateAppId(String appId) {
		// No names to integrate appId in an unnamed/status request
	}
}
