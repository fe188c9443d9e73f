/*
 * A ViewGroup that shows a payload strip at a contracted height, an extended view below it that
 * appears when pulled further, and a centred handle on top. Its height lives in currentHeight.
 * While the user drags, the height follows the finger. Otherwise a time-based interpolator moves
 * it toward the target for the current state: hidden (0), normal (contracted) or extracted
 * (enlarged). onMeasure reports that height, and each measure or layout pass posts a relayout
 * request, so passes repeat frame by frame until the interpolator's end time passes. The public
 * appear, hide and enlarge methods move onto the main thread before changing state.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.Interpolators;

public class PullAreaContainer extends ViewGroup implements View.OnTouchListener, View.OnClickListener {

    /**
     * Compared against System.nanoTime, so this is 210,000,000 ns, that is 210 ms per animation.
     */
    private static final long APPEAR_DURATION = 210000000;
    private static final byte STATE_EXTRACTED = 3;

    private static final byte STATE_HIDDEN = 1;
    private static final byte STATE_NORMAL = 2;
    private View defaultExtendedView;
    private float dragOffset;
    private View extendedView;
    private Interpolators.Interpolator heightInterpolator;
    private IHideListener hideListener;
    private Handler handler;
    private ImageView pullHandle;
    private View payLoadView;
    private byte state = STATE_HIDDEN;
    private Utilities.Size handleSize = new Utilities.Size();
    /**
     * These defaults are replaced by resource values in the constructor.
     */
    private int contractedHeight = 50;

    /**
     * The total height when enlarged; setExtendedView sets it to the contracted height plus the
     * extended view's height.
     */
    private int extractedHeight = 300;
    /**
     * Off by default; until setExtractable(true) is called, enlarge falls back to appear.
     */
    private boolean enlargable = false;
    private boolean dragging = false;
    private int startHeight = 0;
    private PointF touchStart = new PointF();
    /**
     * The height reported by onMeasure; it starts at 0, so the first appear animates up from
     * nothing.
     */
    private int currentHeight = 0;

    public PullAreaContainer(Context context) {
        super(context);
        this.setPadding(0, 0, 0, 0);
        // ViewGroup skips onDraw by default; this is needed for onDraw to paint the background.
        this.setWillNotDraw(false);
        pullHandle = new ImageView(context);
        pullHandle.setBackgroundColor(0);
        Drawable d = ResourceTranslator.getDrawable(context, "aq_promo_handle");
        pullHandle.setImageDrawable(d);
        pullHandle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The handle drawable's intrinsic size fixes the handle's layout box in onLayout.
        handleSize.set(d.getIntrinsicWidth(), d.getIntrinsicHeight());
        pullHandle.setOnTouchListener(this);
        contractedHeight = (int) ResourceTranslator.getDimension(context, "promo_area_height");
        extractedHeight = (int) ResourceTranslator.getDimension(context,
            "promo_area_enlarged_height");

        FrameLayout colorFrame = new FrameLayout(context);
        colorFrame.setBackgroundColor(PluginColors.background);
        // MATCH_PARENT is negative, so it fails the greater-than-0 test and the contracted height
        // from resources stays in place. The extended view is still null here, so only the frame
        // and handle are added.
        setContentView(colorFrame, LayoutParams.MATCH_PARENT);
        buildDefaultExtendedView(context);
        // Again MATCH_PARENT keeps extractedHeight at its resource value.
        setExtendedView(defaultExtendedView, LayoutParams.MATCH_PARENT);
        handler = new Handler();
        // Stays GONE until appear or enlarge makes it visible.
        setVisibility(View.GONE);
    }

    private void buildDefaultExtendedView(final Context context) {
        TextView nuTextView = new TextView(context);
        nuTextView.setText(ResourceTranslator.getString(context, "no_more_promo_info"));
        nuTextView.setTextSize(ResourceTranslator.getDimension(context, "promo_area_text_size"));
        nuTextView.setBackgroundDrawable(null);
        nuTextView.setClickable(false);
        nuTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        nuTextView.setPadding(10, 10, 10, 10);
        nuTextView.setTextColor(PluginColors.promo_text);
        this.defaultExtendedView = nuTextView;
    }

    public void setContentView(View nuPayLoad, int optionalContractedHeight) {
        // Children are re-added as payload, extended view, then handle, so the handle draws above
        // the others.
        removeAllViews();
        this.payLoadView = nuPayLoad;
        payLoadView.setPadding(0, 0, 0, 0);

        addView(nuPayLoad);
        if (extendedView != null) {
            addView(extendedView);
        }
        addView(pullHandle);
        // A value of 0 or less keeps the previous contracted height.
        if (optionalContractedHeight > 0) {
            this.contractedHeight = optionalContractedHeight;
        }
        // The payload gets the same touch listener as the handle, so dragging the content also
        // resizes the area.
        payLoadView.setOnTouchListener(this);
        payLoadView.setOnClickListener(this);

        invalidate();
    }

    public void setExtendedView(View extractedPayLoad, int optionalExtractedHeight) {
        // Passing null restores the "no more promo info" text view.
        if (extractedPayLoad == null) {
            extractedPayLoad = defaultExtendedView;
        }
        if (extendedView != null) {
            removeView(extendedView);
        }
        this.extendedView = extractedPayLoad;
        this.extendedView.setPadding(0, 0, 0, 0);
        // Appended after any existing handle, so it sits above the handle in drawing order until
        // the next setContentView.
        addView(this.extendedView);

        if (optionalExtractedHeight > 0) {
            // Uses the contracted height at call time, for example 50 + 200 = 250; a later change
            // to contractedHeight does not update it.
            this.extractedHeight = contractedHeight + optionalExtractedHeight;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (payLoadView != null) {
            // The payload fills the top contractedHeight pixels, and the extended view starts
            // directly below it; whatever exceeds the measured height is outside the view.
            payLoadView.layout(0, 0, r - l, contractedHeight);
        }

        final int y = contractedHeight;
        if (extendedView != null) {
            extendedView.layout(0, y, r - l, y + extractedHeight);
        }

        // Centres the handle, for example width 480 and handle 60 give x = 210 and a right edge of
        // 270.
        final int x = (r - l - handleSize.width) / 2;
        pullHandle.layout(x, 0, r - l - x, handleSize.height);

        // Each layout pass schedules another while an interpolator is active; this keeps the
        // animation running.
        triggerAnimation();
    }

    public void hide() {
        // Callable from any thread; off the main thread the work is posted to the view.
        if (!inUiThread()) {
            post(new Runnable() {
                @Override
                public void run() {
                    doHide();
                }
            });
        } else {
            doHide();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the whole area with the promo colour before the children draw.
        canvas.drawColor(PluginColors.promo_background);
        super.onDraw(canvas);
    }

    private void doHide() {

        this.state = STATE_HIDDEN;
        long time = System.nanoTime();
        // Animates from wherever the height is now down to 0, so an interrupted appear reverses
        // smoothly.
        heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, 0, time, time
            + APPEAR_DURATION);
        triggerAnimation();

    }

    public void appear() {

        if (!inUiThread()) {
            post(new Runnable() {
                @Override
                public void run() {
                    doAppear();
                }
            });
        } else {
            doAppear();
        }
    }

    protected void doAppear() {
        Log.d(AndroidSettings.LOG_TAG, "## Appearing ##");
        this.state = STATE_NORMAL;
        // Made visible before animating so that measure passes actually happen.
        this.setVisibility(VISIBLE);
        long time = System.nanoTime();
        heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, contractedHeight, time, time
            + APPEAR_DURATION);
        triggerAnimation();
    }

    public void enlarge() {
        if (!enlargable) {
            appear();
            return;
        }

        if (!inUiThread()) {
            post(new Runnable() {
                @Override
                public void run() {
                    doEnlarge();
                }
            });
        } else {
            doEnlarge();
        }
    }

    private void doEnlarge() {
        this.state = STATE_EXTRACTED;
        this.setVisibility(VISIBLE);
        long time = System.nanoTime();
        heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, extractedHeight, time, time
            + APPEAR_DURATION);
        triggerAnimation();
    }

    private boolean inUiThread() {
        // Compares thread ids with the main looper's thread.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    /**
     * Forces this view and its parent to lay out again, so onMeasure re-reads the drag or
     * interpolated height and the parent makes room for it.
     */
    private Runnable animationTrigger = new Runnable() {

        @Override
        public void run() {
            forceLayout();
            requestLayout();
            invalidate();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestLayout();
            }

        }
    };

    private void triggerAnimation() {
        // The handler is only assigned at the end of the constructor, so earlier calls do nothing.
        if (heightInterpolator != null && handler != null) {
            handler.post(animationTrigger);
            // Once past the end time the interpolator is dropped and the loop stops; a hide that
            // has finished also sets the view to GONE.
            if (System.nanoTime() > heightInterpolator.getEndX()) {
                heightInterpolator = null;
                if (this.state == STATE_HIDDEN) {
                    this.setVisibility(GONE);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (dragging) {
            // Dragging up gives a negative offset and a taller area, for example start 50 and a
            // finger moved up 80 px give 130.
            currentHeight = (int) (startHeight - dragOffset);
        } else if (heightInterpolator != null) {
            currentHeight = (int) heightInterpolator.getValue(System.nanoTime());
        }
        // Takes the width from the spec but ignores the height spec and reports currentHeight.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), currentHeight);
        triggerAnimation();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touch down cancels any running animation and records the starting height and the raw
        // screen position; raw coordinates stay valid while the view itself resizes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            heightInterpolator = null;
            startHeight = this.getHeight();
            dragOffset = 0;
            touchStart.x = event.getRawX();
            touchStart.y = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragOffset = event.getRawY() - touchStart.y;

        } else {
            // Any other action, such as up or cancel, ends the drag and snaps to a state.
            dragging = false;
            long interactionTimeSpan = event.getEventTime() - event.getDownTime();
            final float movementDelta = event.getRawY() - touchStart.y;
            // vertical speed in pixels per second above which the gesture counts as a flick
            if ((Math.abs(movementDelta) / (interactionTimeSpan / 1000.0f)) > 400) {
                System.out.println("Flick! delta > 0: " + (movementDelta > 0));
                // An upward flick enlarges. A downward flick returns to contracted if currently
                // above it, and otherwise hides.
                if (movementDelta < 0) {
                    enlarge();
                } else {
                    if (currentHeight > this.contractedHeight) {
                        appear();
                    } else {
                        manualHide();
                    }
                }
            } else {
                // For a slow release with contracted 50 and extracted 250: 20 hides, 140 enlarges,
                // and 80 returns to contracted.
                if (currentHeight < contractedHeight / 2) {
                    manualHide();
                } else {
                    if (currentHeight > extractedHeight / 2) {
                        enlarge();
                    } else {
                        appear();
                    }
                }
            }
        }
        // Relays out immediately, so during a move the new drag height shows at once.
        animationTrigger.run();

        return true;
    }

    /**
     * Only user gestures reach here, so only they notify the hide listener; a hide() call does
     * not.
     */
    private void manualHide() {
        if (hideListener != null) {
            hideListener.handleHide(this);
        }
        doHide();
    }

    public void setOnHideListener(IHideListener nuListener) {
        this.hideListener = nuListener;
    }

    public void setExtractable(boolean extractable) {
        this.enlargable = extractable;
    }

    public boolean isExtractable() {
        return this.enlargable;
    }

    @Override
    public void onClick(View v) {
        System.err.println("[PullAreaContainer] Klickedi :)");
        Log.d(AndroidSettings.LOG_TAG, "[PullAreaContainer] Klickedi :)");
    }

    /**
     * Takes effect on the next layout and does not recompute extractedHeight.
     */
    public void setContractedHeight(int height) {
        contractedHeight = height;
    }

}
