/*
 * Records, per protocol, when the last lookup or tracking problem happened and reports when the
 * current protocol has stayed in error for a set period. Each problem stamps the current
 * protocol's slot with the current time. A received tracking PDU clears that slot, and a protocol
 * switch changes which slot later calls touch.
 */
package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.logging.TraXLog;

/**
 * observes the lookup and tracking problems per protocol and tells when the current protocol has been
 * erroneous long enough to switch to another one.
 */
public class ConnectionHasProblemsObserver {

	/**
	 * 3600000 / 20 = 180000 ms, that is three minutes.
	 */
	private static final int millisForWhichProtocolIsErrornous = 3600000 / 20;

	/**
	 * Indexed by the protocol byte, so protocol values must be 0 or 1; a value of 0 means no
	 * uncleared problem.
	 */
	private long[] lastErrorTimestamp = new long[2];

	private byte currentProtocol;

	public ConnectionHasProblemsObserver(byte ProtocolMode) {
		this.currentProtocol = ProtocolMode;
	}

	public void setCurrentProtocol(byte currentProtocol) {
		this.currentProtocol = currentProtocol;
	}

	public boolean isTimeToSwitchProtocol() {
		boolean result = false;
		// Example: a problem at time t and no PDU since gives true from t+180000 ms; any further
		// problem restarts the wait because problem() overwrites the stamp.
		if (lastErrorTimestamp[this.currentProtocol] != 0) {
			long lastErrorTimeOfOther = lastErrorTimestamp[this.currentProtocol];
			if (System.currentTimeMillis() - lastErrorTimeOfOther >= millisForWhichProtocolIsErrornous) {
				result = true;
			}
		}
		return result;
	}

	public void notifyProtocolSwitched(byte newProtocol) {
		this.log("notifyProtocolSwitched, new protocol: "
				+ Constants.getProtocolString(newProtocol));
		this.currentProtocol = newProtocol;
	}

	public void notifyLookupProblem() {
		this.log("notifyLookupProblem");
		this.problem();
	}

	public void notifyTrackingProblem() {
		this.log("notifyTrackingProblem");
		this.problem();
	}

	private void problem() {
		this.lastErrorTimestamp[this.currentProtocol] = System.currentTimeMillis();
	}

	public void notifyLookupSuccess() {
		// Only logs; unlike a received tracking PDU, it leaves the error stamp in place.
		this.log("notifyLookupSuccess");
	}

	public void notifyTrackingPDUSuccessfullyReceived() {
		this.log("notifyTrackingPDUSuccessfullyReceived");
		this.lastErrorTimestamp[this.currentProtocol] = 0;
	}

	private void log(String msg) {
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
			TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[ConnectionHasProblemsObserver] " + msg
					+ ", currentProtocol = " + Constants.getProtocolString(this.currentProtocol));
	}

}
