package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.io.Util;

/**
 * A shop list that searches for a given search string using the generic
 * mechanism of a {@code ShopListServerSorted}.
 * 
 */
public class SearchShopList extends ShopListServerSorted {
	
	/**
	 * If users were searching in the app, this describes what they were
	 * searching for.
	 */
	private String searchString = "";
	
	/**
	 * Creates a new shop list that is to fetch the results of the specified
	 * search string from the server.
	 * @param searchString	the search string for the list 
	 * @param shopController the controller to register at
	 */
	public SearchShopList(final String searchString, final ShopController shopController) {
		// Every search list uses the same ID, -5L, whatever the search string.
		super(-5L, shopController);
		this.searchString  = searchString;
		// This runs after searchString is assigned, so the query is part of the URL.
		setBasicUrl(buildUrl());
	}

	@Override
	protected String buildUrl() {
		// A null search string becomes an empty query value. The value is URL-encoded.
		return (StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_SEARCH) + "?" + "query" + "=" + Util.urlEncode(searchString == null ? "" : searchString));
	}

}
