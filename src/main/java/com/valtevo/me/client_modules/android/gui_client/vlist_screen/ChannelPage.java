/*
 * Shows the event list of one service looked up by its numeric ID, and waits for that service when
 * the push controller does not know it yet. repopulate either sets the header text and the service
 * right away or registers the page as a service listener. handleNewService finishes the same steps
 * once the matching service arrives, then unregisters the page. Row click listeners are handed
 * straight to the inherited resultListHandler.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.overview_screen.AChannelPage;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.TextHeader;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class ChannelPage extends AChannelPage {
    private final long serviceID;

    public ChannelPage(Context c, long serviceID) {
        super(c, "");
        this.serviceID = serviceID;
    }

    @Override
    protected String getPageTag() {
        return "";
    }

    @Override
    public void repopulate() {
        // The service is looked up again on every call, so a service that has become known since
        // the last call is picked up here.
        final IService SERVICE = PushPluginController.instance().getServiceToId(serviceID);

        if (SERVICE != null) {
            if (header instanceof TextHeader) {
                ((TextHeader) header).setText(SERVICE.getName());
            }

            service = SERVICE;
        } else {
            // With no service for the ID, the page listens for new services. super.repopulate
            // below still runs with whatever the service field already holds.
            PushPluginController.instance().addServiceListener(this);
        }
        super.repopulate(service);
    }

    @Override
    public void handleNewService(IService s) {
        // Services with any other ID are ignored and the listener stays registered, so the page
        // keeps waiting for the matching one.
        if (s.getID() == serviceID) {
            if (header instanceof TextHeader) {
                ((TextHeader) header).setText(s.getName());
            }

            service = s;
            super.repopulate(s);
            PushPluginController.instance().removeServiceListener(this);
        }
    }

    public void addRowClickListener(ADynamicListRow.IRowClickListener listener) {
        resultListHandler.addRowClickListener(listener);
    }

    public void removeRowClickListener(ADynamicListRow.IRowClickListener listener) {
        resultListHandler.removeRowClickListener(listener);
    }
}
