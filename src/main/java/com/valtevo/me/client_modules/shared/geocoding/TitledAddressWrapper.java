/*
 * Adapts any IAddress to ITitledAddress by delegating the address getters and setAddressLine to
 * the wrapped object, while keeping its own title and phone number. The constructor replaces a
 * null title with an empty string and a null address with a new TitledAddress. Because of this,
 * delegation and the title comparison never see null.
 */
package com.valtevo.me.client_modules.shared.geocoding;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ITitledAddress;
import com.valtevo.trax.shared.shape.Coord;

/**
 * This class is used to wrap any IAddress and implement the ITitledAddress
 * interface on it
 */
public class TitledAddressWrapper implements ITitledAddress {

    private String title = "";
    private IAddress address;
    private String phoneNumber;

    public TitledAddressWrapper(String title, IAddress address) {
        this.title = title;
        if (this.title == null) {
            this.title = "";
        }
        this.address = address;

        if (this.address == null) {
            this.address = new TitledAddress();
        }
    }

    public String displayAddress() {
        return address.displayAddress();
    }

    public Coord getPosition() {
        return address.getPosition();
    }

    public String getAddressLine() {
        return address.getAddressLine();
    }

    public String getZipCode() {
        return address.getZipCode();
    }

    public String getCityName() {
        return address.getCityName();
    }

    public String getCountryCode() {
        return address.getCountryCode();
    }

    public String getCountryString() {
        return address.getCountryString();
    }

    public String getTitle() {
        return title;
    }

    /**
     * This changes the wrapped object itself, so anyone else holding that IAddress sees the new
     * street line.
     */
    public void setAddressLine(String string) {
        address.setAddressLine(string);

    }
    
    public boolean equals(String title, String address, String city) {
        String myCity;
        if (this.address == null) {
            myCity = "";
        }
        else {
            myCity = this.address.getCityName();
        }
        String myAddress;
        if (this.address == null) {
            myAddress = "";
        }
        else {
            myAddress = this.address.getAddressLine();
        }

        // The title must match exactly. Address and city each match when both sides are null or
        // empty, or when the strings are equal. For example, a stored city of null matches the
        // argument "", but a stored "Bern" does not match null.
        return (this.title.equals(title)) && (((nullOrEmpty(myAddress)) && nullOrEmpty(address)) || (myAddress != null && myAddress.equals(address))) && (((nullOrEmpty(myCity)) && nullOrEmpty(city)) || (myCity != null && myCity.equals(city)));

    }

    private boolean nullOrEmpty(String s) {
        return (s == null || s.length() < 1);
    }

    /**
     * Kept only in this wrapper and never passed to the wrapped address; it stays null until set.
     */
    public void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }
    
    public String getAdminArea(){
        return address.getAdminArea();
    }
    
    
    public String getPhoneNumber(){
        return phoneNumber;
    }
}
