package com.valtevo.me.client_modules.shared.gui.shop;

/**
 * A list holds channels as well as nested category lists.
 */
public interface IShopList extends IShopListElement {
	public IShopChannel[] getChannels();
	public IShopList[] getCategories();
	/**
	 * Each sorting is paged on its own through hasMoreElements and requestNextPage.
	 */
	public IShopChannel[] getChannels(byte sorting);
	public byte getCurrentSorting();
	public String getSnippet();
	
	/**
	 * A list can be sortable by the user, i.e. to show results by channel rating.
	 * @return true if the user may change the sorting
	 */
	public boolean isUserSortable();
	
	public boolean hasMoreElements(byte sorting);
}
