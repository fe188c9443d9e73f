/*
 * Extends CoreAddress with a title and a phone number, both plain settable fields.
 */
package com.valtevo.me.client_modules.shared.geocoding;

import com.valtevo.me.client_modules.shared.gui.geocoder.ITitledAddress;

/**
 * A CoreAddress with a title and a phone number.
 */
public class TitledAddress extends CoreAddress implements ITitledAddress {

    /**
     * Not null until setTitle is given null.
     */
    private String title = "";

    /**
     * Null until setPhoneNumber is called.
     */
    private String phoneNumber;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
