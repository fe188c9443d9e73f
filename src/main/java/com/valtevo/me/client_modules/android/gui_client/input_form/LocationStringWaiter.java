/*
 * Shows a location in a text view whose tag holds the location input field, preferring a cached or
 * looked-up address over raw coordinates. run reads the field's coordinate, asks the shared
 * location string cache, and writes either the address text or "(lat,lon)" into the view. It also
 * stores the chosen position back in the field. When the cache must look the address up, it gets
 * this object as waiter and later calls handleLocationStringFound, which posts run to the view's
 * thread to redo the lookup. unhook clears the view so that later callbacks stop.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.util.Log;
import android.widget.TextView;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLocationBox;
import com.valtevo.trax.shared.shape.Coord;

class LocationStringWaiter implements ILocationStringWaiter, Runnable
{
	private TextView txtView;
	
	
	public LocationStringWaiter(TextView txtView)
	{
		this.txtView = txtView;
	}
	
	public void activate()
	{
		run();
	}

	public void handleLocationStringFound(Coord coord, IAddress address)
	{
		// Local copy, so a concurrent unhook cannot null the field between the check and the post.
		TextView txtViewCopy = txtView;
		if(txtViewCopy != null)
		{
			// Posting makes run execute on the view's thread, where it re-reads the field's
			// location and looks it up in the cache again.
			txtViewCopy.post(this);
		}
	}

	public void unhook()
	{
		txtView = null;
	}

	public void run()
	{
		if(txtView == null || txtView.getTag() == null)
		{
			Log.e("Valtevo", "[FormDialog][LocationStringWaiter] txtView missing or txtView-tag empty (already unhooked?), aborted!");
			return;
		}
		
		Coord latestPosition = ((IInputFieldLocationBox)txtView.getTag()).getLocation();
		IPluginController ppc = PushPluginController.instance();
		if(latestPosition != null)
		{
			ILocationStringCache locationStringCache = ppc.getLocationStringCache();
			IAddress cachedAddress = locationStringCache.getCachedAddress(latestPosition, 3);
			if(cachedAddress == null)
			{
				// Passing this registers the waiter for a later callback; a null result falls
				// through to the raw coordinate text below.
				cachedAddress = locationStringCache.getAddress(latestPosition, 3, this);
			}
			if(cachedAddress != null)
			{
				setTextForAddress(cachedAddress);
			}
			else
			{
				setTextForCoord(latestPosition);
			}
		}
		//NO ELSE, means don't change the currently displayed text
	}

	private void setTextForAddress(IAddress cachedAddress)
	{
		String positionString = Utilities.buildAddressString(cachedAddress);
		this.txtView.setText(positionString);
		((IInputFieldLocationBox)txtView.getTag()).setLocation(cachedAddress.getPosition());
	}

	private void setTextForCoord(Coord latestPosition)
	{
		// For example, lat 52.5 and lon 13.4 give "(52.5,13.4)".
		String positionString = "(" + latestPosition.getLat() + "," + latestPosition.getLon() + ")";
		this.txtView.setText(positionString);
		((IInputFieldLocationBox)this.txtView.getTag()).setLocation(latestPosition);
	}
	
	
	public IInputFieldLocationBox getField()
	{
		return (IInputFieldLocationBox)txtView.getTag();
	}
}
