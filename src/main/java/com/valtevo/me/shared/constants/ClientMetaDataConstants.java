package com.valtevo.me.shared.constants;

/**
 * Contains all constants to share with server applications.
 * 
 * 
 */
public class ClientMetaDataConstants {

    /**
     * No instance possible, call static methods only.
     */
    private ClientMetaDataConstants() {
    }

    /**
     * Contains all servlet parameters.
     */
    public static class ServletParameters {

        /**
         * No instance possible.
         */
        private ServletParameters() {
        }

    }

    /**
     * Constants for JSON.
     */
    public static class JSON {

        /**
         * Tag for the unique name of the client.
         */
        public static final String NICKNAME = "nickname";

        /**
         * Tag for the transaction id.
         */
        public static final String TRANSACTION_ID = "transId";

        /**
         * Tag for the replacement list.
         */
        public static final String REPLACEMENT_LIST = "replaceList";

        /**
         * Tag for the partner list.
         */
        public static final String PARTNERS = "partners";

        /**
         * Constants for partner JSON.
         * 
         */
        public static class Partner {

            /**
             * Tag for the partner order.
             */
            public static final String ORDER_INDEX = "orderIndex";

            /**
             * Tag for the partner id.
             */
            public static final String ID = "id";

            /**
             * Tag for the partner name.
             */
            public static final String NAME = "name";

            /**
             * Tag for the partner is default.
             */
            public static final String IS_DEFAULT = "isDefault";

            /**
             * Tag for the partner point bubble url.
             */
            public static final String POINT_BUBBLE_URL = "pointBubbleUrl";

            /**
             * Tag for the partner main deck indicator url.
             */
            public static final String MAIN_DECK_INDICATOR_URL = "mainDeckIndicatorUrl";

            /**
             * Tag for the partner transaction url.
             */
            public static final String TRANSACTION_URL = "transUrl";
        }

    }

    /**
     * The JSON path for servlet.
     */
    public static final String SERVERPATH_SERVLET_META_DATA = "/json/metadata";

}
