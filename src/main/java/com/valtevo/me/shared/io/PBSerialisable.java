package com.valtevo.me.shared.io;

import java.io.IOException;

/**
 * Provides serialising and deserialising by implementing this interface.
 */
public interface PBSerialisable {

	/**
	 * Reads from input stream in the order as : an in e.g. <br/>
	 * <code>in.readInt(id)<br/>
	 * if (id==FIELD_NAME) {<br/>
	 * &nbsp;&nbsp;&nbsp; field = in.readByte();<br/>
	 * } else {<br/>
	 * &nbsp;&nbsp;&nbsp; version = PBSkip.OBJECT_EXPLICIT_ENDING;} // earliest possible v1 of unknown</code>
	 * @param in read from
	 * @throws IOException in case of malformed structure
	 */
	public void deserialize(PBSerialisor in) throws IOException;

	/**
	 * Writes to output stream.
	 * @param out write from
	 * @throws IOException in case of failed write
	 */
	public void serialize(PBSerialisor out) throws IOException;

	/**
	 * Marker to allow explicit skipping of v1 for deserialise
	 * structure.
	 */
	void v1SkipAware();
}
