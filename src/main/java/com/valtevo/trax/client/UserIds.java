package com.valtevo.trax.client;

/**
 * Supplies the sender id this side uses for its own messages.
 */
public interface UserIds {

	/**
	 * call this method to get the senders id
	 * 
	 * @return senderId
	 */
	public String getOwnId();

}
