/*
 * Sends request PDUs and blocks until each transaction completes or the poll timeout passes,
 * either on the caller's thread or through the supplied executor. doRequest registers the
 * transaction under its id in the request's shared table. It then sends the PDU, waits on the
 * transaction, and removes the entry. A listener, when one is given, is told afterwards. No
 * request is sent while the sender reports it cannot send.
 */
package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Hashtable;

/**
 * Conducts the given requests to the given sender and waits for their transactions to finish.
 */
public class RequestConductor {

	private ClientPDUSender sender;

	/**
	 * Wait limit handed to Transaction.waitS for one reply; once it passes, the entry is removed
	 * whether or not a reply arrived.
	 */
	private int pollTimeout;

	/**
	 * Executor that runs the Runner tasks created by both dispatch methods.
	 */
	private ThreadExecutor alwaysNewThread;

	public RequestConductor(ClientPDUSender sender, int pollTimeout, ThreadExecutor alwaysNewThread) {
		this.sender = sender;
		this.pollTimeout = pollTimeout;
		this.alwaysNewThread = alwaysNewThread;
	}

	/**
	 * Runs the request in a new thread and tells the listener when the transaction finished, or right away
	 * if the sender is not able to send.
	 */
	public void dispatchBlockingRequest(Request request, TransactionListener listener) {
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER))
			TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[RequestConductor] dispatchBlockingRequest, senderIsAbleToSend: " + this.sender.isAbleToSend());
		if (this.sender.isAbleToSend())
			this.alwaysNewThread.execute(new Runner(request, listener));
		else {
			if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING))
				TraXLog
						.log(TraXLog.LOG_LEVEL_WARNING,
								"[RequestConductor] trying to dispatch blocking request, but sender is not able to send " +
										this.sender);
			listener.transactionNotExecutedBecauseNotAbleToSend(request.getTransaction());
		}
	}

	/**
	 * Runs the request in a new thread if the sender is able to send.
	 */
	public void dispatchBlockingRequest(Request request) {
		// When the sender cannot send, the request is dropped with no listener call and no log
		// entry.
		if (this.sender.isAbleToSend())
			this.alwaysNewThread.execute(new Runner(request, null));
	}

	/**
	 * Runs on the caller's thread and blocks it for up to the poll timeout.
	 */
	public void runBlockingRequest(Request request) {
		if (this.sender.isAbleToSend())
			this.doRequest(request);
	}

	private void waitForTransaction(Hashtable transactions, Integer transactionId) {
		// Polls every 500 ms without holding the lock. Interrupts are swallowed and the loop goes
		// on, and doRequest retries registration afterwards because another thread may take the
		// freed id first.
		while (transactions.containsKey(transactionId)) {
			int sleep = 500;
			if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER))
				TraXLog
						.log(
								TraXLog.LOG_LEVEL_FINER,
								"[RequestConductor] doRequest waiting for previous transaction with the same id "
										+ transactionId
										+ " to terminate. Sleeping "
										+ sleep
										+ " ms in blocking thread (shouldnt harm non blocking threads.");
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException ie) {
			}
		}
	}

	private void doRequest(Request request) {
		Hashtable transactions = request.getTransactionContainer();
		Transaction transaction = request.getTransaction();
		byte type = request.getRequestType();
		byte[] data = request.getData();

		Integer transactionId = transaction.getId();
		boolean ok = false;
		// register the transaction, waiting while another one with the same id is in transit
		while (!ok) {
			// The check and the insert share the table's lock, so two threads with the same id
			// cannot both register.
			ok = true;
			synchronized (transactions) {
				if (transactions.containsKey(transactionId))
					ok = false;
				else
					transactions.put(transactionId, transaction);
			}
			if (!ok)
				this.waitForTransaction(transactions, transactionId);
		}

		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER))
			TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[RequestConductor] sending transaction request type=" + type
					+ " id=" + transaction.getId() + " trans=" + transaction);
		this.sender.sendPDU(type, transaction.getId(), data);
		try {
			// Returns on completion, timeout or interrupt. An interrupt is only logged, so the
			// request carries on to clean up as if the wait had ended.
			transaction.waitS(this.pollTimeout);
		} catch (java.lang.InterruptedException ie) {
			if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_INFO))
				TraXLog.log(TraXLog.LOG_LEVEL_INFO, "[RequestConductor] doRequest interrupted ", ie);
		}
		synchronized (transactions) {
			// Runs after timeouts and interrupts too, freeing the id for requests waiting in
			// waitForTransaction.
			transactions.remove(transaction.getId());
		}
	}

	private class Runner implements Runnable {

		private Request request;

		private TransactionListener listener;

		public Runner(Request request, TransactionListener listener) {
			this.request = request;
			this.listener = listener;
		}

		public void run() {
			// The listener is called after doRequest returns, even when the wait ended by timeout
			// or interrupt.
			RequestConductor.this.doRequest(this.request);
			if (this.listener != null)
				this.listener.transactionFinished(this.request.getTransaction());
		}
	}

}
