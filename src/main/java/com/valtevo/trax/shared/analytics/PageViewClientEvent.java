/*
 * Records a page view under a subscription and event ID: the item's position in a list and how
 * long it was read in milliseconds. Serialisation chains through the parents, so the base fields,
 * the subscription fields and their trailer come first, then this class's fields and its own
 * trailer. Both extra fields are part of equality and hashing.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class PageViewClientEvent extends ClientEventWithEventId {

	/**
	 * Position in list of current item being viewed on the client.
	 */
	private byte posInList;
	
	/**
	 * Client view time in millis.
	 */
	private int timeReadInMillis;
	
	public PageViewClientEvent() {
		// Uses -1 as the subscription ID when none is given.
		this(-1);
	}

	public PageViewClientEvent(long subscriptionID) {
		super(subscriptionID);
		this.eventType = ClientEventConstants.PAGE_VIEWS_EVENT_TYPE;
	}


	
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// posInList is a byte, so positions run from -128 to 127; a value cast from 200 would be
		// stored and hashed as -56.
		result = prime * result + posInList;
		result = prime * result + timeReadInMillis;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageViewClientEvent other = (PageViewClientEvent) obj;
		if (posInList != other.posInList)
			return false;
		if (timeReadInMillis != other.timeReadInMillis)
			return false;
		return true;
	}
	
	
	public int getTimeReadInMillis() {
		return timeReadInMillis;
	}


	public void setTimeReadInMillis(int timeReadInMillis) {
		this.timeReadInMillis = timeReadInMillis;
	}


	public byte getPosInList() {
		return posInList;
	}


	public void setPosInList(byte posInList) {
		this.posInList = posInList;
	}


	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		// Writes this class's fields after everything the parent chain has written, and
		// readPageViewClientEvent reads them back at the same point.
		s.writePageViewClientEvent(this);
		
		//forwards version compatibility
		s.writeZeroShortLenBytesForNewerVersion();
	}


	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.readPageViewClientEvent(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	
	public void v1SkipAware() {
	}
	
	public String toString() {
		// Includes the event ID but not the subscription ID.
		return "PageViewClientEvent (" + eventId + "," + posInList + "," + timeReadInMillis + ")";
	}
	
	public String getTypeSpecificInfo() {
		StringBuffer sb = new StringBuffer();
		// For example, position 3 and 1500 ms append "#3#1500" after the parent's subscription and
		// event-ID parts.
		sb.append(super.getTypeSpecificInfo()).append("#").append(posInList).append("#").append(timeReadInMillis);
		
		return sb.toString();
	}
}
