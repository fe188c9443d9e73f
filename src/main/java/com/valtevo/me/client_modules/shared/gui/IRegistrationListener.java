package com.valtevo.me.client_modules.shared.gui;

/**
 * Notified when a registration completes.
 */
public interface IRegistrationListener {

    /**
     * Called when the registration is complete.
     *
     * @param createdUserId id of the created user
     */
    void registrationComplete(String createdUserId);
}
