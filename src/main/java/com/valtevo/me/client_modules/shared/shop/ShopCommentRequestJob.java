package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * A job that pulls more comments of a channel from the server to display more.
 * 
 */
public class ShopCommentRequestJob extends ShopJob {

	/**
	 * The channel that is about to display more comments.
	 */
	private final ShopChannel channel;

	/**
	 * Creates a new job that pulls more comments of the given channel from the
	 * server.
	 * @param shopController	the controller to register at
	 * @param channel	the channel that will be hooked to the new comments
	 * @param amount the amount of requested comments
	 */
	public ShopCommentRequestJob(final ShopController shopController,
			final ShopChannel channel, final int amount) {
		super(shopController);
		this.channel = channel;
		// The offset is one less than the number of comments already listed, so 5 loaded comments
		// give offset 4. That count includes a listed local comment.
		setBasicUrl(StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_MORE_COMMENTS) + "?"
				+ "id" + "=" + channel.getID() + "&"
				+ "offset" + "="
				+ (channel.getComments().length - 1) + "&"
				+ "quantity" + "=" + amount);
	}
	
	@Override
	public String createProcessUrl() {
		return completeUrlForProcessing(false, false);
	}

	/**
	 * The update must contain "mre-cmts", or getJSONArray throws. The job notifies and reports
	 * success even when no comment was added.
	 */
	@Override
	public boolean doProcess(final ShopWorker worker, final JSONObject update,
			final boolean nuPosition) throws JSONException { // the update is a
																// page of
																// comments
		channel.processComments(update.getJSONArray("mre-cmts"));
		channel.notifyContentChanged();
		return true;
	}

	@Override
	public long getValidityTime() {
		return 0;
	}

	@Override
	protected boolean shouldTryLoading() {
		return true;
	}

	@Override
	public byte getJobType() {
		return ClientShopConstants.JOB_TYPE_COMMENT_REQUEST;
	}

}
