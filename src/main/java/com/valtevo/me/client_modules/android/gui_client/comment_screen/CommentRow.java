/*
 * Draws one comment as a row of a DynamicListView that sits at the height of a collapsed renderer
 * and, when that renderer truncates the text, grows to the height of a second renderer allowed up
 * to 25 lines. setData builds both renderers from the same comment and event, sizes them to the
 * list width minus padding and the optional spam button, and restarts the height animation.
 * drawContent picks the renderer by comparing the animated height with the collapsed default.
 * Renderers report changes through invalidated(), which restarts the animation so heights are
 * recomputed. The spam button bitmap is static, loaded by the first row built.
 */
package com.valtevo.me.client_modules.android.gui_client.comment_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.CommentRenderer;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

/**
 * Represents a comment as a small, fixed-sized, container.
 * This container holds a comment on top and if the comment is truncated, extends its size
 * vertically to show the complete comment.
 *
 */
public class CommentRow extends AExpandingListRow implements IRowFactory.IHandledRow {

    /**
     * Padding above and below the text, counted twice in both the collapsed and expanded heights
     * and also used as the spam button's right margin.
     */
    private static int TOP_BOTTOM_PADDING = 10;
    /**
     * Shared by every row; its width is taken from the renderer width only while the spam option
     * is enabled.
     */
    private static Bitmap markAsSpamButton;

    private final IPushEvent event;

    /**
     * Collapsed renderer with the default line limit; its height sets the default row height and
     * its truncation decides whether the row can expand.
     */
    private CommentRenderer commentRenderer;

    /**
     * Renderer for the same comment, capped at 25 lines, drawn once the row is taller than its
     * default height.
     */
    private CommentRenderer expandedRenderer;

    private IEventComment comment;


    /**
     * Constructor.
     *
     * @param context A context instance (will be used by the Renderers).
     * @param listDaddy A reference to the base List implementation that will receive the rendered
     * Image. Renderers require this to be able to cause saved invalidations.
     * @param data The comment shown by this row.
     * @param event The event the comment belongs to.
     */
    public CommentRow(Context context, DynamicListView listDaddy, Object data, IPushEvent event) {
        super(context, listDaddy);
        this.event = event;
        if (markAsSpamButton == null) {
            markAsSpamButton = ((BitmapDrawable) ResourceTranslator.getDrawable(context, "aq_spam")).getBitmap();
        }
        // The event field must already be set here, because setData passes it into both new
        // renderers.
        setData(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int computeExtensionHeight() {
        // Falls back to 1 rather than 0 when there is no expanded height; e.g. an expanded height
        // of 300 gives 300 + 2 * 10 = 320.
        return expandedRenderer != null && expandedRenderer.getHeight() > 0
                ? expandedRenderer.getHeight() + TOP_BOTTOM_PADDING * 2 : 1;
    }

    @Override
    public void shortcutAnimation() {
        // Dropping the interpolator and snapping to the default height collapses the row at once,
        // with no animation.
        this.heightInterpolator = null;
        this.currentHeight = this.getDefaultRowHeight();
    }

    @Override
    public boolean paint(Canvas canvas, int xOffset, int topY, int width, boolean isMoving,
                         boolean forceActive) {
        // The touch highlight is cleared and forceActive is passed as false, so this path never
        // paints the row as active, whatever the caller asked.
        setNowTouched(false);
        return super.paint(canvas, xOffset, topY, width, isMoving, false);
    }

    @Override
    public void activated() {
        // Schedules a whole-list repaint 605 ms after activation.
        this.handler.postDelayed(this.delayedRepainter, 605L);
        super.activated();
    }

    private Runnable delayedRepainter = new Runnable() {
        @Override
        public void run() {
            // Reads the list into a local so the null check and the invalidate call use the same
            // reference.
            DynamicListView listCopy = containerList;
            if (listCopy != null) {
                listCopy.postInvalidate();
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean drawContent(Canvas canvas, int xOffset, int topY, int width,
                                                boolean moving, boolean selected) {
        boolean ret = false;
        // Example: width 480 with a 40 px spam button gives 440, and with an 8 px scrollbar width
        // the renderer's right bound becomes 440 - 16 = 424.
        int rendererWidth = width;

        if(PluginOptions.ENABLE_MARK_COMMENT_AS_SPAM) {
            rendererWidth-=markAsSpamButton.getWidth();
        }

        // The row counts as expanded as soon as the animated height passes the collapsed default,
        // so the expanded renderer is already drawn while the row opens.
        if (currentHeight > getDefaultRowHeight()) {
            // draw extended
            if (expandedRenderer != null) {
                int leftRightPadding = PluginLayout.SCROLLBAR_WIDTH;
                // Bounds are reset only when the width changed, detected through the right edge.
                if (expandedRenderer.getBounds().right != rendererWidth - (2 * leftRightPadding)) {
                    expandedRenderer.setBounds(leftRightPadding, 0, rendererWidth
                            - (2 * leftRightPadding), 10000);
                }
                expandedRenderer.paint(canvas, xOffset + leftRightPadding, TOP_BOTTOM_PADDING + topY, moving);
            }
        } else {
            // draw collapsed
            if (commentRenderer != null) {
                int leftRightPadding = PluginLayout.SCROLLBAR_WIDTH;
                // A width change resizes both renderers together, and the method then returns true
                // to report the resize to its caller.
                if (commentRenderer.getBounds().right != rendererWidth - (2 * leftRightPadding)) {
                    commentRenderer.setBounds(leftRightPadding, 0, rendererWidth
                            - (2 * leftRightPadding), 10000);
                    expandedRenderer.setBounds(leftRightPadding, 0, rendererWidth
                            - (2 * leftRightPadding), 10000);
                    ret = true;
                }
                commentRenderer.paint(canvas, xOffset + leftRightPadding, TOP_BOTTOM_PADDING
                        + topY, moving);
            }
        }

        // Draw mark as spam
        if(PluginOptions.ENABLE_MARK_COMMENT_AS_SPAM) {
            // Right-aligned with a 10 px margin and centred on the row height; e.g. height 100 and
            // a 40 px bitmap give y = topY + 30.
            canvas.drawBitmap(markAsSpamButton, xOffset + width - markAsSpamButton.getWidth() - TOP_BOTTOM_PADDING,
                    (getHeight(false) - markAsSpamButton.getHeight()) / 2 + topY, null);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean drawExtension(Canvas canvas, int xOffset, int topY, boolean selected) {
        // Nothing extra is drawn here; the expanded text is painted by drawContent.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean drawBackground(Canvas canvas, int xOffset, int topY,
                                     int width, boolean forceActive) {
        // Touched, clicked or forced rows get the clicked colour, deleting rows the deleting
        // colour, all others the plugin background.
        byte state = getState();
        if (state == STATE_TOUCHED
                || state == STATE_CLICKED || forceActive) {
            canvas.drawColor(clickedColor);
        } else if (state == STATE_DELETING) {
            canvas.drawColor(deletingColor);
        } else {
            canvas.drawColor(PluginColors.background);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isExpandable() {
        // Requires setData to have run so the collapsed renderer exists.
        return commentRenderer.isTruncated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getData() {
        return comment;
    }

    public boolean spamButtonClicked() {
        // Horizontal test only: a press right of the collapsed renderer's right bound counts as a
        // press on the spam button.
        return downPoint.x > commentRenderer.getBounds().right;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(Object data) {
        // Throws ClassCastException for anything that is not an IEventComment.
        this.comment = (IEventComment) data;

        // Create new renderer
        if (commentRenderer != null) {
            commentRenderer.cleanUp();
        }
        // Each setData replaces both renderers, cleaning up the old ones first.
        this.commentRenderer = new CommentRenderer(comment, event);
        commentRenderer.setInvalidatedListener(this);

        if (expandedRenderer != null) {
            expandedRenderer.cleanUp();
        }
        this.expandedRenderer = new CommentRenderer(comment, event);
        expandedRenderer.setCommentMaxLines(25);
        expandedRenderer.setInvalidatedListener(this);

        // Set initial bounds
        int leftRightPadding = PluginLayout.SCROLLBAR_WIDTH;
        // Example: a list 480 wide with an 8 px scrollbar width gives a right edge of 464 before
        // the spam button width is taken off.
        int rendererRight = containerList.getWidth() - leftRightPadding - PluginLayout.SCROLLBAR_WIDTH;

        if(PluginOptions.ENABLE_MARK_COMMENT_AS_SPAM) {
            rendererRight-=markAsSpamButton.getWidth();
        }

        commentRenderer.setBounds(leftRightPadding, 0, rendererRight, 10000);
        expandedRenderer.setBounds(leftRightPadding, 0, rendererRight, 10000);

        // Restarts the height animation so the row adapts to the new content.
        restartAnimation();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(Object data) {
        // Matches only the very same comment object, not an equal one.
        return data instanceof IEventComment && comment == data;
    }

    @Override
    protected void doCleanUp() {
        super.doCleanUp();
        if (commentRenderer != null) {
            commentRenderer.cleanUp();
        }
        // With the renderers gone, getDefaultRowHeight returns its fallback height.
        commentRenderer = null;

        if (expandedRenderer != null) {
            expandedRenderer.cleanUp();
        }
        expandedRenderer = null;
    }

    @Override
    protected int getDefaultRowHeight() {
        if (commentRenderer != null) {
            // Example: a renderer height of 60 gives a row height of 80.
            return commentRenderer.getHeight() + (2 * TOP_BOTTOM_PADDING);
        }
        Log.e(AndroidSettings.LOG_TAG, "[CommentRow] settingg fallback defaultRowHeight,"
                + " no content yet.");
        // With no renderer yet, three times the detail text size is used.
        return PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE * 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidated() {
        // A renderer change restarts the animation before the base class handles the invalidation.
        restartAnimation();
        super.invalidated();
    }
}
