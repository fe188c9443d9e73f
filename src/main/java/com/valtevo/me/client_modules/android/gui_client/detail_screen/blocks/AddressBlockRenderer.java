/*
 * Shows a block's address in two lines, together with the event's distance text. The constructor
 * stores block and event before setContentView, because setContentView triggers the first
 * appearance update. Once onResume registers the row with PushPluginController, each position
 * update reposts the appearance on the UI thread. onPause removes the listener.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IAddressContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Row for address information.
 */
public class AddressBlockRenderer extends ABaseBlockRenderer implements IPositionUpdateListener {

    /**
     * The event this block is displayed for (used to get the distance.)
     */
    private IPushEvent event;

    /**
     * Creates new address block renderer for an address content block.
     */
    public AddressBlockRenderer(final Context c, final DynamicListView list, final ViewGroup rootView,
            final IAddressContentBlock block, IPushEvent event) {
        // block and event must be set before setContentView, since it calls doUpdateAppearance,
        // which reads both.
        super();

        this.block = block;
        this.event = event;

        setContentView(createLayout(c), rootView);
    }

    /**
     * Inflates with a null parent; setContentView attaches the result to rootView.
     */
    protected View createLayout(final Context c) {
        final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(ResourceTranslator.getLayoutId("aq_row_address"), null);
    }

    @Override
    protected void doCleanUp() {
        // With event null, later appearance updates do nothing.
        this.event = null;
        super.doCleanUp();
    }

    @Override
    protected void doUpdateAppearance() {

        // Skips drawing until both event and block exist.
        if (event != null && getBlock() != null) {

            TextView addressText = (TextView) view.findViewById(ResourceTranslator.getWidgetId("row_content"));

            // Three states: a formatted address, a loading message while fetching, otherwise a
            // not-available message.
            if (getBlock().getAddressInfo() != null) {
                addressText.setText(AddressFormatter.getTwoLineAddress(getBlock().getAddressInfo()));
            } else if (getBlock().isStillFetching()) {
                // These setText calls pass string resource ids, not text.
                addressText.setText(ResourceTranslator.getStringId("details_row_address_content_loading"));
            } else {
                addressText.setText(ResourceTranslator.getStringId("details_row_address_content_not_available"));
            }

            ((TextView) view.findViewById(ResourceTranslator.getWidgetId("distance"))).setText(event.getDistanceText());
            this.postInvalidate();
        }
    }

    @Override
    public IAddressContentBlock getBlock() {
        // The cast relies on the constructor having stored an IAddressContentBlock.
        return (IAddressContentBlock) block;
    }

    @Override
    public void handlePositionUpdate(final Coord nuPosition) {
        // Only the distance text depends on position, but the whole row is refreshed.
        this.postUpdateAppearance();
    }

    @Override
    public void onPause() {
        // The base onPause and onResume are empty, so not calling super changes nothing.
        PushPluginController.instance().removePositionUpdateListener(this);
    }

    @Override
    public void onResume() {
        PushPluginController.instance().addPositionUpdateListener(this);
    }
}
