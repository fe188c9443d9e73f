package com.valtevo.trax.client.io;

public interface IClientSerialisablePrototypeFactory {

	ClientSerialisable createPrototype();

}
