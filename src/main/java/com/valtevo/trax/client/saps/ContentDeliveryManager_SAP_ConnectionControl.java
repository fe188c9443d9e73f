/*
 * Declares one method that builds and returns the initial DeliverySynchronization, leaving its
 * contents to implementations.
 */
package com.valtevo.trax.client.saps;

import com.valtevo.trax.shared.content.DeliverySynchronization;

public interface ContentDeliveryManager_SAP_ConnectionControl {
    DeliverySynchronization buildInitialDeliverySynchronization();
}
