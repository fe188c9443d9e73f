/*
 * Adds a protocol mode byte to the password holder; both values are fixed at construction and
 * exposed read-only.
 */
package com.valtevo.trax.client.saps;

public class ConnectionParametersWithProtocol extends ConnectionParameters {
    private byte protocolMode;

    public byte getProtocolMode() {
        return protocolMode;
    }

    public ConnectionParametersWithProtocol(String pPassword,byte pProtocolMode) {
        super(pPassword);
        protocolMode=pProtocolMode;
    }
}
