/*
 * Help event that also records how long a tutorial was shown in milliseconds. The time takes part
 * in hashing, equality and the type-specific info. Its trailer uses the int-length helpers, while
 * the other events here use the short-length ones.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class TutorialClientEvent extends HelpClientEvent {

	/**
	 * Milliseconds tutorial was shown for.
	 */
	private int timeShownInMillis;
	
	public TutorialClientEvent() {
		super();
		// Must run after super(), which has just set the help type; this overwrites it with the
		// tutorial type.
		this.eventType = ClientEventConstants.TUTORIAL_EVENT_TYPE;
	}

	public int getTimeShownInMillis() {
		return timeShownInMillis;
	}


	public void setTimeShownInMillis(int timeShownInMillis) {
		this.timeShownInMillis = timeShownInMillis;
	}


	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + timeShownInMillis;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TutorialClientEvent other = (TutorialClientEvent) obj;
		if (timeShownInMillis != other.timeShownInMillis)
			return false;
		return true;
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		// The stream holds the base fields, then the screen and its short-length trailer, then the
		// tutorial time, then an int-length trailer.
		s.writeTutorialClientEvent(this);
		
		//forwards version compatibility
		s.writeZeroIntLenBytesForNewerVersion();
	}


	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.readTutorialClientEvent(this);
		// This int-length skip pairs with the int-length write in serialize; using the
		// short-length variant on one side would misread the stream.
		s.skipIntLenBytesOfNewerVersion();
	}
	
	public void v1SkipAware() {
	}

	public String toString() {
		// Shows only the shown time, not the inherited screen.
		return "TutorialClientEvent (" + timeShownInMillis+ ")";
	}
	
	public String getTypeSpecificInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getTypeSpecificInfo()).append("#").append(timeShownInMillis);
		
		return sb.toString();
	}
	
}
