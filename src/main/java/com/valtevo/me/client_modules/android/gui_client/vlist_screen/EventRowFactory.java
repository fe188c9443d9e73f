/*
 * Builds EventRow instances for a list. Each new row gets a background in the theme's background
 * colour and is bound to its data object before it is returned, so setData has run before the list
 * can draw it.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;

public class EventRowFactory implements IRowFactory {

    public EventRowFactory() {
    }

    @Override
    public IHandledRow createRow(Context c, DynamicListView list, Object data) {
        EventRow ret = new EventRow(c, list);
        ret.setBackground(new ColorDrawable(PluginColors.background));
        ret.setData(data);

        return ret;
    }
}
