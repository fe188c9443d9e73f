package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

/**
 * IPage with interface for classes deriving from this.
 * Adds scrollbar to edge of display
 * Adds transient fading edge to improve the feeling of scroll limits
 * Adds some touch info evaluations
 */
public abstract class AScrollPage implements FlipView.IFlipPage {
  /**
   * Set by setParentingPageHost(). Touch handling and paint dereference it, so it must be set
   * first.
   */
  protected IFlipPageHost container;

  protected Rect tmpClipBounds = new Rect();
  protected Rect tmpRect = new Rect();
  /**
   * Feeds the release-speed estimate and is cleared after each release.
   */
  private MotionEventHistory motionEventHistory = new MotionEventHistory(15);
  private PointF touchDownPoint = new PointF();
  private long touchDownTime;
  private float currentYOffset;
  /**
   * Current y position offset before touchdown.
   */
  private float downYOffset = 0;
  /**
   * Indicates whether the user touches the display.
   */
  private boolean currentlyTouched = false;
  private Interpolators.Interpolator flingSpeedInterpolator;
  private boolean drawScrollBarAndFadingEdge = true;
  /**
   * Fade the edges.
   */
  private Drawable fadeEdgeBottom;
  private Drawable fadeEdgeTop;
  private int backgroundColor = Color.WHITE;
  private Paint scrollBarBackPaint;
  private Paint scrollBarThumbPaint;

  public AScrollPage() {
    // Builds the fade edges for the default white background.
    setBackgroundColor(backgroundColor);
    scrollBarBackPaint = new Paint();
    scrollBarBackPaint.setColor(PluginColors.scrollbar_Background);
    scrollBarThumbPaint = new Paint();
    scrollBarThumbPaint.setColor(PluginColors.scrollbar_Thumb);
  }

  public void setBackgroundColor(int nuBackgroundColor) {
    backgroundColor = nuBackgroundColor;
    // The gradients run from 0, which is fully transparent, to the background. A color change
    // rebuilds both edges.
    int[] colors = {0, nuBackgroundColor};
    fadeEdgeBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    fadeEdgeTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
  }

  @Override
  public int handleKeyInput(int keyCode, KeyEvent event) {
    return 0;
  }

  @Override
  public boolean handleTouchEvent(MotionEvent event) {
    motionEventHistory.add(event);
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      currentlyTouched = true;
      flingSpeedInterpolator = null;
      touchDownTime = System.currentTimeMillis();
      touchDownPoint.x = event.getX();
      touchDownPoint.y = event.getY();
      downYOffset = currentYOffset;
      // Converts touch y to content coordinates. At offset -150, y 40 maps to 190.
      handleTouchDown(touchDownPoint.x, -currentYOffset + touchDownPoint.y);
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // Offset is the offset at touch-down plus drag distance, truncated to int. Down at y 300
      // with offset -100, then moving to 250, gives -150.
      currentYOffset = (int) (downYOffset + (event.getY() - touchDownPoint.y));
    } else {
      // Every action other than down or move, cancel included, is treated as a release.
      currentlyTouched = false;
      long nanoTime = System.nanoTime();
      float eventX = event.getX();
      float eventY = event.getY();
      int maximumYOffset = getCurrentMaximumOffset();
      // Overscrolled past either edge, the page snaps back over 500000000 ns (0.5 s) instead of
      // flinging.
      if (currentYOffset > 0) {
        flingSpeedInterpolator = new Interpolators.HyperbelInterpolator((double) currentYOffset, 0.0, nanoTime, nanoTime + 500000000l);
      } else if (currentYOffset < maximumYOffset) {
        flingSpeedInterpolator = new Interpolators.HyperbelInterpolator((double) currentYOffset, (double) maximumYOffset, nanoTime, nanoTime + 500000000l);
      } else {
        long historyTime = 0;
        float historyDistance = 0;
        MotionEventHistory.HistoryMotionEvent historyEvent;
        // Ends with the time and distance of the first stored event older than 200 ms, or of the
        // last one if none is.
        for (int i = 0; i < motionEventHistory.size(); i++) {
          historyEvent = motionEventHistory.get(i);
          historyTime = event.getEventTime() - historyEvent.time;
          historyDistance = eventY - historyEvent.y;
          if (historyTime > 200) break;
        }
        // px per ms: ×1000 gives px/s for MIN_FLING_SPEED, /1e6 gives px/ns for nanoTime. 300 px
        // in 150 ms → 2000 px/s, 2e-6 px/ns.
        double distancePerTime = (double) historyDistance / (double) historyTime;
        // Fewer than two events or zero elapsed time gives no fling; a zero time would make the
        // quotient infinite or NaN.
        if (motionEventHistory.size() < 2 || historyTime == 0 || Math.abs(distancePerTime * 1000d) < GuiSettings.MIN_FLING_SPEED) {
          flingSpeedInterpolator = null;
        } else {
          flingSpeedInterpolator = new Interpolators.AttenuationInterpolator(currentYOffset, nanoTime, nanoTime + 1000000000l, distancePerTime / 1e6d);
        }
      }
      // A click needs under 300 ms and under 18 px of movement. It is reported before
      // handleTouchUp().
      if (System.currentTimeMillis() - touchDownTime < 300 && PointF.length(touchDownPoint.x - eventX, touchDownPoint.y - eventY) < 18)
        handleClick(eventX, -currentYOffset + eventY);
      handleTouchUp(eventX, -currentYOffset + eventY);
      // Keeps old events out of the next gesture's speed estimate.
      motionEventHistory.clear();
    }
    container.invalidateMe(this);
    return false;
  }

  /**
   * Viewport height minus content height, capped at 0. Content 1000 in viewport 400 gives -600;
   * shorter content gives 0. Valid offsets lie in [max, 0].
   */
  private final int getCurrentMaximumOffset() {
    int ret = -getCurrentContentHeight() + container.getMyHeight(this);
    if (ret > 0) ret = 0;
    return ret;
  }

  @Override
  public final void paint(Canvas c, int xOffset) {
    boolean needsInvalidation = false;
    if (flingSpeedInterpolator != null) {
      needsInvalidation = true;
      long nowTime = System.nanoTime();
      currentYOffset = flingSpeedInterpolator.getValue(nowTime);
      boolean snappingBack = flingSpeedInterpolator instanceof Interpolators.HyperbelInterpolator;
      if (snappingBack) {
        // If the content shrank during a snap-back, the target is shifted. Target -600 with max
        // now -500 adds 100.
        int targetDifference = (int) (getCurrentMaximumOffset() - flingSpeedInterpolator.getEndY());
        if (targetDifference > 0) {
          currentYOffset += targetDifference;
        }
      }
      // A fling, but not a snap-back, also stops as soon as it hits an edge and is clamped.
      if (nowTime > flingSpeedInterpolator.getEndX() || (!snappingBack && clampCurrentOffset()))
        flingSpeedInterpolator = null;
    }
    needsInvalidation |= paint(c, xOffset, currentYOffset);
    if (drawScrollBarAndFadingEdge) drawScrollBarAndFadingEdge(c, xOffset);
    // Clamping is skipped while touched, so the finger can overscroll. The page keeps redrawing
    // until animation and clamping settle.
    if (needsInvalidation || (!currentlyTouched && clampCurrentOffset())) container.invalidateMe(this);
  }

  /**
   * Checks the current y offset and clamps it respecting the maximum and minimum offset.
   *
   * @return true if it had to be clamped.
   */
  private boolean clampCurrentOffset() {
    boolean ret = false;
    int maximumYOffset = getCurrentMaximumOffset();
    if (currentYOffset > 0) {
      ret = true;
      currentYOffset = 0;
    } else if (maximumYOffset <= 0 && currentYOffset < maximumYOffset) {
      ret = true;
      currentYOffset = maximumYOffset;
    } else if (maximumYOffset > 0 && currentYOffset < 0) {
      ret = true;
      currentYOffset = 0;
    }
    return ret;
  }

  private void drawScrollBarAndFadingEdge(Canvas c, int xOffset) {
    c.getClipBounds(tmpClipBounds);
    float maximumYOffset = getCurrentMaximumOffset();
    /*
     * Fading edge
     */
    tmpRect.left = 0;
    tmpRect.right = tmpClipBounds.right;
    tmpRect.top = 0;
    // The top fade grows with scroll distance and reaches full FADE_EDGE_WIDTH at
    // FADING_EDGE_TRANSIENT_DISTANCE; it is 0 at offset 0.
    tmpRect.bottom = (int) ((float) PluginLayout.FADE_EDGE_WIDTH * Math.min(1f, (-currentYOffset / GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE)));
    fadeEdgeTop.setBounds(tmpRect);
    fadeEdgeTop.draw(c);
    int containerHeight = container.getMyHeight(this);
    tmpRect.top = containerHeight - (int) ((float) PluginLayout.FADE_EDGE_WIDTH * Math.min(1f, ((currentYOffset - maximumYOffset) / GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE)));
    tmpRect.bottom = containerHeight;
    fadeEdgeBottom.setBounds(tmpRect);
    fadeEdgeBottom.draw(c);

    // The scrollbar appears only when content is taller than the viewport.
    if (maximumYOffset < 0) {
      /*
       * Scrollbar
       */
      tmpRect.right = container.getMyWidth(this) + xOffset;
      tmpRect.left = tmpRect.right - PluginLayout.SCROLLBAR_WIDTH;
      tmpRect.top = 0;
      tmpRect.bottom = tmpClipBounds.bottom;
      c.drawRect(tmpRect, scrollBarBackPaint);
      // Thumb equals height² / content height. Height 400 with max -600 gives 160. At offset -300
      // the thumb top is 0.5 × 240 = 120.
      int thumbHeight = (int) (containerHeight / ((-maximumYOffset / containerHeight) + 1f));
      int scrollBarY = (int) (currentYOffset / maximumYOffset * (containerHeight - thumbHeight));
      tmpRect.left += 1;
      tmpRect.right -= 1;
      tmpRect.top = scrollBarY;
      tmpRect.bottom = tmpRect.top + thumbHeight;
      c.drawRect(tmpRect, scrollBarThumbPaint);
    }
  }

  /**
   * Tells the AScrollPage to draw the fading edges and a scrollbar. This is valid for any of the derived classes.
   *
   * @param doIt decides whether this page has to draw the fading edges and the scrollbar.
   */
  protected void setDrawScrollBarAndFadingEdge(boolean doIt) {
    this.drawScrollBarAndFadingEdge = doIt;
  }

  /**
   * Hook for derived classes to scroll the given extent into view. Does nothing by default.
   *
   * @param extent part of the display that should stay visible.
   */
  protected void keepExtentOnScreen(int[] extent) {

  }

  /**
   * Returns the current height (in pixels) of the content on this page.
   *
   * @return content height in px.
   */
  protected abstract int getCurrentContentHeight();

  /**
   * Paints the content with a y-offset.
   *
   * @param c       canvas
   * @param xOffset x-position in pixel.
   * @param yOffset y- position in pixel (realized as float because of physics calculation)
   * @return should this to be repainted immediately.
   */
  protected abstract boolean paint(Canvas c, int xOffset, float yOffset);

  /**
   * Handles touchDown on positions at yOffseted
   *
   * @param x x coord
   * @param y y coord
   */
  protected abstract void handleTouchDown(float x, float y);

  /**
   * Called when touch goes up (stopped touch) AFTER the fling-behaviour has been initiated.
   *
   * @param x x coord
   * @param y y coord
   */
  protected abstract void handleTouchUp(float x, float y);

  /**
   * Handles click at yOffseted positions.
   *
   * @param x x coord
   * @param y y coord
   */
  protected abstract void handleClick(float x, float y);

  @Override
  public void sizeChanged(int oldPageWidth, int oldPageHeight, int nuPageWidth, int nuPageHeight) {

  }

  @Override
  public void setParentingPageHost(IFlipPageHost container) {
    this.container = container;
  }

  @Override
  public FlipHeader.AHeaderDrawable getHeader() {
    // A new header is created on every call and paints nothing.
    return new FlipHeader.AHeaderDrawable() {
      @Override
      public boolean paint(Canvas c, int i, int i2, float percentage) {
        return false;
      }
    };
  }
}
