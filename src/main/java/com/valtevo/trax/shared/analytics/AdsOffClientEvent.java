/*
 * Event with no fields of its own, typed ADS_OFF_EVENT_TYPE. Serialisation writes the shared
 * ClientEvent data and then calls writeZeroShortLenBytesForNewerVersion. Deserialisation mirrors
 * this with skipShortLenBytesOfNewerVersion, so the write and read steps must stay paired in the
 * same order.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class AdsOffClientEvent extends ClientEvent {

    public AdsOffClientEvent() {
        eventType = ClientEventConstants.ADS_OFF_EVENT_TYPE;
    }

    public String toString() {
        return "AdsOffClientEvent";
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
