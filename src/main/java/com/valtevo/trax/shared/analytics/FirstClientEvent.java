/*
 * Event of the first-event type that carries the startup time in milliseconds, the client version
 * and the client platform. Unset values are -1 for the numbers and an empty string for the
 * platform. toString shows only the startup time, while the type-specific info includes all three.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class FirstClientEvent extends ClientEvent {

	/**
	 * time taken to startup in millis,
	 * -1 if it has never been set.
	 */
	private int timeTakenInMillis = -1;
	
	/**
	 * Stays -1 until setClientVersion is called.
	 */
	private long clientVersion = -1;
	
	/**
	 * Starts as an empty string rather than null, so the info string shows nothing instead of
	 * "null".
	 */
	private String clientPlatform = "";
	
	public FirstClientEvent() {
		super();
		this.eventType = ClientEventConstants.FIRST_EVENT_TYPE;
	}

	/**
	 * Chains to the no-arg constructor so the event type is set before the time is stored.
	 */
	public FirstClientEvent(int timeTakenInMillis) {
		this();
		this.timeTakenInMillis = timeTakenInMillis;
	}

	
	public int getTimeTakenInMillis() {
		return timeTakenInMillis;
	}


	public void setTimeTakenInMillis(int timeTakenInMillis) {
		this.timeTakenInMillis = timeTakenInMillis;
	}
	
	
	public String toString() {
		return "FirstClientEvent (" + timeTakenInMillis + ")";
	}


	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		// writeFirstClientEvent carries this class's fields between the base fields and the
		// trailer, and readFirstClientEvent must read them at the same point.
		s.writeFirstClientEvent(this);
		
		//forwards version compatibility
		s.writeZeroShortLenBytesForNewerVersion();
	}


	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.readFirstClientEvent(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}
	
	public String getTypeSpecificInfo() {
		StringBuffer sb = new StringBuffer();
		// For example, a time of 350, a platform of "abc" and a version of 3 append "#350#abc#3"
		// to the base info.
		sb.append(super.getTypeSpecificInfo()).append("#").append(timeTakenInMillis).append("#").append(clientPlatform).append("#").append(clientVersion);
		
		return sb.toString();
	}

	public long getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(long clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getClientPlatform() {
		return clientPlatform;
	}

	public void setClientPlatform(String clientPlatform) {
		this.clientPlatform = clientPlatform;
	}
	
	
}
