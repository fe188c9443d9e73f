package com.valtevo.me.client_modules.shared.gui.shop;

import com.valtevo.me.client_modules.shared.content_core.ICoreSerialisable;

/**
 * Every element is both core-serialisable and an IShopJob, so it reports loading progress to its
 * own listeners.
 */
public interface IShopListElement extends IShopJob, ICoreSerialisable {
	/**
	 * This user-friendly name of this element. The name is not necessarily unique.
	 */
	public String getName();
	/**
	 * This will get the URL where an icon for this list element can be downloaded
	 */
	public String getIconUrl();
	
	/**
	 * A unique 64 bit ID for this list element.
	 * @return the ID of this element
	 */
	public long getID();
	
	public long getTimeStamp();
}
