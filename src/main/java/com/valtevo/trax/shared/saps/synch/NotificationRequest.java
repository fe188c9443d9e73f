package com.valtevo.trax.shared.saps.synch;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.saps.BasicSynchronousRequestVisitable;
import com.valtevo.trax.shared.saps.MultiTarget;

import java.io.IOException;

public class NotificationRequest extends SynchronousMultiTargetRequest {

	private SingleTargetNotificationRequest msg;
	private byte ackFlag;

	public NotificationRequest() {
		super();
	}

	public NotificationRequest(String[] MTs,
			SingleTargetNotificationRequest msg, byte ackFlag) {
		super(MTs);
		this.ackFlag = ackFlag;
		this.msg = msg;
	}

	public MultiTarget copyFlat(String[] MTs) {
		return new NotificationRequest(MTs, msg, ackFlag);
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readNotificationRequest(this);
		// all the additional bytes belong to this version and should be skipped
		// since there are none and deserialization doesn't
		// do anything with it anyway we just discard them.
		s.skipIntLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeNotificationRequest(this);
		// all users must be treated as version 1 (place-holder struct!)
		s.writeZeroIntLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
	}

	public SingleTargetNotificationRequest getMsg() {
		return msg;
	}

	public void setMsg(SingleTargetNotificationRequest msg) {
		this.msg = msg;
	}

	public byte getRequestType() {
		return Constants.API_TARGET_NOTIFICATION;
	}

	public byte getAckFlag() {
		return ackFlag;
	}

	public void setAckFlag(byte ackFlag) {
		this.ackFlag = ackFlag;
	}

	public String[] getMTs() {
		return mts;
	}

	public void setMTs(String[] mts) {
		this.mts = mts;
	}

	public void visitRequest(BasicSynchronousRequestVisitable visitor) {
		visitor.visitNotificationRequest(this);
	}

}
