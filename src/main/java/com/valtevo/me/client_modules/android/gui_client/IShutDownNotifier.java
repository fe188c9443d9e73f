/*
 * Lets a component be told once the core has finished shutting down.
 */
package com.valtevo.me.client_modules.android.gui_client;

public interface IShutDownNotifier {
    
    public void coreShutDownComplete();

}
