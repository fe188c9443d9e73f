package com.valtevo.me.client_modules.shared;

/**
 * Listener that is notified when a chat message is complete.
 */
public interface IChatListener {
    /**
     * The channel is identified by a byte index.
     */
    void messageComplete(final byte channelIndex);
}
