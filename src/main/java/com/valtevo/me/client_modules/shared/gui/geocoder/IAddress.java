/*
 * A postal address with city, address line, zip code, country code and name, admin area and
 * coordinate, plus a display form. The address line is the one value that has a setter.
 */
package com.valtevo.me.client_modules.shared.gui.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface IAddress {

	String getCityName();

	String getAddressLine();

	void setAddressLine(String addressLine);

	Coord getPosition();
	
	String displayAddress();

	/**
	 * Compares against separate line, city and zip strings rather than against another address
	 * object.
	 */
	boolean equals(String addressLine, String cityName, String zipCode);

	String getZipCode();

	String getCountryCode();

	String getAdminArea();

	String getCountryString();
}
