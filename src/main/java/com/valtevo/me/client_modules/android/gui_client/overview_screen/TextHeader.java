/*
 * A flip-header tab drawable. It draws a translucent dark rectangle, then a base background image
 * whose opacity rises with selection from a floor, then a selected background image faded in by
 * the selection fraction. The title is drawn twice at the same spot: once in a colour blended from
 * normal to selected, and once as a fake-bold copy whose alpha grows with selection, so the text
 * seems to thicken as the tab becomes selected. setBounds sizes both ticker texts to the width;
 * after cleanUp, paint draws nothing because of its textView check.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;

public class TextHeader extends FlipHeader.AHeaderDrawable {
    /**
     * Alpha floor for the base background, out of 255, so an unselected tab still shows it.
     */
    private static final float MIN_BACK_ALPHA = 110.0f;
    protected Paint textPaint = new Paint();
    protected Paint textPaintSelected = new Paint();

    private Paint backPaint = new Paint();

    private Drawable backDrawable;
    private Drawable backDrawableSelected;

    protected TickerTextView textView;
    protected TickerTextView textViewSelected;

    public TextHeader(final Context context, final String text) {
        super();
        // Translucent black with alpha 0xA0 forms the backdrop under both images.
        backPaint.setColor(0xA0000000);

        backDrawable = ResourceTranslator.getDrawable(context, "aq_flipheader");
        backDrawableSelected = ResourceTranslator.getDrawable(context, "aq_flipheader_x");

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(ResourceTranslator.getDimension(context, "page_header_text_size"));
        textPaint.setAntiAlias(true);

        // A copy of textPaint as it is at this point, plus fake bold.
        textPaintSelected = new Paint(textPaint);
        textPaintSelected.setFakeBoldText(true);

        textView = new TickerTextView(text);
        textView.setPaint(textPaint);
        textView.setMaxLines(1);
        // A starting limit; setBounds replaces it with 1.5 times the visible width.
        textView.setMaxWidth(300);

        textViewSelected = new TickerTextView(text);
        textViewSelected.setPaint(textPaintSelected);
        textViewSelected.setMaxLines(1);
        textViewSelected.setMaxWidth(300);
    }

    public void setText(final String nuTitle) {
        // Both tickers always carry the same title so the bold overlay lines up with the plain
        // text.
        textView.setText(nuTitle);
        textViewSelected.setText(nuTitle);
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, float selectionPercentage) {

        if (this.textView != null) {

            c.drawRect(xOffset, yOffset, bounds.width() + xOffset, bounds.height() + yOffset,
                backPaint);
            // Selection 0.2 gives 51, which is raised to 110; selection 0.8 gives 204.
            int backAlpha = (int) Utilities.clamp(selectionPercentage * 255, MIN_BACK_ALPHA, 255);
            backDrawable.setBounds(xOffset, yOffset, bounds.width() + xOffset, bounds.height()
                + yOffset);

            backDrawable.setAlpha(backAlpha);
            backDrawable.draw(c);

            // At zero selection the selected image is skipped and the plain header colour is used.
            if (selectionPercentage > 0) {
                backDrawableSelected.setAlpha((int) (selectionPercentage * 255));
                backDrawableSelected.setBounds(xOffset, yOffset, bounds.width() + xOffset,
                    bounds.height() + yOffset);
                backDrawableSelected.draw(c);

                textPaint.setColor(Utilities.blend(PluginColors.maindeck_Header,
                    PluginColors.maindeck_HeaderSelected, selectionPercentage));
            } else {
                textPaint.setColor(PluginColors.maindeck_Header);
            }
            // Both texts are drawn at the same spot, 2 px lower; the selected copy adds fake bold
            // in the same color, faded in with the selection.
            textView.paintVerticallyCentered(c, textPaint, xOffset, yOffset + 2, bounds.height(),
                true);

            // The bold copy uses the plain text's colour with its alpha scaled by selection, for
            // example 255 × 0.5 = 127.
            textPaintSelected.setColor(textPaint.getColor());
            textPaintSelected.setAlpha((int) (textPaint.getAlpha() * selectionPercentage));
            textViewSelected.paintVerticallyCentered(c, textPaintSelected, xOffset, yOffset + 2,
                bounds.height(), true);
        }

        return false;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        final int txtWidth = right - left;
        if (this.textView != null) {
            textView.setVisibleWidth(txtWidth);
            // Integer maths, for example 200 gives 300 and 201 gives 301.
            textView.setMaxWidth(txtWidth * 3 / 2);

            textViewSelected.setVisibleWidth(txtWidth);
            textViewSelected.setMaxWidth(txtWidth * 3 / 2);
        }

        // The ticker widths are updated before the base class records the bounds.
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void cleanUp() {
        this.backDrawable = null;
        this.backDrawableSelected = null;
        // Nulling the text views makes paint skip all drawing from now on.
        this.textView = null;
        this.textViewSelected = null;
        super.cleanUp();
    }

}
