package com.valtevo.trax.shared.saps.synch;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SingleTargetNotificationResponse implements Serialisable {

	private byte status;

	private byte[] msg;

	public SingleTargetNotificationResponse() {
		super();
	}

	public SingleTargetNotificationResponse(byte code) {
		super();
		this.status = code;
	}

	public SingleTargetNotificationResponse(byte code, byte[] msg) {
		super();
		this.status = code;
		this.msg = msg;
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readSingleTargetNotificationResponse(this);
		// all the additional bytes belong to this version and should be skipped
		// since there are none and deserialization doesn't
		// do anything with it anyway we just discard them.
		s.skipIntLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeSingleTargetNotificationResponse(this);
		// all users must be treated as version 1 (place-holder struct!)
		s.writeZeroIntLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
	}

	public byte[] getResponseMessage() {
		return msg;
	}

	public void setResponseMessage(byte[] msg) {
		this.msg = msg;
	}

	public byte getDeliveryStatus() {
		return status;
	}

	public void setDeliveryStatus(byte status) {
		this.status = status;
	}

	public String toString() {
		String s;
		try {
			s = new StringBuffer().append("status: ").append(status).append(
					", msg: ").append(msg == null ? "null" : new String(msg,
					"UTF-8")).toString();
		} catch (UnsupportedEncodingException e) { // just for the logs - this should never happen
			s = new StringBuffer().append("status: ").append(status).append(
					", msg: ").append(new String(msg)).toString();
		}
		return s;
	}

}
