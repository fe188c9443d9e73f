package com.valtevo.me.shared.constants;

/**
 * All JSON constants to share with server applications.
 * 
 * 
 */
public class JSONConstants {

    /**
     * The tag for response error code.
     */
    public static final String OPERATION_RESPONSE_ERROR_CODE = "resp-errcode";

    /**
     * The tag for the error message.
     */
    public static final String OPERATION_RESPONSE_ERROR_MESSAGE = "resp-err";

    /**
     * The success tag.
     */
    public static final String OPERATION_RESPONSE_SUCCESS = "resp-succ";

    /**
     * The tag for the success message.
     */
    public static final String SUCCESS_MESSAGE = "succ-mes";

    /**
     * The client version.
     */
    public static final String CLIENT_VERSION = "version";

    /**
     * The type of credentials json objects.
     */
    public static final String TYPE = "type";

    /**
     * The credentails field.
     */
    public static final String CREDENTIALS = "credentails";

    /**
     * The username.
     */
    public static final String CREDENTIALS_USERNAME = "userName";

    /**
     * The password.
     */
    public static final String CREDENTIALS_PASSWORD = "password";

    /**
     * Wrapper tag for all channels.
     */
    public static final String METADATA_LIST = "metadata";

    /**
     * Tag for the individual channels.
     */
    public static final String METADATA_CHANNEL = "channel";

    /**
     * Tag for the id of a shop or feed.
     */
    public static final String METADATA_CHANNEL_ID = "id";

    /**
     * Tag for the feed id of a feed.
     */
    public static final String METADATA_CHANNEL_FEED = "feed";

    /**
     * Tag for the name of a feed or shop.
     */
    public static final String METADATA_CHANNEL_NAME = "name";

    /**
     * Tag for the URL of a shop.
     */
    public static final String METADATA_CHANNEL_URL = "url";

    /**
     * Tag for the icon url.
     */
    public static final String METADATA_CHANNEL_ICON = "icon";

    /**
     * Tag for the logo url.
     */
    public static final String METADATA_CHANNEL_LOGO = "logo";

    /**
     * Tag for suspension status.
     */
    public static final String METADATA_CHANNEL_SUSPENDED = "suspended";

    /**
     * Tag for event notification.
     */
    public static final String METADATA_CHANNEL_NOTIFICATION = "notification";

    /**
     * Tag for auto suspension status.
     */
    public static final String METADATA_CHANNEL_AUTOSUSPEND = "autoSuspend";

    /**
     * Tag for is removable.
     */
    public static final String METADATA_CHANNEL_REMOVABLE = "removable";

    /**
     * Tag for idToken.
     */
    public static final String METADATA_CHANNEL_IDTOKEN = "idToken";

    /**
     * Tag for the type of the service.
     */
    public static final String METADATA_CHANNEL_TYPE = "type";

    /**
     * Tag for sortingOptions.
     */
    public static final String METADATA_CHANNEL_SORTINGOPTIONS = "sortingOptions";

    /**
     * Tag for currently selected sorting.
     */
    public static final String METADATA_CHANNEL_EVENTSORTING = "eventSorting";

    /**
     * Tag for parent id of a shop (optional).
     */
    public static final String METADATA_CHANNEL_PARENT = "parent";

    /**
     * Tag for config url of a shop.
     */
    public static final String METADATA_CHANNEL_CONFIG = "configUrl";

    /**
     * Tag for the time till unread.
     */
    public static final String METADATA_CHANNEL_TIMETILLUNREAD = "timeTillUnread";

    /**
     * Tag for external data.
     */
    public static final String METADATA_CHANNEL_EXTERNAL = "external";

    /**
     * Tag for ad keywords.
     */
    public static final String METADATA_CHANNEL_AD_KEYWORDS = "adKeywords";

    /**
     * Wrapper for billing model.
     */
    public static final String BILLING_MODEL = "bimo";

    /**
     * Error codes for JSON responses from servlets.
     * 
     */
    public static class ErrorCodes {
        /**
         * To prevent people from (accidentally) creating instances of ErrorCodes.
         */
        private ErrorCodes() {
        }

        /**
         * Constant denoting the response to a failed nonce verification or checking request.
         */
        public static final int NONCE_INVALID = 1;

    }

    /**
     * Constructor for static use.
     */
    private JSONConstants() {
    }

}
