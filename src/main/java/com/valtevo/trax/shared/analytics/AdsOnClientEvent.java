/*
 * Event with no fields of its own, typed ADS_ON_EVENT_TYPE. Serialisation writes the shared
 * ClientEvent data and then calls writeZeroShortLenBytesForNewerVersion. Deserialisation mirrors
 * this with skipShortLenBytesOfNewerVersion, so the write and read steps must stay paired in the
 * same order.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class AdsOnClientEvent extends ClientEvent {

    public AdsOnClientEvent() {
        eventType = ClientEventConstants.ADS_ON_EVENT_TYPE;
    }

    public String toString() {
        return "AdsOnClientEvent";
    }

    public void serialize(Serialisor pOut) throws IOException {
        super.serialize(pOut);
        pOut.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(Serialisor pIn) throws IOException {
        super.deserialize(pIn);
        pIn.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {

    }
}
