/*
 * Holds the server paths and JSON key names used when requesting a nonce for user authentication,
 * together with a fixed marker string for when no session id is set.
 */
package com.valtevo.me.shared.constants;

/**
 * Consolidates constants relevant to the authentication of the user.
 */
public class TraXAuthConstants
{
    public static final String  SERVER_PATH_OLD      = "/generateNonce";
    public static final String  SERVER_PATH_JSON     = "/json/nonce";

    public static class ServletParameters
    {
        private ServletParameters(){}
    }

    public static class JSON
    {
        private JSON(){}

        public static final String NONCE = "nonce";
        public static final String VALIDITY = "validity";
        public static final String SESSION_ID = "sessionId";
    }

    public static final String NO_SESSION_ID_SET = "eheh";
}
