package com.valtevo.me.client_modules.shared.gui.shop;

import com.valtevo.me.client_modules.shared.gui.content.IService;

public interface IShopController {
	public void requestUpdate(IShopJob job);
	public void forceUpdate(IShopJob job);

	public IShopList getCategories(boolean requestIfEmpty);
	public IShopList getMyChannels();
	public IShopList getFeaturedChannels(boolean requestIfEmpty);
	public IShopList searchChannels(String query);
	/**
	 * Maps a content service to its shop channel, since unsubscribeChannel accepts either form.
	 */
	public IShopChannel getShopChannelToService(IService serv);

	public IShopSuggestionsController getSuggestionsController();
	public IShopList getListByID(long listID);
	public IShopChannel getShopChannelToID(long channelID);
	public IShopChannel getTrialShopChannelToID(long channelID);

	/**
	 * periodInDays is a short, so it holds at most 32767 days.
	 */
	public void subscribeToChannel(IShopChannel channel, IShopList originList, short periodInDays);
	public void unsubscribeChannel(IShopChannel channel);
	/**
	 * The reason values are not declared here, and the overload without one omits it.
	 */
	public void unsubscribeChannel(IShopChannel channel, byte reason);
	public void unsubscribeChannel(IService serv);
	public void unsubscribeChannel(IService serv, byte reason);

	/**
	 * @return true if shop content changed after receive and display is not sufficient.
	 */
	public boolean hasNewContent();
	/**
	 * Paging is tracked per sorting, matching IShopList.hasMoreElements(sorting).
	 */
	public void requestNextPage(IShopList list, byte sorting);

	/**
	 * Call this function if the user has displayed the user comments for a 
	 * channel rating.
	 * @param channel the channel whose comments are displayed
	 */
	public void requestMoreComments(IShopChannel channel);

	/**
	 * Rate the channel from the user
	 * @param channel The channel the user wishes to rate
	 * @param comment user comments text
	 * @param rating byte
	 */
	public void rateChannel(IShopChannel channel, byte rating, String comment);

	/**
	 * Call this function if the user enters the channel or service store context.
	 */
	public void channelStoreEntered();
}
