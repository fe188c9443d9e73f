/*
 * Base for pooled legend rows: it records when a row was last painted, draws tinted left and right
 * arrows toward the neighboring frames, and clips the middle area for the subclass's drawContent.
 * The arrow drawables, scratch rect and color filters are static, so every row shares them, and
 * the arrows are loaded by the first constructor call. Arrow colors come from the container's
 * getColorToIndex for index-1 and index+1, and a color of 0 hides that arrow.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

import java.util.HashMap;
import java.util.Map;

public abstract class AMapLegendFrame implements ILegendFrame {
    protected final ABasicMapLegend frameContainer;

    /**
     * Scratch rectangle for arrow bounds, reused so draw does not allocate.
     */
    protected static Rect tmpRect = new Rect();
    protected static float arrowColorSaturation = 0.8f;

    protected static Drawable emptyArrowLeft;
    protected static Drawable emptyArrowRight;

    /**
     * -5 marks a row that holds no frame yet, the same value invalidateContent assigns.
     */
    private int index = -5;

    private int lastPaintFrame = 0;

    protected static Map<Integer, ColorFilter> colorMatrixMap = new HashMap<Integer, ColorFilter>();

    public AMapLegendFrame(ABasicMapLegend frameContainer, Context c) {
        this.frameContainer = frameContainer;
        if (emptyArrowLeft == null) {
            //Cache arrow resources
            emptyArrowLeft = ResourceTranslator.getDrawable(c.getApplicationContext(), "aq_arrow_left");
            emptyArrowRight = ResourceTranslator.getDrawable(c.getApplicationContext(), "aq_arrow_right");
        }
    }

    /**
     * Paints since this row was last drawn; the container recycles the row with the largest value.
     */
    public int getAge(int paintFrame) {
        return paintFrame - lastPaintFrame;
    }

    @Override
    public void draw(Canvas c, int xOffset, boolean moving, int paintFrame) {
        // Stamped first, so age tracking sees this row as just used.
        this.lastPaintFrame = paintFrame;
        //LEFT
        int arrowY = (frameContainer.getHeight() - emptyArrowLeft.getIntrinsicHeight()) / 2;

        tmpRect.left = xOffset + 1;
        tmpRect.right = xOffset + 1 + (emptyArrowLeft).getIntrinsicWidth();
        tmpRect.top = arrowY;
        tmpRect.bottom = frameContainer.getHeight() - arrowY;

        int arrowColor = (frameContainer.getColorToIndex(index - 1));
        if (arrowColor != 0) {
            // The drawables are shared, so bounds and filter are set again before every draw.
            emptyArrowLeft.setBounds(tmpRect);
            emptyArrowLeft.setColorFilter(getColorFilter(arrowColor));
            emptyArrowLeft.draw(c);
        }

        arrowY = (frameContainer.getHeight() - emptyArrowRight.getIntrinsicHeight()) / 2;


        //RIGHT
        tmpRect.left = frameContainer.getWidth() + xOffset - 1 - emptyArrowRight.getIntrinsicWidth();
        tmpRect.right = frameContainer.getWidth() + xOffset - 1;
        tmpRect.top = arrowY;
        tmpRect.bottom = frameContainer.getHeight() - arrowY;

        arrowColor = (frameContainer.getColorToIndex(index + 1));
        if (arrowColor != 0) {
            emptyArrowRight.setBounds(tmpRect);
            emptyArrowRight.setColorFilter(getColorFilter(arrowColor));
            emptyArrowRight.draw(c);
        }

        // clip the content horizontally between the arrows
        c.save(Canvas.CLIP_SAVE_FLAG);
        int leftArrowWidth = emptyArrowLeft.getIntrinsicWidth();
        int contentRightX = frameContainer.getWidth() + xOffset - emptyArrowRight.getIntrinsicWidth();
        c.clipRect(xOffset + leftArrowWidth, 0, contentRightX, frameContainer.getHeight());
        drawContent(c, xOffset + leftArrowWidth, 0, contentRightX, frameContainer.getHeight(), moving);

        c.restore();

    }

    protected abstract void drawContent(Canvas c, int xOffset, int yOffset, int rightX, int bottomY, boolean moving);

    /**
     * The matrix ignores source RGB and outputs the arrow color scaled by 0.8 while keeping the
     * source alpha, so only the arrow's shape survives; red 200 becomes 160. One filter is cached
     * per color and reused by all rows.
     */
    protected ColorFilter getColorFilter(int arrowColor) {
        ColorFilter result = colorMatrixMap.get(arrowColor);
        if (result == null) {
            float[] m = {0, 0, 0, 0, Color.red(arrowColor) * arrowColorSaturation,
                    0, 0, 0, 0, Color.green(arrowColor) * arrowColorSaturation,
                    0, 0, 0, 0, Color.blue(arrowColor) * arrowColorSaturation,
                    0, 0, 0, 1, 0};
            ColorMatrix cm = new ColorMatrix(m);
            result = new ColorMatrixColorFilter(cm);
            colorMatrixMap.put(arrowColor, result);
        }
        return result;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int i) {
        index = i;
    }

}
