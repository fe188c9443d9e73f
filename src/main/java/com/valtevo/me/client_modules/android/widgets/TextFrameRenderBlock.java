package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

/**
 * This class creates a framed block of text.
 */

public class TextFrameRenderBlock extends AFrameRenderBlock {

    private int heightCache = 0;

    private boolean centerText = false;

    private Paint textPaint = new Paint();

    private TickerTextView textView;

    private String textToPaint;

    /**
     * This constructor creates a text view to be displayed on its parent view.
     *
     * @param txt The text to be displayed.
     */
    public TextFrameRenderBlock(Context context, String txt) {
        super();
        // Text size comes from the dimension resource named here. The context is used only in this
        // constructor.
        this.textPaint.setTextSize(context.getResources().getDimension(
                ResourceTranslator.getDimensionsId("shopdetail_description_textsize")));
        this.textPaint.setColor(PluginColors.shopdetails_Content);
        this.textPaint.setAntiAlias(true);
        this.textToPaint = txt;
        this.textView = new TickerTextView(txt);
        this.textView.setPaint(this.textPaint);
    }

    /**
     * This method sets a text to be displayed on this block.
     *
     * @param nuText The text to be set.
     */
    public void setText(String nuText) {
        // Null or unchanged text does not mark the block dirty. Null is stored as "" without a
        // relayout.
        if (nuText != null && !nuText.equals(this.textToPaint)) {
            this.setDirty(true);
        }

        this.textToPaint = nuText == null ? "" : nuText;
    }

    /**
     * This method aligns the text.
     *
     * @param center True to center the paragraph.
     */
    public void setTextCentered(boolean center) {
        this.centerText = center;
    }

    /**
     * This method sets the color of the text displayed on this block.
     *
     * @param color The color to set.
     */
    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        this.textView.setPaint(this.textPaint);
    }

    @Override
    public int getContentHeight() {
        if (this.isDirty())
            this.recomputeContent();
        return this.heightCache;
    }

    @Override
    protected boolean paintContent(Canvas c, int xPos, int yPos, int contentWidth, boolean fastDrawMode) {

        if (this.isDirty()) {
            this.recomputeContent();
        }

        this.paintAboveText(c, xPos, yPos);

        // Text starts below the reserved top area, moved 2 px up.
        this.textView.paint(c, this.textPaint, xPos, yPos + this.getAdditionalTopContentHeight() - 2, this.centerText);

        // The hook gets the y where the reserved bottom area begins.
        this.paintBelowText(c, xPos, yPos + this.getContentHeight() - this.getAdditionalBottomContentHeight());

        return false;
    }

    /**
     * Hook for subclasses to draw in the space reserved by getAdditionalTopContentHeight.
     */
    protected void paintAboveText(Canvas c, int xPos, int yPos) {
    }

    /**
     * Hook for subclasses to draw in the space reserved by getAdditionalBottomContentHeight.
     */
    protected void paintBelowText(Canvas c, int xPos, int yPos) {
    }

    protected void recomputeContent() {

        int maxWidth = this.getContentMaxWidth();

        this.textView.setMaxWidth(maxWidth);
        this.textView.setVisibleWidth(maxWidth - 5);

        this.textView.allowTicking(false);

        this.textView.setText(this.textToPaint);

        if (this.textToPaint != null && !this.textToPaint.equals("")) {
            // Lines times spacing, plus at least 2 px. For example, 2 lines at spacing 20 with
            // descent 5 give 40 + 2.5, which becomes 42 after truncation.
            this.heightCache = (int) (this.textView.computeRealLineCount() * this.textPaint.getFontSpacing() + Math
                    .max(this.textPaint.descent() / 2f, 2f));
        } else {
            // Empty text gives 1, plus the top and bottom extras.
            this.heightCache = 1;
        }

        this.heightCache += this.getAdditionalTopContentHeight();

        this.heightCache += this.getAdditionalBottomContentHeight();

        this.setDirty(false);
    }

    /**
     * Subclasses override this to reserve space, which paintBelowText then fills.
     */
    protected int getAdditionalBottomContentHeight() {
        return 0;
    }

    protected int getAdditionalTopContentHeight() {
        return 0;
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Parent cleanup runs first. After this the block must not be painted.
        this.textView = null;
    }
}
