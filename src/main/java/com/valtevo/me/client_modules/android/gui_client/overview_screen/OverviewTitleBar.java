/*
 * Draws a headline band with the icon and name of a bundle's parent service, centred when both fit
 * and aligned left otherwise. The bar has zero height until setBundleService supplies a service;
 * that call also fetches the icon through the picture controller and takes the service name as the
 * text. The band height and the image-to-text padding are static, shared by all instances and
 * recomputed from GuiSettings.SIZE_MULTIPLICATOR whenever an instance is constructed. cleanUp
 * drops the service, picture and paints, after which onDraw draws nothing.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class OverviewTitleBar extends View {
    private ILoadedPicture pic;
    private String text = "";
    private Rect tmpClipBounds = new Rect();
    private static int HEADLINE_HEIGHT = (int) (45f * GuiSettings.SIZE_MULTIPLICATOR);
    private static int IMAGE_TEXT_PADDING = (int) (10f * GuiSettings.SIZE_MULTIPLICATOR);

    private Paint textPaint;
    private Paint backPaint;
    private IService bundleParent;

    public OverviewTitleBar(Context context) {
        super(context);

        this.textPaint = new Paint();
        this.textPaint.setColor(PluginColors.maindeck_ChannelName);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(20);

        backPaint = new Paint();
        this.backPaint.setColor(PluginColors.background);
        this.backPaint.setStyle(Paint.Style.FILL);

        HEADLINE_HEIGHT = (int) (45f * GuiSettings.SIZE_MULTIPLICATOR);
        IMAGE_TEXT_PADDING = (int) (10f * GuiSettings.SIZE_MULTIPLICATOR);
    }

    public void setBundleService(IService bundleParentService) {
        this.pic = PushPluginController.instance().getPictureController().getPicture(bundleParentService.getIconUrl());
        this.text = bundleParentService.getName();

        this.bundleParent = bundleParentService;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a bundle service the bar measures zero tall, so it takes no space in the layout;
        // the width is the size from the spec.
        if (bundleParent == null)
            this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
        else
            this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), HEADLINE_HEIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.text != null && bundleParent != null) {
            canvas.getClipBounds(tmpClipBounds);
            canvas.drawRect(this.tmpClipBounds, backPaint);
            // The icon is scaled to fit within 80 by 40 times the size multiplier, keeping its
            // aspect ratio.
            float bmpMaxWidth = 80 * GuiSettings.SIZE_MULTIPLICATOR;
            float bmpMaxHeight = 40 * GuiSettings.SIZE_MULTIPLICATOR;

            Bitmap bmp = (Bitmap) this.pic.picture();
            bmp = Utilities.getRescaledBitampWithSameAspectRatio(bmp, bmpMaxWidth, bmpMaxHeight);
            // Example: a view 480 wide, an image 60 wide, padding of 10 and text 150 wide give
            // 220, so the image starts at x 130 and the text at 200.
            int overallWidth = bmp.getWidth() + IMAGE_TEXT_PADDING + (int) this.textPaint.measureText(this.text);
            if (overallWidth >= getWidth()) {
                // too wide to center: align image and text to the left
                canvas.drawBitmap(bmp, 0, (getHeight() - bmp.getHeight()) / 2, null);
                final Paint.FontMetrics fm = this.textPaint.getFontMetrics();
                final float lineHeight = Math.max(0.1f, -fm.top + fm.bottom);
                float reserved = lineHeight;
                // The baseline puts the top of the line near (height - lineHeight) / 2; ascent is
                // negative, so subtracting it moves the baseline down. With a height of 45, a line
                // height of 24 and an ascent of -19, the baseline lies at 10.5 + 19 = 29.5.
                canvas.drawText(this.text, bmp.getWidth() + IMAGE_TEXT_PADDING, (getHeight() - reserved) / 2 - this.textPaint.ascent(), this.textPaint);
            } else {
                canvas.drawBitmap(bmp, (getWidth() - overallWidth) / 2, (getHeight() - bmp.getHeight()) / 2, null);
                final Paint.FontMetrics fm = this.textPaint.getFontMetrics();
                final float lineHeight = Math.max(0.1f, -fm.top + fm.bottom);
                float reserved = lineHeight;
                canvas.drawText(this.text, (getWidth() - overallWidth) / 2 + bmp.getWidth() + IMAGE_TEXT_PADDING, (getHeight() - reserved) / 2 - this.textPaint.ascent(), this.textPaint);
            }
        }
    }

    public void cleanUp() {
        this.bundleParent = null;

        this.pic = null;
        this.backPaint = null;
        this.textPaint = null;

    }
}
