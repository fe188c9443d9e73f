/*
 * Renders a string as wrapped text through a TickerTextView with ticking turned off. Changing the
 * text only marks the block dirty; the next getHeight or paintContent call runs recomputeContent,
 * which fits the view to the block's bounds width, hands it the text and caches the height as line
 * count times font spacing. The paint object is shared with the text view, so color and
 * anti-aliasing changes made here reach it.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.tools.Utilities;

public class TextBlock extends ARenderBlock {

    protected int heightCache = 0;

    protected boolean centerText = false;

    protected Paint textPaint = new Paint();

    protected TickerTextView textView;

    private String textToPaint;

    public TextBlock(String txt) {
        super();
        this.textPaint.setColor(Color.RED);
        this.textPaint.setAntiAlias(true);
        this.textToPaint = txt;
        this.textView = new TickerTextView(txt);
        this.textView.setPaint(this.textPaint);
    }

    public void setText(String nuText) {
        // Only a non-null, different text marks the block dirty; null is stored as an empty string
        // without forcing a recompute.
        if (nuText != null && !nuText.equals(this.textToPaint)) {
            this.setDirty(true);
        }

        this.textToPaint = nuText == null ? "" : nuText;
    }

    public void setTextCentered(boolean center) {
        this.centerText = center;
    }


    public void setMaxLines(int maxLines) {
        // Values outside 1 to 100 are clamped, so 0 becomes 1 and 500 becomes 100.
        this.textView.setMaxLines(Utilities.clamp(maxLines, 1, 100));
    }

    public int getMaxLines() {
        return this.textView.getMaxLines();
    }

    public void setPaint(Paint messagePaint) {
        this.textPaint = messagePaint;
        this.textView.setPaint(messagePaint);
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        this.textView.setPaint(this.textPaint);
    }


    @Override
    public int getHeight() {
        if (this.isDirty())
            this.recomputeContent();
        return this.heightCache;
    }

    @Override
    protected boolean paintContent(Canvas c, int xPos, int yPos, int contentWidth, boolean quickMode) {

        if (this.isDirty()) {
            this.recomputeContent();
        }

        // This changes the shared paint, so anti-aliasing is off while painting in quick mode.
        this.textPaint.setAntiAlias(!quickMode);

        this.textView.paint(c, this.textPaint, xPos, yPos, this.centerText);

        return false;
    }

    protected void recomputeContent() {

        int maxWidth = this.getBounds().width();

        this.textView.setMaxWidth(maxWidth);
        // The visible width stays 5 units under the wrap width, so a block 200 wide wraps at 200
        // and shows 195.
        this.textView.setVisibleWidth(maxWidth - 5);

        this.textView.allowTicking(false);

        this.textView.setText(this.textToPaint);

        if (this.textToPaint != null && !this.textToPaint.equals("")) {
            this.heightCache = (int) (this.textView.computeRealLineCount() * this.textPaint.getFontSpacing());
        } else {
            // Empty text still reports a height of 1 rather than 0.
            this.heightCache = 1;
        }

        this.setDirty(false);
    }

    @Override
    public void cleanUp() {
        this.textView = null;
    }

    /**
     * This method returns the text held by the text view.
     */
    public String getText() {
        // This reads the view's text, which reflects setText only after a recompute has passed the
        // new text to the view.
        return this.textView.getText();
    }

    /**
     * Returns true if some text is truncated for the display.
     */
    public boolean isTruncated() {
        return this.textView.textWasTruncated();
    }
}
