/*
 * Draws a channel button made of a bitmap centred across the button's width, an optional shadow
 * bitmap behind it, and an optional caption under it. doPaint reads position, pressed state and
 * size from MovableButton and shifts everything by the press offset while pressed. The caption's
 * Paint is built lazily on the first paint after setSubText, shrunk until the caption fits the
 * button width. Text and paint are changed and read only inside blocks synchronized on the button,
 * so a paint never combines a new caption with the old paint.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public class SimpleImageButton extends MovableButton {

    /**
     * Shared by all buttons; -1 means not yet read, so only the first constructed button loads the
     * dimension resource and later ones reuse it.
     */
    private static float MAX_TEXT_SIZE = -1;

    private Bitmap image;
    private Bitmap shadowImage;
    private Paint subTextPaint;
    private int subTextYOffset = 0;
    private String text;

    public SimpleImageButton(Context c, Bitmap image, Bitmap optionalShadow) {
        this.image = image;
        this.shadowImage = optionalShadow;

        if (MAX_TEXT_SIZE < 0) {
            MAX_TEXT_SIZE = c.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_sub_text_height"));
        }
    }

    /**
     * Dropping the paint forces buildSubTextPaint to re-fit the size and y offset to the new
     * caption on the next doPaint.
     */
    public void setSubText(String nuSubText) {
        synchronized(this) {
            this.text = nuSubText;
            this.subTextPaint = null;
        }
    }

    @Override
    public boolean doPaint(Canvas c, Point offset) {
        int xPos = currentLocation.x + offset.x;
        int yPos = currentLocation.y + offset.y;

        // While pressed, the image and caption both move by the pressed offset, and the shadow is
        // left out further down.
        if (pressed) {
            xPos += PluginLayout.MAINDECK_PRESSED_OFFSET_X;
            yPos += PluginLayout.MAINDECK_PRESSED_OFFSET_Y;
        }

        // Centres the image horizontally: for a width of 100 and an image 60 wide, the image
        // starts 20 pixels right of xPos.
        int imagePositionX = xPos + (size.width - image.getWidth()) / 2;
        if (shadowImage != null && !pressed && PluginLayout.MAINDECK_DRAW_SHADOWS) {
            c.drawBitmap(shadowImage, imagePositionX + PluginLayout.MAINDECK_SHADOW_OFFSET_X,
                    yPos + PluginLayout.MAINDECK_SHADOW_OFFSET_Y, null);
        }
        c.drawBitmap(image, imagePositionX, yPos, null);

        //Text
        synchronized (this) {
            //Drawing text
            if (text != null) {
                // buildSubTextPaint needs a non-null text, which the enclosing check guarantees.
                if (subTextPaint == null) {
                    buildSubTextPaint();
                }

                float width = subTextPaint.measureText(text);

                // The shadow layer is reset on every paint because the cached paint outlives
                // changes of the pressed state.
                if (PluginLayout.MAINDECK_DRAW_SHADOWS && !pressed) {
                    subTextPaint.setShadowLayer(4, PluginLayout.MAINDECK_SHADOW_OFFSET_X, PluginLayout.MAINDECK_SHADOW_OFFSET_Y, Color.BLACK);
                } else {
                    subTextPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                }

                // The caption is centred like the image, with its baseline at the button's bottom
                // edge plus the offset computed in buildSubTextPaint.
                c.drawText(text, xPos + (size.width - width) / 2,
                        yPos + size.height + subTextYOffset, subTextPaint);
            }
        }
        return false;
    }

    /**
     * Starts at the shared maximum size and shrinks by 10% per step until the caption fits, e.g.
     * 20 gives 18, then 16.2, stopping at the first size whose measured width is at most
     * size.width.
     */
    private void buildSubTextPaint() {
        subTextPaint = new Paint();
        subTextPaint.setColor(PluginColors.maindeck_ChannelName);
        subTextPaint.setAntiAlias(true);
        subTextPaint.setTextSize(MAX_TEXT_SIZE);

        float width = subTextPaint.measureText(text);

        while (width > size.width) {
            subTextPaint.setTextSize(subTextPaint.getTextSize() * 0.9f);
            width = subTextPaint.measureText(text);
        }
        Paint.FontMetrics fm = subTextPaint.getFontMetrics();
        float lineHeight = -fm.top + fm.bottom;
        // Derives the baseline shift from the fitted size and font metrics; with size 16, top -17,
        // bottom 4 and ascent -15 it is -16 - 2.5 + 15 - 2 = -5.5, truncated to -5.
        subTextYOffset = (int) (-subTextPaint.getTextSize() +
                (subTextPaint.getTextSize() - lineHeight) / 2 - subTextPaint.ascent() - 2);
    }

    @Override
    public void doCleanUp() {
        // doPaint reads image without a null check, so it must not run after this.
        image = null;
        shadowImage = null;
    }

    @Override
    public void doInvalidate() {
    }

    @Override
    public String getAccessibilityString() {
        // Null while no caption has been set.
        return text;
    }
}
