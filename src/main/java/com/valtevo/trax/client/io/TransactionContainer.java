package com.valtevo.trax.client.io;

import java.util.Hashtable;

/**
 * a TransactionContainer keeps the mapping of transaction IDs to their semaphors
 */
public class TransactionContainer extends Hashtable {

	int curTransactionId = 0;

	/**
	 * @return next transaction id to use
	 */
	public int getAndIncCurTransactionId() {
		// Not synchronized itself; callers lock the container, as Transaction's constructors do.
		// After Integer.MAX_VALUE the counter wraps to negative.
		int res = this.curTransactionId;
		this.curTransactionId++;
		return res;
	}

}
