/*
 * Represents an action that carries no data, and reports the show-on-map action type code. Only
 * the version trailer is written or skipped around the PBSerialisor call, and every instance is
 * interchangeable with every other.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class ShowOnMapAction extends Action {

	@Override
	public byte getActionType() {
		return PBConstants.ACTION_SHOW_ON_MAP;
	}

	@Override
	public void deserialize(PBSerialisor s) throws IOException {
		s.readShowOnMapAction(this);
		s.getSerialisor().skipShortLenBytesOfNewerVersion();
	}
	
	@Override
	public void serialize(PBSerialisor s) throws IOException {
		s.writeShowOnMapAction(this);
		s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
	}

	@Override
	public void v1SkipAware() {		
	}
	
	@Override
	public boolean equals(Object obj) {
		// With no fields to compare, any ShowOnMapAction instance, a subclass included, counts as
		// equal.
		return obj != null && obj instanceof ShowOnMapAction;
	}
	
	@Override
	public int hashCode() {
		// Hashing on the class gives every instance the same value, which agrees with equals.
		return getClass().hashCode();
	}
	
	@Override
	public String toString() {
		return "ShowOnMapAction ()";
	}

}
