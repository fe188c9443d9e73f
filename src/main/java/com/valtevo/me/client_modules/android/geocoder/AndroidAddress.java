/*
 * Adapts an android.location.Address to IAddress and pairs it with a Coord; the getters read
 * straight from the wrapped Address, and setAddressLine writes into the same object the
 * constructor received.
 */
package com.valtevo.me.client_modules.android.geocoder;

import android.location.Address;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

public class AndroidAddress implements IAddress
{
	private final Address address;
	private final Coord coord;

	public AndroidAddress(final Coord coord, final Address add)
	{
		this.coord = coord;
		this.address = add;
	}

	/**
	 * Takes the position from the address's own latitude and longitude, with 0f as the third Coord
	 * argument.
	 */
	public AndroidAddress(final Address currentAdd)
	{
		this.coord = new Coord(currentAdd.getLatitude(), currentAdd.getLongitude(), 0f);
		this.address = currentAdd;
	}

	public String getAddressLine()
	{
		return this.address.getAddressLine(0);
	}

	public void setAddressLine(String string)
	{
		this.address.setAddressLine(0, string);
	}

	public String getCityName()
	{
		return this.address.getLocality();
	}

	public String getCountryCode()
	{
		return this.address.getCountryCode();
	}

	public Coord getPosition()
	{
		return this.coord;
	}

	public String getZipCode()
	{
		return this.address.getPostalCode();
	}

	public String getCountryString()
	{
		return this.address.getCountryName();
	}

	public String displayAddress()
	{
		String result = null;
		final int addressLength = this.address.getMaxAddressLineIndex();
		if (addressLength > 0)
		{
			final StringBuilder ret = new StringBuilder(this.address.getAddressLine(0));
            for (int i = 1; i <= addressLength; i++)
			{
				ret.append('\n').append(this.address.getAddressLine(i));
			}
            result = ret.toString();
		} else
		{
			result = this.address.getLocality();
		}
		return result;
	}

	/**
	 * Only streetNo is compared, against the first address line; streetName and city do not change
	 * the result.
	 */
	@Override
	public boolean equals(String streetName, String streetNo, String city)
	{
		return streetNo.equals(address.getAddressLine(0));
	}

	@Override
	public String getAdminArea()
	{
		return address.getAdminArea();		
	}
}
