package com.valtevo.trax.client.io;

/**
 * interface if this channel has serialisables of some flexible / not static "known" class.
 */
public interface ClientSerialisableWithContainedInstancesOfFlexibleType extends ClientSerialisable {

	/**
	 * Supplies the empty instances that contained items of varying class are read into.
	 */
	IClientSerialisablePrototypeFactory getPrototypeFactory();

}
