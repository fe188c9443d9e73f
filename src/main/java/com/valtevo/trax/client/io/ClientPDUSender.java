/*
 * Sends request PDUs tagged with a type and a transaction id, and reports whether sending is
 * possible right now.
 */
package com.valtevo.trax.client.io;

public interface ClientPDUSender {

	boolean isAbleToSend();

	void sendPDU(byte requestType, int transactionId, byte[] data);

}
