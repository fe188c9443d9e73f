/*
 * Adds a string event ID to a subscription-scoped event and folds it into hashCode, equals and the
 * "#"-joined type-specific info. The constructor leaves eventId null until setEventId is called.
 */
package com.valtevo.trax.shared.analytics;

public abstract class ClientEventWithEventId extends ClientEventWithSubscriptionID {
	
	/**
	 * eventId to report.
	 */
	protected String eventId;

	public ClientEventWithEventId(long subscriptionID) {
		super(subscriptionID);
	}
	
	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null event ID contributes 0, so hashing never dereferences null.
		result = prime * result + ((eventId == null) ? 0 : eventId.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientEventWithEventId other = (ClientEventWithEventId) obj;
		// Two null IDs count as equal; a null ID never equals a set one.
		if (eventId == null) {
			if (other.eventId != null)
				return false;
		} else if (!eventId.equals(other.eventId))
			return false;
		return true;
	}
	
	public String getTypeSpecificInfo() {
		StringBuffer sb = new StringBuffer();
		// Appends "#" and the ID, which prints as "null" when it has not been set.
		sb.append(super.getTypeSpecificInfo()).append("#").append(eventId);
		
		return sb.toString();
	}
	
}
