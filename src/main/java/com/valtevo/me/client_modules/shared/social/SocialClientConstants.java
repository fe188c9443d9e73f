package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Fixed URLs, limits and JSON keys shared by the social jobs.
 */
public class SocialClientConstants {

    // App IDs
    // the app id of the facebook application
    public static final String VALTEVO_APP_FBID = "YOUR_FACEBOOK_APP_ID";
    /**
     * The app page URL is the fixed prefix followed directly by the app id.
     */
    public static final String VALTEVO_APP_URL = "http://www.facebook.com/apps/application.php?id="
            + SocialClientConstants.VALTEVO_APP_FBID;

    // Facebook Constants
    // url to use for wallposting
    public static final String POST_TO_WALL_URL = "https://graph.facebook.com/me/feed?access_token=";

    // url to use for connection testing
    public static final String CONNECTION_TEST_URL = "https://graph.facebook.com/me?fields=name,picture&access_token=";
    // retry delay when connections fails
    public static final int DEFAULT_RETRY_DELAY = 5000;
    /**
     * Has the same value as DEFAULT_RETRY_DELAY but is a separate constant, so either can change
     * alone.
     */
    public static final int JSON_EXCEPTION_RETRY_DELAY = 5000;

    // comments
    public static final int DEFAULT_COMMENT_PULL_AMOUNT = 15;
    public static final int DEFAULT_START_COMMENTS = 3;

    // the base url for graph api queries
    public static final String GRAPH_API_BASE_URL = "https://graph.facebook.com";

    // limits on items to get at once
    public static final int CONTACT_PULL_MAX_SIZE = 100;
    public static final int INFO_PULL_JOB_MAX_SIZE = 10;
    public static final int INFO_PULL_JOB_MAX_DISTANCE = 30;

    // the prefix used to identify local comment ids
    public static final String LOCAL_COMMENT_ID_PREFIX = "locComment";

    // a wildcard which is used whenever we don't know how the user is called
    public static final String NAME_UNKNOWN = " ? ";

    // the validity time for a event info before it requests a new one
    public static final long EVENT_INFO_VALIDITY_TIME = 3 * 60 * 1000l;

    public static final int JOB_MAX_TRIALS = 5;

    /**
     * Generates the URL to refer to facebook object with the given object Id
     * that already contains all needed parameters except of our access token
     * 
     * @param facebookObjectId
     *            the id of the object
     * @return a string with the URL.
     */
    private static String getGraphAPIObjectURL(String facebookObjectId) {
        final StringBuffer buffer = new StringBuffer(
                GRAPH_API_BASE_URL);
        buffer.append("/").append(facebookObjectId);
        return buffer.toString();
    }

    // Other

    /**
     * Generates the graph URL that is used for liking facebook objects, be it
     * posts or events.
     * 
     * @param objectId
     *            the objectId of the item to like
     * @return the URL that is used for liking
     */
    public static String getGraphAPILikeURL(String objectId) {
        return getGraphAPIObjectURL(objectId) + "/likes";
    }

    /**
     * Build a parameter segment of the form parameter=value.
     * 
     * @param parameterIn
     *            the parameter name
     * @param valueIn
     *            the value of the parameter
     * @param encodeIn
     *            whether to url-encode the value
     * @return a string with the parameter segment in following
     *         format:"parameter"="value" with optional encoding.
     */
    public static String getParameterString(String parameterIn, String valueIn,
            boolean encodeIn) {
        final StringBuffer buffer = new StringBuffer();
        // The name is never encoded, and the value only when encodeIn is true, e.g. ("q", "a",
        // false) gives "q=a".
        buffer.append(parameterIn).append("=")
                .append((encodeIn) ? Util.urlEncode(valueIn) : valueIn);

        return buffer.toString();
    }

    /**
     * Creates an internet URL that points to a map image that can be used in a
     * facebook wall post.
     * 
     * @param coord
     *            the coordinate of the event to blip.
     * @return A string with the URL to the map image.
     */
    public static String getWallPostMapPicURL(Coord coord) {
        // The marker is "lat,lon", built from the delocalized strings of both values.
        final String eventPos = Utilities.getDelocalizedNumberString(coord
                .getLat())
                + ","
                + Utilities.getDelocalizedNumberString(coord.getLon());
        // Fixed zoom 13 and a 90x90 image, with one marker at the position.
        final String mapImageUrl = "http://maps.google.com/maps/api/staticmap?zoom=13&size=90x90&maptype=roadmap&sensor=false&markers="
                + eventPos;
        return mapImageUrl;
    }

    /**
     * Creates an internet URL that points to a map location that can be used
     * in a facebook wall post.
     * 
     * @param coord
     *            the coordinate of the event to blip.
     * @param markerName
     *            the name of the location to tag
     * @return A string with the URL to the blip location.
     */
    public static String getWallPostMapLinkURL(Coord coord, String markerName) {
        // Same "lat,lon" string as in the map picture URL; the marker name follows it in brackets.
        final String eventPos = Utilities.getDelocalizedNumberString(coord
                .getLat())
                + ","
                + Utilities.getDelocalizedNumberString(coord.getLon());
        // the marker name is appended in brackets after the position
        final String mapImageUrl = "http://maps.google.com/maps?q=" + eventPos
                + "(" + Util.urlEncode(markerName) + ")";
        return mapImageUrl;
    }

    /**
     * Class that contains constants used for JSON key values.
     */
    public static class JSON {
        public static final String FB_DATA = "data";

        // likes
        public static final String FB_LIKE_LIST = "likes";

        // used for many content object instances
        public static final String FB_PICTURE = "picture";
        /**
         * FB_ID and FB_NAME, together with FB_PICTURE, are read from the connection test reply and
         * passed to setFBUser.
         */
        public static final String FB_NAME = "name";
        public static final String FB_ID = "id";

        // error keys
        // Their existence means a facebook error occurred and we should take a
        // look at the values inside
        public static final String FB_ERROR_KEY = "error";
        /**
         * Read from the top level of the reply object by the jobs; used only for logging.
         */
        public static final String FB_ERROR_MESSAGE_KEY = "message";
        public static final String FB_ERROR_TYPE_KEY = "type";

    }

    public static class LoginConstants {

        /**
         * Ends with "client_id=", so the app id must follow directly.
         */
        public static final String BASIC_PATH = "https://graph.facebook.com/oauth/authorize?client_id=";
        public static final String PERMISSIONS = "publish_stream,publish_checkins,user_checkins,friends_checkins,rsvp_event,create_event,user_events";
        /**
         * Equal to PERMISSIONS plus offline_access; both lists must be kept in step.
         */
        public static final String PERMISSIONS_OFFLINE = "publish_stream,publish_checkins,user_checkins,friends_checkins,rsvp_event,create_event,user_events,offline_access";
        /**
         * Ends with "redirect_uri=", so the redirect URI must be appended last. The two parameter
         * strings differ only in their scope list.
         */
        public static final String DEFAULT_PARAMETERS = "display=touch&type=user_agent&scope="
                + PERMISSIONS
                + "&redirect_uri=";
        public static final String DEFAULT_PARAMETERS_OFFLINE = "display=touch&type=user_agent&scope="
                + PERMISSIONS_OFFLINE
                + "&redirect_uri=";
        /**
         * With type=user_agent the token comes back in the fragment of the redirect URL, hence the
         * leading '#'.
         */
        public static final String REDIRECT_ACCESS_TOKEN_KEY = "#access_token=";
    }
}
