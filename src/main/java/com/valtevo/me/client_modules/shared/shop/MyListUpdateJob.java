package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * A job that fetches the latest state of channels a specific known user is
 * subscribed to.
 * 
 */
public class MyListUpdateJob extends ShopJob {

	/**
	 * The list that shall be updated.
	 */
	private final ShopList myChannels;

	/**
	 * Creates a new list update job with the specified controller and target
	 * list.
	 * @param shopController	the shop controller to register at
	 * @param myChannels	the list to update
	 */
	public MyListUpdateJob(final ShopController shopController,
			final ShopList myChannels) {
		super(shopController);
		this.myChannels = myChannels;
	}

	@Override
	public String createProcessUrl() {
		// The basic URL is set on every call rather than in the constructor, so it is only valid
		// after this method has run.
		setBasicUrl(StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_LISTMY) + "?debug=false");
		return completeUrlForProcessing(false, false);
	}

	@Override
	public boolean doProcess(final ShopWorker worker, final JSONObject update,
			final boolean nuPosition) throws JSONException {
		boolean result = false;
		if (update.has("channels")) {
			JSONArray channels = update.getJSONArray("channels");
			int l = channels.length();
			for (int i = 0; i < l; i++) {
				JSONObject currentJSON = channels.getJSONObject(i);
				long ID = currentJSON.getLong("chan-id");
				// A cached channel is reused, so existing views see the update. Only an unknown ID
				// creates a new channel, and the ShopChannel constructor adds that channel to the
				// controller cache.
				ShopChannel currentChannel = shopController.getCachedChannel(ID);
				if (currentChannel == null) {
					currentChannel = new ShopChannel(shopController, ID,
							currentJSON.getString("chan-name"),
							currentJSON.getString("chan-icon-url"));
				}
				// With notifyChanges set to true, each channel notifies on its own when its basic
				// data differs.
				currentChannel.processBasicJSON(currentJSON, true);
			}
			// A response without "channels" returns false. An empty array still counts as success.
			result = true;
		}
		return result;
	}

	@Override
	public void setLoadingState(final byte newLoadingState) {
		// The loading state is passed on to the target list, so the list shows this job's
		// progress.
		myChannels.setLoadingState(newLoadingState);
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
		return ClientShopConstants.JOB_TYPE_MY_LIST_UPDATE;
	}

}
