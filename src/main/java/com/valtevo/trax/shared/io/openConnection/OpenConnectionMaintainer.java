package com.valtevo.trax.shared.io.openConnection;

import java.io.IOException;

public interface OpenConnectionMaintainer {
	
	/**
	 * creates a new connection. by "new" we do not mean that we should 
	 * necessarily create a new instance, but we must refresh its state so that
	 * data in its input and output stream is not severely corrupted
	 * 
	 * @return a valid and healthy instance of connection object, or null if none could be opened
	 * 
	 * 
	 */
	Connection reOpenConnection(GenericOpenConnectionClient who, byte protocolMode) throws IOException;

	/**
	 * returns true if necessary conditions to create
	 * a connection have not been met, so reOpenConnection won't be called
	 * 
	 * this method will be called on each reconnection attempt
	 * 
	 * @return true if it is "impossible" (according to relative conditions) for this process to establish a connection
	 */
	boolean isImpossibleToConnect();
	
}
