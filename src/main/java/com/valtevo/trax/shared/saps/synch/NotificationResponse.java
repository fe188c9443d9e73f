package com.valtevo.trax.shared.saps.synch;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.saps.SynchronousResponse;

import java.io.IOException;

public class NotificationResponse implements SynchronousResponse {

	private SingleTargetNotificationResponse[] res;

	public NotificationResponse() {
		super();
	}

	public NotificationResponse(SingleTargetNotificationResponse[] res) {
		super();
		this.res = res;
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readNotificationResponse(this);
		// all the additional bytes belong to this version and should be skipped
		// since there are none and deserialization doesn't
		// do anything with it anyway we just discard them.
		s.skipIntLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeNotificationResponse(this);
		// all users must be treated as version 1 (place-holder struct!)
		s.writeZeroIntLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
	}

	public SingleTargetNotificationResponse[] getResponses() {
		return res;
	}

	public void setResponses(SingleTargetNotificationResponse[] res) {
		this.res = res;
	}

	public byte getResponseType() {
		return Constants.API_TARGET_NOTIFICATION;
	}

	public void stripOffAppId(String appId) {
		// there is no user id to strip off here
	}

	public String toString() {
		int l;
		StringBuffer sb = new StringBuffer();
		if (res == null)
			l = 0;
		else
			l = res.length;
		for (int i = 0; i < l; i++) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(res[i].toString());
		}
		return sb.toString();
	}
}
