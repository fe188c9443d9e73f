package com.valtevo.me.client_modules.shared.social;

/**
 * This class is a simpler {@link Contact} with only the ID and its
 * idType being set. It also holds the access token for the session.
 */
public class Login extends Contact {
    /**
     * Null from construction until setAccessToken is called; nothing here checks it.
     */
    private String accessToken;

    public Login(String idIn, byte idTypeIn) {
        super(idIn, idTypeIn);
        accessToken = null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String tkn) {
        accessToken = tkn;
    }
}
