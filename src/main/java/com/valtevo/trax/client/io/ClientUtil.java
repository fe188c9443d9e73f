/*
 * Converts a ClientSerialisable to and from a byte array through an in-memory ClientSerialisor. It
 * logs any exception as a warning instead of throwing it.
 */
package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.io.logging.TraXLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ClientUtil {

	public static byte[] writeClientSerialisable(ClientSerialisable ser) {
		// Stays null when serialisation throws, so a failure returns null and any partial output
		// is dropped.
		byte[] bs = null;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ClientSerialisor s = new ClientSerialisor(null, new DataOutputStream(data));
		try {
			ser.serialize(s);
		} catch (Exception e) {
			TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "exception happened ", e);
			return bs;
		}

		bs = data.toByteArray();
		return bs;
	}

	public static boolean readSerialisable(byte[] bytes, ClientSerialisable ser) {
		// The output stream is null, so the object's deserialize must only read.
		ClientSerialisor s = new ClientSerialisor(
				new DataInputStream(new ByteArrayInputStream(bytes)), null);

		try {
			ser.deserialize(s);
			return true;
		} catch (Exception e) {
			TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "exception happened ", e);
		}

		return false;
	}

}
