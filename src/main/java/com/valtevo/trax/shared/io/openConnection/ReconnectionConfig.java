/*
 * Holds the reconnection back-off settings on top of the ping settings kept by ConnectionConfig: a
 * minimum wait, a maximum wait and the number of vain reconnections after which the maximum
 * applies. ReconnectionStatus keeps a reference to this object and reads the values through the
 * getters each time it computes a wait. A change made through a setter therefore shows up the next
 * time that wait is computed.
 */
package com.valtevo.trax.shared.io.openConnection;

public class ReconnectionConfig extends ConnectionConfig {
	/**
	 * The wait used while there have been no vain reconnections; it is also returned unchanged
	 * whenever the maximum is not larger than it.
	 */
	private int reconnectionTimeoutMinMillis;

	/**
	 * The number of problems / vain reconnections needed to reach the maximum
	 * reconnection timeout (see {@link #reconnectionTimeoutMaxMillis}).
	 */
	private int problemsToReachMax;

	private int reconnectionTimeoutMaxMillis;

	public ReconnectionConfig() {

	}

	/**
	 * The two timeouts and the problem count are kept here, while the ping period and ping
	 * response wait are handed to ConnectionConfig.
	 */
	public ReconnectionConfig(final int reconnectionTimeoutMinMillis, final int reconnectionTimeoutMaxMillis,
	                          final int problemsToReachMax, final int pingPeriodMillis,
	                          final int timeToWaitForPingResponseMillis) {
		super(pingPeriodMillis, timeToWaitForPingResponseMillis);
		this.reconnectionTimeoutMinMillis = reconnectionTimeoutMinMillis;
		this.reconnectionTimeoutMaxMillis = reconnectionTimeoutMaxMillis;
		this.problemsToReachMax = problemsToReachMax;
	}

	public int getProblemsToReachMax() {
		return problemsToReachMax;
	}

	public int getReconnectionTimeoutMaxMillis() {
		return reconnectionTimeoutMaxMillis;
	}

	public int getReconnectionTimeoutMinMillis() {
		return reconnectionTimeoutMinMillis;
	}


	public void setProblemsToReachMax(int problemsToReachMax) {
		this.problemsToReachMax = problemsToReachMax;
	}

	public void setReconnectionTimeoutMaxMillis(int reconnectionTimeoutMaxMillis) {
		this.reconnectionTimeoutMaxMillis = reconnectionTimeoutMaxMillis;
	}

	public void setReconnectionTimeoutMinMillis(int reconnectionTimeoutMinMillis) {
		this.reconnectionTimeoutMinMillis = reconnectionTimeoutMinMillis;
	}

	@Override
	public String toString() {
		return new StringBuffer().append(super.toString()).append(", problemsToReachMax=")
				.append(problemsToReachMax).append(", reconnectionTimeoutMaxMillis=")
				.append(reconnectionTimeoutMaxMillis).append(", reconnectionTimeoutMinMillis=")
				.append(reconnectionTimeoutMinMillis).toString();
	}
}
