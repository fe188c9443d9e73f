/*
 * Horizontal strip view that shows one legend frame per overlay entry, each as wide as the view,
 * and scrolls between them. The scroll position is a pixel offset that finger drags in
 * onTouchEvent set directly, or that an animation started by setCurrentIndex moves, with onDraw
 * advancing it on every frame. onDraw turns the offset into at most two visible frame indices, and
 * drawFrame paints them with rows from a small pool that subclasses create and refill. In carousel
 * mode indices wrap at the ends; otherwise they are clamped. Touch results go back to the overlay
 * through changeIndex.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.Interpolators;

import java.util.ArrayList;

public abstract class ABasicMapLegend extends View {

    /**
     * Longest scroll animation in nanoseconds (1 s), on the same clock as System.nanoTime used
     * below.
     */
    private static final long MAX_SCROLL_TIME = 1000000000L;
    /**
     * Taps within this many pixels of either edge step one frame instead of counting as a click.
     */
    private static final int SCROLL_CLICK_RIM_WIDTH = 35;
    /**
     * Animation time per frame stepped, in nanoseconds (0.2 s), so a three-frame jump takes 0.6 s.
     */
    private static final long SCROLL_TIME = 200000000L;
    /**
     * Paint counter shared by every legend instance; each drawFrame call hands it to the painted
     * row and increments it, which is what row ages are measured in.
     */
    private static int paintFrame = 0;
    protected ABasicOverlay overlay;
    /**
     * Running scroll animation, or null when the offset stays put; cleared by touch-down,
     * resizing, clicks and by onDraw once its end time has passed.
     */
    private Interpolators.Interpolator scrollInterpolator;
    private PointF touchDownPoint = new PointF();
    private int touchStartIndex;
    private int preTouchX;
    /**
     * While true, setCurrentIndex is ignored, so the strip is not pulled away from under the
     * finger.
     */
    private boolean touching = false;
    protected boolean clicked = false;
    /**
     * Scroll position in pixels: frame k spans k*width to (k+1)*width, and the frame under the
     * view's horizontal center is the current one.
     */
    private int currentXOffset = 0;
    protected boolean carousel = false;
    protected boolean drawBackground=true;
    /**
     * At most two frames are visible at once; the extra rows let recently shown frames be reused
     * without refilling them.
     */
    private ArrayList<ILegendFrame> rowPool;


    /**
     * createFrame runs here, before any subclass constructor body, so implementations must not
     * rely on subclass fields.
     */
    public ABasicMapLegend(Context context) {
        super(context);
        rowPool=new ArrayList<ILegendFrame>(6);
        for (int i = 0; i < 6; i++) {
            rowPool.add(createFrame(context));
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), PluginLayout.MAP_LEGEND_HEIGHT);
    }

    public void setOverlay(final ABasicOverlay overlay) {
        this.overlay = overlay;
    }

    /**
     * Animates to frame nuIndex the shorter way round, or, if it is already centered, glides back
     * to align its left edge. Does nothing during a touch or when there are no frames.
     */
    public void setCurrentIndex(final int nuIndex) {
        if (!this.touching) {
            int eventCount = this.overlay.getLegendFrameCount();
            if (eventCount > 0) {
                int currentIndex = this.translatePixelToUnitIndex(this.currentXOffset + getWidth() / 2);

                int i;
                if (this.carousel) {
                    i = nuIndex + (currentIndex / eventCount) * eventCount;
                }
                else {
                    // Out-of-range requests are clamped, e.g. 9 with 5 frames becomes 4.
                    i = Utilities.clamp(nuIndex, 0, eventCount - 1);
                }

                // Already on the target: e.g. width 400 and offset 900 give center 1100 and target
                // 800, reached over 0.4 s.
                if (i == currentIndex) {
                    long nowTime = System.nanoTime();
                    //TODO: Simplify
                    int centerOffset = this.currentXOffset + getWidth() / 2;
                    int scrollTarget = centerOffset / getWidth() * getWidth();
                    // Integer division truncates toward zero, so negative centers need one more
                    // width subtracted to round down.
                    if (centerOffset < 0) {
                        scrollTarget -= getWidth();
                    }
                    if (scrollTarget - this.currentXOffset > getWidth() * eventCount / 2) {
                        scrollTarget -= getWidth() * eventCount;
                    }
                    if ((this.currentXOffset - scrollTarget) > getWidth() * eventCount / 2) {
                        scrollTarget += getWidth() * eventCount;
                    }
                    if (!this.carousel) {
                        scrollTarget = Utilities.clamp(scrollTarget, 0, (eventCount - 1) * getWidth());
                    }
                    this.scrollInterpolator = new Interpolators.HyperbelInterpolator(this.currentXOffset, scrollTarget, nowTime, SCROLL_TIME * 2 + nowTime);
                }
                else {
                    // Steps needed going right and going left; without carousel mode the wrapping
                    // direction stays at Integer.MAX_VALUE and loses. Carousel example with 5
                    // frames, current 4, target 1: right is 5+1-4 = 2 steps, left is 3, so it
                    // scrolls right.
                    int distanceToRight = Integer.MAX_VALUE;
                    if (i > currentIndex) {
                        distanceToRight = i - currentIndex;
                    }
                    else if (this.carousel) {
                        distanceToRight = this.overlay.getLegendFrameCount() + i - currentIndex;
                    }
                    int distanceToLeft = Integer.MAX_VALUE;
                    if (i < currentIndex) {
                        distanceToLeft = currentIndex - i;
                    }
                    else if (this.carousel) {
                        distanceToLeft = this.overlay.getLegendFrameCount() + currentIndex - i;
                    }
                    long nowTime = System.nanoTime();
                    if (distanceToLeft < distanceToRight) {
                        int scrollTarget = (currentIndex - distanceToLeft) * getWidth();
                        // A target more than half the strip length away is moved by one strip
                        // length so the animation takes the short way.
                        if (this.carousel && (scrollTarget - this.currentXOffset) > getWidth() * eventCount / 2) {
                            scrollTarget -= getWidth() * eventCount;
                        }
                        if (this.carousel && (this.currentXOffset - scrollTarget) > getWidth() * eventCount / 2) {
                            scrollTarget += getWidth() * eventCount;
                        }
                        this.scrollInterpolator = new Interpolators.HyperbelInterpolator(this.currentXOffset, scrollTarget, nowTime, Math.min(SCROLL_TIME * distanceToLeft, MAX_SCROLL_TIME) + nowTime);
                    }
                    else {
                        // Continuing the example: target is 6 widths; from an offset of 4 widths
                        // that is 2 widths, under the 2.5-width half strip, so it stays, and the
                        // duration is min(0.4 s, 1 s).
                        int scrollTarget = (currentIndex + distanceToRight) * getWidth();
                        if (this.carousel && (scrollTarget - this.currentXOffset) > getWidth() * eventCount / 2) {
                            scrollTarget -= getWidth() * eventCount;
                        }
                        if (this.carousel && (this.currentXOffset - scrollTarget) > getWidth() * eventCount / 2) {
                            scrollTarget += getWidth() * eventCount;
                        }
                        this.scrollInterpolator = new Interpolators.HyperbelInterpolator(this.currentXOffset, scrollTarget, nowTime, Math.min(SCROLL_TIME * distanceToRight, MAX_SCROLL_TIME) + nowTime);
                    }
                    postInvalidate();
                }
            }
        }
    }


    /**
     * Gives every pooled row an index no drawn frame has (drawn indices are 0 or more), so the
     * next draw refills the visible rows through resetRow. The work is posted to the UI thread.
     */
    public void invalidateContent() {
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < rowPool.size(); i++) {
                    rowPool.get(i).setIndex(-5);
                }
                invalidate();
            }
        });

    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Offsets are measured in view widths, so a resize drops any animation and re-aligns to
        // the overlay's current frame; the overlay must already be set here.
        this.scrollInterpolator = null;
        this.setCurrentIndex(this.overlay.getCurrentIndex());
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if(drawBackground) {
            // The click color shows for one frame only: clicked is reset at the end of onDraw, and
            // the extra invalidate repaints with the normal background.
            if (this.clicked && this.overlay.getLegendFrameCount() > 0) {
                canvas.drawColor(PluginColors.listscreen_ClickedRowBackground);
            }
            else {
                canvas.drawColor(PluginColors.background);
            }
        }
        // Read once so the null check and the uses below see the same animation even if the field
        // is replaced in between.
        Interpolators.Interpolator interpolCopy = this.scrollInterpolator;
        if (interpolCopy != null) {
            Long nowTime = System.nanoTime();
            this.currentXOffset = (int) interpolCopy.getValue(nowTime);
            if (nowTime > interpolCopy.getEndX()) {
                this.scrollInterpolator = null;
            }
        }

        int tmpOffset = this.currentXOffset;
        int eventCount = this.overlay == null ? 0 : this.overlay.getLegendFrameCount();
        if (eventCount > 0) {
            int drawWidth = getWidth();
            // Wraps negative carousel offsets into the strip, e.g. width 400, 5 frames, offset
            // -100 becomes 1900.
            while (this.carousel && tmpOffset < 0) {
                tmpOffset += drawWidth * eventCount;
            }
            tmpOffset %= drawWidth * eventCount;

            // Continuing: 1900/400 gives frame 4 at 1600-1900 = -300, and the next frame, 5
            // wrapped to 0, at 100.
            int tmpIndex = tmpOffset / drawWidth;
            int paintOffset = tmpIndex * drawWidth - tmpOffset;

            this.drawFrame(canvas, tmpIndex, paintOffset);
            tmpIndex++;
            paintOffset += drawWidth;
            if (this.carousel || tmpIndex < eventCount) {
                tmpIndex = tmpIndex % eventCount;
                this.drawFrame(canvas, tmpIndex, paintOffset);
            }

            if (this.scrollInterpolator != null || this.clicked) {
                this.invalidate();
            }
            this.clicked = false;
        }
    }

    /**
     * Skips out-of-range indices outside carousel mode. A row that already shows the index is
     * painted as is; otherwise the row with the largest age is refilled. The moving flag tells the
     * row whether an animation is running.
     */
    protected void drawFrame(final Canvas c, final int index, final int xOffset) {
        if (!this.carousel && (index < 0 || index >= this.overlay.getLegendFrameCount())) {
            return;
        }
        // reuse the row already showing this index, otherwise recycle the least recently painted one
        ILegendFrame maxAgeRow = rowPool.get(0);
        int maxAge = maxAgeRow.getAge(paintFrame);
        for (int i = 0; i < rowPool.size(); i++) {
            ILegendFrame currentRow = rowPool.get(i);
            if (currentRow.getIndex() == index) {
                currentRow.draw(c, xOffset, this.scrollInterpolator != null, paintFrame++);
                return;
            }
            int currentAge = currentRow.getAge(paintFrame);
            if (currentAge > maxAge) {
                maxAge = currentAge;
                maxAgeRow = currentRow;
            }
        }
        // resetRow runs before setIndex, so the row still reports its previous index while the
        // subclass refills it.
        resetRow(maxAgeRow, index);
        maxAgeRow.setIndex(index);
        maxAgeRow.draw(c, xOffset, this.scrollInterpolator != null, paintFrame++);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an overlay every event is swallowed; the method returns true in every case, so
        // the view keeps receiving the gesture.
        if (this.overlay != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.touching = true;
                this.preTouchX = this.currentXOffset;
                this.touchDownPoint.x = event.getX();
                this.touchDownPoint.y = event.getY();
                this.touchStartIndex = this.translatePixelToUnitIndex(this.currentXOffset + getWidth() / 2);
                this.scrollInterpolator = null;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The strip moves opposite to the finger: a finger moving 50 px left raises the
                // offset by 50.
                this.currentXOffset = this.preTouchX + (int) (this.touchDownPoint.x - event.getX());
                this.overlay.changeIndex(this.translatePixelToUnitIndex(this.currentXOffset + this.getWidth() / 2), true);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.touching = false;
                // A release within 18 px of the down point is a tap; taps near either edge step
                // one frame from the start frame and end handling here.
                if (new PointF(this.touchDownPoint.x - event.getX(), this.touchDownPoint.y - event.getY()).length() < 18.0f) {
                    if (this.touchDownPoint.x < SCROLL_CLICK_RIM_WIDTH) {
                        this.overlay.changeIndex(this.translateToUnitInterval(this.touchStartIndex - 1), true);
                        return true;
                    }
                    else if (this.touchDownPoint.x > getWidth() - SCROLL_CLICK_RIM_WIDTH) {
                        this.overlay.changeIndex(this.translateToUnitInterval(this.touchStartIndex + 1), true);
                        return true;
                    }
                    // Other taps fire the click listener and then still fall through to the
                    // settling logic below.
                    this.clicked = true;
                    this.handleClick();
                }
                // Horizontal speed in px/s: 120 px in 200 ms is 600 px/s, above 400, so it steps
                // one frame from the start frame against the finger's direction; slower releases
                // settle on the centered frame.
                long interactionTimeSpan = SystemClock.uptimeMillis() - event.getDownTime();
                if (Math.abs(event.getX() - this.touchDownPoint.x) / (interactionTimeSpan / 1000.0f) > 400.0f) {
                    this.overlay.changeIndex(this.translateToUnitInterval(this.touchStartIndex + (event.getX() > this.touchDownPoint.x ? -1 : 1)), true);
                }
                else {
                    this.overlay.changeIndex(this.translatePixelToUnitIndex(this.currentXOffset + this.getWidth() / 2), true);
                }
            }
            this.invalidate();
        }
        return true;
    }

    protected abstract void resetRow(ILegendFrame frame, int index);

    protected abstract ILegendFrame createFrame(Context context);


    /**
     * Fires the click listener without the highlight or the animation stop that a real tap causes.
     */
    public void injectClick(){
        performClick();
    }

    private void handleClick() {
        this.scrollInterpolator = null;
        this.performClick();
    }

    /**
     * Maps an index into 0..count-1. Carousel mode wraps: -7 with 5 frames adds (7/5+1)*5 = 10 to
     * give 3. Otherwise it clamps. Returns 0 with no overlay or no frames.
     */
    private int translateToUnitInterval(final int toTranslate) {
        int i = 0;
        if (this.overlay != null) {
            int eventsLength = this.overlay.getLegendFrameCount();
            if (eventsLength > 0) {
                int result;
                if (this.carousel) {
                    result = toTranslate;
                    if (result < 0) {
                        result += (-result / eventsLength + 1) * eventsLength;
                    }
                    result %= eventsLength;
                }
                else {
                    result = Utilities.clamp(toTranslate, 0, eventsLength - 1);
                }
                i = result;
            }
        }
        return i;
    }

    /**
     * Rounds negative pixels down, e.g. 1100 at width 400 gives 2 and -100 gives -1, which
     * carousel mode wraps to the last frame. Returns -1 before layout gives a width.
     */
    protected int translatePixelToUnitIndex(final int pixelToTranslate) {
        if (this.overlay != null) {
            int eventsLength = this.overlay.getLegendFrameCount();
            if (eventsLength > 0) {
                if (getWidth() == 0) {
                    return -1;
                }
                int index = pixelToTranslate / getWidth();
                if (pixelToTranslate < 0) {
                    index--;
                }
                return translateToUnitInterval(index);
            }
        }

        return 0;
    }

    /**
     * With the overlay gone, touches have no effect and onDraw paints only the background.
     */
    public void cleanUp() {
        this.scrollInterpolator = null;
        this.overlay = null;
        for (int i = 0; i < rowPool.size(); i++) {
            rowPool.get(i).cleanUp();
        }
    }

    /**
     * AMapLegendFrame treats a returned 0 as no arrow.
     */
    public int getColorToIndex(final int index) {
        return this.overlay.getColorToLegendIndex(index);
    }

    public void setCarousel(final boolean on) {
        this.carousel = on;
    }

}
