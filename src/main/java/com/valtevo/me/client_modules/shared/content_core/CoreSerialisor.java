/*
 * Pairs a DataInputStream and a DataOutputStream with a PBSerialisor built on the same streams, so
 * ICoreSerialisable objects can mix raw stream calls with PBSerialisor calls in one byte sequence.
 * The setters swap a stream on both at once. The static helpers give an object's bytes or a
 * reading serialisor over a byte array.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.me.shared.io.PBSerialisor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CoreSerialisor {
	private PBSerialisor pbSerialisor;
	private DataInputStream inStream;
	private DataOutputStream outStream;

	public CoreSerialisor(DataInputStream inStream, DataOutputStream outStream) {
		this.pbSerialisor = new PBSerialisor(inStream, outStream);
		this.inStream = inStream;
		this.outStream = outStream;
	}
	
	public DataInputStream getIn() {
		return inStream;
	}
	
	public DataOutputStream getOut() {
		return outStream;
	}
	
	/**
	 * Also updates the PBSerialisor, so both keep reading the same stream.
	 */
	public void setIn(DataInputStream inStream) {
		this.inStream = inStream;
		this.pbSerialisor.setIn(inStream);
	}
	
	public void setOut(DataOutputStream outStream) {
		this.outStream = outStream;
		this.pbSerialisor.setOut(outStream);
	}
	
	public static byte[] serializableAsBytes(ICoreSerialisable source) throws IOException {
		byte[] ret;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		CoreSerialisor ser = new CoreSerialisor(null, dout);

		source.serialize(ser);
		// Taken before close. DataOutputStream writes straight into the byte array stream, so
		// nothing is left unflushed.
		ret = bout.toByteArray();
		dout.close();
		
		return ret;
	}
	
	public static CoreSerialisor getByteArraySerialisor(byte[] input) {
		ByteArrayInputStream bin = new ByteArrayInputStream(input);
		DataInputStream din = new DataInputStream(bin);
		return new CoreSerialisor(din, null);
	}
	
	public PBSerialisor getPBSerialisor() {
		return this.pbSerialisor;
	}
}
