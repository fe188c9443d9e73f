/*
 * Shows a server picture-dominated block as text plus pictures. The text is the block's
 * description, and the thumbnail list holds exactly one entry, the block's icon URL. Cropping
 * permission is not read from the server block; it is set from outside and defaults to false.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ITextAndPicturesContentBlock;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;

public class GuiTextAndPicturesContentBlock implements ITextAndPicturesContentBlock {
	private final PictureDominatedContentBlock serverBlock;
	private boolean imageCroppingAllowed;
	private String[] thumbnailUrls;

	public GuiTextAndPicturesContentBlock(PictureDominatedContentBlock serverBlock) {
		this.serverBlock = serverBlock;
	}

	public String getText() {
		// only one description and one icon
		return serverBlock.getDescription();
	}

	public byte getType() {
		return IContentBlock.TYPE_TEXT_AND_PICTURES;
	}

	public IAction getAction() {
		return null;
	}

	public String getLabel() {
		return null;
	}

	public String[] getThumbnailUrls() {
		// Built on the first call and cached, so every later call returns the same array instance.
		// A null icon URL still yields a one-element array holding null.
		if(thumbnailUrls == null) {
			thumbnailUrls = new String[] { serverBlock.getIconUrl() };
		}
		return thumbnailUrls;
	}

	public void setImageCroppingAllowed(boolean imageCroppingAllowed) {
		this.imageCroppingAllowed = imageCroppingAllowed;
	}

	public boolean isImageCroppingAllowed() {
		return imageCroppingAllowed;
	}
}
