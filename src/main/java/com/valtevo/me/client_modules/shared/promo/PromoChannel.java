package com.valtevo.me.client_modules.shared.promo;

import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;

/**
 * 
 * This is a channel that holds promo information, e.g. a banner ad or an info.
 * 
 * @see PromoController
 *
 */
public class PromoChannel extends CoreChannel {

	/**
	 * Builds a channel without an id. The controller uses this for empty channels it creates
	 * itself.
	 */
	public PromoChannel(AContentController parent) {
		super(parent);
		
	}

	public PromoChannel(long channelId, PromoController ourController) {
		super(channelId, ourController);
	}

}
