package com.valtevo.trax.shared.saps.synch;

import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.saps.SynchronousResponse;

import java.io.IOException;

public class PollingResponse implements SynchronousResponse {

	private PositionUpdate pu[];

	public PollingResponse(PositionUpdate[] pu) {
		super();
		this.pu = pu;
	}

	public PollingResponse() {
		super();
	}

	public byte getResponseType() {
		return 4;
	}

	public void serialize(Serialisor s) throws IOException {
		s.writePollingResponse(this);
		// all users must be treated as version 1 (place-holder struct!)
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readPollingResponse(this);
		// all the additional bytes belong to this version and should be skipped
		// since there are none and deserialization doesn't
		// do anything with it anyway we just discard them.
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}

	public PositionUpdate[] getPositionUpdates() {
		return pu;
	}

	public void setPositionUpdates(PositionUpdate[] pu) {
		this.pu = pu;
	}

	public void stripOffAppId(String appId) {
		// there is no user id to strip off here
	}

	public String toString() {
		int l;
		StringBuffer sb = new StringBuffer();
		if (pu == null)
			l = 0;
		else
			l = pu.length;
		for (int i = 0; i < l; i++) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(pu[i].toString());
		}
		return sb.toString();
	}
}
