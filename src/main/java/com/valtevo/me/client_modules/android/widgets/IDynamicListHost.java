/*
 * Host for a DynamicListView: view-host calls plus list, size, focus and cleanup.
 */
package com.valtevo.me.client_modules.android.widgets;

public interface IDynamicListHost extends IValtevoViewHost {

    void bringToFront();

    void setList(DynamicListView list);

    void cleanUp();

    int getWidth();

    int getHeight();

    void reclaimFocus();
}
