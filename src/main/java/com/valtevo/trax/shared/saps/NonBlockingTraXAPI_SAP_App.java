/*
 * Joins the non-blocking synchronous and asynchronous interfaces into one type.
 */
package com.valtevo.trax.shared.saps;

public interface NonBlockingTraXAPI_SAP_App
extends 
NonBlockingSynchTraXAPI_SAP_App,
NonBlockingAsynchTraXAPI_SAP_App
{
}
