/*
 * Abstract base for channels that are both a Service and an event listener. It fixes the service
 * type after the parent constructor runs, and it is never a dashboard channel and never required,
 * in sleep mode or out of it.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;

public abstract class ParaService extends Service implements IEventListener {

    public ParaService(long ID, AContentController cc) {
        super(ID, cc);
        serviceType = 4;
    }

    @Override
    public boolean isDashboardChannel() {
        return false;
    }

    @Override
    public boolean isCurrentlyRequired(boolean inSleepMode) {
        return false;
    }
}
