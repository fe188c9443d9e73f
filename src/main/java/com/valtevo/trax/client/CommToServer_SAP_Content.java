package com.valtevo.trax.client;

import com.valtevo.trax.shared.content.DeliverySynchronization;

/**
 * CommToServer_SAP_Content provides access to a subset of the service access point (SAP) towards the server.
 */
public interface CommToServer_SAP_Content {
	
    /** 
     * Sends a delivery synchronization between this client and the server.
     * @param is the synchronization to send
     */
    public void sendDeliverySynchronization(DeliverySynchronization is);
    
}
