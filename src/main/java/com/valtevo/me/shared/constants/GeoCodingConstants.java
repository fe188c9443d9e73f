package com.valtevo.me.shared.constants;

/**
 * Constant URL path values and JSON tags for geocoding.
 * 
 */
public class GeoCodingConstants {

    /**
     * URLPath to the forward geocoding servlet.
     */
    public static final String GEOCODING_URL_PATH = "/geocode";

    /**
     * URLPath to the reverse geocoding servlet.
     */
    public static final String REVERSE_GEOCODING_URL_PATH = "/reversegeocode";

    /**
     * This class contains the tags for JSON forwardgeocoding.
     * 
     * 
     */
    public static class JSON {

        /**
         * The city name tag.
         */
        public static final String CITY = "city";

        /**
         * The second administrative area tag.
         */
        public static final String ADMIN_AREA = "adar";

        /**
         * The zip code tag.
         */
        public static final String POSTAL_CODE = "zip";

        /**
         * The house number tag.
         */
        public static final String HOUSE_NUMBER = "hsno";

        /**
         * The country tag.
         */
        public static final String COUNTRY = "cntry";

        /**
         * The street name tag.
         */
        public static final String STREET_NAME = "strt";

        /**
         * Tag for landmark .
         */
        public static final String LANDMARK = "lndmrk";

        /**
         * The latitude tag.
         */
        public static final String LAT = "lat";

        /**
         * The longitude tag.
         */
        public static final String LON = "lon";

        /**
         * The displayable address tag.
         */
        public static final String DISPLAYABLE_ADDRESS = "dispStrng";
    }

    /**
     * All implemented servlet parameter for forwardgeocoding.
     * 
     * 
     */
    public static class ServletParameters {

        /**
         * No instances are possible; only the static names are used. The country, house number,
         * postal code, street, admin area and city parameters use the same strings as the matching
         * JSON tags. For example, COUNTRY is "cntry" in both. If one side is changed without the
         * other, a request parameter and the response tag for that field no longer match.
         * FREE_QUERY has no JSON counterpart.
         */
        private ServletParameters() {
        }

        /**
         * The country parameter contains a string with the country.
         */
        public static final String COUNTRY = "cntry";

        /**
         * The housenumber parameter contains the housenumber of the address.
         */
        public static final String HOUSE_NUMBER = "hsno";

        /**
         * The postalcode parameter contains a string with the postal code.
         */
        public static final String POSTAL_CODE = "zip";

        /**
         * The street name parameter contains a string with the streetname.
         */
        public static final String STREET_NAME = "strt";

        /**
         * The free query parameter contains a free text query string.
         */
        public static final String FREE_QUERY = "frequy";

        /**
         * The administration area parameter contains a string with the administration area.
         */
        public static final String ADMIN_AREA = "adar";

        /**
         * The city parameter contains a string with the city.
         */
        public static final String CITY = "city";

    }
}
