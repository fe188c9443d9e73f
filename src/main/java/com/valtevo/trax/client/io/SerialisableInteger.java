/*
 * Wraps an int as a ClientSerialisable written and read through ClientSerialisor. Equality and
 * hash code follow the value.
 */
package com.valtevo.trax.client.io;

import java.io.IOException;

public class SerialisableInteger implements ClientSerialisable {
	private int intValue;

	public SerialisableInteger(int intValue) {
		super();
		this.intValue = intValue;
	}

	/**
	 * Leaves the value at 0; the prototype factory uses this constructor before deserialize fills
	 * it in.
	 */
	public SerialisableInteger() {
		super();
	}

	public void deserialize(ClientSerialisor s) throws IOException {
		s.readSerialisableInteger(this);
	}

	public void serialize(ClientSerialisor s) throws IOException {
		s.writeSerialisableInteger(this);
	}

	public boolean equals(Object o) {
		return o instanceof SerialisableInteger && ((SerialisableInteger) o).intValue == this.intValue;
	}

	public int hashCode() {
		return this.intValue;
	}

	public void v1SkipAware() {
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return this.intValue;
	}
}
