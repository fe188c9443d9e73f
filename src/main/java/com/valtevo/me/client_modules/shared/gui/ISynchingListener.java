package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Listens to changes in the synching state of a service.
 */
public interface ISynchingListener {

    /**
     * States run 0 to 2, from not synched through synching to synched.
     */
    byte NOT_SYNCHED = 0;
    byte SYNCHING = 1;
    byte SYNCHED = 2;
    
    /**
     * Signal a change of the synching status.
     *
     * @param service service that changed
     * @param isSynchingType one of NOT_SYNCHED, SYNCHING and SYNCHED
     */
    void handleServiceSynchingChanged(IService service, byte isSynchingType);
}
