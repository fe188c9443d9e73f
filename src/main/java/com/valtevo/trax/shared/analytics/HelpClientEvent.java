/*
 * Event of the help type that records which screen the help refers to, with the screen ID included
 * in hashing, equality and the type-specific info. TutorialClientEvent extends it and replaces the
 * event type after this constructor has run.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class HelpClientEvent extends ClientEvent {

	/**
	 * Screen id the help event is referencing.
	 */
	private String screen;
	
	public HelpClientEvent() {
		super();
		this.eventType = ClientEventConstants.HELP_EVENT_TYPE;
	}
	

	/**
	 * Sets the help type directly instead of chaining to the no-arg constructor; either path
	 * leaves the same type.
	 */
	public HelpClientEvent(String screen) {
		super();
		this.eventType = ClientEventConstants.HELP_EVENT_TYPE;
		
		this.screen = screen;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null screen contributes 0 to the hash.
		result = prime * result + ((screen == null) ? 0 : screen.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		HelpClientEvent other = (HelpClientEvent) obj;
		// Two null screens count as equal; a null screen never equals a set one.
		if (screen == null) {
			if (other.screen != null)
				return false;
		} else if (!screen.equals(other.screen))
			return false;
		return true;
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		// The screen goes after the base fields and before the trailer, and readHelpClientEvent
		// must read it back at the same point.
		s.writeHelpClientEvent(this);
		
		//forwards version compatibility
		s.writeZeroShortLenBytesForNewerVersion();
	}


	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.readHelpClientEvent(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	
	public void v1SkipAware() {
	}
	
	public String toString() {
		return "HelpClientEvent (" + screen + ")";
	}
	
	public String getTypeSpecificInfo() {
		StringBuffer sb = new StringBuffer();
		// Appends "#" and the screen ID, which prints as "null" when unset.
		sb.append(super.getTypeSpecificInfo()).append("#").append(screen);
		
		return sb.toString();
	}
}
