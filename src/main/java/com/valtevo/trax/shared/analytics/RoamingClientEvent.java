/*
 * Event recording whether the client is roaming, serialised as the base fields, then the flag via
 * writeRoamingClientEvent, then an empty trailer. The only constructor takes the flag, so the
 * field's false default applies only before the constructor body runs.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class RoamingClientEvent extends ClientEvent {

	private boolean roaming = false;

	public RoamingClientEvent(boolean roaming) {
		this.roaming = roaming;
	}
	public void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}

	public boolean getRoaming() {
		return this.roaming;
	}

	@Override
	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		// The roaming flag goes between the base fields and the trailer, and
		// readRoamingClientEvent must read it back at the same point.
		s.writeRoamingClientEvent(this);
		s.writeZeroShortLenBytesForNewerVersion();
	}

	@Override
	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.readRoamingClientEvent(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	@Override
	public void v1SkipAware() {
	}
	
}
