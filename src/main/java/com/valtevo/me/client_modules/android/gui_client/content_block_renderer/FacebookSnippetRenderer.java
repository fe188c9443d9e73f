/*
 * Draws a compact snippet of an event's social data: an optional "N checkins." line, then at most
 * three comment lines, each with a bold first-name prefix before a shortened message. The
 * constructor prepares all text once, so getContentHeight and paintContent only read the prepared
 * fields. The three Paints are static: the first instance creates them and every instance shares
 * them. paintContent switches anti-aliasing on the likes and message paints at each call, which
 * affects all instances.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.CommentsContentBlock;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

/**
 * Renderer for showing facebook checkins and comments in a snippet.
 * 
 */
public class FacebookSnippetRenderer extends AContentBlockRenderer {

	private static final int MAX_COMMENTS = 3;
	private static final int MAX_MESSAGE_LENGTH = 70;

	/**
	 * The three paints are created together, so testing likesPaint alone is enough to guard all of
	 * them.
	 */
	private static Paint likesPaint = null;
	private static Paint commentNamePaint = null;
	private static Paint commentMessagePaint = null;

	private String checkinString;
	/**
	 * The three comment arrays are either all null (no comments) or all of length comms, aligned
	 * by index.
	 */
	private String[] commentNames = null;
	private int[] commentNameLengths = null;
	private String[] commentMessages = null;

	public FacebookSnippetRenderer(CommentsContentBlock contentBlock) {
		super(contentBlock, true);

		if (likesPaint == null) {
			likesPaint = new Paint();
			likesPaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
			likesPaint.setColor(PluginColors.listscreen_Preview);

			commentMessagePaint = new Paint();
			commentMessagePaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
			commentMessagePaint.setColor(PluginColors.listscreen_Preview);

			// This copies size and color from the message paint, then adds bold and permanent
			// anti-aliasing. paintContent never changes this paint's anti-aliasing.
			commentNamePaint = new Paint(commentMessagePaint);
			commentNamePaint.setTypeface(Typeface.DEFAULT_BOLD);
			commentNamePaint.setAntiAlias(true);
		}

		ISocialInfo fbi = contentBlock.getEvent().getSocialInfo();

		int checkinsCount = fbi.getOverallCheckinCount();
		// A negative count means no checkin line. checkinString stays null, and both height and paint
		// skip that line.
		if (checkinsCount >= 0) {
			checkinString = checkinsCount + " checkins.";
		}

		IEventComment[] facebookComments = fbi.getComments();
		// Example: 5 comments give comms = 3. With 0 comments the arrays stay null, and height and
		// paint skip the comment lines.
		int comms = Math.min(facebookComments.length, MAX_COMMENTS);
		if (comms > 0) {
			commentNames = new String[comms];
			commentMessages = new String[comms];
			commentNameLengths = new int[comms];

			ISocialController fbc = PushPluginController.instance().getSocialController();
			for (int i = 0; i < comms; ++i) {
				IEventComment nowComment = facebookComments[i];
				IContact nowFrom = fbc.getContact(nowComment);
				if (nowFrom == null) {
					// With no contact, the prefix is empty and its width is 1, so the message
					// starts one pixel right of xPos.
					commentNames[i] = "";
					commentNameLengths[i] = 1;
				} else {
					String name = nowFrom.getName();
					// Only the first word of the name is kept, so "X Y" becomes "X: ". A name with
					// no space, or one starting with a space (index 0), is kept whole.
					int tmpIndex = name.indexOf(' ');
					if (tmpIndex > 0) {
						name = name.substring(0, tmpIndex);
					}
					name = name + ": ";
					commentNames[i] = name;
					// The prefix is measured with the bold paint so that its message can be drawn
					// right after it on the same baseline.
					commentNameLengths[i] = (int) commentNamePaint.measureText(name);
				}

				String message = nowComment.getMessage();
				int tmpIndex = message.indexOf('\n');
				// The message is cut at the first newline unless the newline is the first
				// character, and then capped at 70 characters. Example: a single 100-character
				// line keeps its first 70 characters.
				if (tmpIndex > 0) {
					message = message.substring(0, tmpIndex);
				}
				if (message.length() > MAX_MESSAGE_LENGTH) {
					message = message.substring(0, MAX_MESSAGE_LENGTH);
				}
				commentMessages[i] = message;
			}
		}
	}

	protected void doEnlarge(int height) {
	}

	@Override
	protected int getContentHeight() {
		int ret = 0;
		if (checkinString != null) {
			ret += (int) likesPaint.getFontSpacing();
		}
		if (commentNames != null) {
			// Each line adds its font spacing truncated to int. Example: spacing 15 with a checkin
			// line and 3 comments gives 15 + 45 = 60.
			ret += commentNames.length * (int) commentNamePaint.getFontSpacing();
		}
		return ret;
	}

	protected boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode) {
		likesPaint.setAntiAlias(!quickMode);
		commentMessagePaint.setAntiAlias(!quickMode);

		if (checkinString != null) {
			// ascent() is negative, so subtracting it moves the baseline down and puts the top of
			// the text at yPos.
			c.drawText(checkinString, xPos, yPos - likesPaint.ascent(), likesPaint);
			yPos += likesPaint.getFontSpacing();
		}

		if (commentNames != null) {
			// The conversion from top to baseline happens once before the loop. Each comment line
			// then advances by the name paint's spacing, and name and message share that baseline.
			yPos = (int) (yPos - commentNamePaint.ascent());
			for (int i = 0; i < commentNames.length; ++i) {
				c.drawText(commentNames[i], xPos, yPos, commentNamePaint);
				c.drawText(commentMessages[i], xPos + commentNameLengths[i], yPos, commentMessagePaint);
				yPos += commentNamePaint.getFontSpacing();
			}
		}

		return false;
	}

}
