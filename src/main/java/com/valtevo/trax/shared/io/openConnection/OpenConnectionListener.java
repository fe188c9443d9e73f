/*
 * Callbacks the client invokes on connect, disconnect, each received PDU, and server relocate or
 * disconnect-and-lookup messages.
 */
package com.valtevo.trax.shared.io.openConnection;

public interface OpenConnectionListener {
	
	void connected(GenericOpenConnectionClient who);

	void disconnected(GenericOpenConnectionClient who);

	void PDUReceived(byte[] pdu,GenericOpenConnectionClient from);
	
	void relocate(String[] newIPandHostname);

	void forgetLookupToken();

}
