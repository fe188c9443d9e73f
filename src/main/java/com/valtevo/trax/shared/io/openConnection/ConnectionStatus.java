/*
 * Records timestamps of the last messages and pings in each direction to decide whether a ping
 * should be sent and whether the server still counts as alive. A timestamp of 0 means the event
 * has not happened yet.
 */
package com.valtevo.trax.shared.io.openConnection;

public class ConnectionStatus {

	protected long lastPingSent;
	private long lastPingReceived;
	protected long lastMessageSent;
	protected long lastMessageReceived;
	private boolean currentlyReceivingData;
	private ConnectionConfig connectionConfig;
	protected boolean connectionWasLost;

	public ConnectionStatus(ConnectionConfig connectionConfig) {
		this.connectionConfig = connectionConfig;
	}

	// modifying methods
	public void messageSent() {
		lastMessageSent = System.currentTimeMillis();
	}

	public void messageReceived() {
		lastMessageReceived = System.currentTimeMillis();
	}

	public void pingSent() {
		lastPingSent = System.currentTimeMillis();
	}

	public void pingReceived() {
		lastPingReceived = System.currentTimeMillis();
	}

	public void setCurrentlyReceivingData(boolean currentlyReceivingData) {
		this.currentlyReceivingData = currentlyReceivingData;
	}

	// querying methods
	public boolean isCurrentlyReceivingData() {
		return currentlyReceivingData;
	}

	/**
	 * True while data is arriving, when no ping is outstanding or a message came after it, or
	 * while inside the response window. For example, a ping sent at 1000 with a 3000 ms wait keeps
	 * this true until 4000.
	 */
	public boolean serverIsAlive() {
		return currentlyReceivingData
				|| !waitingForAnyMessageAfterPing()
				|| lastPingSent + connectionConfig.getTimeToWaitForPingResponseMillis() >= System.currentTimeMillis();
	}
	
	protected boolean waitingForPingResponse(){
		return lastPingReceived < lastPingSent;
	}
	
	private boolean waitingForAnyMessageAfterPing(){
		return (lastMessageReceived < lastPingSent) && waitingForPingResponse();
	}

	/**
	 * Returns true, if a ping has to be sent.
	 * A ping is necessary, if
	 * - no ping response is still pending
	 * - the last action (sent or received message or ping) is longer ago than the ping period
	 */
	public boolean ping(){
		boolean needToPing = false;
		if (!waitingForPingResponse()){
			long lastAction = getLastAction();
			long now = System.currentTimeMillis();
			long nextRequiredPingTime = lastAction + getCurrentPingPeriod();
			// A lastAction of 0 means nothing has happened yet, so a fresh or reset status never
			// pings. With last action 1000, period 5000 and now 6001, a ping is due.
			if(lastAction > 0 && now > nextRequiredPingTime)
				needToPing = true;
		}
		return needToPing;
	}
	
	protected int getCurrentPingPeriod(){
		return connectionConfig.getPingPeriodMillis();
	}

	/**
	 * Takes the latest of the four timestamps.
	 */
	protected long getLastAction() {
		long lastAction;
		if (lastPingSent > lastMessageSent)
			lastAction = lastPingSent;
		else
			lastAction = lastMessageSent;
		if (lastAction <= lastPingReceived)
			lastAction = lastPingReceived;
		if (lastAction <= lastMessageReceived)
			lastAction = lastMessageReceived;
		return lastAction;
	}

	/**
	 * Clears only the timestamps; connectionWasLost and currentlyReceivingData keep their values.
	 */
	protected void reset() {
		lastPingSent = 0;
		lastPingReceived = 0;
		lastMessageReceived = 0;
		lastMessageSent = 0;
	}

	public void connectionWasLost(){
		connectionWasLost = true;
	}
}
