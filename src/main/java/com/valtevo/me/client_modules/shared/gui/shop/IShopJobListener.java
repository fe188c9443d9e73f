/*
 * Callback added through IShopJob.addJobListener, told of content changes and of loading-state
 * moves with old and new bytes.
 */
package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopJobListener {
	public void handleContentChanged(IShopJob job);
	public void handleLoadingStatusChanged(IShopJob job, byte previousState, byte newState);
}
