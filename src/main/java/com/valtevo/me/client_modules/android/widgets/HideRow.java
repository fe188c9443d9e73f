/*
 * Holds one payload view whose height animates between zero and the payload's measured height, so
 * the content slides in and out. appear(), hide() and hideImmediately() can be called from any
 * thread: off the main thread they post to the view, and on it they run directly. Each state
 * change builds a PowerInterpolator that starts at the current height and runs for
 * APPEAR_DURATION. onMeasure samples it into currentHeight, and triggerAnimation posts another
 * layout request. Measure, layout and trigger then keep feeding each other until the end time
 * passes and the interpolator is cleared. An optional listener is told about each animation step.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class HideRow extends ViewGroup {

    /**
     * Nanoseconds, compared with System.nanoTime(): 600,000,000 ns is 0.6 seconds.
     */
    private static final long APPEAR_DURATION = 600000000;

    private IAnimationStepListener animationStepListener;
    private View payLoadView;

    private Interpolators.Interpolator heightInterpolator;

    private int currentHeight = 0;
    /**
     * A new row starts hidden with zero height. appear() switches it to STATE_NORMAL.
     */
    private byte state = STATE_HIDDEN;

    private static final byte STATE_HIDDEN = 1;
    private static final byte STATE_NORMAL = 2;

    private Runnable immediateHider = new Runnable() {
        @Override
        public void run() {
            doHideImmediately();
        }
    };

    private Runnable hider  = new Runnable() {

        @Override
        public void run() {
            doHide();
        }
    };

    private Runnable appearer =  new Runnable() {

        @Override
        public void run() {
            doAppear();
        }
    };

    private Handler handler;
    /**
     * Posted once per animation step. It forces a fresh measure and layout of this view and its
     * parent, so onMeasure samples the interpolator again, and then it notifies the listener.
     */
    private Runnable animationTrigger = new Runnable() {

        @Override
        public void run() {
            forceLayout();
            requestLayout();
            invalidate();
            ViewParent p = getParent();
            if (p != null) {
                p.requestLayout();
            }
            // The listener is read once into a local, so the null check and the call see the same
            // object even if setAnimationStepListener runs in between.
            IAnimationStepListener listener = animationStepListener;
            if (listener != null) {
                listener.onAnimationStep(HideRow.this);
            }
        }
    };

    public HideRow(Context ctx) {
        super(ctx);
        setPadding(0, 0, 0, 0);
        setWillNotDraw(false);
        // Bound to the constructing thread, so the row must be built on a thread that has a
        // Looper.
        handler = new Handler();
    }

    /**
     * Replaces any previous child. The payload stays invisible until appear() runs, and the row
     * keeps its current height.
     */
    public void setContentView(View nuPayLoad) {
        removeAllViews();
        payLoadView = nuPayLoad;
        payLoadView.setPadding(0, 0, 0, 0);
        payLoadView.setVisibility(View.INVISIBLE);
        final ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(nuPayLoad, p);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (payLoadView != null) {
            final int payLoadHeight = payLoadView.getMeasuredHeight();
            // The payload is always laid out at its full measured height from the top. The row's
            // smaller measured height limits how much of it shows while the animation runs.
            payLoadView.layout(l, 0, r, payLoadHeight);
        }
        triggerAnimation();
    }

    public void hideImmediately() {
        if (!inUiThread()) {
            post(immediateHider);
        } else {
            doHideImmediately();
        }
    }

    /**
     * Collapses to zero at once and drops any running animation instead of interpolating.
     */
    private void doHideImmediately() {
        if (state != STATE_HIDDEN) {
            state = STATE_HIDDEN;
            payLoadView.setVisibility(View.GONE);
            heightInterpolator = null;
            currentHeight = 0;
            triggerAnimation();
        }
    }

    public void hide() {
        if (!inUiThread()) {
            post(hider);
        } else {
            doHide();
        }
    }

    private void doHide() {
        if (state != STATE_HIDDEN) {
            state = STATE_HIDDEN;
            long now = System.nanoTime();
            // Shrinks from whatever height is current, so a hide that arrives midway through
            // appearing continues from that point.
            heightInterpolator = new Interpolators.PowerInterpolator(2.0, currentHeight, 0,
                    now, now + APPEAR_DURATION);
            triggerAnimation();
        }
    }

    public void appear() {
        if (!inUiThread()) {
            post(appearer);
        } else {
            doAppear();
        }
    }

    protected void doAppear() {
        if (state != STATE_NORMAL) {
            setVisibility(View.VISIBLE);
            if (payLoadView != null) {
                // Measures the payload once, at most 480 by 1000 pixels, to get a target height
                // before any onMeasure. onMeasure retargets the animation if the real measurement
                // differs.
                final int hSpecs = MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST);
                final int vSpecs = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
                payLoadView.measure(hSpecs, vSpecs);
            }
            state = STATE_NORMAL;
            if (payLoadView != null) {
                payLoadView.setVisibility(View.VISIBLE);
            }
            long now = System.nanoTime();
            heightInterpolator = new Interpolators.PowerInterpolator(2.0, currentHeight,
                    payLoadView == null ? 0 : payLoadView.getMeasuredHeight(),
                            now, now + APPEAR_DURATION);
            triggerAnimation();
        }
    }

    private boolean inUiThread() {
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    private void triggerAnimation() {
        if (heightInterpolator != null) {
            if (handler != null) {
                handler.post(animationTrigger);
                final long now =System.nanoTime();
                // Once the end time has passed, the height snaps to the final value and the
                // animation stops. A finished hide also sets the payload to GONE. The trigger was
                // already posted above, so one more layout pass follows the end.
                if (now > heightInterpolator.getEndX()) {
                    currentHeight = (int) heightInterpolator.getEndY();
                    heightInterpolator = null;
                    if (state == STATE_HIDDEN && payLoadView != null) {
                        payLoadView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (payLoadView != null) {
            // The payload's height is capped at 1000 pixels with AT_MOST, whatever the parent's
            // height spec says.
            final int vSpecs = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
            payLoadView.measure(widthMeasureSpec, vSpecs);
        }

        // Retargets when the payload's height changes while it is appearing. For example, if the
        // first measure at 480 pixels wide gave 200 but the real width gives 260, a new animation
        // runs from the current height toward 260.
        if (state == STATE_NORMAL && heightInterpolator != null && payLoadView != null
                && heightInterpolator.getEndY() != payLoadView.getMeasuredHeight()) {
            long now = System.nanoTime();
            heightInterpolator = new Interpolators.PowerInterpolator(2.0, currentHeight,
                    payLoadView.getMeasuredHeight(), now, now + APPEAR_DURATION);
        }

        if (heightInterpolator != null) {
            currentHeight = (int)heightInterpolator.getValue(System.nanoTime());
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), currentHeight);
        // While an interpolator remains, each measure posts another layout, and that layout
        // produces the next frame.
        triggerAnimation();
    }

    public void setAnimationStepListener(
            IAnimationStepListener animationStepListener) {
        this.animationStepListener = animationStepListener;
    }

    public IAnimationStepListener getAnimationStepListener() {
        return animationStepListener;
    }

    public boolean isHidden() {
        return state == STATE_HIDDEN;
    }

    public static interface IAnimationStepListener {
        void onAnimationStep(HideRow row);
    }

}
