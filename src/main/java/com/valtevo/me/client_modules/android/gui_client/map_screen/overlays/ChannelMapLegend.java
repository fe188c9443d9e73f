/*
 * A carousel legend that fills the given width at a fixed height and builds ChannelLegendRow
 * frames, each refilled with the overlay's event for its index.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.content.Context;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicMapLegend;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ILegendFrame;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public class ChannelMapLegend extends ABasicMapLegend {
	
	public ChannelMapLegend(Context context) {
		super(context);
		carousel = true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height ignores heightMeasureSpec and always uses PluginLayout.MAP_LEGEND_HEIGHT.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), PluginLayout.MAP_LEGEND_HEIGHT);
	}
	
	@Override
	protected ILegendFrame createFrame(Context context) {
		return new ChannelLegendRow(this, context);
	}
	/**
	 * Both casts mean the legend works only with ChannelLegendRow frames and a ChannelOverlay as
	 * its overlay.
	 */
	@Override
	protected void resetRow(ILegendFrame frame, int index) {
		((ChannelLegendRow)frame).setMapEvent(((ChannelOverlay)overlay).getEventToIndex(index),index);
	}


}
