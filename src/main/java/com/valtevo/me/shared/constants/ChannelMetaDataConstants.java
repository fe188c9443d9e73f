package com.valtevo.me.shared.constants;

/**
 * Contains all constants to share with server applications.
 * 
 * 
 */
public class ChannelMetaDataConstants {

    /**
     * No instance possible, call static methods only.
     */
    private ChannelMetaDataConstants() {
    }

    /**
     * Contains all servlet parameters.
     */
    public static class ServletParameters {

        /**
         * The id.
         */
        public static final String SERVICESUBSCRIPTION_ID = "id";

        /**
         * The separator for bulk ids.
         */
        public static final String SERVICESUBSCRIPTION_BULK_ID_SEPARATOR = "|";

        /**
         * No instance possible, call statics only.
         */
        private ServletParameters() {
        }

    }

    /**
     * Constants for JSON.
     */
    public static class JSON {

        /**
         * Tag for the name of the service.
         */
        public static final String NAME = "name";

        /**
         * Tag for the url of the service icon.
         */
        public static final String ICON_URL = "icon";

        /**
         * Tag for the status if is suspended or not.
         */
        public static final String IS_SUSPENDED = "suspended";

        /**
         * Tag for the auto suspension status.
         */
        public static final String AUTO_SUSPEND = "autoSuspend";

        /**
         * Tag for the event sorting.
         */
        public static final String EVENT_SORTING = "eventSorting";

        /**
         * Tag for the status if can be removed.
         */
        public static final String REMOVABLE = "removable";

        /**
         * Tag for the id string of the parent node (node under which a new node should be inserted in the tree).
         */
        public static final String PARENT_ID = "parent";

        /**
         * Tag for the subscription id .
         */
        public static final String SUBSCRIPTION_ID = "id";

        /**
         * Tag for the feed id .
         */
        public static final String FEED_ID = "feed";

        /**
         * Tag for the reactive query string .
         */
        public static final String REACTIVE_QUERY_STRING = "queryString";

        /**
         * Tag for the url of the configuration http server.
         */
        public static final String CONFIG_URL = "configurl";

        /**
         * The user token.
         */
        public static final String USERTOKEN = "idToken";

        /**
         * The type tag.
         */
        public static final String TYPE = "type";

        /**
         * The tags for expression interpretation.
         */
        public static final String TAGS = "tags";

        /**
         * the separator between scope and label.
         */
        public static final String SCOPE_LABEL_SEPARATOR = ":";

        /**
         * The separator between scope-label-pairs.
         */
        public static final String SCOPELABELPAIR_SEPARATOR = ";";

        /**
         * The scope tag.
         */
        public static final String SCOPES = "scopes";

        /**
         * The default scope tags.
         */
        public static final String DEFAULT_SCOPE_INDEX = "defScope";

        /**
         * The tag for the absolute scope labeling.
         */
        public static final String ABSOLUTE_SCOPE_LABELING = "scopLabeling";

        /**
         * The tag for the persistent event toggle.
         */
        public static final String PERSISTENT_EVENT = "persistentevent";

        /**
         * The tag for the time till unread.
         */
        public static final String TIME_TILL_UNREAD_AGAIN = "timeTillUnread";

        /**
         * The tag for external data object sends to server.
         */
        public static final String EXTERNAL_DATA = "external";

        /**
         * The tag for the notification string.
         */
        public static final String NOTIFICATION_STRING = "notification";

        /**
         * The tag for the ad keywords.
         */
        public static final String AD_KEYWORDS = "adKeyWords";

        /**
         * The tag for the extension type.
         */
        public static final String EXTENSION_TYPE = "ext_type";

        /**
         * The tag for the ad channel.
         */
        public static final String AD_CHANNEL = "adChannel";
    }

    /**
     * List of extension types of user events.
     */
    public static class ExtensionTypes {

        /**
         * Promo extension type.
         */
        public static final short PROMO = 1;
    }

    /**
     * The JSON path for servlet.
     */
    public static final String SERVERPATH_JSON = "/json/channels";

    /**
     * The tag for server sorted service tree.
     */
    public static final String SERVICE_TAG_SERVER_SORTED = "server-sorted";

}
