/*
 * Supplies pending data that the client appends, with its type byte, to ping-period-update PDUs.
 */
package com.valtevo.trax.shared.io.openConnection;

import java.io.IOException;

public interface IPiggyBackedPDUProvider {

	boolean hasData();

	long getOldestDataAge();

	byte getPDUType();

	byte[] getAndCleanData() throws IOException;

}
