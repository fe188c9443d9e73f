package com.valtevo.me.shared.constants;

/**
 * Defines the constants for input forms.
 * 
 * 
 */
public class InputFormConstants {

    /**
     * This class defines the json tag keys for input forms.
     * 
     * @see InputFormConstants#TYPE_FREE_TEXT
     * @see InputFormConstants#TYPE_LOCATION
     * 
     */
    public static class JSON {

        /**
         * the json tag keys for the input fields.
         * 
         * @see InputFormConstants#TYPE_FREE_TEXT
         * 
         */
        public static class InputField {

            /** Restricts the users to only logged in using one of the given methods. */
            public static final String REQUIRED_LOGINS = "req_log";

            /**
             * Definitions of logins alternatives.
             */
            public static final String ALLOWED_LOGINS = "al_logis";

            /**
             * Defines if the user have to fill out this field.
             */
            public static final String IS_MANDATORY_KEY = "man";

            /** The wildcard string of the wall post message. */
            public static final String POST_TO_WALL_MESSAGE_WILDCARD_STRING = "wall_post_wldstrng";

            /**
             * The post key of the field.
             */
            public static final String POST_KEY_KEY = "postkey";

            /** The maximum height of a picture. */
            public static final String PICTURE_MAX_HEIGHT = "pic_max_height";

            /**
             * The picture of the wall post.
             */
            public static final String POST_TO_WALL_PICTURE = "wall_post_pic";

            /** The default prechecked status for the check box, */
            public static final String PRE_CHECKED_KEY = "chk_prechecked";

            /**
             * Whether the location is posted to the wall as picture.
             */
            public static final String POST_TO_WALL_LOCATION_AS_PICTURE = "wall_post_locpic";

            /** The maximum width of a picture. */
            public static final String PICTURE_MAX_WIDTH = "pic_max_width";

            /**
             * The type key for the input field.
             * 
             * @see InputFormConstants#TYPE_FREE_TEXT
             * @see InputFormConstants#TYPE_LOCATION
             */
            public static final String TYPE_KEY = "typ";

            /** This is the label definition key. */
            public static final String LABEL_KEY = "lbl";

        }

        /**
         * the json tag keys for the form.
         * 
         * 
         * 
         */
        public static class Form {

            /**
             * The list of the fields.
             */
            public static final String FIELDS_KEY = "flds";

            /**
             * The title string key.
             */
            public static final String TITLE_KEY = "tit";

        }

        /**
         * The json tag keys for the post response.
         * 
         * 
         * 
         */
        public static class PostResponse {

            /**
             * The success message to display if the posting was successful.
             */
            public static final String SUCCESS_MESSAGE = "succ-mes";

        }

    }

    /**
     * The type of the field is unknown.
     */
    public static final byte TYPE_UNKNOWN = 0;

    /**
     * Defines that the field is a free text input field.
     * 
     * 
     */
    public static final byte TYPE_FREE_TEXT = 0x001;
    /**
     * One form input represents a location input field with a help and a mandatory key.
     */
    public static final byte TYPE_LOCATION = 0x002;

    /**
     * Defines that the user want some boxes a user can click in.
     */
    public static final byte TYPE_CHECK_BOX = 0x003;

    /**
     * Defines that the user have to choose a picture.
     */
    public static final byte TYPE_PICTURE_BOX = 0x004;

    /**
     * With this type the application knows that the user want to log in with a login procedure.
     */
    public static final byte TYPE_LOGIN = 0x005;

    /**
     * One form input represents a source identifier.
     */
    public static final byte TYPE_SOURCE_IDENTIFIER_ESF_BOX = 0x006;

    /**
     * One form input represents a post to the wall.
     */
    public static final byte TYPE_POST_TO_WALL = 0x007;

    /** One form input represents an invisible replace field. */
    public static final byte TYPE_INVISIBLE_REPLACE_FIELD = 0x008;

}
