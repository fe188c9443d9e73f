package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;

import java.util.ArrayList;

/** 
 * A scrollable view, allowing to arrange multiple views
 * side-by-side. Page-indicator and header-view are embedded.
 */
public class FlipView extends View implements IFlipPageHost
{
    private static final int SNAP_WIDTH = (int)(50 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PAGE_INDICATOR_HEIGHT = (int)(11 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PAGE_INDICATOR_RADIUS = (int)(4 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PAGE_INDICATOR_DISTANCE = (int)(30 * GuiSettings.SIZE_MULTIPLICATOR);
    
    /**
     * This is 0.5 s in nanoseconds, matching System.nanoTime.
     */
    private static final long FLIP_TIME = 500000000;
    
    /**
     * The page at index n is centered when this equals -n * width.
     */
    private float currentXOffset = 0;
    private long touchStartTime = 0;
    private PointF touchStart = new PointF();
    /**
     * True while the finger has not yet moved SNAP_WIDTH from the touch start.
     */
    private boolean stillSnapped;
    
    private float touchStartOffsetX = 0;
    private int touchStartPageIndex = 0;
    private FlipHeader flipHeader;
    private IFlipPage focusPage;
    
    private int tmpHeaderHeight;
    private Paint pageIndicatorPaintCurrent;
    private Paint pageIndicatorPaint;
    private Drawable bottomShadow;
    private Interpolators.Interpolator flipInterpolator = null;
    /**
     * The initial values never match a real state, so the first redraw always includes the
     * indicator.
     */
    private int lastPaintPages = 999;
    private int lastPaintFocusedPage = -5;
    private boolean showHeader = true;
    
    private IDrawable background;
    private boolean showPageIndicator = true;
    private Drawable pageIndicatorBackground;
    private boolean flippingEnabled = true;
    private int cashedHeight = -1;
    /**
     * Set once a page has used a touch gesture; flipping by drag is blocked until the gesture
     * ends.
     */
    private boolean inputLockedToPage;
    private float headerWidthPercentage;
    private ArrayList<IPageFocusListener> pageFocusListeners = new ArrayList<IPageFocusListener>();
    
    private ArrayList<IFlipPage> pages = new ArrayList<IFlipPage>(2);

    /**
     * Creates a new FlipView
     * @param context
     */
    public FlipView(Context context) {
        super(context);
        this.setEnabled(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        
        this.bringToFront();
        background = new ColorDrawable(Color.WHITE);
        pageIndicatorPaint = new Paint();
        
        flipHeader = new FlipHeader(this);
     
        // The view paints its own IDrawable background in onDraw instead.
        this.setBackgroundDrawable(null);

        pageIndicatorBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, PluginColors.maindeck_PageIndicatorGradient);
        
        pageIndicatorPaint.setStyle(Paint.Style.FILL);
        pageIndicatorPaint.setColor(Color.DKGRAY);
        pageIndicatorPaint.setAntiAlias(true);
        // The copy keeps fill style and anti-aliasing; only the color differs.
        pageIndicatorPaintCurrent = new Paint(pageIndicatorPaint);
        pageIndicatorPaintCurrent.setColor(Color.LTGRAY);
        
        int deep = PluginColors.shadowColorDeep;
        // The shadow fades from the deep color to the same color at zero alpha.
        int[] aColors = { deep, Color.argb(0, Color.red(deep), Color.green(deep), Color.blue(deep)) };
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, aColors);
    }
    
    /**
     * Sets the background to draw unter the flip-page
     * @param drawable
     */
    public void setBackground(IDrawable drawable) {
        this.background = drawable;
    }
    
    /**
     * Sets the colors of the gradient, used for drawing
     * the background of the page-indicator 
     * @param aColors
     */
    public void setPageIndicatorBackGradient(int[] aColors) {
        this.pageIndicatorBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, aColors);
    }
    
    /**
     * Sets the two colors of the page indicator. The first
     * one is used for drawing the current page-dot
     * @param activeColor
     * @param inactiveColor
     */
    public void setPagIndicatorColors(int activeColor, int inactiveColor) {
        pageIndicatorPaintCurrent.setColor(activeColor);
        pageIndicatorPaint.setColor(inactiveColor);
    }
    
    /**
     * Tries to drag to the nearest page right (or left) of the starting
     * source flip-page that accepts the dragable. If found, this page is focused and
     * receives a Drag-Enter for the IDragable in toDrag.
     * @param source
     * @param toDrag
     * @param right
     * @return
     */
    @Override
    public boolean dragToNeighbourPage(IFlipPage source, IDragable toDrag, int screenX, int screenY, boolean right) {
        // If source is not in the list, i is -1, so a right search starts at the first page and a
        // left search finds nothing.
        int i = pages.indexOf(source);
        
        if (right) {
            for (int z = i + 1; z < pages.size(); z++) {
                if (pages.get(z).acceptsDragable(toDrag)) {
                    // widget at right of this one accepts the drag, so switch to it
                    pages.get(z).handleDragableEntered(toDrag, screenX, screenY);
                    // flipToPageIndex sets the same page again, which setFocusPage ignores.
                    this.setFocusPage(pages.get(z));
                    this.flipToPageIndex(z);
                    return true;
                }
            }
            // did not found matching widget
            return false;
        } else {
            for (int z = i - 1; z >= 0; z--) {
                if (pages.get(z).acceptsDragable(toDrag)) {
                    // widget at left of this one accepts the drag, so switch to it
                    pages.get(z).handleDragableEntered(toDrag, screenX, screenY);
                    this.setFocusPage(pages.get(z));
                    this.flipToPageIndex(z);
                    return true;
                }
            }
            // did not found matching widget
            return false;
        }
    }
    
    /**
     * Sets the parameter index as the current focused page
     * index. As long as flipping to the other index, 
     * we set the focus to the other page!
     * @param focusPageIndex
     */
    public void flipToPageIndex(int focusPageIndex) {
        int numberOfPages = this.pages.size();
        if (numberOfPages >= 1) {
            int newIndex = Utilities.clamp(focusPageIndex, 0, numberOfPages - 1);
            long now = System.nanoTime();

            try {
                if(newIndex < pages.size()) {
                    // Focus moves to the target page at the start of the animation, not at its
                    // end.
                    setFocusPage(pages.get(newIndex));
                }
            } catch (ArrayIndexOutOfBoundsException e) { }
            
            // The target offset is -index * width. For example, index 2 at width 480 gives -960,
            // reached over FLIP_TIME.
            flipInterpolator = new Interpolators.HyperbelInterpolator(currentXOffset, -newIndex * this.getWidth(), now,
                    now + FLIP_TIME);
        }
    }
    
    /**
     * Like flipToPageIndex, but shows the page at once, without the animation. Before the view
     * has a width, the page is placed again once it is laid out.
     */
    public void flipImmediatelyToPageIndex(final int focusPageIndex) {
        int numberOfPages = this.pages.size();
        if (numberOfPages >= 1) {
            int newIndex = Utilities.clamp(focusPageIndex, 0, numberOfPages - 1);
            setFocusPage(pages.get(newIndex));
            flipInterpolator = null;
            currentXOffset = -newIndex * this.getWidth();
            postInvalidate();
            if (getWidth() <= 0) {
                addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        removeOnLayoutChangeListener(this);
                        flipImmediatelyToPageIndex(focusPageIndex);
                    }
                });
            }
        }
    }
    
    /**
     * Sets the focus to the given flip page. Informs all added
     * IPageFocusListeners about focus changes
     * @param flipPage The receiver of the focus
     */
    private void setFocusPage(IFlipPage flipPage) {
        if(flipPage == this.focusPage) {
            return;
        }
        
        this.focusPage = flipPage;
        
        synchronized (pageFocusListeners) {
            // The walk goes backwards under the lock. A listener that removes itself from within
            // the callback on the same thread does not shift the indices still to be visited.
            for (int i = pageFocusListeners.size() - 1; i >= 0; i--) {
                pageFocusListeners.get(i).pageFocusChanged(this.focusPage);
            }
        }
    }
    
    /**
     * To be able to add a page from a thread other than the UI thread
     * (e.g. GUI-Update thread), this convenience method adds
     * the page asynchron to the UI-event-dispatcher queue.
     * @param toAdd Page to add
     * @param position Position in page list
     */
    public void addPageAsynch(IFlipPage toAdd, int position){
        this.post(new PageAddAgent(toAdd, position));
    }
    
    /**
     * Adaption of the header-height object.
     * @param nuHeight Height in pixels
     */
    public void setHeaderHeight(int nuHeight) {
        this.flipHeader.setHeight(nuHeight);
    }

    /**
     * How much of the display width is needed by the header?
     * @param nuHeaderWidthPercentage Fraction of the display width
     */
    public void setHeaderWidthPercentage(float nuHeaderWidthPercentage) {
        this.headerWidthPercentage = nuHeaderWidthPercentage;
        
        this.resetHeaderWidth();
    }
    
    /**
     * Recomputes the width consumed by the header from the current display
     * width and the header width percentage.
     */
    private void resetHeaderWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        
        // The header width is based on the display width, not the view width. For example, 480 px
        // at 0.25 gives 120 px.
        this.flipHeader.setHeaderWidth( (int) ( ((float)dm.widthPixels) * this.headerWidthPercentage ) );
    }
    
    /**
     * Returns the list index of the given flipPage. -1 if 
     * the flip page is not part of the list
     * @param pageIdentifier  The page to search
     * @return Index of found page for parameter
     */
    public int getPageIndex(IFlipPage pageIdentifier) {
        // Pages are compared by identity, whereas getIndexOfPage relies on equals through
        // ArrayList.indexOf.
        for(int i = pages.size()-1; i >= 0; i--) {
            if(pages.get(i) == pageIdentifier) {
                return i;
            }
        }
    
        return -1;
    }
    
    
    /**
     * Adds a new page at the end of the page-list
     * @param toAdd
     */
    public void addPage(IFlipPage toAdd) {
        // Off the UI thread the page is only queued and appears later; this method returns before
        // it is in the list.
        if(this.inUiThread()) {
            this.addPage(toAdd, Integer.MAX_VALUE);
        } else {
            this.addPageAsynch(toAdd, Integer.MAX_VALUE);
        }
    }
    
    private boolean inUiThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * Adds a new page at the specified position
     * @param toAdd
     * @param index
     */
    public void addPage(IFlipPage toAdd, int index) {
        if(!this.inUiThread()) {
            this.addPageAsynch(toAdd, index);
        } else {        
        toAdd.setParentingPageHost(this);
        
        // Any index at or beyond the size appends, which is how Integer.MAX_VALUE means "at the
        // end".
        if(index >= pages.size())
            pages.add(toAdd);
        else
            pages.add(index, toAdd);
        
        this.pageCountChanged();
        this.postInvalidate();
        }
    }
    

    /**
     * Internal call. Remembers the changed page counter.
     */
    private void pageCountChanged() {
        if(flipHeader != null) {
            flipHeader.pagesChanged();
        }
        
        //we've potentially now only one page as owner (indicator height attribute)
        cashedHeight = -1;
    }
    
    /**
     * Passes the trackball event to the focused page and flips to the
     * neighbour page if requested by it. If the page does not use the event,
     * the focus is dropped and the event is not consumed.
     *  {@inheritDoc}
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean handsDown = false;
        
        focusOnCenteredPage();
        
        if(focusPage != null) {
            int cmd = focusPage.handleTrackBallInput(event);
            
            // This local only stops trackball flips while a flip animation has not reached its end
            // time; the field set by disableFlipping is not read here.
            boolean flippingEnabled = flipInterpolator == null || System.nanoTime() >= flipInterpolator.getEndX(); 
            
            // For a result with an absolute value above 1, focus is dropped and false is returned
            // so the event goes on. The next event re-focuses the centered page.
            if(flippingEnabled && cmd == -1) {
                this.flipPage(true);
                handsDown = true;
            }
            else if(flippingEnabled && cmd == 1) {
                this.flipPage(false);
                handsDown = true;
            }
            else if(Math.abs(cmd) > 1) {
                /*
                 * The flip-page does not use the trackball-events,
                 * so we just remove our sight of the page
                 */
                focusPage = null;
                handsDown = false;
            } else {
                /*
                 * The flip-page has handled the event itself
                 */
                handsDown = true;
            }
        } else {
            // With no page to focus, the event is still consumed.
            handsDown = true;
        }
        
        return handsDown;
    }

    /**
     * If none spotted before this key-event and if the actually hit page within the input-method-coordinate
     * is not null, relates this key-event to be from the page and calls the page to process the key-event
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handsDown = false;
        
        focusOnCenteredPage();
        
        if(focusPage != null) {
            int cmd = focusPage.handleKeyInput(keyCode, event);

            if(cmd == -1) {
                this.flipPage(true);
                handsDown = true;
            }
            else if(cmd == 1) {
                this.flipPage(false);
                handsDown = true;
            }
            else if(Math.abs(cmd) > 1){
                /*
                 * The flip-page does not use the key-events,
                 * so we just remove our sight of the page
                 */
                focusPage = null;
            }
            else {
                /*
                 * The flip-page has handled the event itself
                 */
                handsDown = true;
            }
        }
        
        // Unlike the trackball path, flips here are not held back while an animation runs, and
        // false is returned when no page has focus.
        return handsDown;
    }

    /**
     * Called before a key or trackball event is passed to the custom page. Calculates the
     * page which is located centeredly in the current visible screen area.
     */
    private void focusOnCenteredPage() {
        // A page is picked only when none is focused, so focus set by touch or drag is kept.
        if(focusPage == null) {
            int pageCentered = getCurrentlyCenteredPageIndex();
            if(pageCentered >= 0 && pageCentered < pages.size()) {
                setFocusPage(pages.get(pageCentered));
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stillSnapped = true;
            touchStartTime = System.currentTimeMillis();
            touchStart.x = event.getX();
            touchStart.y = event.getY();
            touchStartOffsetX = currentXOffset;
            // Dropping the interpolator stops a running flip, so the finger takes over from
            // wherever the content currently is.
            flipInterpolator = null;
            
            if(touchStart.y > this.getHeaderHeight()) {
                // calculate touched page index
                touchStartPageIndex = (int) (((touchStart.x - currentXOffset) / getWidth()));
                if (touchStartPageIndex >= 0 && touchStartPageIndex < pages.size()) {
                    setFocusPage(pages.get(touchStartPageIndex));
                }
            }
            
            handDownMotionEvent(event);
        }
        else if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
            if (flippingEnabled && !inputLockedToPage && touchStart.y > getHeaderHeight()) {
                float moveDistance = (event.getX() - touchStart.x);
                // Once the finger has moved SNAP_WIDTH away, stillSnapped stays false for the rest
                // of the gesture. From then on the offset follows the finger, including the first
                // SNAP_WIDTH pixels.
                stillSnapped = stillSnapped && Math.abs(moveDistance) < SNAP_WIDTH;
                if (!stillSnapped) {
                    currentXOffset = touchStartOffsetX + moveDistance;
                    postInvalidate();
                }
            }
            
            handDownMotionEvent(event);
        } 
        else {
            handDownMotionEvent(event);
            
            // This branch covers up, cancel and every other action; each one ends any lock to the
            // page.
            if(touchStart.y > this.getHeaderHeight()) {
                long touchTime = System.currentTimeMillis() - touchStartTime;
                // Speed is in pixels per second; above 400 the gesture counts as a fling. For
                // example, 200 px in 250 ms is 800 px/s, so the view flips one page from where the
                // touch started. A zero touch time gives infinity, which flips unless there was no
                // movement (0/0 is NaN, which snaps).
                if (Math.abs(event.getX() - touchStart.x) / (touchTime / 1000f) > 400f) {
                    // A finger moving right flips to the previous page. An index outside the list
                    // is clamped by flipToPageIndex.
                    flipToPageIndex(touchStartPageIndex
                            + (event.getX() > touchStart.x ? -1 : 1));
                } else {
                    snapToCenteredPage();
                }
            }
            inputLockedToPage = false;
            postInvalidate();
            
        }
        
        return true;
    }
    
    private int getHeaderHeight() {
        // The header takes space only when there is more than one page.
        return (this.showHeader && pages.size() > 1 ? flipHeader.getHeight() : 0);
    }

    /**
     * Tells the currently visible page to focus it (if not already has done this)
     * and starts scrolling to this page.
     */
    private void snapToCenteredPage() {
        // The centered page is the one under the middle of the view, computed the same way as
        // getCurrentlyCenteredPageIndex.
        float centered = -currentXOffset + getWidth() / 2;
        int centeredIndex = (int) ((centered) / (getWidth()));
        centeredIndex = Utilities.clamp(centeredIndex, 0, pages.size() - 1);
        
        // the moving page will become focused upon page snapping
        if (centeredIndex < pages.size() && centeredIndex >= 0) {
            setFocusPage(pages.get(centeredIndex));
        }

        final long now = System.nanoTime();
        flipInterpolator = new Interpolators.HyperbelInterpolator(currentXOffset, -centeredIndex
                * getWidth(), now, now + FLIP_TIME);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The background bounds still hold the previous width. That width is needed to find which
        // page was centered before the resize and re-center it at the new width.
        int bkgWidth = background != null ? background.getBounds().width() : w;
        
        if (background != null && w != bkgWidth && bkgWidth > 0) {
            // our size has changed, so adapt position of flip index
            flipToPageIndex(getCurrentlyCenteredPageIndex(bkgWidth));
        }

        for (int i = pages.size() - 1; i >= 0; i--) {
            pages.get(i).sizeChanged(oldw, oldh, w, h);
        }


        if(pages.size() > 1 && showPageIndicator) {
            // The background area leaves out the indicator strip.
            h = h - PAGE_INDICATOR_HEIGHT;
        }
        
        if (background != null) {
            background.setBounds(0, 0, w, h);
        }
        
        cashedHeight = -1;

        this.resetHeaderWidth();
        
        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * Used in onTouchEvent to dispatch a motionEvent down to the page. The
     * event's coordinates are changed, so they are within the new coordinate system.
     * @param me MotionEvent
     */
    private void handDownMotionEvent(MotionEvent me) {
        // Whether a gesture belongs to the header or to a page is decided by where it started, not
        // by the current position.
        if(touchStart.y < this.getHeaderHeight()) {
            flipHeader.handleMotionEvent(me);
        } else {
            if (focusPage != null) {
                // A copy is changed and recycled, so the caller's event keeps its coordinates.
                MotionEvent newMe = MotionEvent.obtain(me);
    
                // The modulo maps view x to page-local x. For example, x 100 with offset -480 and
                // width 480 gives 580 % 480 = 100. y is shifted by the header height.
                newMe.setLocation((newMe.getX() - currentXOffset) % getWidth(), newMe.getY()
                        - getPageTop());
    
                // Once the page reports it used the event, the view snaps to the centered page and
                // locks input to the page until the gesture ends, so no dragging takes place
                // meanwhile.
                if (focusPage.handleTouchEvent(newMe) && !inputLockedToPage) {
                    snapToCenteredPage();
                    postInvalidate();
                    inputLockedToPage = true;
                }
                
                newMe.recycle();
            }
        }
    }

    /* 
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing starts one page width left of the first page. This lets the background fill the
        // area that opens when page 0 is dragged to the right.
        int offset = (int) (currentXOffset) - getWidth();
        final int width = getWidth();
        
        tmpHeaderHeight = getHeaderHeight();

        if (background != null) {
            // draw background, if necessary
            int bkgHeight = getHeight() - getPageIndicatorHeight();
 
            if (background.getBounds().height() != bkgHeight) {
                // height of bkg changed, adapt size
                background.setBounds(0, 0, width, bkgHeight);
            }
            
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            if(canvas.clipRect(offset, 0, offset + width, getHeight())) {
                drawBackground(canvas);
            }
            
            canvas.restore(); 
        }

        paintPagesIndicator(canvas);
        
        canvas.save();
        // Pages are clipped above the indicator strip. The clip is restored only after the
        // trailing background.
        canvas.clipRect(0, 0, getWidth(), tmpHeaderHeight + getPageHeight());
        
        for (int i = 0; i < pages.size(); i++) {
            // Page i is drawn at currentXOffset + i * width. Pages wholly left of the view are
            // skipped, and the loop stops at the first page that starts at or beyond the right
            // edge.
            offset += width;
            
            // ignore invisible pages, but also clip pages, to avoid inner clips
            if (offset + width <= 0)
                continue;
            else if (offset >= width)
                break;
                
            canvas.save();
            // The large bottom leaves the height to the outer clip.
            if(canvas.clipRect(offset, 0, offset + width, 999999)) {
                IFlipPage currentPage = pages.get(i);
                
                if(!currentPage.isOpaque() && background != null) {
                    // draw background, if the page can not cover its area
                    drawBackground(canvas);
                }
  
                currentPage.paint(canvas, offset);
            }
            canvas.restore();
        }
 
        // This fills the area to the right of the last drawn page with background, for when the
        // last page is dragged left.
        if (background != null) {
            offset += width;
            
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            if(canvas.clipRect(offset, 0, offset + width, getHeight())) {
                drawBackground(canvas);
            }
            canvas.restore(); 
        }
        
        canvas.restore();
        
        // The header is painted after the pages, so it lies on top of them.
        if(showHeader && pages.size() > 1) {
            flipHeader.paint(canvas, currentXOffset);
        }

        // The flip animation runs by moving the offset once per frame and posting another
        // invalidate until the end time has passed. The offset is updated after drawing, so each
        // frame shows the value computed on the previous frame.
        if(flipInterpolator != null) {
            long curTime = System.nanoTime();
            currentXOffset = flipInterpolator.getValue(curTime);

            // clear flip-interpolator, if time has passed
            if(curTime >= flipInterpolator.getEndX()) {
                flipInterpolator = null;
            }
            postInvalidate();
        }
    }

    private int getPageIndicatorHeight() {
        return showPageIndicator && pages.size() > 1 ? PAGE_INDICATOR_HEIGHT : 0;
    }


    /**
     * Draws the IDrawable background at its bounds within the current clip
     * and a shadow below the header.
     * 
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        background.paint(canvas, 0, 0, false);
        
        // draw a shadow below the header
        bottomShadow.setBounds(0, tmpHeaderHeight, 9999, tmpHeaderHeight + PluginLayout.SHADOW_WIDTH_DEEP);
        bottomShadow.draw(canvas);
    }

    /* 
     * {@inheritDoc}
     */
    @Override
    public void postInvalidate() {
        // When the indicator would not change, only the area from the top to the page bottom is
        // redrawn. All internal redraw requests go through this override.
        if(pages.size() > 1 && pageIndicatorStillValid()) {
            super.postInvalidate(0, 0, this.getWidth(), this.getPageBottom());
        } else {
            super.postInvalidate();
        }
    }

    /**
     * Not all content changes of the flip-page affects the page-indicator. So if the 
     * page-indicator is not seen as invalid, we should only invalidate the area
     * from top 0 to the bottom of the pages.
     * @return
     */
    private boolean pageIndicatorStillValid()
    {
        int pages = this.pages.size(); 
        int currently = getCurrentlyCenteredPageIndex();
        
        // With the indicator hidden it never needs a redraw. Otherwise the indicator is valid only
        // if the page count and centered index match the last painted ones.
        return !showPageIndicator || (pages == this.lastPaintPages && currently == this.lastPaintFocusedPage);
    }

    /**
     * Draws the page indicator at the bottom of
     * the window. The indicator shows the current
     * active page among all other pages.
     * @param canvas Graphics
     */
    private void paintPagesIndicator(Canvas canvas) {
        int pages = this.pages.size();
        
        if (pages < 2 || !showPageIndicator)
            return;
        
        int focusedIndex = getCurrentlyCenteredPageIndex();

        pageIndicatorBackground.setBounds(0, getHeight() - PAGE_INDICATOR_HEIGHT, getWidth(), getHeight());
        pageIndicatorBackground.draw(canvas);
        
        // The dots are centered. For example, with width 480, 3 pages and a spacing of 30 px, the
        // first dot is at (480 - 60) / 2 = 210, then 240 and 270.
        int xPos = (int) ((getWidth() - (pages - 1) * PAGE_INDICATOR_DISTANCE) / 2f);

        for (int i = 0; i < pages; i++) {
            // The center sits one radius above the bottom, so each dot touches the bottom edge.
            canvas.drawCircle(xPos, getHeight() - PAGE_INDICATOR_RADIUS, PAGE_INDICATOR_RADIUS,
                    i == focusedIndex ? pageIndicatorPaintCurrent : pageIndicatorPaint);
            xPos += PAGE_INDICATOR_DISTANCE;
        }

        lastPaintPages = pages;
        lastPaintFocusedPage = focusedIndex;
    }
    
    public int getPageWidth() {
        return getWidth(); 
    }
    
    public int getPageHeight() {
        // The cached value is reset only when the page count or view size changes. Toggling the
        // header or indicator, or changing the header height, does not reset it.
        if(cashedHeight < 0)
            cashedHeight = this.getHeight() - (pages.size() > 1 && showPageIndicator ? PAGE_INDICATOR_HEIGHT : 0) - getHeaderHeight();
        
        return cashedHeight;
    }
    
    public int getPageTop() {
        return getHeaderHeight();
    }

    public int getPageBottom() {
        return getPageTop() + getPageHeight();
    }

    /**
     * After this the background is null and the list is empty; the view is not meant to draw pages
     * again.
     */
    public void cleanUp() {
        for(int i = 0; i < pages.size(); i++) {
            pages.get(i).cleanUp();
        }
        
        if(background != null) {
            background.cleanUp();
        }
        synchronized (this.pageFocusListeners)
        {
            this.pageFocusListeners.clear();
        }
        
        background = null;
        
        this.pages.clear();
        this.flipHeader.cleanUp();
        this.focusPage = null;
    }


    /**
     * Requests this view to render it's content again at the
     * given flip-page's location
     * @param invalidatedPage Page that requests invalidation
     */
    @Override
    public void invalidateMe(IFlipPage invalidatedPage) {
        // This is the page's left edge on screen. It can be off screen, or one width left of the
        // first page if the page is not in the list.
        int x = (int) (this.currentXOffset + this.getWidth() * this.pages.indexOf(invalidatedPage)) ;
        
        postInvalidate(x, 0, x + this.getWidth(), getPageBottom());
    }


    /**
     * The zero-based index of the given flip-page within the page list
     * @param fromPage Page to return the index from
     * @return Index of flip-page within internal list, -1 if not found
     */
    public int getIndexOfPage(IFlipPage fromPage)
    {
        return pages.indexOf(fromPage);
    }


	/**
	 * Removes all pages
	 */
	public void removeAllPages() {
		// Unlike removePage, this neither cleans up the pages nor changes the offset or focus.
		if(this.inUiThread()) {
			this.pages.clear();
			this.pageCountChanged();
		} else {
			this.post(new Runnable() {
				@Override
				public void run() {
					removeAllPages();
				}
			});
		}
		
	}

    public void invalidateMe(IFlipPage sourcePage, Rect rect) {
        // only invalidate the whole area of page (which we are not aware of)
        invalidateMe(sourcePage);
    }


	public void flipPage(boolean left) {
		// The target can fall outside the list; flipToPageIndex clamps it.
		this.flipToPageIndex(getCurrentlyCenteredPageIndex() + (left ? -1 : 1));
		this.postInvalidate();
	}


	/* 
     * {@inheritDoc}
     */
    @Override
    public void invalidateInMyCoordinates(int left, int top, int right, int bottom) {
        this.invalidate(left, top, right, bottom);
    }


    public short getCurrentlyCenteredPageIndex() {
        return getCurrentlyCenteredPageIndex(getWidth());
    }


    protected short getCurrentlyCenteredPageIndex(int bkgWidth) {
        // The index is truncated toward zero. For example, offset -700 and width 480 give (700 +
        // 240) / 480 = 1.95, so 1. Results can fall outside the page list, so callers clamp or
        // range-check them.
        float centered = -currentXOffset + bkgWidth / 2;
        short centeredIndex = Float.valueOf((centered) / (bkgWidth)).shortValue();
        return centeredIndex;
    }


    public void disableFlipping(boolean b) {
       this.flippingEnabled = !b; 
    }


    public IFlipPage getCurrentlyCenteredPage() {
        short s = -1;
        IFlipPage ret;
        int size = -1;

        try {
            s = this.getCurrentlyCenteredPageIndex();
            size = pages.size();
            // The clamp keeps a truncated index from leaving the list when the content is dragged
            // past either end.
            s = (short) Utilities.clamp(s, 0, size - 1);

            if(s < size)
                ret = this.pages.get(s);
            else
                ret = null;
        } catch (IndexOutOfBoundsException e) {
            Log.e("Pagebook", "EXEPTION TRIED TO CENTER PAGE: " + s + " from " + size + " actual size " + this.pages.size());
            ret = null;
        }

        return ret;
    }


	/**
     * Returns the page list. Careful, not perform actions, while list is
     * iterated and values are accessed/transformed!
     * @return Page-list
     */
    public ArrayList<IFlipPage> getPages() {
        // The live list is returned, not a copy; it changes as pages are added or removed on the
        // UI thread.
        return this.pages;
    }


    
    /**
     * This runs on the UI thread, so addPage takes its direct path.
     */
    private class PageAddAgent implements Runnable
    {
        private final IFlipPage toAdd;
        private final int position;

        public PageAddAgent(IFlipPage toAdd, int position)
        {
            this.toAdd = toAdd;
            this.position = position;
        }
        
        /* 
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            FlipView.this.addPage(toAdd, position);
        }
    }

    /**
     * This runs on the UI thread, so removePage takes its direct path.
     */
    private class PageRemoveAgent implements Runnable
    {

        private final IFlipPage flipPage;

        
		public PageRemoveAgent(IFlipPage flipPage)
        {
            this.flipPage = flipPage;
        }

		/* 
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            FlipView.this.removePage(flipPage);
        }
    }

    public void removePage(IFlipPage flipPage) {
        if(flipPage == null) {
            return;
        }
        
        if(!this.inUiThread()) {
            this.removePageAsynch(flipPage);
        } else {
            int i = getIndexOfPage(flipPage);
            int centeredTarget = this.getCurrentlyCenteredPageIndex();
            
            // While a flip is running, the interpolator's value at this moment gives a position
            // more current than the offset last set in onDraw.
            if(this.flipInterpolator != null){
                float centered = -flipInterpolator.getValue(System.nanoTime()) + getWidth() / 2;
                centeredTarget = (int) ((centered) / (getWidth()));
            }
        
            this.pages.remove(flipPage);

            // The page is cleaned up after leaving the list and must not be added again
            // afterwards.
            flipPage.cleanUp();
            
            this.pageCountChanged();
            
            // Removing a page left of the centered one shifts the rest left by one. For example,
            // with five pages, page 3 centered and page 1 removed, the target becomes 2, so the
            // same page stays in view.
            if(i < centeredTarget) {
                centeredTarget--;
            }
            
            // No flip is started when the target index is negative.
            if(centeredTarget >= 0) {
                this.flipToPageIndex(centeredTarget);
            }
        }
    }
    
    public void removePageAsynch(IFlipPage flipPage) {
        this.post(new PageRemoveAgent(flipPage));
    }


    public void showHeader(boolean b) {
        this.showHeader = b;
    }


    public float getCurrentXOffset()
    {
        return this.currentXOffset;
    }


    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.widgets.IFlipPageHost#runInUiThread(java.lang.Runnable)
     */
    @Override
    public void runInUiThread(Runnable runnable)
    {
        this.post(runnable);
    }


    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.widgets.IFlipPageHost#getMyTop(com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage)
     */
    @Override
    public int getMyTop(IFlipPage page)
    {
        return this.getPageTop();
    }


    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.widgets.IFlipPageHost#getMyBottom(com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage)
     */
    @Override
    public int getMyBottom(IFlipPage page)
    {
        return this.getPageBottom();
    }


    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.widgets.IFlipPageHost#getMyWidth(com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage)
     */
    @Override
    public int getMyWidth(IFlipPage page)
    {
        return this.getPageWidth();
    }


    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.widgets.IFlipPageHost#getMyHeight(com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage)
     */
    @Override
    public int getMyHeight(IFlipPage page)
    {
        return this.getPageHeight();
    }


    /**
     * This marker interface is matched by pages through acceptsDragable.
     */
    public interface IDragable
    {}
    
    public interface IFlipPage
    {
        /**
         * @param pageHost -- host where this page is located
         */
        void setParentingPageHost(IFlipPageHost pageHost);

        /**
         * View will be rendered at position (xoffset,0)
         * @param canvas -- gfx module
         * @param offset -- x-coordinate for drawing top-left corner
         */
        void paint(Canvas canvas, int offset);
        
        /**
         * Inform the flip page about a size changed event at it's
         * owner page host.
         * @param oldw Old width in pixels
         * @param oldh Old height in pixels
         * @param w New width in pixels
         * @param h New height in pixels
         */
        void sizeChanged(int oldw, int oldh, int w, int h);
        
        /**
         * Currently all motions events are handed down!
         * @param e -- touch-event with x,y coordinates relative to page
         * @return -- Returns true if the action has masked the event
         */
        boolean handleTouchEvent(MotionEvent e);
        
        
        /**
         * Currently the displayed page is handled as focused
         * page. All key events are forwarded to this page, if
         * this page has focus
         * @param keyCode
         * @param event
         * @return -1 = Flip to left neighbour page, 1 = Flip to right neighbour page, absolute value above 1 = event not used, 0 = Do nothing (key event did occur in focused page)
         */
        public int handleKeyInput(int keyCode, KeyEvent event);

        /**
         * Currently the displayed page is handled as focused
         * page. All moves of the scroll ball are forwarded to this page, if
         * this page has focus
         * @param event
         * @return -1 = Flip to left neighbour page, 1 = Flip to right neighbour page, absolute value above 1 = event not used, 0 = Do nothing (ball-event did occur in focused page)
         */
        public int handleTrackBallInput(MotionEvent event);
        
        /**
         * Cleans up the flip page on view-destroy state.
         * All resources should be freed, as the page does not
         * be used after this invokation.
         */
        void cleanUp();
        
        public FlipHeader.AHeaderDrawable getHeader();
        
        /**
         * Signals the flip-page, that a new dragable has entered this flip-page
         * @param dragable
         * @param screenX
         * @param screenY
         */
        public void handleDragableEntered(IDragable dragable, int screenX, int screenY);
        
        /**
         * @param dragable
         * @return true, if this page will accept the dragable aot this moment
         */
        boolean acceptsDragable(IDragable dragable);
        
        boolean isOpaque();
    }
    
    /**
     * Listener for focus events within the flip view
     */
    public interface IPageFocusListener
    {
        /**
         * Receives a focus changed event if another page becomes the focused page
         * @param newFocus The newly set focused page
         */
        void pageFocusChanged(IFlipPage newFocus);
    }

    /**
     * Adds a listener to the collection of listeners, that receive events
     * if the focused page is changed
     * @param pageFocusListener Listener to push events
     */
    public void addPageFocusListener(IPageFocusListener pageFocusListener)
    {
        synchronized(pageFocusListeners) {
            this.pageFocusListeners.add(pageFocusListener);
        }
    }
    
    /**
     * Removes a formerly registered listener from list.
     * @param pageFocusListener Listener to remove
     */
    public void removePageFocusListener(IPageFocusListener pageFocusListener)
    {
    	 synchronized(pageFocusListeners) {
    		 this.pageFocusListeners.remove(pageFocusListener);
         }
    }

    /**
     * Enable or disable the drawing of a page-indicator bar at the bottom
     * @param showPageIndicator Either true = indicator is drawn, or false
     */
    public void setShowPageIndicator(boolean showPageIndicator)
    {
        this.showPageIndicator = showPageIndicator;
    }

    public boolean getShowPageIndicator()
    {
        return this.showPageIndicator;
    }

}
