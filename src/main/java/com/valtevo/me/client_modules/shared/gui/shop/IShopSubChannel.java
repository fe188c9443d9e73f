package com.valtevo.me.client_modules.shared.gui.shop;

/**
 * Unlike a channel, a subchannel has no ID and is not a job.
 */
public interface IShopSubChannel {
	public String getName();
	public String getIconUrl();
	/**
	 * A human readable string with the copyright
	 * @return copyright
	 */
	public String getPublisher();
}
