package com.valtevo.me.shared.constants;

/**
 * All Constants for the creation of new credentials.
 * 
 * 
 */
public class CreateCredentialsConstants {

    /**
     * Key for json.
     */
    public static final String JSON_USERNAME = "userName";

    /**
     * Key for json.
     */
    public static final String JSON_PASSWORD = "password";

    /**
     * Url of servlet path.
     */
    public static final String SERVERPATH_SERVLET_CREDENTIALS = "/json/credentials";

    /**
     * All parameters use for request.
     */
    public static class ServletParameters {

        /**
         * Constructor, Call static methods only.
         */
        private ServletParameters() {
        }

        /**
         * The parameter name for the client version.
         */
        public static final String PARAMETER_CLIENT_VERSION = "clientVersion";
    }

}
