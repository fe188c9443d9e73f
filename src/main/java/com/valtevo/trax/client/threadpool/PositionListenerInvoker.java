/*
 * Runnable that carries one PositionUpdate together with its target listener and, when run, passes
 * that update to the listener's newPositionFix, so the call can be queued on an executor.
 */
package com.valtevo.trax.client.threadpool;

import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;

public class PositionListenerInvoker implements Runnable {
    private PositionListener tapi;
    private PositionUpdate pu;

    public PositionListenerInvoker(PositionListener pTrackAnalyticsPositionItemBuilder, PositionUpdate pPositionUpdate) {
        tapi = pTrackAnalyticsPositionItemBuilder;
        pu = pPositionUpdate;
    }

    public void run() {
        tapi.newPositionFix(pu);
    }
}
