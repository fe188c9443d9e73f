/*
 * An IShopJob, reached through IShopController, that maps a keyword string to suggestion strings.
 */
package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopSuggestionsController extends IShopJob {
	public String[] getSuggestions(String keyWords);
}
