package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * Every lookup may wait on the geo service and reports connection failures as IOException. The two
 * candidate searches can also return null when nothing is available, so callers must handle null
 * as well as an exception.
 */
public interface IGeoCoder {
		
	/**
	 * load additional information from the geo service to an address, i.e., lat/lon.
	 * 
	 * @param initialAddress the address known from the ValtevoMeEvent
	 * @return a copy of/the input address updated with the coordinates
	 * @throws IOException
	 */
	public IAddress loadCoordToAddress(IAddress initialAddress) throws IOException;

	/**
	 * determines the address belonging to coordinates. Fills town, zipcode etc. 
	 * @param pos the coordinates
	 * @return an address
	 * @throws IOException
	 */
	public IAddress loadAddressToCoord(Coord pos) throws IOException;
	
	/**
	 * loads a list of addresses candidates for an incomplete address. Initial
	 * address elements (street, zip, city) are used as free-text search strings.
	 * 
	 * @param fragmentaryAddress an iAddress containing the known values
	 * @return an array of IAddresses (hopefully at least one) or null when unavailable
	 * @throws IOException if the connection failed 
	 */
	public IAddress[] loadCoordCandidatesToAddress(IAddress fragmentaryAddress) throws IOException;
	/**
	 * loads a list of address candidates for a free-text query. 
	 * 
	 * @param freeQuery a free-text query description of the address
	 * @return an array of IAddresses (hopefully at least one) or null when unavailable
	 * @throws IOException if the connection failed 
	 */
	public IAddress[] loadCoordCandidatesToFreeQuery(String freeQuery) throws IOException;
	

}
