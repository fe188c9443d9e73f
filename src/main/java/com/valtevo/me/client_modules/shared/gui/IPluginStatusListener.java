package com.valtevo.me.client_modules.shared.gui;

/**
 * Receives updates of the plugin status.
 */
public interface IPluginStatusListener {
    /**
     * Gets the whole status object; read only the fields needed from it.
     */
    public void receiveStatusUpdate(IPluginStatus curStatus);
}
