/*
 * Shows a vertical stack of content blocks inside a scroll page, with 12 px padding above and
 * below. Rendering, touch, key and trackball input all walk the same contentBlocks array and skip
 * null slots. A replacement array is staged by replaceContentBlocks and swapped in at the start of
 * the next paint. Keys and the trackball move a selection index over the selectable blocks and
 * return integer codes to the caller when the move runs off either end. When centering is enabled
 * and the content is shorter than the page, the content is drawn vertically centered.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.AContentBlockRenderer;

public abstract class AContentScrollPage extends AScrollPage {
    private static final int TOP_BOTTOM_PADDING = 12;
    private static final int CONTENT_OUTER_PADDING = 5;
    /**
     * Null entries are allowed, and every loop skips them.
     */
    private AFrameRenderBlock[] contentBlocks = new AContentBlockRenderer[0];

    /**
     * A pending array set by replaceContentBlocks; paint adopts it and clears this field.
     */
    private AFrameRenderBlock[] replaceBlocks = null;

    /**
     * Trackball deltas are summed here until one axis passes 0.4, and the sum is reset after each
     * step.
     */
    private PointF trackBallMovementCollector = new PointF();
    private boolean inTouchMode = true;
    /**
     * -1 means nothing is selected before the first block; contentBlocks.length means the
     * selection has run past the last block.
     */
    private int selectedIndex = -1;
    /**
     * The sum of block heights without padding; -1 forces getCurrentContentHeight to rebuild it,
     * and paint overwrites it on each pass.
     */
    private int heightCache = -1;
    private int[] tmpExtent = { -1, -1 };

    public AContentScrollPage() {
    }

    @Override
    protected int getCurrentContentHeight() {
        // Example: blocks of 100 and 50 with a null slot give heightCache 150 and a result of 174
        // after the padding is added.
        if (heightCache < 0) {
            heightCache = 0;
            for (int i = contentBlocks.length - 1; i >= 0; --i) {
                if (contentBlocks[i] != null) {
                    heightCache += contentBlocks[i].getHeight();
                }
            }
        }
        // isCentering is decided here and read by paint, so centering only changes after a content
        // height query.
        if (centerContent) {
            final int pageHeight = container.getMyHeight(this);
            isCentering = heightCache < pageHeight;
        }
        return heightCache + TOP_BOTTOM_PADDING * 2;
    }

    @Override
    public void sizeChanged(int oldPageWidth, int oldPageHeight, int nuPageWidth, int nuPageHeight) {
        super.sizeChanged(oldPageWidth, oldPageHeight, nuPageWidth, nuPageHeight);
        for (int i = 0, l = contentBlocks.length; i < l; ++i) {
            if (contentBlocks[i] != null) {
                // Each block is inset 5 px on the left and right of the page width, with a very
                // large bottom of 1073741823.
                contentBlocks[i].setBounds(
                        CONTENT_OUTER_PADDING,
                        CONTENT_OUTER_PADDING,
                        container.getMyWidth(this) - CONTENT_OUTER_PADDING,
                        1073741823);
            }
        }
    }

    @Override
    protected boolean paint(Canvas c, int xOffset, float yOffset) {
        // The pending array is read once and cleared before use, so a replacement staged during
        // this paint waits for the next one.
        final AFrameRenderBlock[] replaceCopy = replaceBlocks;
        replaceBlocks = null;
        if (replaceCopy != null) {
            contentBlocks = replaceCopy;
        }

        boolean ret = false;

        final int l = contentBlocks.length;

        int yPos = (int) yOffset + TOP_BOTTOM_PADDING;

        final int centerOffset;

        // The offset uses heightCache from the previous computation. Example: page height 500 and
        // content 300 give an offset of 100.
        if (isCentering) {
            centerOffset = (container.getMyHeight(this) - heightCache) / 2;
        } else {
            centerOffset = 0;
        }

        int blockChange;

        for (int i = 0; i < l; ++i) {
            if (contentBlocks[i] != null) {

                blockChange = -1;
                // Blocks show the selection highlight only while the page is driven by keys or the
                // trackball, not by touch.
                contentBlocks[i].setSelected(inTouchMode == false && i == selectedIndex);

                //blockChange = -1 -> no change
                //blockChange = 1 -> block changed
                if (contentBlocks[i].getBounds().width() <= 0) {
                    //XXX hack, sometimes the content blocks don't get layouted...
                    contentBlocks[i].setBounds(
                            CONTENT_OUTER_PADDING,
                            CONTENT_OUTER_PADDING,
                            container.getMyWidth(this) - CONTENT_OUTER_PADDING,
                            1073741823);
                }

                // A block returns true when it needs another frame; any such block makes the whole
                // page paint return true.
                if (contentBlocks[i].paint(c, xOffset, yPos + centerOffset, false)) {
                    blockChange = 1;
                } else {
                    blockChange = blockChange | 0;
                }
                ret = ret | blockChange > 0;
                // Blocks are stacked in array order, and null slots take no space.
                yPos += contentBlocks[i].getHeight();
            }
        }

        // Excludes the padding. Example: yOffset 0 with blocks of 100 and 50 gives 150.
        heightCache = (int) (yPos - yOffset) - TOP_BOTTOM_PADDING;

        return ret;
    }

    @Override
    public abstract boolean acceptsDragable(FlipView.IDragable dragable);

    @Override
    public abstract void handleDragableEntered(FlipView.IDragable dragable, int x, int y);

    @Override
    public int handleKeyInput(int keyCode, KeyEvent event) {
        // The result is -3 for back, 1 for right and -1 for left, 0 when a key was consumed, -4 or
        // 4 when the selection cannot move further up or down, and -9 for keys that are not
        // handled.
        int ret;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = -3;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            ret = 1;
            inTouchMode = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            ret = -1;
            inTouchMode = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (moveSelection(true)) {
                ret = 0;
                inTouchMode = false;
                container.invalidateMe(this);
            } else {
                ret = -4;
                inTouchMode = false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            trackBallMovementCollector.set(0, 0);
            if (moveSelection(false)) {
                ret = 0;
                inTouchMode = false;
                container.invalidateMe(this);
            } else {
                ret = 4;
                inTouchMode = false;
                // Parking the index past the end lets the next up move start from the last block.
                selectedIndex = contentBlocks.length;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Clicks only a valid, non-null, clickable selection; anything else falls through to
            // -9.
            if (selectedIndex >= 0 && selectedIndex < contentBlocks.length
                    && contentBlocks[selectedIndex] != null
                    && contentBlocks[selectedIndex].isClickable()) {

                contentBlocks[selectedIndex].clicked();
                ret = 0;
            } else {
                inTouchMode = false;
                ret = -9;
            }
        } else {
            inTouchMode = false;
            ret = -9;
        }

        return ret;
    }

    @Override
    public int handleTrackBallInput(MotionEvent event) {
        if (inTouchMode) {

        }

        inTouchMode = false;

        // The x axis is checked first, so a diagonal roll that passes both thresholds counts as a
        // horizontal move.
        trackBallMovementCollector.x += event.getX();
        trackBallMovementCollector.y += event.getY();

        if (trackBallMovementCollector.x > 0.4F) {
            trackBallMovementCollector.set(0, 0);
            inTouchMode = true;
            return 1;
        } else if (trackBallMovementCollector.x < -0.4F) {
            trackBallMovementCollector.set(0, 0);
            inTouchMode = true;
            return -1;
        } else if (trackBallMovementCollector.y > 0.4F) {
            trackBallMovementCollector.set(0, 0);
            if (!moveSelection(false)) {
                // Rolling down past the last selectable block parks the index past the end and
                // returns 3.
                selectedIndex = contentBlocks.length;
                return 3;
            } else {
                keepSelectedRowOnScreen();
            }

            container.invalidateMe(this);
        } else if (trackBallMovementCollector.y < -0.4F) {
            trackBallMovementCollector.set(0, 0);
            if (!moveSelection(true)) {
                // Rolling up past the first selectable block clears the selection and returns -3.
                selectedIndex = -1;
                return -3;
            } else {
                keepSelectedRowOnScreen();
            }

            container.invalidateMe(this);
        }

        // A trackball press release clicks the selected block, and a press start discards any
        // partly summed movement.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (selectedIndex >= 0 && selectedIndex < contentBlocks.length
                    && contentBlocks[selectedIndex] != null
                    && contentBlocks[selectedIndex].isClickable()) {

                contentBlocks[selectedIndex].clicked();
            }

        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            trackBallMovementCollector.set(0, 0);
        }

        return 0;
    }

    private void keepSelectedRowOnScreen() {
        final int selectedIndexCopy = selectedIndex;
        if (selectedIndexCopy >= 0 && selectedIndexCopy < contentBlocks.length) {
            getContentBlockExtent(selectedIndexCopy, tmpExtent);
            if (tmpExtent != null) {
                keepExtentOnScreen(tmpExtent);
            }
        }
    }

    private void getContentBlockExtent(int selectedIndexCopy, int[] tmpExtent2) {
    }

    /**
     * Moves the selection.
     * @param up false means down
     * @return true, if the selection has been moved
     */
    private boolean moveSelection(boolean up) {
        // Moving up needs a current index above 0. The start is clamped because the index may sit
        // past the end; for example, length 4 and index 4 start the search at 3.
        if (up && selectedIndex > 0) {

            final int start = Math.min(contentBlocks.length - 1, selectedIndex - 1);

            for (int i = start; i >= 0; --i) {
                if (contentBlocks[i] != null && contentBlocks[i].isSelectable()) {
                    selectedIndex = i;
                    return true;
                }
            }
        } else if (up == false) {
            // Moving down from -1 starts at block 0; null and non-selectable blocks are skipped in
            // both directions.
            for (int i = selectedIndex + 1; i < contentBlocks.length; ++i) {
                if (contentBlocks[i] != null && contentBlocks[i].isSelectable()) {
                    selectedIndex = i;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void handleClick(float x, float y) {
        // Any touch handler switches back to touch mode, which turns the selection highlight off
        // on the next paint.
        inTouchMode = true;
        final AFrameRenderBlock touchBlock = findBlockToEventPos(x, y);
        if (touchBlock != null) {
            touchBlock.clicked();
        }
    }

    @Override
    protected void handleTouchDown(float x, float y) {
        inTouchMode = true;
        final AFrameRenderBlock touchBlock = findBlockToEventPos(x, y);
        if (touchBlock != null) {
            touchBlock.touchDown(x, y);
        }
    }

    @Override
    protected void handleTouchUp(float x, float y) {
        inTouchMode = true;
        final AFrameRenderBlock touchBlock = findBlockToEventPos(x, y);
        if (touchBlock != null) {
            touchBlock.touchUp(x, y);
        }
    }

    /**
     * Returns the first non-null block whose cumulative bottom reaches y. Example: with blocks of
     * 100 and 50, y 130 passes the bottom at 112 and matches at 162, so the second block is
     * returned. y at or above 12, or below the last block, gives null. The y value is compared
     * without any centering offset.
     */
    private AFrameRenderBlock findBlockToEventPos(float x, float y) {
        int currentTopY = TOP_BOTTOM_PADDING;
        int currentBottomY = TOP_BOTTOM_PADDING;
        for (int i = 0; i < contentBlocks.length; ++i) {
            if (contentBlocks[i] != null) {
                currentBottomY += contentBlocks[i].getHeight();
                if (y > currentTopY && y <= currentBottomY) {
                    return contentBlocks[i];
                }
            }
        }
        return null;
    }

    protected void replaceBlock(AFrameRenderBlock toReplace, AFrameRenderBlock nuBlock) {
        // The swap runs on the UI thread through ReplaceAgent and covers both the pending and the
        // current arrays.
        container.runInUiThread(new ReplaceAgent(toReplace, nuBlock));
        if (container != null) {
            container.invalidateMe(this);
        }
    }

    protected void replaceContentBlocks(AFrameRenderBlock[] nuBlocks) {
        // A null array is ignored; a non-null one stays pending until the next paint.
        if (nuBlocks != null) {
            replaceBlocks = nuBlocks;
            if (container != null) {
                container.invalidateMe(this);
            }
        }
    }

    @Override
    public void cleanUp() {
        // Each current and pending block is cleaned up and its slot nulled.
        for (int i = contentBlocks.length - 1; i >= 0; --i) {
            if (contentBlocks[i] != null) {
                contentBlocks[i].cleanUp();
            }
            contentBlocks[i] = null;
        }
        if (replaceBlocks != null) {
            for (int i = replaceBlocks.length - 1; i >= 0; --i) {
                if (replaceBlocks[i] != null) {
                    replaceBlocks[i].cleanUp();
                }
                replaceBlocks[i] = null;
            }
            replaceBlocks = null;
        }

    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * Replaces the first slot, searching from the end, that holds the same block instance, in both
     * the pending array and the current one.
     */
    private class ReplaceAgent implements Runnable {
        private final AFrameRenderBlock toReplace;
        private final AFrameRenderBlock nuBlock;

        public ReplaceAgent(AFrameRenderBlock toReplace, AFrameRenderBlock nuBlock) {
            this.toReplace = toReplace;
            this.nuBlock = nuBlock;
        }

        @Override
        public void run() {
            AFrameRenderBlock[] replaceCopy = replaceBlocks;

            if (replaceCopy != null) {
                for (int i = replaceCopy.length - 1; i >= 0; --i) {
                    if (replaceCopy[i] == toReplace) {
                        replaceCopy[i] = nuBlock;
                        break;
                    }
                }
            }

            for (int i = contentBlocks.length - 1; i >= 0; --i) {
                if (contentBlocks[i] == toReplace) {
                    contentBlocks[i] = nuBlock;
                    break;
                }
            }
        }
    }

    /**
     * centerContent is the user setting; isCentering is the result derived in
     * getCurrentContentHeight.
     */
    private boolean centerContent = false;
    private boolean isCentering = false;

    /**
     * Sets, whether the content should be centered, if they fit the page.
     * Does not need a re-layout
     *
     * Default value: false
     * @param centerContent
     */
    public void setCenterContent(boolean centerContent) {
        /*
         * We lazily evaluate the new setting on the next content height computation
         */
        this.centerContent = centerContent;
    }

    public boolean isCenteringContent() {
        return centerContent;
    }
}
