/*
 * A shop job that also acts as the suggestions controller. It answers every query with the same
 * two fixed strings, builds no request URL and reports every processing as unsuccessful.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.gui.shop.IShopSuggestionsController;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public class ShopSuggestionsController extends ShopJob implements IShopSuggestionsController {

	public ShopSuggestionsController(ShopController sc) {
		super(sc);
	}

	@Override
	public String createProcessUrl() {
		// With no URL, this job has no request of its own to send.
		return null;
	}

	@Override
	public String[] getSuggestions(String query) {
		// The query is not read, so every query, including null, gets these two strings.
		return new String[]{"suggestion string 1", "suggestion string 2"};
	}

	@Override
	public boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) throws JSONException {
		// Every response counts as not processed.
		return false;
	}

	@Override
	public long getValidityTime() {
		return 0;
	}

	@Override
	protected boolean shouldTryLoading() {
		// jobListeners comes from ShopJob, and loading is tried only while at least one listener
		// is registered.
		return jobListeners.size() > 0;
	}

	@Override
	public byte getJobType() {
		return ClientShopConstants.JOB_TYPE_SUGGESTIONS_CONTROLLER;
	}

}
