/*
 * A text content block that also lists thumbnail URLs.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface ITextAndPicturesContentBlock extends ITextContentBlock {

	/**
	 * @see IUrlAction#getActionIndex()
	 */
	String[] getThumbnailUrls();
}
