package com.valtevo.me.client_modules.shared.gui.shop;

/**
 * A channel is itself a list element, so it also carries an ID, name, icon, timestamp and job
 * listeners.
 */
public interface IShopChannel extends IShopListElement {
	public String getDescription();
	public byte getPayState();
	/**
	 * The price is a String, so it is not meant for arithmetic.
	 */
	public String getPrice();
	public String getPublisher();
	public long getSubscriptionID();
	public IShopSubChannel[] getSubChannels();
	public boolean isRemovable();
	
	public int getCommentCount();
	public IShopChannelRating[] getComments();
	public byte getRating();
	public int getRatingCount();
	/**
	 * The comment you left for this channel
	 * @return the comment you gave
	 */
	public IShopChannelRating getLocalComment();
	
	/**
	 * Does the user already own this channel?
	 * @return true if the user is subscribed to this channel
	 */
	public boolean isCurrentlySubscribed();
}
