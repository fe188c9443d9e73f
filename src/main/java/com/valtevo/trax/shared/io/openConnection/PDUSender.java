package com.valtevo.trax.shared.io.openConnection;

/**
 * main interface for objects able to send PDUs
 * 
 *
 */
public interface PDUSender {
	
	/**
	 * sends the pdu as a NO_PING pdu
	 * @param data
	 */
	void sendPDU(byte[] data);

	/**
	 * sends a ping, or closes the connection
	 * if the peer is no longer alive
	 *
	 */
	void keepAlive();

	/**
	 * @return whether the peer is considered alive
	 */
	boolean isAlive();

	/**
	 * stops the sender for good, closing its connection
	 *
	 */
	void die();
	
}
