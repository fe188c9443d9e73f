/*
 * Sends a user's rating of a shop channel to the rating service. The request URL, with channel ID,
 * score, the user's nickname and an optional comment, is built once in the constructor. When the
 * response reports success and carries a comment ID, that ID and its timestamp are handed back to
 * the rated channel.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public class ShopRateJob extends ShopJob {

	private final ShopChannel ratedChannel;

	public ShopRateJob(ShopController sc, IShopChannel ratedChannel, byte rating, String commentText) {
		super(sc);
		// The cast requires the concrete ShopChannel, because rateJobComplete is called on it
		// later. Any other IShopChannel throws ClassCastException here.
		this.ratedChannel = (ShopChannel) ratedChannel;

		// base url of the rating service
		final StringBuffer url = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_UPDATE_RATING));
		// A channel ID of 42, a rating of 4 and the nick "ann" give "?id=42&score=4&nick=ann". The
		// numbers are appended as digits, and only the nick and the comment are URL-encoded.
		url.append('?').append("id").append('=').append(ratedChannel.getID());
		url.append('&').append("score").append('=').append(rating);
		final String name = ((PushPluginController) PushPluginController.instance()).getUserName();
		url.append('&').append("nick").append('=').append(Util.urlEncode(name));
		// A null comment leaves out the comment parameter entirely.
		if (commentText != null) {
			url.append('&').append("comment").append('=').append(Util.urlEncode(commentText));
		}

		setBasicUrl(url.toString());

	}

	@Override
	public String createProcessUrl() {
		return completeUrlForProcessing(false, false);
	}

	@Override
	public boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) throws JSONException {
		if (CoreLog.canLogV()) {
			CoreLog.v("[ShopRateJob] processed for " + ratedChannel + ". result: " + update);
		}
		final boolean success = update.getBoolean("resp-succ");
		// The channel is updated only for a successful response that includes "cmt-id". A missing
		// "cmt-tmpstmp" falls back to the current time in milliseconds.
		if (success && update.has("cmt-id")) {
			ratedChannel.rateJobComplete(update.getLong("cmt-id"),
					update.optLong("cmt-tmpstmp", System.currentTimeMillis()));
		}
		// The job's result is the server's success flag, whether or not a comment ID came back.
		return success;
	}

	@Override
	public long getValidityTime() {
		//rate job has no valid timeframe
		return 0;
	}

	@Override
	protected boolean shouldTryLoading() {
		return true;
	}

	@Override
	public byte getJobType() {
		return ClientShopConstants.JOB_TYPE_RATE;
	}
}
