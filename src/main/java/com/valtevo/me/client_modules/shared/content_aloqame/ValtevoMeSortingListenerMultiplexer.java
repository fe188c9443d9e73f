/*
 * Forwards resort notifications for a channel to registered IEventSortingListeners, casting the
 * channel to Service; duplicate registrations are ignored, and removing an absent listener does
 * nothing.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.ISortingListenerMultiplexer;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;

import java.util.Vector;

public class ValtevoMeSortingListenerMultiplexer implements ISortingListenerMultiplexer {

    private static int globalListeners = 0;

    /** All listeners attached to this {@link ValtevoMeSortingListenerMultiplexer} instance */
    private Vector listeners = new Vector();

    /**
     * @see com.valtevo.me.client_modules.shared.content_core.ISortingListenerMultiplexer#handleResorting(com.valtevo.me.client_modules.shared.content_core.CoreChannel)
     */
    @Override
    public void handleResorting(CoreChannel coreChannel) {
        // Dispatch runs over a copy, so listeners added or removed during a callback take effect
        // only from the next resort.
        Object[] snapshot = listeners.toArray();
        for (int i = 0, listeners_size = snapshot.length; i < listeners_size; i++) {
            ((IEventSortingListener) snapshot[i]).handleResorting((Service) coreChannel);
        }
    }

    /**
     * @see com.valtevo.me.client_modules.shared.content_core.ISortingListenerMultiplexer#hasListeners()
     */
    @Override
    public boolean hasListeners() {
        // Lets callers check whether a resort notification would reach anyone.
        return listeners.size() > 0;
    }

    public void addSortingListener(IEventSortingListener nuListener) {
        if (!listeners.contains(nuListener)) {
            listeners.addElement(nuListener);
        }
    }

    @Override
    public void removeListener(Object toRemove) {
        if (listeners.contains(toRemove)) {
            listeners.removeElement(toRemove);
        }
    }
}
