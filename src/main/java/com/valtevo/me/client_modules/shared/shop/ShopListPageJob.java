/*
 * Fetches the next page of channels for one sorting of a ShopList. The constructor fixes the
 * window: it starts at the number of channels already loaded and ends one page later, but not past
 * the list's channelCount. The response goes to ShopList.processPageResponse, and doProcess always
 * reports success. A validity time of 0 means tryLoadingNow never treats the page as fresh, so
 * shouldTryLoading is what stops reloading once the list has reached endIndex.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public class ShopListPageJob extends ShopJob {

	private final ShopList shopList;
	private final byte sorting;
	private int endIndex;
	private int startIndex;

	public ShopListPageJob(ShopController shopController, ShopList shopList, byte sorting) {
		super(shopController);
		this.shopList = shopList;
		this.sorting = sorting;
		this.startIndex = shopList.channels[sorting].length;
		// pages hold at most 25 channels
		this.endIndex = Math.min(this.startIndex+ClientShopConstants.CHANNEL_PAGE_SIZE_MORE,shopList.channelCount);
		String basicUrl = shopList.buildUrl();
		this.setBasicUrl(basicUrl);
	}
	
	public String createProcessUrl() {
		StringBuffer urlBuilder = new StringBuffer(this.getBasicUrl());
		urlBuilder.append('&').append("offset").append('=').append(this.startIndex);
		// The quantity is the size of the window; it is 0 when the list already holds channelCount
		// channels.
		urlBuilder.append('&').append("quantity").append('=').append(this.endIndex - this.startIndex);
		urlBuilder.append('&').append("sortng").append('=').append(this.sorting);
		
		return this.completeUrlForProcessing(urlBuilder.toString(), true, true);
	}

	public boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) throws JSONException {
		this.shopList.processPageResponse(update);
		return true;
	}

	public long getValidityTime() {
		return 0;
	}

	protected boolean shouldTryLoading() {
		return this.shopList.channels[this.sorting].length < this.endIndex;
	}

	public byte getJobType() {
		return ClientShopConstants.JOB_TYPE_PAGE_REQUEST;
	}
	
	public String toString() {
		return "PageJob["+this.shopList+"]";
	}

}
