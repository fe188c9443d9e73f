/*
 * Supplies empty SerialisableInteger instances as prototypes for deserialization to fill in.
 */
package com.valtevo.trax.client.io;

public class SerialisableIntegerFactory implements IClientSerialisablePrototypeFactory {

	public ClientSerialisable createPrototype() {
		return new SerialisableInteger();
	}
}
