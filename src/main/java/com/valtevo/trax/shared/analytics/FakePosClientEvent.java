/*
 * Event with no fields of its own, identified only by the fake-position event type. It serialises
 * the base ClientEvent fields followed by an empty trailer that newer versions can extend.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class FakePosClientEvent extends ClientEvent {

	
	public FakePosClientEvent() {
		super();

		this.eventType = ClientEventConstants.FAKE_POS_EVENT_TYPE;
	}
	
	public String toString() {
		return "FakePosClientEvent";
	}
	
	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		
		//forwards version compatibility
		s.writeZeroShortLenBytesForNewerVersion();
	}

	/**
	 * Reads the base fields, then skips any extra bytes a newer writer appended.
	 */
	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.skipShortLenBytesOfNewerVersion();
	}
	
	public void v1SkipAware() {
	}
}
