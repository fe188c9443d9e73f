/*
 * Base for events tied to a long subscription ID, which is included in equality, hashing, the
 * type-specific info string and the wire format. On the wire, this class's fields and an empty
 * trailer for newer versions follow the base ClientEvent fields.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public abstract class ClientEventWithSubscriptionID extends ClientEvent {

	/**
	 * Subscription ID.
	 */
	private long subscriptionID;

	public ClientEventWithSubscriptionID(long subscriptionID) {
		super();
		this.subscriptionID = subscriptionID;
	}

	
	public long getSubscriptionID() {
		return subscriptionID;
	}


	public void setSubscriptionID(long subscriptionID) {
		this.subscriptionID = subscriptionID;
	}


	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folds the 64-bit ID into 32 bits by XORing its upper half into its lower half, the same
		// way Long.hashCode does.
		result = prime * result + (int) (subscriptionID ^ (subscriptionID >>> 32));
		return result;
	}


	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientEventWithSubscriptionID other = (ClientEventWithSubscriptionID) obj;
		if (subscriptionID != other.subscriptionID)
			return false;
		return true;
	}


	/**
	 * Writes the base fields, then the subscription fields, then a zero-length trailer;
	 * deserialize must read in exactly this order.
	 */
	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		s.writeSubscriptionClientEvent(this);
		
		//forwards version compatibility
		s.writeZeroShortLenBytesForNewerVersion();
	}


	/**
	 * Mirrors serialize: base fields, subscription fields, then skipping any extra bytes a newer
	 * writer appended.
	 */
	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.readSubscriptionClientEvent(this);
		s.skipShortLenBytesOfNewerVersion();
	}
	
	public void v1SkipAware() {
	}
	
	/**
	 * Shows only the subscription ID, not the base event's fields.
	 */
	public String toString() {
		return "ClientEventWithSubscriptionID (" + subscriptionID + ")";
	}
	
	public String getTypeSpecificInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getTypeSpecificInfo()).append("#").append(subscriptionID);
		
		return sb.toString();
	}
}
