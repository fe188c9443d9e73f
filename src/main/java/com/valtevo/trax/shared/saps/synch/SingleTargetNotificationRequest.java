package com.valtevo.trax.shared.saps.synch;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class SingleTargetNotificationRequest implements Serialisable {

	private byte[] intermediateHandlerMsg;
	private byte[] msg;
	private byte nextHandler = 0;

	public byte[] getIntermediateHandlerMsg() {
		return intermediateHandlerMsg;
	}

	public void setIntermediateHandleMsg(byte[] intermediateHandlerMsg) {
		this.intermediateHandlerMsg = intermediateHandlerMsg;
	}

	public SingleTargetNotificationRequest() {
		super();
	}

	public SingleTargetNotificationRequest(byte[] msg, byte handlerAtTarget,
			byte intermediateHandlerMsg[]) {
		super();
		this.msg = msg;
		this.nextHandler = handlerAtTarget;
		this.intermediateHandlerMsg = intermediateHandlerMsg;
	}

	public SingleTargetNotificationRequest(byte[] msg, byte handlerAtTarget) {
		this(msg, handlerAtTarget, null);
	}

	public SingleTargetNotificationRequest(byte[] msg) {
		this(msg, (byte) 0);
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readSingleTargetNotificationRequest(this);
		// all the additional bytes belong to this version and should be skipped
		// since there are none and deserialization doesn't
		// do anything with it anyway we just discard them.
		s.skipIntLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeSingleTargetNotificationRequest(this);
		// all users must be treated as version 1 (place-holder struct!)
		s.writeZeroIntLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
	}

	public byte[] getMsg() {
		return msg;
	}

	public void setMsg(byte[] msg) {
		this.msg = msg;
	}

	public byte getNextHandler() {
		return nextHandler;
	}

	public void setNextHandler(byte handlerAtTarget) {
		this.nextHandler = handlerAtTarget;
	}
}
