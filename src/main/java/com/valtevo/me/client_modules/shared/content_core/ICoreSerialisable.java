/*
 * Contract for objects that write themselves to, and read themselves back from, a CoreSerialisor.
 */
package com.valtevo.me.client_modules.shared.content_core;

import java.io.IOException;

public interface ICoreSerialisable {
	public void deserialize(CoreSerialisor s) throws IOException;
	public void serialize(CoreSerialisor s) throws IOException;
}
