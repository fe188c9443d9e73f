/*
 * Defines how a list turns data objects into rows. It also lists what the list handler needs from
 * each row: binding and matching data, dropping cached content, removal, and controlling
 * animations.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;

import com.valtevo.me.client_modules.android.widgets.DynamicListView;

public interface IRowFactory {

    public static interface IHandledRow {
        public void invalidateContent();
        public void postponeAnimation(long duration);
        public void removeYourself();
        public void abortRemoving();
        public boolean contains(Object data);
        public Object getData();
        public void setData(Object data);
        public void shortcutAnimation();
    }


    public IHandledRow createRow(Context c, DynamicListView list, Object data);
}
