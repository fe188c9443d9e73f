package com.valtevo.trax.client.saps;

/**
 * There are two delivery paths. handleNotificationDoAck must return the acknowledgement data,
 * while handleNotificationNoAck returns nothing.
 */
public interface INotificationClient {

    /**
     * handle a notification that needs to be acknowledged
     * 
     * @param notificationId
     * @param notificationPayload
     * @return the acknowledgement data
     */
    byte[] handleNotificationDoAck(byte[] notificationId, byte[] notificationPayload);

    /**
     * handle a fire and forget notification
     * 
     * @param notificationId
     * @param notificationPayload
     */
    void handleNotificationNoAck(byte[] notificationId, byte[] notificationPayload);
}
