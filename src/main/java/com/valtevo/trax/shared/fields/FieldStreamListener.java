/*
 * Callback contract for consuming fields as a stream. Each value type has its own typed handler,
 * which gets the field key and its value. Three further calls carry no value and mark structure,
 * and only one of them takes a key. Every callback may throw IOException, so an implementation can
 * write straight to an output.
 */
package com.valtevo.trax.shared.fields;

import java.io.IOException;

public interface FieldStreamListener {


	public void handleStringField(short key, String value) throws IOException;

	public void handleByteField(short key, byte value) throws IOException;

	public void handleDoubleField(short key, double value) throws IOException;

	public void handleFloatField(short key, float value) throws IOException;

	public void handleLongField(short key, long value) throws IOException;

	public void handleBooleanField(short key, boolean value) throws IOException;

	public void handleShortField(short key, short value) throws IOException;

	public void handleIntField(short key, int value) throws IOException;
	
	public void handleBytesField(short key, byte[] bytes) throws IOException;
	

	public void handleEnterChildren(short key) throws IOException;

	public void handleLeaveChildren() throws IOException;

	public void handleLeave() throws IOException;
}
