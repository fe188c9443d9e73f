/*
 * Counts vain reconnection attempts for one ReconnectionConfig and turns that count into the next
 * wait, which grows linearly from the minimum toward the maximum. addProblem raises the count, and
 * addSuccess clears it and also calls the inherited reset.
 */
package com.valtevo.trax.shared.io.openConnection;

public class ReconnectionStatus extends ConnectionStatus {
	private ReconnectionConfig reconnectionConfig;
	private int vainReconnections;

	public ReconnectionStatus(final ReconnectionConfig reconnectionConfig) {
		super(reconnectionConfig);
		vainReconnections = 0;
		this.reconnectionConfig = reconnectionConfig;
	}

	public void addProblem() {
		vainReconnections++;


	}

	public void addSuccess() {
		vainReconnections = 0;
		reset();

	}

	/**
	 * Example with min 1000, max 5000 and problemsToReachMax 4, after 2 problems: diff is 4000,
	 * 2*4000/4 is 2000, so the result is 3000; from 4 problems on it is 5000. When max is not
	 * above min, min is returned and the division never runs.
	 */
	public int getNextReconnectionTimeout() {
		int reconnectionTimeoutMax = reconnectionConfig
				.getReconnectionTimeoutMaxMillis();
		int reconnectionTimeoutMin = reconnectionConfig
				.getReconnectionTimeoutMinMillis();
		int problemsToReachMax = reconnectionConfig.getProblemsToReachMax();
		int diff = reconnectionTimeoutMax - reconnectionTimeoutMin;
		if (diff > 0) {
			if (vainReconnections >= problemsToReachMax) {
				reconnectionTimeoutMin = reconnectionTimeoutMax;
			} else {
				reconnectionTimeoutMin += vainReconnections * diff
						/ problemsToReachMax;
			}
		}
		return reconnectionTimeoutMin;

	}

	public ReconnectionConfig getReconnectionConfig() {
		return reconnectionConfig;
	}

}
