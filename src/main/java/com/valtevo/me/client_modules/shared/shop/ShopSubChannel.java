/*
 * Holds the name, icon URL and publisher of a sub-channel for the shop GUI; only the constructor
 * assigns them.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.gui.shop.IShopSubChannel;

public class ShopSubChannel implements IShopSubChannel {

    private String name;
    private String iconUrl;
    private String publisher;

    public ShopSubChannel(String name, String iconUrl, String publisher) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.publisher = publisher;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPublisher() {
        return publisher;
    }
}
