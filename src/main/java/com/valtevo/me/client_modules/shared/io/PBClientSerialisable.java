/*
 * Contract for objects that write themselves to, and read themselves back from, a
 * PBClientSerialisor.
 */
package com.valtevo.me.client_modules.shared.io;

import java.io.IOException;

/**
 * The complementary interface to {@link PBClientSerialisor}.
 */
public interface PBClientSerialisable {
	
	public void serialize(PBClientSerialisor ser) throws IOException;
	public void deserialize(PBClientSerialisor deser) throws IOException;
	
	public void v1SkipAware();
}
