/*
 * A TitledAddress that also carries an icon object, fixed at construction and returned unchanged
 * by getIcon. The three-argument constructor copies seven address fields from another IAddress;
 * admin area is not copied.
 */
package com.valtevo.me.client_modules.shared.geocoding;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;

public class TitledAddressWithIcon extends TitledAddress {
    
    /**
     * Typed as Object, so any icon representation fits.
     */
    private final Object icon;
    
    public TitledAddressWithIcon(String title,Object icon){
        setTitle(title);
        this.icon = icon;
    }
    
    public TitledAddressWithIcon(String title,Object icon,IAddress addr){
        this(title,icon);
        
        setAddressLine(addr.getAddressLine());
        setCityName(addr.getCityName());
        setCountryCode(addr.getCountryCode());
        setCountyString(addr.getCountryString());
        setDisplayAddress(addr.displayAddress());
        setPosition(addr.getPosition());
        setZipCode(addr.getZipCode());
    }

    public Object getIcon() {
        return icon;
    }

}
