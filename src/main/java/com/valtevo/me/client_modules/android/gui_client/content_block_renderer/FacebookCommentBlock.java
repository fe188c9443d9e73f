/*
 * Builds the vertical list of drawables for an event's comments from the event's social info. When
 * comments exist, the first three at most each become a CommentRenderer, all sharing one listener
 * that forwards their invalidations to this container. Without comments, one centered text block
 * takes their place. Elements go into the inherited elements list, spaced by the detail-screen
 * comment padding.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Paint;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.ADrawableContainerVertical;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.TextBlock;
import com.valtevo.me.client_modules.shared.content_aloqame.CommentsContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

/**
 * Drawable which manages a list of comments.
 */
public class FacebookCommentBlock extends ADrawableContainerVertical {

	public FacebookCommentBlock(CommentsContentBlock contentBlock, IPushEvent event) {
		setElementPadding(PluginLayout.DETAILSCREEN_COMMENT_VPADDING);

		// The social info comes from the content block's event. The event parameter is only handed
		// on to each CommentRenderer.
		ISocialInfo fbInfo = contentBlock.getEvent().getSocialInfo();

		IEventComment[] facebookComments = fbInfo.getComments();
		int l = facebookComments.length;
		if (l > 0) {
			// A single listener instance is shared by every comment renderer added below.
			IInvalidationListener invalidListener = new IInvalidationListener() {
				public void invalidated() {
					FacebookCommentBlock.this.invalidated();
				}
			};

			// Example: 5 comments give 3 renderers, and 2 comments give 2.
			l = Math.min(3, l);
			for (int i = 0; i < l; ++i) {
				CommentRenderer toAdd = new CommentRenderer(facebookComments[i], event);
				toAdd.setInvalidatedListener(invalidListener);
				elements.add(toAdd);
			}
		} else {
			// With no comments, a single centered text line takes their place. An unknown like state shows
			// " ... ", and any other state shows the translated "write_a_comment" text.
			String s;
			if (fbInfo.getLikeState() == ISocialInfo.LIKE_STATE_UNKNOWN) {
				s = " ... ";
			} else {
				s = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "write_a_comment");
			}

			TextBlock noCommentsBlock = new TextBlock(s);
			// A fresh Paint is made per block: detail content color, with a text size two units
			// below the detail content size.
			Paint p = new Paint();
			p.setColor(PluginColors.detailpage_Content);
			p.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE - 2);
			noCommentsBlock.setPaint(p);
			noCommentsBlock.setDrawBackground(false);
			noCommentsBlock.setTextCentered(true);
			elements.add(noCommentsBlock);
		}
	}
}
