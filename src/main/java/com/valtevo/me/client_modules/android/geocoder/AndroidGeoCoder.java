/*
 * Implements IGeoCoder on top of android.location.Geocoder. loadAddressToCoord turns a Coord into
 * an AndroidAddress, and the candidate methods turn a free-text query, or a template address
 * flattened into one, into at most MAX_RESULTS addresses. IOExceptions from the Geocoder are
 * passed on to the caller.
 */
package com.valtevo.me.client_modules.android.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AndroidGeoCoder implements IGeoCoder
{
	private Geocoder geocoder;
	private static final int MAX_RESULTS = 15;
	/**
	 * Placeholder returned for positions that have a zero coordinate; the same instance is handed
	 * out on every such call.
	 */
	private AndroidAddress notFoundAddress = new AndroidAddress(new Coord(), new Address(Locale.getDefault()));

	public AndroidGeoCoder(Context context)
	{
		this.geocoder = new Geocoder(context);
	}

	@Override
	public IAddress loadAddressToCoord(Coord coord) throws IOException
	{
		Address ret = null;
		AndroidAddress result = null;

		// A coordinate of exactly 0.0 on either axis counts as having no position.
		if (coord.getX() == 0.0 || coord.getY() == 0.0)
		{
			if (CoreLog.canLogV())
			{
				CoreLog.v("[AndroidGeoCoder] no valid position, fetching aborted.");
			}
			result = this.notFoundAddress;
		} else
		{
			// Requests up to three results, and the loop keeps the first one that has a locality.
			// If none has a locality, ret holds the last result, so for [A, B] with no localities
			// B is used. A null or empty list gives a blank Address with the default locale.
			final List<Address> response = this.geocoder.getFromLocation(coord.getLat(), coord.getLon(), 3);
			if (response != null)
			for (Address tmp : response)
			{
				ret = tmp;
				if (ret.getLocality() == null) continue;
				if (CoreLog.canLogV())
				{
					CoreLog.v("[AndroidAddressFetcher] fetched a new position :) :+ " + ret.getLocality());
				}
				break;
			}
			if (ret == null) ret = new Address(Locale.getDefault());
			result = new AndroidAddress(coord, ret);
		}
		return result;
	}

	@Override
	public IAddress[] loadCoordCandidatesToFreeQuery(String queryString) throws IOException
	{
		return loadCoordCandidatesToFreeQuery(queryString, MAX_RESULTS);
	}
	
	private IAddress[] loadCoordCandidatesToFreeQuery(String queryString, int coordCandidatesCount) throws IOException
	{
		AndroidAddress[] ret;
		final List<Address> results = this.geocoder.getFromLocationName(queryString, coordCandidatesCount);
		// A null result list becomes an empty array, so callers always get an array back.
		if (results == null) return new AndroidAddress[0];
		ret = new AndroidAddress[results.size()];
		final Iterator<Address> it = results.iterator();
		for (int i = 0; i < ret.length && it.hasNext(); i++)
		{
			final Address currentAdd = it.next();
			ret[i] = new AndroidAddress(currentAdd);
		}
		return ret;
	}
	
	public IAddress loadCoordToAddress(IAddress templateAddress) throws IOException
	{
		// Asks for a single candidate and returns it, or null when the geocoder found nothing.
		final IAddress[] candidates = loadCoordCandidatesToAddress(templateAddress, 1);

		if (candidates == null || candidates.length <= 0) return null; // no
																		// address
																		// could
																		// be
																		// found

		return candidates[0];
	}
	
	@Override
	public IAddress[] loadCoordCandidatesToAddress(IAddress templateAddress) throws IOException
	{
		return loadCoordCandidatesToAddress(templateAddress, MAX_RESULTS);
	}
	
	public IAddress[] loadCoordCandidatesToAddress(IAddress templateAddress, int coordCandidatesCount) throws IOException
	{
		// The parts are joined in the order zip, city, address line, and null or empty parts are
		// skipped: "12345", "" and "Main St 1" give "12345,Main St 1".
		StringBuilder queryString = new StringBuilder();
		
		append(queryString, templateAddress.getZipCode());
		append(queryString, templateAddress.getCityName());
		append(queryString, templateAddress.getAddressLine());
		
		return loadCoordCandidatesToFreeQuery(queryString.toString(), coordCandidatesCount);
	}

	private void append(StringBuilder queryString, String tmp)
	{
		if (!nullOrEmpty(tmp))
		{
			if (queryString.length() > 0) queryString.append(',');
			queryString.append(tmp);
		}
	}

	private boolean nullOrEmpty(String s)
	{
		return s == null || s.equals("");
	}

	/**
	 * Returns true only when the class com.google.android.maps.MapActivity can be loaded; a
	 * ClassNotFoundException leaves the result false.
	 */
	public static boolean isAvailable(Context context)
	{
		boolean available = false;
		try
		{
			Class.forName("com.google.android.maps.MapActivity");
			available = true;
		} catch (final ClassNotFoundException e)
		{
		}
		return available;
	}
}
