/*
 * Visitor with one method per synchronous request kind, notification or polling, chosen by
 * visitRequest.
 */
package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.saps.synch.NotificationRequest;
import com.valtevo.trax.shared.saps.synch.PollingRequest;

public interface BasicSynchronousRequestVisitable
{
	public void visitNotificationRequest(NotificationRequest request);
	
	public void visitPollingRequest(PollingRequest request);
}
