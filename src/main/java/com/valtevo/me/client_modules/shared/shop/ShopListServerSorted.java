package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;

/**
 * ShopList version whose channels are sorted by the server.
 * <br /><br />Only a single sorting is requested and the sorting asked for by callers is ignored.
 *
 */
public class ShopListServerSorted extends ShopList {

	/**
	 * See {@link ShopList} for specs.
	 */
	public ShopListServerSorted(long ID, ShopController sc) {
		super(ID, sc);
	}
	
	/**
	 * Ignores the given sorting and returns the channels of the current sorting.
	 */
	public IShopChannel[] getChannels(byte sorting) {
		// This bypasses ShopList's version, which would store the sorting, so lastSorting is never
		// changed here.
		return this.getChannels();
	}	

	public String createProcessUrl() {
		StringBuffer urlBuilder = new StringBuffer(this.getBasicUrl());
		urlBuilder.append('&').append("offset").append('=').append('0');
		urlBuilder.append('&').append("quantity").append('=').append(25);
		// Only sorting 0 is requested, with a fixed 25 channels, so the server fills only that
		// sorting.
		urlBuilder.append('&').append("sortng").append('=').append(0);
		return this.completeUrlForProcessing(urlBuilder.toString(), true, true);
	}
	
	public boolean isUserSortable(){
		// Always false, since only one sorting is loaded.
		return false;
	}

}
