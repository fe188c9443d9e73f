/*
 * Represents one request to the server as a semaphore that RequestConductor waits on. It carries
 * an id and public fields for the result stream, return id and type, plus an optional synchronous
 * request and callback.
 */
package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.saps.NonBlockingSynchApp_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.SynchronousRequest;
import com.valtevo.trax.shared.threadpool.Semaphor;

import java.io.DataInputStream;

/**
 * this class represents a transaction with the traxserver
 */
public class Transaction extends Semaphor {

	public DataInputStream result;

	public int returnId;

	public byte returnType;

	private Integer id;

	public SynchronousRequest request;

	public NonBlockingSynchApp_SAP_TraXAPI callback;

	/** standard constructor */
	public Transaction(TransactionContainer server) {
		// Locking the container makes id allocation atomic, because getAndIncCurTransactionId is
		// not synchronized; concurrent constructions through these constructors get distinct ids.
		synchronized (server) {
			this.id = new Integer(server.getAndIncCurTransactionId());
		}
	}

	/** constructor for a transaction carrying a synchronous request and its callback */
	public Transaction(TransactionContainer server, SynchronousRequest request,
			NonBlockingSynchApp_SAP_TraXAPI callback) {
		synchronized (server) {
			this.id = new Integer(server.getAndIncCurTransactionId());
		}
		this.request = request;
		this.callback = callback;
	}

	/**
	 * Uses the given id without drawing one from a container, so keeping it unique is up to the
	 * caller.
	 */
	public Transaction(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return this.id;
	}

	public String toString() {
		return "Transaction#" + this.id + ", returnType=" + this.returnType + ", id=" + this.id
				+ ", returnId=" + this.returnId + ", din=" + this.result;
	}

}
