package com.valtevo.trax.shared.saps;

/**
 * combines the non blocking asynchronous and the blocking synchronous API
 */
public interface TraXAPI_SAP_App
extends 
NonBlockingAsynchTraXAPI_SAP_App,
BlockingSynchTraXAPI_SAP_App
{
}
