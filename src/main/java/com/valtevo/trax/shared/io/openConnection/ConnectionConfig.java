/*
 * Holds two timing settings for ConnectionStatus: how long the link may stay quiet before a ping
 * is due, and how long to wait for an answer after a ping.
 */
package com.valtevo.trax.shared.io.openConnection;

public class ConnectionConfig {
	private int pingPeriodMillis;
	private int timeToWaitForPingResponseMillis;

	public int getPingPeriodMillis() {
		return pingPeriodMillis;
	}

	public int getTimeToWaitForPingResponseMillis() {
		return timeToWaitForPingResponseMillis;
	}
	
	/**
	 * Leaves both values at 0, so a ping becomes due as soon as any time passes after the last
	 * action.
	 */
	public ConnectionConfig() {
		super();
	}

	public ConnectionConfig(int pingPeriodMillis,
			int timeToWaitForPingResponseMillis) {
		this.pingPeriodMillis = pingPeriodMillis;
		this.timeToWaitForPingResponseMillis = timeToWaitForPingResponseMillis;
	}
	
	public void setPingPeriodMillis(int pingPeriodMillis) {
		this.pingPeriodMillis = pingPeriodMillis;
	}

	public void setTimeToWaitForPingResponseMillis(int timeToWaitForPingResponseMillis) {
		this.timeToWaitForPingResponseMillis = timeToWaitForPingResponseMillis;
	}

	public String toString() {
		return "pingPeriodMillis=" + pingPeriodMillis + ", timeToWaitForPingResponseMillis=" + timeToWaitForPingResponseMillis;
	}
}
