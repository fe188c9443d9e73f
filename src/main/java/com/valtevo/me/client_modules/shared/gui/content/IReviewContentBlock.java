/*
 * A review content block with review text, a byte rating, a star image URL and a provider icon
 * URL.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IReviewContentBlock extends IContentBlock {

	String getReviewText();

	byte getRating();

	String getStarsUrl();

	String getReviewProviderIconUrl();
}
