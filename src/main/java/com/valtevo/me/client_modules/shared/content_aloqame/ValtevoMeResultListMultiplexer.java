/*
 * Fans result events from the content core out to registered IEventListeners, casting results to
 * push events and channels to services on the way. Every dispatch, add and remove holds the
 * listeners vector's lock, so registration from another thread waits while a dispatch runs.
 * Listeners are called from the most recently added one back to the first.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.IResultListenerMultiplexer;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.Vector;

/**
 * The multiplexers fire the events they receive to each and every listener registered.
 *
 */
public class ValtevoMeResultListMultiplexer implements IResultListenerMultiplexer {

    private static Vector globalListeners = new Vector();

    private Vector listeners = new Vector();

	@Override
	public void handleBulkResultChange(CoreChannel updatedChannel, CoreResult[] removedResults, CoreResult[] newResults) {
		// listeners are notified in reverse order
		synchronized (listeners) {
			if (newResults.length > 0 || removedResults.length > 0) {
				// Nothing is sent when both arrays are empty; both must be non-null, and at
				// runtime both must be PushEvent arrays or the casts throw.
				for (int i = listeners.size() - 1; i >= 0; i--) {
					((IEventListener) listeners.elementAt(i)).handleBulkEventChange(
							(IService) updatedChannel,
							(PushEvent[]) removedResults,
							(PushEvent[]) newResults);
				}
			}
		}
	}

	@Override
	public void handleNewResult(CoreResult nuResult, CoreChannel subtree) {
		synchronized (listeners) {
			// Walking backwards means that a listener which removes itself from inside its
			// callback, on the dispatching thread, does not cause the next listener to be skipped.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				((IEventListener) listeners.elementAt(i)).handleNewEvent((IPushEvent) nuResult, (IService) subtree);
			}
		}
	}

	@Override
	public void handleResultChanged(CoreResult changed, CoreChannel subTree, byte changeType) {
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				((IEventListener) listeners.elementAt(i)).handleEventChanged((IPushEvent) changed, (IService) subTree, changeType);
			}
		}
	}

	@Override
	public void handleResultRemoved(CoreChannel subtree, CoreResult deleted) {
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				((IEventListener) listeners.elementAt(i)).handleEventRemoved((IPushEvent) deleted, (IService) subtree);
			}
		}
	}

	@Override
	public void removeListener(Object toRemove) {
		synchronized (listeners) {
			// Removing an object that is not registered does nothing.
			if (listeners.contains(toRemove)) {
				listeners.removeElement(toRemove);
			}
		}
	}

    private void printGlobalListeners() {
        for(int i=0; i < globalListeners.size(); i++) {
            CoreLog.e(" ** el " + i + ": " + globalListeners.get(i));
        }
    }

    public void addEventListener(IEventListener nuListener) {
		synchronized (listeners) {
			// Duplicates are ignored, so a listener registered twice is still called once per
			// event.
			if (!listeners.contains(nuListener)) {
				listeners.addElement(nuListener);
            }
		}
	}
}
