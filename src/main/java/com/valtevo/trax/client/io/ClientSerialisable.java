/*
 * Contract for objects that write themselves to, and read themselves back from, a
 * ClientSerialisor.
 */
package com.valtevo.trax.client.io;

import java.io.IOException;

public interface ClientSerialisable {

	void deserialize(ClientSerialisor s)	throws IOException;

	void serialize(ClientSerialisor s)	throws IOException;

	void v1SkipAware();

}
