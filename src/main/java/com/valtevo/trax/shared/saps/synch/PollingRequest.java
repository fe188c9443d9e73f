package com.valtevo.trax.shared.saps.synch;

import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.saps.BasicSynchronousRequestVisitable;
import com.valtevo.trax.shared.saps.MultiTarget;

import java.io.IOException;

public class PollingRequest extends SynchronousMultiTargetRequest {

	public PollingRequest(String[] MTs) {
		super(MTs);
	}

	public MultiTarget copyFlat(String[] mTs) {
		return new PollingRequest(mTs);
	}

	public PollingRequest() {
		super();
	}

	public byte getRequestType() {
		return 4;
	}

	public void serialize(Serialisor s) throws IOException {
		s.writePollingRequest(this);
		// all users must be treated as version 1 (place-holder struct!)
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readPollingRequest(this);
		// all the additional bytes belong to this version and should be skipped
		// since there are none and deserialization doesn't
		// do anything with it anyway we just discard them.
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}

	public void visitRequest(BasicSynchronousRequestVisitable visitor) {
		visitor.visitPollingRequest(this);
	}

}
