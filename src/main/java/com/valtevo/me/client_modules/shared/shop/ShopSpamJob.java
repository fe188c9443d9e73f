/*
 * Reports a rating as spam. The constructor builds the request URL from the rating's ID, and the
 * job's result is the success flag from the response. It changes no other state.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public class ShopSpamJob extends ShopJob {

	/**
	 * @param offendingRatingID ID of the rating reported as spam
	 */
	public ShopSpamJob(ShopController sc, long offendingRatingID) {
		super(sc);

		// base url of the spam report service
		final StringBuffer url = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_REPORT_SPAM));
		// A rating ID of 123 gives "?id=123" appended to the spam report service's base URL.
		url.append('?').append("id").append('=').append(offendingRatingID);
		setBasicUrl(url.toString());

	}

	@Override
	public String createProcessUrl() {
		return completeUrlForProcessing(false, false);
	}

	@Override
	public boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) throws JSONException {
		// Returns the server's flag as is. No other field of the response is read.
		return update.getBoolean("resp-succ");
	}

	@Override
	public long getValidityTime() {
		//spam job has no valid timeframe
		return 0;
	}

	@Override
	protected boolean shouldTryLoading() {
		return true;
	}

	@Override
	public byte getJobType() {
		return ClientShopConstants.JOB_TYPE_SPAM;
	}
}
