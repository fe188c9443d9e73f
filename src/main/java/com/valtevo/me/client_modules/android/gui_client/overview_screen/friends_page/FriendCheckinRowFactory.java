/*
 * Creates FriendCheckinRow instances for a list, gives each a solid background in the plugin
 * background colour, then hands it the data. showMessageInsteadOfPlace is left false, so rows show
 * the place.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;

public class FriendCheckinRowFactory implements IRowFactory {

	@Override
	public IHandledRow createRow(Context c, DynamicListView list, Object data) {
		FriendCheckinRow ret = new FriendCheckinRow(c, list);
		ret.setBackground(new ColorDrawable(PluginColors.background));
		ret.setData(data);
		return ret;
	}

}
