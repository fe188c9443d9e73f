package com.valtevo.trax.client.saps;

/**
 * Role interface to interact with TraX in order to set the connection parameters
 * and start / stop the connection.
 */
public interface IConnectionControl {
    /**
     * the notification client can be used for notification exchange
     * @param pNotificationClient
     */
    void setNotificationClient(INotificationClient pNotificationClient);

    /**
     * start trying to connect to the server
     */
    void startConnecting(ConnectionParameters pParams);

    /**
     * stop trying with the current server connection or stop trying to establish a connection.
     */
    void stopConnection();
}
