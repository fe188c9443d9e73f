/*
 * Draws a fixed-height list row: it fills the canvas's current clip with a grey colour and draws
 * one line of white, non-scrolling text, vertically centred inside horizontal padding. The
 * constructor reads the height and text size from dimension resources, then builds the paint and
 * text view through recreate(). doCleanUp() drops both objects. While they are null, paint() draws
 * nothing, so recreate() must run again before the row can show its text.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

public class HeaderListRow extends ADynamicListRow {

    private static int PADDING = 15;

    private int defaultHeight = 10;
    private int textSize = 10;
    private int backgroundColor = 0xFF7B8282;
    /**
     * Scaled from the base of 15 by GuiSettings.getDDP when the row is built. It applies on both
     * sides, so the text width is the row width minus twice this value.
     */
    private int padding = GuiSettings.getDDP(PADDING);

    private TickerTextView textView;
    private Paint textPaint;
    private String txt;

    public HeaderListRow(Context c, String txt) {
        defaultHeight = (int)ResourceTranslator.getDimension(c, "list_header_row_height");
        textSize = (int)ResourceTranslator.getDimension(c, "list_header_row_textsize");
        this.txt = txt;
        recreate();
    }

    @Override
    public int getHeight(boolean dynamic) {
        return defaultHeight;
    }

    @Override
    public boolean paint(Canvas g, int x, int y, int width, boolean focused, boolean selected) {
        if (textView != null) {
            g.drawColor(backgroundColor);
            int w = width - padding * 2;
            textView.setMaxWidth(w);
            textView.setVisibleWidth(w - 2);
            textView.paintVerticallyCentered(g, textPaint, x + padding, y, defaultHeight, false);
        }
        return false;
    }

    @Override
    protected void doCleanUp() {
        textView = null;
        textPaint = null;
    }

    public void recreate() {
        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textView = new TickerTextView(txt);
        textView.setMaxLines(1);
        textView.setPaint(textPaint);
        textView.allowTicking(false);
    }

}
