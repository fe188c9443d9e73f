package com.valtevo.me.client_modules.shared.gui;

/**
 * Cache of strings that may be loaded asynchronously.
 */
public interface IStringCache {

    /**
     * Returns a string.
     *
     * @param stringId id of the string
     * 
     * @return the string if available now, otherwise null
     */
    public String getString(int stringId, IStringWaiter waiter);
}
