/*
 * Draws one expandable list row for a push event. The row shows a coloured read-state bar on the
 * left and a compact event summary at the collapsed height. When expanded, it adds a column of
 * action icons beside a stack of content block renderers. Icons and renderers are built lazily on
 * the first extension measure or draw. The icons are then kept, while invalidateContent and
 * cleanup throw the renderers away. The four read-state paints are static and shared by every row.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.AContentBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.CompactEventRenderer;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.ContentBlockRendererFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.ActionIconProvider;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.TextContentSnippet;

import java.util.ArrayList;

public class EventRow extends AExpandingListRow implements IRowFactory.IHandledRow {
    /**
     * Shared by all rows and created only by the first constructor call that finds readPaint null.
     * Their colours are read from PluginColors at that moment only.
     */
    private static Paint readPaint;
    private static Paint unreadPaint;
    private static Paint readEasterEggPaint;
    private static Paint unreadEasterEggPaint;
    /**
     * Two units scaled by GuiSettings.SIZE_MULTIPLICATOR. This is the gap between the read bar and
     * the compact summary.
     */
    private static final int READ_BAR_PADDING = (int) (2 * GuiSettings.SIZE_MULTIPLICATOR);
    private IPushEvent event;
    /**
     * Distinct icons of the event's actions, built on first need. No code in this class resets
     * this to null, so it is built once per row.
     */
    private Bitmap[] actionBitmaps = null;
    /**
     * Renderers for the expanded content blocks. Null means they must be rebuilt before the next
     * measure or draw.
     */
    private AContentBlockRenderer[] contentRenderers = null;
    protected CompactEventRenderer eventRenderer;

    public EventRow(Context c, DynamicListView listDaddy) {
        super(c, listDaddy);

        eventRenderer = new CompactEventRenderer(c);
        // The direction is shown only when the option is on and the device reports a compass.
        eventRenderer.setShowDirection(PluginOptions.ENABLE_COMPASS && Utilities.isCompassAvailable(c));
        eventRenderer.setInvalidateListener(this);

        // Only the first row ever constructed allocates the paints; later rows reuse them.
        if (readPaint == null) {
            readPaint = new Paint();
            readPaint.setColor(PluginColors.eventReadIndicator_read);

            unreadPaint = new Paint();
            unreadPaint.setColor(PluginColors.eventReadIndicator_unread);

            readEasterEggPaint = new Paint();
            readEasterEggPaint.setColor(PluginColors.eventReadIndicator_easteregg_read);

            unreadEasterEggPaint = new Paint();
            unreadEasterEggPaint.setColor(PluginColors.eventReadIndicator_easteregg_unread);
        }
    }

    @Override
    public void invalidateContent() {
        // Dropping the renderers first makes the next extension measure rebuild them from the
        // event's current content blocks.
        removeContentRenderers();
        super.invalidateContent();
    }

    /**
     * This is synchronized like buildUpContentRenderers, so a rebuild and a removal cannot
     * interleave on the same array.
     */
    private synchronized void removeContentRenderers() {
        if (contentRenderers != null) {
            for (int i = 0; i < contentRenderers.length; i++) {
                contentRenderers[i].cleanUp();
            }
            contentRenderers = null;
        }
    }

    @Override
    protected void doCleanUp() {
        super.doCleanUp();

        // A null eventRenderer marks the row as cleaned, and paint refuses to draw such a row.
        if (eventRenderer != null) eventRenderer.cleanUp();
        eventRenderer = null;

        removeContentRenderers();
    }

    @Override
    protected synchronized void changeState(byte nuState) {
        super.changeState(nuState);
        // Entering STATE_ENLARGING asks the controller to complete this row's event.
        if (getState() == STATE_ENLARGING) {
            PushPluginController.instance().requestPushEventCompletion(event);
        }
    }

    /**
     * Flattens an action list into its members, or takes the single execute action, and keeps each
     * non-null icon once. For actions giving icons A, null, A and B, the result is [A, B].
     * Duplicates are detected with ArrayList.contains.
     */
    private void buildUpActionBitmaps() {
        final Action[] ACTIONS;
        if (event.getOnExecuteAction().getActionType() == PBConstants.ACTION_LIST) {
            ACTIONS = ((ActionList) event.getOnExecuteAction()).getActions();
        } else {
            ACTIONS = new Action[]{event.getOnExecuteAction()};
        }

        final ArrayList<Bitmap> COLLECTOR = new ArrayList<Bitmap>(ACTIONS.length);
        Bitmap currentBmp;

        for (int i = 0; i < ACTIONS.length; i++) {
            currentBmp = (Bitmap) ActionIconProvider.instance().getIconToAction(event, ACTIONS[i]);
            if (currentBmp != null && !COLLECTOR.contains(currentBmp)) {
                COLLECTOR.add(currentBmp);
            }
        }

        actionBitmaps = new Bitmap[COLLECTOR.size()];
        for (int i = 0; i < actionBitmaps.length; i++) {
            actionBitmaps[i] = COLLECTOR.get(i);
        }
    }

    /**
     * Cleans up the previous renderers before the factory creates new ones. The new array is both
     * stored and returned, so callers can loop over a local reference.
     */
    private synchronized AContentBlockRenderer[] buildUpContentRenderers() {
        if (contentRenderers != null) {
            for (int i = 0; i < contentRenderers.length; i++) {
                contentRenderers[i].cleanUp();
            }
        }

        contentRenderers = ContentBlockRendererFactory.getRendererArray(
                event,
                event.getContentBlocks(),
                true
        );

        return contentRenderers;
    }

    @Override
    public boolean paint(Canvas canvas, int xOffset, int topY, int contentWidth, boolean moving, boolean selected) {
        if (eventRenderer == null) {
            Logger.log("[EventRow] Tried to paint a row that was already \"cleaned\". aborted.", "de");
            return false;
        }

        return super.paint(canvas, xOffset, topY, contentWidth, moving, selected);
    }

    @Override
    protected boolean drawBackground(Canvas canvas, int xOffset, int topY, int contentWidth, boolean selected) {
        super.drawBackground(canvas, xOffset, topY, contentWidth, selected);
        // The bar is drawn after the background so that it lies on top of it.
        drawReadBar(canvas, xOffset, topY);
        return false;
    }

    @Override
    protected boolean drawContent(Canvas canvas, int xOffset, int topY, int contentWidth, boolean moving, boolean selected) {
        // The summary starts right of the read bar plus its padding and is narrowed by the same
        // amount, so its right edge stays put. Its height is always the fixed collapsed row
        // height.
        eventRenderer.draw(
                canvas,
                xOffset + PluginLayout.SCROLLBAR_WIDTH + READ_BAR_PADDING,
                topY,
                contentWidth - PluginLayout.SCROLLBAR_WIDTH - READ_BAR_PADDING,
                PluginLayout.LISTSCREEN_ROW_HEIGHT,
                moving,
                selected
        );
        return false;
    }

    @Override
    protected boolean drawExtension(Canvas canvas, int xOffset, int topY, boolean moving) {
        if (actionBitmaps == null) {
            buildUpActionBitmaps();
        }

        int actionMaxWidth = 0;
        // The extension starts 3 pixels below the collapsed row. computeExtensionHeight adds the
        // same 3 pixels when there is content.
        int yPos = PluginLayout.LISTSCREEN_ROW_HEIGHT + topY + 3;
        int i;

        // Icons are stacked downward 6 pixels in from the left. The widest icon is recorded so the
        // content column can start to its right.
        for (i = 0; i < actionBitmaps.length; i++) {
            actionMaxWidth = Math.max(actionMaxWidth, actionBitmaps[i].getWidth());
            canvas.drawBitmap(actionBitmaps[i], xOffset + 6, yPos, null);
            yPos += actionBitmaps[i].getHeight();
        }

        yPos = PluginLayout.LISTSCREEN_ROW_HEIGHT + topY + 3;
        // A local reference keeps the loop on one array even if removeContentRenderers nulls the
        // field meanwhile.
        AContentBlockRenderer[] rendererCopy = contentRenderers;

        if (contentRenderers == null) {
            rendererCopy = buildUpContentRenderers();
        }

        for (i = 0; i < rendererCopy.length; i++) {
            // The left bound is the widest icon + 6 + 3; a 32-pixel icon gives 41. The right bound
            // is 3 inside the clip, and 100000 is the height bound. These are the same bounds
            // computeExtensionHeight measured with.
            rendererCopy[i].setBounds(actionMaxWidth + 6 + 3, 0, tmpClipBounds.right - 3, 100000);
            rendererCopy[i].paint(canvas, xOffset, yPos, moving);
            yPos += rendererCopy[i].getHeight();
        }

        return false;
    }

    protected void drawReadBar(Canvas c, int xOffset, int topY) {
        if (event != null) {
            // Read, non-easter-egg events keep this default paint. The other three combinations of
            // read state and easter-egg flag each pick their own paint below.
            Paint rectPaint = readPaint;

            if (event.getRead()) {
                if (event.isEasterEgg()) {
                    rectPaint = readEasterEggPaint;
                }
            } else {
                if (event.isEasterEgg()) {
                    rectPaint = unreadEasterEggPaint;
                } else {
                    rectPaint = unreadPaint;
                }
            }

            // The bar spans from the row top to the clip bottom at scrollbar width, so it also
            // runs along the expanded part.
            c.drawRect(
                    xOffset,
                    topY,
                    xOffset + PluginLayout.SCROLLBAR_WIDTH,
                    tmpClipBounds.bottom,
                    rectPaint
            );
        }
    }

    @Override
    public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {
        if (ae != null) {
            final String HEADLINE = event == null ? "" : event.getHeadline();
            // The snippet is cast to TextContentSnippet for its text. Without an event, blank
            // headline and text are added.
            final String TEXT = event == null ? "" : ((TextContentSnippet) event.getContentSnippet()).getText();

            ae.addText(HEADLINE);
            ae.addText(TEXT);
        }
    }

    @Override
    protected int getDefaultRowHeight() {
        return PluginLayout.LISTSCREEN_ROW_HEIGHT;
    }

    @Override
    protected int computeExtensionHeight() {
        if (actionBitmaps == null) {
            buildUpActionBitmaps();
        }

        // Building the icons and renderers here as well lets the height be measured before the
        // first extension draw.
        AContentBlockRenderer[] rendererCopy = contentRenderers;

        if (contentRenderers == null) {
            rendererCopy = buildUpContentRenderers();
        }

        int actionBmpHeight = 0;
        int i;

        for (i = 0; i < actionBitmaps.length; i++) {
            actionBmpHeight += actionBitmaps[i].getHeight();
        }

        int actionBitmapWidth = 0;
        int contentRendererdHeight = 0;

        for (i = 0; i < actionBitmaps.length; i++) {
            actionBitmapWidth = Math.max(actionBitmapWidth, actionBitmaps[i].getWidth());
        }

        for (i = 0; i < rendererCopy.length; i++) {
            rendererCopy[i].setBounds(actionBitmapWidth + 6 + 3, 0, tmpClipBounds.right - 3, 100000);
            contentRendererdHeight += rendererCopy[i].getHeight();
        }

        // The 3-pixel gap counts only when there is content, matching the offset used in
        // drawExtension.
        if (contentRendererdHeight > 0) {
            contentRendererdHeight += 3;
        }

        // For example, 96 pixels of icons against 60 of content (57 + 3) enlarge the first
        // renderer by 36, so both columns end level.
        if (actionBmpHeight > contentRendererdHeight && rendererCopy.length > 0) {
            // make the first content block renderer higher to match with the actions
            rendererCopy[0].enlargeBy(actionBmpHeight - contentRendererdHeight);
        }

        // With those numbers the result is the row height + 96 + 4.
        return PluginLayout.LISTSCREEN_ROW_HEIGHT + Math.max(actionBmpHeight, contentRendererdHeight) + 4;
    }

    @Override
    protected boolean isExpandable() {
        return true;
    }

    @Override
    public boolean contains(Object data) {
        // Matching is by identity, so a separate but equal event object does not match.
        return data != null && data instanceof IPushEvent && data == event;
    }

    @Override
    public Object getData() {
        return event;
    }

    @Override
    public void setData(Object data) {
        event = (IPushEvent) data;
        // Only the summary renderer is given the new event; icons and content renderers that were
        // already built are kept as they are.
        eventRenderer.setEvent(event);
    }
}
