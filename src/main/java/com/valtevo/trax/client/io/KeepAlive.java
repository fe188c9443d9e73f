/*
 * Periodic task that, while active, asks the current PDU sender to send a keep-alive. The
 * constructor registers it with the scheduler at the given ping period.
 */
package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.io.openConnection.GenericOpenConnectionClient;
import com.valtevo.trax.shared.io.openConnection.PDUSender;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

public class KeepAlive implements Runnable {
	
	private PDUSender client;
	
	private boolean active = true;
	
	public KeepAlive(GenericOpenConnectionClient client, SingleCPUThread scheduler, int pingPeriod) {
		this.client = client;
		scheduler.addPeriodicTask(this, pingPeriod);
	}
	
	/**
	 * Lets the task follow a replacement sender without registering again with the scheduler.
	 */
	public void updateClient(PDUSender client) {
		this.client = client;
	}
	
	public void setActive(boolean how) {
		this.active = how;
	}
	
	/**
	 * keeps alive by sending a keep alive PDU.
	 */
	public void run() {
		if (this.active)
			this.client.keepAlive();
	}
	
}
