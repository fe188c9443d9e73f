/*
 * An address extended with a title and a phone number; it redeclares the address line setter.
 */
package com.valtevo.me.client_modules.shared.gui.geocoder;

public interface ITitledAddress extends IAddress {

	String getTitle();
	
	String getPhoneNumber();

	@Override
	void setAddressLine(String addressLine);
}
