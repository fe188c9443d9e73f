package com.valtevo.me.shared.constants;

/**
 * Holds only static constants, so it is never instantiated. Every String, byte and long here is a
 * compile-time constant that javac copies into each class using it, so a changed value takes
 * effect only after those classes are recompiled. All endpoint paths are built from URL_BASE, so
 * changing it moves every endpoint at once; URL_SEARCH, for example, becomes the new base plus
 * "/search.json". The LIST_ID_ values are negative, one each from -1 to -7, and must stay distinct
 * from one another, or two lists could not be told apart by ID.
 */
public class ShopConstants
{
    // Constants for JSON container parameters and URLS.

    /*
     The base url of the store2 host.
     */
    public static final String  URL_BASE                            = "/store2/channels";

    /*
    The portion of the url leading into the search user interface.
     */
    public static final String URL_SEARCH                           = URL_BASE + "/search.json";

    /*
    The portion of the url leading into the store detail.
     */
    public static final String URL_DETAIL                           = URL_BASE + "/detail.json";

    /*
    The portion of the url leading into the store list.
     */
    public static final String URL_LIST                             = URL_BASE + "/list.json";

    /*
    The portion of the url leading into the my list list.
     */
    public static final String URL_LISTMY                           = URL_BASE + "/listmy.json";

    /*
    The portion of the url leading into subscriptions.
     */
    public static final String URL_SUBSCRIBE                        = URL_BASE + "/subscribe.json";

    /*
    The portion of the url leading into unsubscription.
     */
    public static final String URL_UNSUBSCRIBE                      = URL_BASE + "/unsubscribe.json";

    /*
    The portion of the url leading into the config/startup operation.
     */
    public static final String URL_CONFIG                           = URL_BASE + "/config.json";

    /*
    The portion of the url leading into the payment operation.
     */
    public static final String URL_PAYMENT                          = URL_BASE + "/payment.json";
    
    /*
    The portion of the url leading into the rating update operation.
     */
    public static final String URL_UPDATE_RATING                    = URL_BASE + "/rate.json";

    /*
    The portion of the url leading into the search suggestions.
     */
    public static final String URL_SEARCH_SUGGESTIONS               = URL_BASE + "/search_suggestions.json";

    /*
    The portion of the url leading into ratings.
     */
    public static final String URL_RATINGS                          = URL_BASE + "/ratings.json";

    /*
    The portion of the url leading into spam reports.
     */
    public static final String URL_REPORT_SPAM                      = URL_BASE + "/report_spam.json";

    /*
    The ID of the list containing the TraX Shop's catalog.
     */
    public static final long                    LIST_ID_CATALOG     = -1;

    /*
    The ID of the list containing the TraX Shop's featured lists
     */
    public static final long                    LIST_ID_FEATURED    = -2;

    /*
    The ID of the list containing the TraX Shop's recommended channels
     */
    public static final long                    LIST_ID_RECOMMENDATIONS = -3;

    /*
    The ID of the list containing the user's channels
     */
    public static final long                    LIST_ID_MY           = -4;

    /*
    The ID of the list containing the channels that were results of a search
     */
    public static final long                    LIST_ID_SEARCH          = -5;

    /*
    The ID of the list containing all channels
     */
    public static final long                    LIST_ID_ALL             = -6;
    
    /*
    The ID of the list which is used to show a preview
    */
    public static final long                    LIST_ID_PREVIEW             = -7;

    /**
     * Private so no instance can be created; the class only groups constants.
     */
    private ShopConstants(){}

    // Parameters used by the TraX Store Servlet
    public static final class ServletParameter
    {
        /**
         * Same as the outer class: constants only, never instantiated.
         */
        private ServletParameter(){}

        /*
        The it to be sent to the channel details servlet
        */
        public static final String  ID  = "id";
        
        /**
         * Like every key in this class, the string must match exactly what the receiving servlet
         * reads.
         */
        public static final String  IDS  = "ids";

        /*
        The LIST ID to be sent to the servlet that provides channel listing capabilities as well as search
        */
        public static final String  SEQUENCE_ID = "sequenceID";

        /*
        The the index specifying the current position indside the list of all channels.
         */
        public static final String  OFFSET = "offset";
        
        /*
        The the index specifying the quantity in the list of all channels.
         */
        public static final String  QUANTITY = "quantity";
        
        /**
         * The key is the literal "sortng". Keep it as it is, since the receiving side matches the
         * exact string, not the constant name.
         */
        public static final String SORTING = "sortng";
        
        /**
         * The keys below are sent as plain parameter names. Renaming a constant leaves the request
         * unchanged, but changing its string alters what is sent.
         */
        public static final String NICK_NAME = "nick";
        
        public static final String COMMENT = "comment";
        
        public static final String SCORE = "score";
        
        public static final String QUERY = "query";
        
        /**
         * Longitude and latitude are two separate keys, so a position needs both to be sent.
         */
        public static final String LON = "lon";
        public static final String LAT = "lat";
        
        
        /**
         * Servlet parameter names are case-sensitive, so the mixed case of "unsubReason" is part
         * of the key.
         */
        public static final String UNSUBSCRIBE_REASON = "unsubReason";
    }

    /*
    The JSON field identifying the list of channels returned by the lists servlet
     */
    public static final String JSON_LIST_MY_LIST_CHANNELS = "channels";

    /*
    The JSON field identifying the inidividual channels themselves
    */
    public static final String JSON_LIST_CHANNELS_BY_POPULARITY = "channels-pop";
    /**
     * There is one key per sort order, mirroring SORT_BY_POPULARITY, SORT_BY_AGE and
     * SORT_BY_TITLE. Adding a sort order needs both a new code and a new key.
     */
    public static final String JSON_LIST_CHANNELS_BY_AGE = "channels-age";
    /**
     * The title-ordered list uses the suffix "lex", not "title".
     */
    public static final String JSON_LIST_CHANNELS_BY_TITLE = "channels-lex";

    /*
    The JSON field identifying the query sugestion list
    */
    public static final String JSON_QUERY_SUGGESTION_LIST = "qry-sugg-list";

    /*
     The JSON field identifying the categories
     */
    public static final String JSON_LIST_CATEGORIES = "categories";

    /*
    The JSON field identifying the setname of a list.
     */
    public static final String JSON_LIST_NAME = "list-name";

    /*
    The JSON field identifying the id of a list.
    */
    public static final String JSON_LIST_ID = "list-id";

    /*
    The JSON field identifying the icon Url of a list.
       */
    public static final String JSON_LIST_ICON_URL = "list-icon-url";

    /*
    The JSON field identifying the channel count of a list.
   */
    public static final String JSON_LIST_CHANNEL_COUNT = "list-elmnt-count";

    /*
    The JSON field for a single Query suggestion
    */
    public static final String JSON_QUERY_SUGGESTION = "qry-sugg";

    /*
    Identifies the int id of a channel.
     */
    public static final String JSON_CHANNEL_ID = "chan-id";

    /*
    Identifies the namee of a channel.
     */
    public static final String JSON_CHANNEL_NAME = "chan-name";



    /*
    Identifies the price of a channel
     */
    public static final String JSON_CHANNEL_PRIZE = "chan-prze";

    /*
    Identifies the popularity of a channel.
     */
    public static final String JSON_CHANNEL_POPULARITY = "chan-poplrty";

    /*
    Identifies the icon url of a channel.
     */
    public static final String JSON_CHANNEL_ICON_URL = "chan-icon-url";

    /*
    Identifies the publisher of a channel.
     */
    public static final String JSON_CHANNEL_PUBLISHER = "chan-publisher";

    /*
     Identifies the image url of a channel.
      */
    public static final String JSON_CHANNEL_IMAGE_URL = "chan-img";

    /*
    Identifies the channel's subchannels.
     */
    public static final String JSON_CHANNEL_SUB_CHANNELS = "chan-subchans";

    /*
    Identifies the channel change data
     */
    public static final String JSON_CHANNEL_CHANGE_DATE = "chan-chng-date";

    /*
    Identifies a channel's description
     */
    public static final String JSON_CHANNEL_DESCRIPTION = "chan-desc";

    /*
    Identifies a channel desc image url;
     */
    public static final String JSON_CHANNEL_DESC_IMAGE_URL = "chan-dsc-url";

    /*
    Identifies the channel's rating
     */
    public static final String JSON_CHANNEL_RATING = "chan-rtng";


    /*
    Identifies the channel's rating count
     */
    public static final String JSON_CHANNEL_RATINGCOUNT = "chan-rtng-cnt";
    
    /*
    Identifies the channel's comment count
     */
    public static final String JSON_CHANNEL_COMMENTCOUNT = "chan-cmt-cnt";

    /*
    Identifies a snippet of a list.
     */
    public static final String JSON_LIST_SNIPPET = "list-elmnt-snpt";

    /*
    Identifies the channel's payment state
     */
    public static final String JSON_CHANNEL_PAY_STATE= "chan-pystt";

    /*
    Identifies the channel's top comments
     */
    public static final String JSON_CHANNEL_TOP_COMMENTS= "chan-top-cmnts";

    /*
    Identifies the user's own comment on a channel
     */
    public static final String JSON_CHANNEL_MY_COMMENT = "chan-my-cmt";
    
    /*
    Identifies the events of a preview 
     */
    public static final String JSON_CHANNEL_PREVIEW_EVENTS = "chan-prev-evts";
    
    /*
    Identifies whether a channel is a preview 
     */
    public static final String JSON_CHANNEL_ISPREVIEW = "chan-ispreview";

    /*
    * Identifies the token to get further comments for a store
    * */
    public static final String JSON_MORE_COMMENTS = "mre-cmts";

    /*
    * Sort orders for channel lists.
    */
    public static final byte    SORT_BY_POPULARITY      = 0;
    /**
     * Sort codes are consecutive from 0: popularity 0, age 1, title 2.
     */
    public static final byte    SORT_BY_AGE             = 1;
    public static final byte    SORT_BY_TITLE           = 2;

    /* Payment states of a channel. */
    public static final byte    PAY_STATE_UNKNOWN       = 0;
    /**
     * PAY_STATE_UNKNOWN is 0, which is also what a byte field reads before it is assigned, so an
     * unset pay state reads as unknown.
     */
    public static final byte    PAY_STATE_FREE          = 1;
    public static final byte    PAY_STATE_PAID          = 2;
    public static final byte    PAY_STATE_TO_PAY        = 3;

    /*
    Identifies the comment's id
     */
    public static final String JSON_COMMENT_ID = "cmt-id";

    /*
    Identifies the comment's rating
     */
    public static final String JSON_COMMENT_RATING= "cmt-rtng";

    
    /*
    Identifies the cmt's user
     */
    public static final String JSON_COMMENT_AUTHOR= "cmt-athr";

    /*
        Identifies the cmt's text
     */
    public static final String JSON_COMMENT_TEXT= "cmt-txt";

    
    /*
    Identifies the cmt's time stamp
     */
    public static final String JSON_COMMENT_TIME_STAMP= "cmt-tmpstmp";

    /*
        Identifies the reference time send to the client by the server.
     */
    public static final String JSON_REFERENCE_TIME = "ref-time";

    /*
        Defines a reason, a viewer unsubscribed to a store for.
     */
    public static final byte UNSUBSCRIBE_REASON_NO_INFORMATION = 0;
    /**
     * Reason 0 means no information and matches the default of an unset byte. The codes run
     * consecutively to 4, so a new reason would take 5.
     */
    public static final byte UNSUBSCRIBE_REASON_DONT_WANT_TO_TELL = 1;
    public static final byte UNSUBSCRIBE_REASON_DONT_NEED_IT_ANYMORE = 2;
    public static final byte UNSUBSCRIBE_REASON_MISSING_CONTENT = 3;
    public static final byte UNSUBSCRIBE_REASON_BAD_CONTENT = 4;
}
