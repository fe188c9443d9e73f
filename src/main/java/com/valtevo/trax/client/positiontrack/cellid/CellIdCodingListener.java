package com.valtevo.trax.client.positiontrack.cellid;

/**
 * A {@link CellIdCodingListener} instance will inform interested parties of
 * cell id lookup status.
 */
public interface CellIdCodingListener {
	
	/**
	 * Will be call whenever a new cellid is found. This can be called multiple times for the
	 * same cellid.
	 * 
	 * @param cid the cell id
	 * @param lac the location area code
	 * @param mcc the mcc
	 * @param mnc the mnc
	 * @param rss the received signal strength
	 */
	void GSMWCDMARadioInformationAvailable(int cid, int lac, int mcc, int mnc, int rss);
	
	/**
	 * Will be called whenever a new cellid is found. This can be called multiple times for the
	 * same cellid.
	 * 
	 * @param bid the base station id
	 * @param nid the network id
	 * @param sid the system id
	 * @param rss the received signal strength
	 */
	void CDMARadioInformationAvailable(int bid, int nid, int sid, int rss);
	
	/**
	 * Will be called if anything fails during a lookup.
	 * 
	 * @param t Throwable
	 */
	void problemEncounteredDuringLookup(Throwable t);
	
	/**
	 * Will be called before the coordinates for new radio info are looked up
	 * on the server.
	 */
	void startingToLookupLatLonOnServer();
	
	/**
	 * Will be called uppon success of a server lookup.
	 */
	void successfullyLookedupLatLonFromServer();
	
	/**
	 * This error is a special case of an SUCCESS. But as we obviously don't have
	 * coordinates for this one we need to handle it separately.
	 */
	void problemEncounteredDuringLookupLatLonUnknownForGivenCellInfo();
}
