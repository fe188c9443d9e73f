package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

/**
 * Render block drawing its content inside a rounded frame, with an additional inner frame if the block is clickable.
 */
public abstract class AFrameRenderBlock extends ARenderBlock {

  /**Used for radius of round edges of the frame.*/
  private static float FRAME_ROUND_EDGE_RADIUS = 6f;

  /**if not set otherwise: amount of pixels the content is indented on left and up edge*/
  private static final int CONTENT_PADDING = 4;
  /**if not set otherwise: amount of pixels the content is indented on clickable block*/
  private static final int CONTENT_PADDING_CLICKABLE = 7;
  /**amount of pixels, the ClickRectangle is indented on up and left edge*/
  private static final int CLICKABLE_INSET = 3;

  /**Rectangle indicating borders of the block, reusedly set in paint()*/
  private RectF frameRect = new RectF();
  /**If set on true, background gets filled with contentBackPaint.*/
  private boolean drawBackground = true;
  /**Paint filling frame- area borders*/
  private Paint framePaint;
  /**Paint filling frame- area borders of selectedFrame*/
  private Paint framePaintSelected;
  /**Paint filling frame- area*/
  private Paint contentBackPaint;
  /**Paint filling selected frame- area*/
  private Paint contentBackPaintSelected;
  /**Paint filling click- frame- area*/
  private Paint clickFramePaint;

  /**Default constructor, paints/ sets up standard colors for Drawing Paints*/
  public AFrameRenderBlock() {
    super();

    //Set up color and style of the baby
    framePaint = new Paint();
    framePaint.setStrokeWidth(2);
    framePaint.setColor(PluginColors.detailpage_ContentBlockFrame);
    framePaint.setStyle(Paint.Style.STROKE);

    contentBackPaint = new Paint();
    contentBackPaint.setAntiAlias(false);
    contentBackPaint.setColor(PluginColors.detailpage_ContentBack);
    contentBackPaint.setStyle(Paint.Style.FILL);


    // Paint copies share stroke width, style and anti-alias with framePaint; only the colour
    // differs.
    framePaintSelected = new Paint(framePaint);
    framePaintSelected.setColor(PluginColors.detailpage_ContentBlockFrameSelected);
    contentBackPaintSelected = new Paint(contentBackPaint);
    contentBackPaintSelected.setColor(PluginColors.detailpage_ContentBackSelected);

    clickFramePaint = new Paint(framePaint);
    clickFramePaint.setColor(PluginColors.detailpage_ContentBlockClickFrame);
  }

  /**does painting of frame and content*/
  @Override
  public final boolean paint(Canvas canvas, int xOffset, int yOffset, boolean fastDrawMode) {
    Rect bounds = getBounds();

    //fill the rect of itself with one-pixel-insets:
    frameRect.left = bounds.left + xOffset + 1;
    frameRect.top = bounds.top + yOffset + 1;
    frameRect.right = bounds.right + xOffset - 1;
    // The bottom comes from getHeight rather than bounds.bottom and has no inset. With bounds.top
    // at 0, a getHeight under 3 gives a frame under 2 px, which is skipped. Empty content has
    // getHeight 0.
    frameRect.bottom = bounds.top + getHeight() + yOffset;
    if (frameRect.height() < 2)
      return false;
    // The background is filled before the frame stroke so the outline stays on top.
    if (drawBackground)
     paintBackground(canvas, xOffset, yOffset, fastDrawMode);

    framePaint.setAntiAlias(!fastDrawMode);
    canvas.drawRoundRect(frameRect, FRAME_ROUND_EDGE_RADIUS, FRAME_ROUND_EDGE_RADIUS, selected ? framePaintSelected : framePaint);

    //draw the content of this item, accrding to wether i am clickable:
    if (clickable) {
      clickFramePaint.setAntiAlias(!fastDrawMode);
      //Paint little frame around clickable content
      frameRect.left += CLICKABLE_INSET;
      frameRect.top += CLICKABLE_INSET;
      frameRect.right -= CLICKABLE_INSET;
      frameRect.bottom -= CLICKABLE_INSET;

      canvas.drawRoundRect(frameRect, FRAME_ROUND_EDGE_RADIUS, FRAME_ROUND_EDGE_RADIUS, clickFramePaint);

      // Content offsets are computed from bounds, not from the inset frameRect.
      return paintContent(canvas, bounds.left + xOffset + CONTENT_PADDING_CLICKABLE, bounds.top + yOffset + CONTENT_PADDING_CLICKABLE, getContentMaxWidth(), fastDrawMode);
    } else {
      return paintContent(canvas, bounds.left + xOffset + CONTENT_PADDING, bounds.top + yOffset + CONTENT_PADDING, getContentMaxWidth(), fastDrawMode);
    }
  }

  /**Fill background of frame with appropriate color - according to selection- state*/
  protected void paintBackground(Canvas canvas, int xOffset, int yOffset, boolean fastDrawMode) {
    // This relies on frameRect as set in paint(), so it is only meaningful when called from there.
    canvas.drawRoundRect(frameRect, FRAME_ROUND_EDGE_RADIUS, FRAME_ROUND_EDGE_RADIUS, selected ? contentBackPaintSelected : contentBackPaint);
  }

  protected int getContentMaxWidth() {
    Rect bounds = getBounds();
    // For a width of 200: 186 when clickable, 192 otherwise.
    if (clickable)
      return bounds.right - bounds.left - 2 * CONTENT_PADDING_CLICKABLE;
    else
      return bounds.right - bounds.left - 2 * CONTENT_PADDING;
  }

  /**Returns how much space is needed vertical to display all stuff - plus a padding.*/
  @Override
  public int getHeight() {
    int contentHeight = getContentHeight();
    // Empty content gives 0, without padding, so paint() skips drawing.
    if (contentHeight < 1)
      return 0;
    if (clickable) {
      // For content height 50: 64 when clickable, 58 otherwise.
      return contentHeight + 2 * CONTENT_PADDING_CLICKABLE;
    } else {
      return contentHeight + 2 * CONTENT_PADDING;
    }
  }

  /**reset and nullify all widget components.*/
  @Override
  public void cleanUp() {
    super.cleanUp();
  }

  /**set the backgound color of the content area of this render block*/
  public void setBackgroundColor(int nuBackColor, int nuBackColorSelected) {
    contentBackPaint.setColor(nuBackColor);
    contentBackPaintSelected.setColor(nuBackColorSelected);
  }

  /**Set the outlining frame color of this render block*/
  public void setFrameColor(int nuFrameColor, int nuFrameColorSelected) {
    framePaint.setColor(nuFrameColor);
    framePaintSelected.setColor(nuFrameColorSelected);
  }

  /**This class is able to draw on its own background. Yet - eg. for hybrids defining its size with other items - if it has
   * to share the background to other's components, this method should be used.*/
  @Override
  public void setDrawBackground(boolean drawIt) {
    // When false, only the fill is skipped; frame and content are still drawn.
    this.drawBackground = drawIt;
  }

  /**Height of the content, without paddings*/
  protected abstract int getContentHeight();

  @Override
  protected abstract boolean paintContent(Canvas canvas, int xOffset, int yOffset, int maxWidth, boolean fastDrawMode);
}
