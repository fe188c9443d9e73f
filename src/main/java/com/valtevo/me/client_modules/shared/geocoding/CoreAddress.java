/*
 * Mutable holder for one geocoder result, implementing IAddress: setters fill the street line,
 * city, country code and text, zip, display string, admin area and position, and getters read them
 * back. equals(Object) and hashCode use the same seven fields, which are all except adminArea, so
 * equal objects hash alike and can key a Hashtable. Keep both methods in step when adding a field.
 * A separate three-argument equals matches only the street line and city.
 */
package com.valtevo.me.client_modules.shared.geocoding;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Addresses are returned via queries.
 */
public class CoreAddress implements IAddress {

    private String addressLine; // street and number
    private String cityName;
    private String countryCode;
    private String countryString;
    /**
     * Stays null unless setPosition is called; equality and hashing then treat it like any other
     * null field.
     */
    private Coord position;
    private String zipCode;
    private String displayAddress;
    private String adminArea;

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.IAddress#getCityName()
     */
    public String getCityName() {
        return cityName;
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.IAddress#getCountryCode()
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.IAddress#getCountryString()
     */
    public String getCountryString() {
        return countryString;
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.IAddress#getPosition()
     */
    public Coord getPosition() {
        return position;
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.IAddress#getZipCode()
     */
    public String getZipCode() {
        return zipCode;
    }

    public String displayAddress() {
        return displayAddress;
    }

    public String getAddressLine() {
        return addressLine;
    }
    
    /**
     * Returns the same street line as getAddressLine; no separate sub-locality value is stored.
     */
    public String getSubLocality(){
        return addressLine;
    }
    
    public String getAdminArea(){
        return adminArea;
    }
    
    public void setAddressLine(String addrStr) {
        this.addressLine = addrStr;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Despite the "County" spelling, this fills countryString, which getCountryString returns.
     */
    public void setCountyString(String countyString) {
        this.countryString = countyString;
    }

    public void setPosition(Coord position) {
        this.position = position;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }
    
    public void setAdminArea(String adminArea){
        this.adminArea = adminArea;
    }

    @Override
    public String toString() {
        // Zip, position and admin area are left out, so two addresses that differ only there print
        // the same.
        return "displayString:'" + displayAddress + "',city:'" + cityName + "',address:'" + addressLine + "',countryCode:'" + countryCode + "',countryString:'" + countryString + "'";
    }

    @Override
    public boolean equals(String title, String address, String city) {
        // The title argument is never read. The arguments are the receivers here, so a null field
        // in this object gives false rather than matching a null argument.
        if (address.equals(addressLine) && city.equals(cityName)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-based fold over the same fields that equals compares, with null
        // counted as 0; int overflow simply wraps.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((addressLine == null) ? 0 : addressLine.hashCode());
        result = prime * result + ((cityName == null) ? 0 : cityName.hashCode());
        result = prime * result + ((countryCode == null) ? 0 : countryCode.hashCode());
        result = prime * result + ((countryString == null) ? 0 : countryString.hashCode());
        result = prime * result + ((displayAddress == null) ? 0 : displayAddress.hashCode());
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        result = prime * result + ((zipCode == null) ? 0 : zipCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing runtime classes means a subclass instance never equals a plain CoreAddress,
        // even when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CoreAddress other = (CoreAddress) obj;
        // Each field follows the same rule: null equals only null, and otherwise String.equals or
        // Coord.equals decides.
        if (addressLine == null) {
            if (other.addressLine != null) {
                return false;
            }
        }
        else if (!addressLine.equals(other.addressLine)) {
            return false;
        }
        if (cityName == null) {
            if (other.cityName != null) {
                return false;
            }
        }
        else if (!cityName.equals(other.cityName)) {
            return false;
        }
        if (countryCode == null) {
            if (other.countryCode != null) {
                return false;
            }
        }
        else if (!countryCode.equals(other.countryCode)) {
            return false;
        }
        if (countryString == null) {
            if (other.countryString != null) {
                return false;
            }
        }
        else if (!countryString.equals(other.countryString)) {
            return false;
        }
        if (displayAddress == null) {
            if (other.displayAddress != null) {
                return false;
            }
        }
        else if (!displayAddress.equals(other.displayAddress)) {
            return false;
        }
        if (position == null) {
            if (other.position != null) {
                return false;
            }
        }
        else if (!position.equals(other.position)) {
            return false;
        }
        if (zipCode == null) {
            if (other.zipCode != null) {
                return false;
            }
        }
        else if (!zipCode.equals(other.zipCode)) {
            return false;
        }
        return true;
    }

}
