/*
 * Extends the client serialisation contract with one further marker method, v2SkipAware.
 */
package com.valtevo.trax.client.io;

public interface ClientSerialisableV2 extends ClientSerialisable {

	void v2SkipAware();

}
