package com.valtevo.trax.shared.saps;

/**
 * combines the non blocking synchronous and the {@link TraXAPI_SAP_App} interfaces
 * for uniform type handling
 */
public interface NonBlockingOrBlockingTraXAPI_SAP_App extends NonBlockingSynchTraXAPI_SAP_App, TraXAPI_SAP_App
{
}
