/*
 * Action carrying a single urgency byte, which reports the signal action type code. Serialization
 * goes through PBSerialisor followed by a zero-length version trailer, and deserialization skips
 * any trailer that a newer writer added. equals, hashCode and toString depend only on urgency.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class SignalAction extends Action {

	/**
	 * The no-argument constructor leaves urgency at 0.
	 */
	public SignalAction(byte urgency) {
		this.urgency = urgency;
	}

	public SignalAction() {
	}
	
	@Override
	public byte getActionType() {
		return PBConstants.ACTION_SIGNAL;
	}

	public void perform() {
		throw new RuntimeException("not implemented");
	}

	private byte urgency;

	public byte getUrgency() {
		return this.urgency;
	}
	
	public void setUrgency(byte nuUrgency) {
		this.urgency = nuUrgency;
	}
	
	@Override
	public void deserialize(PBSerialisor s) throws IOException {
		s.readSignalAction(this);
		// Skips trailing bytes from a newer version, so the stream stays positioned at the next
		// object.
		s.getSerialisor().skipShortLenBytesOfNewerVersion();
	}
	
	@Override
	public void serialize(PBSerialisor s) throws IOException {
		s.writeSignalAction(this);
		s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
	}

	@Override
	public void v1SkipAware() {}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For example, urgency 3 gives 31 + 3 = 34; a negative byte such as -1 gives 30.
		result = prime * result + this.urgency;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SignalAction other = (SignalAction) obj;
		if (urgency != other.urgency)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "SignalAction (urgency=" + urgency + ")";
	}
}
