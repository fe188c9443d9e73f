/*
 * Holds tracking connection settings: a security token, tracking URLs, user and app ids and a
 * protocol mode on top of the inherited ping and reconnection configuration. serialize writes the
 * fixed fields through ClientSerialisor, then an int block length, the protocol mode byte and an
 * empty short-length block. deserialize reads the fixed fields, then accepts data with or without
 * that trailing block.
 */
package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.io.openConnection.AdaptivePingReconnectionConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TrackingConnection extends AdaptivePingReconnectionConfig implements
		ClientSerialisableV2 {

	private String securityToken;

	private String[] trackingURLs;

	/** The user name */
	private String userName;

	private String appId;

	/**
	 * Defaults to 0, and stays 0 after reading data whose trailing block length is 0.
	 */
	private byte protocolMode = 0;
 

	public TrackingConnection() {
		super();
	}

	public TrackingConnection(int reconnectionTimeoutMinMillis, int reconnectionTimeoutMaxMillis,
			int problemsToReachMax, int pingPeriodMillis, int timeToWaitForPingResponseMillis,
			String securityToken, String[] trackingURLs, String userName, String appId,
			byte protocolMode) {
		super(reconnectionTimeoutMinMillis, reconnectionTimeoutMaxMillis, problemsToReachMax,
				pingPeriodMillis, timeToWaitForPingResponseMillis);
		this.securityToken = securityToken;
		this.trackingURLs = trackingURLs;
		this.userName = userName;
		this.appId = appId;
		this.protocolMode = protocolMode;
	}

	public String getSecurityToken() {
		return this.securityToken;
	}

	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	public String[] getTrackingURLs() {
		return this.trackingURLs;
	}

	public void setTrackingURLs(String[] trackingURLs) {
		this.trackingURLs = trackingURLs;
	}

	/**
	 * The user id accessors read and write the userName field.
	 */
	public String getUserId() {
		return this.userName;
	}

	public void setUserId(String userName) {
		this.userName = userName;
	}

	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		int count;
		if (this.trackingURLs == null)
			count = 0;
		else
			count = this.trackingURLs.length;

		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(";");
			sb.append(this.trackingURLs[i]);
		}
		return "userName= " + this.userName + ", appId=" + this.appId + ", securityToken="
				+ this.securityToken + ", trackingURLs=" + sb + ", protocolMode=" + protocolMode
				+ ", " + super.toString();
	}

	public void deserialize(ClientSerialisor s) throws IOException {
		s.readTrackingConnection(this);
		DataInput in = s.getSerialisor().getIn();
		// length of the trailing block of newer fields
		int lengthTotal = Util.readInt(in);
		// Only the sign of the length matters: 0 means data without the block, and a positive
		// value means the protocol mode byte follows, then a short-length block that is skipped.
		if (lengthTotal > 0) {
			this.protocolMode = Util.readByte(in);
			s.getSerialisor().skipShortLenBytesOfNewerVersion();
		}
	}

	public void serialize(ClientSerialisor s) throws IOException {
		s.writeTrackingConnection(this);
		DataOutput out = s.getSerialisor().getOut();
		// The reader only tests this length for being positive; it never compares it with the
		// bytes that follow.
		Util.writeInt(out, 3);
		Util.writeByte(out, this.protocolMode);
		// Writes an empty short-length block, so readers that skip such blocks through
		// skipShortLenBytesOfNewerVersion stay aligned.
		s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
	}

	public byte getProtocolMode() {
		return this.protocolMode;
	}

	/**
	 * @param protocolMode The protocolMode to set.
	 */
	public void setProtocolMode(byte protocolMode) {
		this.protocolMode = protocolMode;
	}

	public void v1SkipAware() {
	}

	public void v2SkipAware() {
	}

}
