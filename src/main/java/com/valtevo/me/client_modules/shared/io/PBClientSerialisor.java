/*
 * Pairs a data input and output stream with a Serialisor from the shared factory, built on the
 * same streams. The static helpers make either a write-only instance that collects bytes in memory
 * or a read-only one over a byte array.
 */
package com.valtevo.me.client_modules.shared.io;

import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PBClientSerialisor {
	
	private DataInputStream in;
	
	private DataOutputStream out;
	
	private Serialisor serialisor;

	public Serialisor getSerialisor() {
		return serialisor;
	}
	
	public PBClientSerialisor(DataInputStream in, DataOutputStream out) {
		serialisor = SerialisorFactoryFactory.getInstance().createInstance(in, out);
		this.in = in;
		this.out = out;
	}
	
	/**
	 * Swaps the stream both here and in the wrapped Serialisor, so the two keep using the same
	 * source.
	 */
	public void setIn(DataInputStream in) {
		this.in = in;
		serialisor.setIn(in);
	}
	
	public void setOut(DataOutputStream out) {
		this.out = out;
		serialisor.setOut(out);
	}
	
	public static byte[] serializableAsBytes(PBClientSerialisable source) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		PBClientSerialisor ser = new PBClientSerialisor(null, dout);
		source.serialize(ser);
		return bout.toByteArray();
	}
	
	/**
	 * Has no output stream, so it only suits deserialize.
	 */
	public static PBClientSerialisor getByteArraySerialisor(byte[] input) {
		ByteArrayInputStream bin = new ByteArrayInputStream(input);
		DataInputStream din = new DataInputStream(bin);
		return new PBClientSerialisor(din, null);
	}
}
