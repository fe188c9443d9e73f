/*
 * Forwards each position fix to a wrapped PositionListener by wrapping the update in a
 * PositionListenerInvoker and handing it to the given ThreadExecutor, so the caller does not run
 * the listener itself. When and on which thread the listener runs is decided by that executor.
 */
package com.valtevo.trax.client.threadpool;

import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

public class NewPositionFixInvoker implements PositionListener {
    private PositionListener tapi;
    private ThreadExecutor singleExe;

    public NewPositionFixInvoker(PositionListener pTrackAnalyticsPositionItemBuilder, ThreadExecutor pSingleExe) {
        tapi = pTrackAnalyticsPositionItemBuilder;
        singleExe = pSingleExe;
    }

    public void newPositionFix(PositionUpdate pu) {
        singleExe.execute(new PositionListenerInvoker(tapi, pu));
    }

}
