/*
 * Renders a block's description as plain text, limited to three lines in snippet mode. Layout is
 * lazy: getContentHeight and paintContent call recomputeContent while the renderer is dirty.
 * recomputeContent reloads the description into the text view, lays it out for the current content
 * width and caches line count times font spacing as the height. doEnlarge raises the line limit
 * and marks the renderer dirty, so the next call measures the text again.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.shared.events.TextDominatedContentBlock;

public class TextDominatedRenderer extends AContentBlockRenderer {

    private static final int SNIPPET_MAX_LINES = 3;

    /**
     * Shared by all instances and created once by the first constructor; paintContent changes
     * their anti-aliasing for each draw.
     */
    private static Paint normalTextPaint = null;
    private static Paint snippetTextPaint = null;
    private int heightCache = 0;

    private TickerTextView textView;

    public TextDominatedRenderer(TextDominatedContentBlock contentBlock, boolean snippedMode) {
        super(contentBlock, snippedMode);
        if (TextDominatedRenderer.snippetTextPaint == null) {
            TextDominatedRenderer.snippetTextPaint = new Paint();
            TextDominatedRenderer.snippetTextPaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
            TextDominatedRenderer.snippetTextPaint.setColor(PluginColors.listscreen_Preview);
            TextDominatedRenderer.snippetTextPaint.setAntiAlias(true);

            TextDominatedRenderer.normalTextPaint = new Paint();
            TextDominatedRenderer.normalTextPaint.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE);
            TextDominatedRenderer.normalTextPaint.setColor(PluginColors.detailpage_Content);
            TextDominatedRenderer.normalTextPaint.setAntiAlias(true);
        }
        // A text view is always created here, whatever the description holds.
        this.textView = new TickerTextView(contentBlock.getDescription());
        this.textView.setPaint(snippedMode ? TextDominatedRenderer.snippetTextPaint : TextDominatedRenderer.normalTextPaint);
        if (snippedMode) {
            this.textView.setMaxLines(SNIPPET_MAX_LINES);
        }
    }

  @Override
  public int getContentHeight() {

    if (this.isDirty()) {
      this.recomputeContent();
    }

    return this.heightCache;
  }

  @Override
  protected boolean paintContent(Canvas c, int x, int y, int maxWidth, boolean quickMode) {
    if (this.isDirty()) {
	  this.recomputeContent();
	}

    if (this.isInSnippetMode()) {
      // Anti-aliasing is off in quick mode, and the setting stays on the shared paint until the
      // next paint call changes it.
      TextDominatedRenderer.snippetTextPaint.setAntiAlias(!quickMode);
      this.textView.paint(c, TextDominatedRenderer.snippetTextPaint, x, y, false);
    } else {
        TextDominatedRenderer.normalTextPaint.setAntiAlias(!quickMode);
        this.textView.paint(c, TextDominatedRenderer.normalTextPaint, x, y, false);
    }

    return false;
  }

  // lays the text out for the current content width and caches the resulting height.
  private void recomputeContent() {
      int maxWidth = this.getContentMaxWidth();
      this.textView.setMaxWidth(maxWidth);
      // The visible width is five pixels less than the layout width.
      this.textView.setVisibleWidth(maxWidth - 5);

      this.textView.allowTicking(false);
      // The text is reloaded from the block's description on every recompute.
      this.textView.setText(((TextDominatedContentBlock)this.getContentBlock()).getDescription());
      Paint sp = this.isInSnippetMode() ? TextDominatedRenderer.snippetTextPaint : TextDominatedRenderer.normalTextPaint;
      this.heightCache = (int)(this.textView.computeRealLineCount() * sp.getFontSpacing());
      this.setDirty(false);
  }

  protected void doEnlarge(int byPixels) {
    if (this.textView != null) {
      // Passes the enlarged pixel height together with the snippet paint to the text view.
      this.textView.setMaxLines(TextDominatedRenderer.snippetTextPaint, this.getHeight() + byPixels);
      this.setDirty(true); // we must recompute the content because maxLines has changed...
    }
  }
  
  public void cleanUp(){
	  super.cleanUp();
	  this.textView = null;
  }
}
