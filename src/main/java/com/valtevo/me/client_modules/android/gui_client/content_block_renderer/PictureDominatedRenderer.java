/*
 * Lays out and paints a content block's description text and, in detail mode, its icon picture.
 * recomputeContent does all layout, run lazily from getContentHeight or paintContent while the
 * renderer is dirty: it fills heightCache and decides whether and where the picture is drawn.
 * Snippet mode shows at most three lines of text. In detail mode the icon is requested from the
 * picture controller, and text alone is shown until it loads. pictureChanged then marks the
 * renderer dirty so that the next layout places the picture beside or above the text.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;

/**
 * Renderer for {@link PictureDominatedContentBlock} content blocks.
 * 
 */
public class PictureDominatedRenderer extends AContentBlockRenderer implements IPictureChangedListener {

	private static final int SNIPPET_MAX_LINES = 3;
	private static final int PIC_TEXT_PADDING = 3;
	private static final int PIC_MAX_WIDTH_HORIZONTAL = 150;

	/**
	 * The first instance creates these static paints and every instance shares them. paintContent
	 * toggles their anti-aliasing on each call.
	 */
	private static Paint snippetTextPaint;
	private static Paint normalTextPaint;

	private TickerTextView textView;
	/**
	 * This value only holds while the renderer is not dirty, and it is refreshed by
	 * recomputeContent.
	 */
	private int heightCache = 0;
	private ILoadedPicture pic = null;
	private Bitmap tmpPic;
	/**
	 * This is set only after a loaded picture has been laid out, so tmpPic is non-null whenever it
	 * is true.
	 */
	private boolean paintPicture = false;
	private boolean horizontalLayout = true;

	public PictureDominatedRenderer(PictureDominatedContentBlock contentBlock, boolean snippetMode) {
		super(contentBlock, snippetMode);

		if (snippetTextPaint == null) {
			snippetTextPaint = new Paint();
			snippetTextPaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
			snippetTextPaint.setColor(PluginColors.listscreen_Preview);
			snippetTextPaint.setAntiAlias(true);

			normalTextPaint = new Paint();
			normalTextPaint.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE);
			normalTextPaint.setColor(PluginColors.detailpage_Content);
			normalTextPaint.setAntiAlias(true);
		}

		textView = new TickerTextView(contentBlock.getDescription());
		textView.setPaint(snippetMode ? snippetTextPaint : normalTextPaint);
		if (snippetMode) {
			textView.setMaxLines(SNIPPET_MAX_LINES);
		}
	}

	public int getContentHeight() {
		if (isDirty()) {
			recomputeContent();
		}
		return heightCache;
	}

	protected boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode) {
		if (isDirty()) {
			recomputeContent();
		}

		if (isInSnippetMode()) {
			snippetTextPaint.setAntiAlias(quickMode ? false : true);
			textView.paint(c, snippetTextPaint, xPos, yPos, false);
		} else {
			normalTextPaint.setAntiAlias(quickMode ? false : true);
			if (paintPicture) {
				if (horizontalLayout) {
					c.drawBitmap(tmpPic, xPos, yPos, null);
					textView.paint(c, normalTextPaint, xPos + (tmpPic.getWidth() + PIC_TEXT_PADDING), yPos, false);
				} else {
					// The picture is centered horizontally. Example: content width 300 and a
					// picture 200 wide give an x offset of 50.
					c.drawBitmap(tmpPic, xPos + (getContentMaxWidth() - tmpPic.getWidth()) / 2, yPos, null);
					textView.paint(c, normalTextPaint, xPos, yPos + tmpPic.getHeight() + PIC_TEXT_PADDING, false);
				}
			} else {
				textView.paint(c, normalTextPaint, xPos, yPos, false);
			}
		}

		return false;
	}

	private void recomputeContent() {
		int maxWidth = getContentMaxWidth();

		if (isInSnippetMode()) {
			textView.setMaxWidth(maxWidth);
			// The visible width stays 5 below the wrap width in both text-only branches.
			textView.setVisibleWidth(maxWidth - 5);
			heightCache = (int) (textView.computeRealLineCount() * snippetTextPaint.getFontSpacing());
		} else {
			// The picture is fetched once and kept until cleanUp. The listener is registered only
			// if loading is still pending.
			if (pic == null) {
				pic = PushPluginController.instance().getPictureController()
						.getPicture(((PictureDominatedContentBlock) contentBlock).getIconUrl());
				if (!pic.hasFinishedLoading()) {
					pic.addPictureChangedListener(this);
				}
			}

			if (!pic.hasFinishedLoading()) {
				textView.setMaxWidth(maxWidth);
				textView.setVisibleWidth(maxWidth - 5);
				heightCache = (int) (textView.computeRealLineCount() * normalTextPaint.getFontSpacing());
				paintPicture = false;
			} else {
				horizontalLayout = true;

				tmpPic = (Bitmap) pic.picture();

				float resultingHeight = tmpPic.getHeight();
				int resultingWidth = tmpPic.getWidth();
				// Only the planned size is computed here; the bitmap itself is rescaled later.
				// Example: a 300x200 picture has ratio 1.5, so it plans 150 wide and 100 high.
				if (tmpPic.getWidth() > PIC_MAX_WIDTH_HORIZONTAL) {
					resultingWidth = PIC_MAX_WIDTH_HORIZONTAL;
					float ratio = ((float) tmpPic.getWidth()) / ((float) tmpPic.getHeight());
					resultingHeight = ((float) PIC_MAX_WIDTH_HORIZONTAL) / ratio;
				}

				// Try horizontal.
				int textMaxWidth = maxWidth - resultingWidth - PIC_TEXT_PADDING;
				textView.setMaxWidth(textMaxWidth);
				textView.setVisibleWidth(textMaxWidth - PIC_TEXT_PADDING);
				int textHeight = (int) (textView.computeRealLineCount() * normalTextPaint.getFontSpacing());

				// The picture goes above the text only when it is wider than 30% of the content
				// width and the text would be more than two text sizes taller than the planned
				// picture. Example: width 480, picture 200 wide (more than 144), text 150 high
				// against a planned 100, text size 20, so 50 > 40 and the layout is vertical.
				if ((tmpPic.getWidth() > (0.3f * maxWidth)) && ((textHeight - resultingHeight) > (2f * normalTextPaint.getTextSize()))) {
					// No horizontal possible!
					horizontalLayout = false;
					if (tmpPic.getWidth() > maxWidth) {
						// The picture is scaled down only if it is wider than the full content
						// width. The huge height bound lets the width alone decide the scale.
						tmpPic = Utilities.getRescaledBitampWithSameAspectRatio(tmpPic, maxWidth, 100000);
					}
					textView.setMaxWidth(maxWidth);
					textView.setVisibleWidth(maxWidth - PIC_TEXT_PADDING);
					textHeight = (int) (textView.computeRealLineCount() * normalTextPaint.getFontSpacing());
					// The vertical height is the text, the padding and the picture stacked.
					heightCache = textHeight + PIC_TEXT_PADDING + tmpPic.getHeight();
				} else {
					// It's horizontal.
					if (tmpPic.getWidth() > PIC_MAX_WIDTH_HORIZONTAL) {
						tmpPic = Utilities.getRescaledBitampWithSameAspectRatio(tmpPic, PIC_MAX_WIDTH_HORIZONTAL, 100000);
					}
					// The horizontal height is whichever is taller, the text or the picture.
					heightCache = Math.max(textHeight, tmpPic.getHeight());
				}

				paintPicture = true;
			}
		}

		// Ticking is turned off after every recompute, in both modes.
		textView.allowTicking(false);
		setDirty(false);
	}

	protected void doEnlarge(int height) {
		// This raises the line limit to fit the current height plus the requested extra, then
		// marks the renderer dirty so the next height query lays it out again.
		textView.setMaxLines(snippetTextPaint, getHeight() + height);
		setDirty(true);
	}

	public void cleanUp() {
		super.cleanUp();

		if (pic != null) {
			// The listener is removed so that a later picture load no longer calls back into this
			// cleaned-up renderer.
			pic.removePictureChangedListener(this);
		}
		pic = null;
		tmpPic = null;
	}

	public void pictureChanged(ILoadedPicture picture) {
		// The renderer is marked dirty before invalidating, so the repaint runs recomputeContent
		// with the loaded bitmap.
		setDirty(true);
		invalidated();
	}

}
