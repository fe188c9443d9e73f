package com.valtevo.me.shared.constants;

/**
 * All constants for pulling a strings for a giving ids.
 * 
 * 
 */
public class IdStringPullConstants {

    /**
     * The servlet path for the idstring pull servlet.
     */
    public static final String IDSTRING_URL_PATH = "json/idString";

    /**
     * JSON constants.
     */
    public static class JSON {

        /**
         * The id tag.
         */
        public static final String ID = "id";

        /**
         * The string.
         */
        public static final String STRING = "strng";

    }

    /**
     * Holds all parameter.
     * 
     */
    public static class ServletParameters {

        /**
         * No instance possible.
         */
        private ServletParameters() {
        }

        /**
         * The id parameter name.
         */
        public static final String STRING_ID = "id";
    }
}
