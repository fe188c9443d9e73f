package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.IContact;

/**
 * A social contact: its ID and ID type (1 a Valtevo user, 2 a Facebook user), with the name and
 * picture URL once they are fetched; complete tells whether they are.
 */
public class Contact implements IContact {

    private String id;

    private final byte idType;

    private String name;

    private String pictureUrl;

    private boolean complete;

    public Contact(String id, byte idType) {
        this.id = id;
        this.idType = idType;
    }

    public String getID() {
        return id;
    }

    public void setUserID(String id) {
        this.id = id;
    }

    public byte getIdType() {
        return idType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean complete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
