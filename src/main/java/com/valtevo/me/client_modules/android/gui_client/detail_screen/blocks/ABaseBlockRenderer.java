package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.view.View;
import android.view.ViewGroup;

import com.valtevo.me.client_modules.android.widgets.AViewContainerRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;

/**
 * Base class for all block renderers.
 */
public abstract class ABaseBlockRenderer extends AViewContainerRow {

    /**
     * Block that this row renders.
     */
    protected IContentBlock block;

    /**
     * Runnable that can be used to update the view appearance on the UI thread.
     */
    private Runnable updateAppearanceRunnable = new Runnable() {

        @Override
        public void run() {
            updateAppearance();
        }

    };

    /**
     * Sets the block that is being rendered by this renderer.
     */
    public void setBlock(final IContentBlock nuBlock) {
        block = nuBlock;
        updateAppearance();
    }

    /**
     * Getter for block.
     * @return block
     */
    public IContentBlock getBlock() {
        return block;
    }

    /**
     * Internal appearance helper method.
     */
    protected final void updateAppearance() {
        // Subclass updates the views first; the row is then marked dirty so the next layout pass
        // measures the new content.
        doUpdateAppearance();
        layoutDirty = true;
    }

    /**
     * Updates appearance on ui thread.
     */
    protected void postUpdateAppearance() {
        // Reads containerList once so the null check and the call use the same reference even if
        // cleanup clears the field meanwhile.
        final DynamicListView listCpy = containerList;
        if (listCpy != null) {
            listCpy.runInUiThread(updateAppearanceRunnable);
        }
    }

    @Override
    protected void setContentView(final View content, final ViewGroup rootView) {
        // Views must be attached before updateAppearance, because subclasses look up their widgets
        // in view.
        super.setContentView(content, rootView);
        updateAppearance();
    }

    @Override
    protected void doCleanUp() {
        // Cleared before the parent cleanup; a later update sees no block.
        block = null;
        super.doCleanUp();
    }

    /**
     * Gets called when the corresponding activity is being resumed.
     */
    public void onResume() {
    }

    /**
     * Gets called when the corresponding activity is being paused.
     */
    public void onPause() {
    }

    /**
     * Abstract method for appearance updates.
     */
    protected abstract void doUpdateAppearance();

}
