/*
 * A list row with a loading spinner that pops up after it is first painted and tells a handler
 * once it has been shown. paint() drives a state machine. The first paint records the time, and
 * 300 ms later an animation from 1 to the full row height starts. Once that animation has been
 * over for another 300 ms, the handler is called and the row is triggered. With autoHide, five
 * seconds after the trigger the row shrinks to zero over two seconds. resetWithNewTag restarts the
 * sequence.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public class LoadingMoreRow extends ADynamicListRow {

    private static final long POPUP_DELAY = 300;
    private static final long REHIDE_DELAY = 5000;
    /**
     * Animation durations are in nanoseconds for System.nanoTime(): 0.3 s to appear and 2 s to
     * disappear. The delays above are in milliseconds.
     */
    private static final long APPEAR_ANIMATION_DURATION = 300000000;
    private static final long DISAPPEAR_ANIMATION_DURATION = 2000000000;

    private static final byte STATE_UNSHOWN = 0;
    private static final byte STATE_ONCE_PAINTED = 1;
    private static final byte STATE_TRIGGERED = 2;
    private static final byte STATE_RE_HIDDEN = 3;

    private Interpolators.PowerInterpolator heightInterpolator;
    private IFirstTimeShownHandler firstShownHandler;
    private LoadingIcon loadingIcon;

    private int currentHeight = 0;
    private long triggerTime;
    private Rect iconRect = new Rect();
    /**
     * Compared with equals() in resetWithNewTag so that a repeated reset for the same tag is
     * ignored.
     */
    private Object tag;
    private byte state = STATE_UNSHOWN;
    private long firstPaintRequestTime = 0;

    private boolean autoHide;
    private Rect tmpClipBounds = new Rect();

    private IDrawable background = null;

    public LoadingMoreRow(Context c, boolean autoHide) {
        super();
        this.autoHide = autoHide;
        reinit(c);
    }

    public void setFirstShownHandler(IFirstTimeShownHandler nuHandler) {
        firstShownHandler = nuHandler;
    }

    @Override
    protected void doCleanUp() {
        if (background != null) {
            background.cleanUp();
        }
        background = null;
        if (loadingIcon != null) {
            loadingIcon.cleanUp();
            loadingIcon = null;
        }
    }

    @Override
    public int getHeight(boolean dynamic) {
        if (dynamic && heightInterpolator != null) {
            // The interpolator is sampled only on dynamic queries. Other calls see the height
            // stored by the last sample or by paint.
            currentHeight = (int) heightInterpolator.getValue(System.nanoTime());
        }
        int ret = PluginLayout.LISTSCREEN_MORE_ROW_HEIGHT;
        // Outside the re-hidden state, the list height is always the full row height. The appear
        // animation therefore changes only the clipped painting area, not the space the row takes.
        if (state == STATE_RE_HIDDEN) {
            ret = currentHeight;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean paint(Canvas g, int x, int y, int width, boolean focused, boolean selected) {
        if (state == STATE_UNSHOWN) {
            state = STATE_ONCE_PAINTED;
            firstPaintRequestTime = System.currentTimeMillis();
        }
        // The popup waits 300 ms after the first paint. Because this check runs only inside paint,
        // the list must keep repainting for the popup to start.
        if (state == STATE_ONCE_PAINTED && heightInterpolator == null && System.currentTimeMillis() - firstPaintRequestTime > POPUP_DELAY) {
            long now = System.nanoTime();
            heightInterpolator = new Interpolators.PowerInterpolator(2.0, 1, PluginLayout.LISTSCREEN_MORE_ROW_HEIGHT,
                    now, now + APPEAR_ANIMATION_DURATION);
        }

        // During the appear animation, currentHeight changes only through getHeight(true). Here it
        // is set to the final height once the animation has been over for more than 300 ms.
        if (state == STATE_ONCE_PAINTED && heightInterpolator != null) {
            final long now = System.nanoTime();
            if (heightInterpolator.getEndX() + APPEAR_ANIMATION_DURATION < now) {
                currentHeight = (int) heightInterpolator.getEndY();
                heightInterpolator = null;
                // Without a handler the state stays STATE_ONCE_PAINTED, so a later paint starts
                // the appear animation again.
                if (firstShownHandler != null) {
                    triggerTime = System.currentTimeMillis();
                    firstShownHandler.handleFirstDisplay(this);
                    state = STATE_TRIGGERED;
                }
            }
        }

        if (state == STATE_TRIGGERED) {
            if (autoHide && System.currentTimeMillis() - triggerTime > REHIDE_DELAY) {
                // hide() moves the state to STATE_RE_HIDDEN, so this fires once per trigger.
                hide(DISAPPEAR_ANIMATION_DURATION);
            }
        }

        g.getClipBounds(tmpClipBounds);
        g.save(Canvas.CLIP_SAVE_FLAG);
        // Limits painting to the animated height below y, keeping the existing clip's horizontal
        // extent.
        g.clipRect(tmpClipBounds.left, y, tmpClipBounds.right, y + currentHeight);

        if (getBackground() != null) {
            // The background gets the canvas width and the animated height, and paint then offsets
            // it by x and y.
            getBackground().setBounds(0, 0, g.getWidth(), currentHeight);
            getBackground().paint(g, x, y, false);
        }

        iconRect.left = x;
        iconRect.top = y;
        iconRect.right = x + width;
        // The icon area always spans the full row height, so the spinner stays in place while the
        // clip reveals or hides it.
        iconRect.bottom = y + PluginLayout.LISTSCREEN_MORE_ROW_HEIGHT;
        if (loadingIcon != null) {
            loadingIcon.paintYourself(g, iconRect);
        }
        g.restore();
        return true;
    }

    public void hide(long durationNanos) {
        // Shrinks from the full row height, not from currentHeight.
        state = STATE_RE_HIDDEN;
        long now = System.nanoTime();
        heightInterpolator = new Interpolators.PowerInterpolator(2.0, PluginLayout.LISTSCREEN_MORE_ROW_HEIGHT, 0,
                now, now + durationNanos);
    }

    /**
     * restarts the popup sequence so the row is shown again after the preset
     * delay.
     * @param nuTag the new tag. If null or different from the current tag,
     * the row is reset. If it equals the current tag, the call is ignored.
     */
    public void resetWithNewTag(Object nuTag) {
        if (nuTag == null || !nuTag.equals(tag)) {
            tag = nuTag;
            state = STATE_UNSHOWN;
            heightInterpolator = null;
            currentHeight = 0;
        }
    }

    public Object getTag() {
        return tag;
    }

    public void reinit(Context c) {
        // Replaces the icon that doCleanUp dropped and restarts the popup sequence. The tag,
        // height and interpolator keep their current values.
        loadingIcon = new LoadingIcon(c);
        loadingIcon.setActive(true);
        state = STATE_UNSHOWN;
    }

    @Override
    public void setBackground(IDrawable background) {
        this.background = background;
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    public static interface IFirstTimeShownHandler {
        void handleFirstDisplay(LoadingMoreRow source);
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

}
