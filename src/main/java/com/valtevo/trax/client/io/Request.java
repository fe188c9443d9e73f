package com.valtevo.trax.client.io;

import java.util.Hashtable;

/**
 * A request for the RequestConductor: the PDU type and data to send, and the transaction that
 * waits for the answer in its container.
 */
public class Request {

	private final Hashtable transactionContainer;

	private final Transaction transaction;

	private final byte requestType;

	private final byte[] data;

	public Request(Hashtable transactionContainer, Transaction transaction, byte requestType, byte[] data) {
		this.transactionContainer = transactionContainer;
		this.transaction = transaction;
		this.requestType = requestType;
		this.data = data;
	}

	public Hashtable getTransactionContainer() {
		return transactionContainer;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public byte getRequestType() {
		return requestType;
	}

	public byte[] getData() {
		return data;
	}
}
