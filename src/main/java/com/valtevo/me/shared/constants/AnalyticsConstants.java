package com.valtevo.me.shared.constants;

/**
 * Maps the types of tracked events to their corresponding event type ids which are pushed to/evaluated by the DashboardServer analytics
 * engine. Additionally, this class defines some tag strings and attribute names used to convert User Event objects to JSON documents.
 * 
 * 
 */
public class AnalyticsConstants {

    /**
     * Button ids for the three choices of the rating prompt dialog. The values are distinct from
     * each other and from the tags in JSON. Changing a value means anything that still matches the
     * old string no longer recognizes that button.
     */
    public static final String BTN_RATING_PROMPT_DIALOG_LATER = "rat_prompt_later";
    public static final String BTN_RATING_PROMPT_DIALOG_NEVER = "rat_prompt_never";
    public static final String BTN_RATING_PROMPT_DIALOG_NOW = "rat_prompt_now";

    /**
     * The maximum length of a comment.
     */
    public static final int MAX_COMMENT_LENGTH = 300;

    /**
     * The type numbers for event type Strings which you can evaluate in the Dashboard.
     */
    public static final class EventTypes {

        // general meta events
        /**
         * Happens when you open the shop list
         */
        public static final byte SHOP_LIST_VIEW = 2;
        /**
         * Happens when you enter a shop view
         */
        public static final byte SHOP_ENTER = 0;
        /**
         * Happens when you leave a shop view
         */
        public static final byte SHOP_EXIT = 1;
        /**
         * Happens when you open (browse) a news channel
         */
        public static final byte SHOP_CHANNEL_BROWSED = 3;
        /**
         * Happens when a shop channel is rated
         */
        public static final byte SHOP_CHANNEL_RATED = 4;
        /**
         * Happens when you search anything
         */
        public static final byte SHOP_SEARCH = 5;
        /**
         * Happens when you subscribe to a shop list
         */
        public static final byte SHOP_LIST_SUBSCRIBED = 6;
        /**
         * Happens when you unsubscribe from a shop list
         */
        public static final byte SHOP_LIST_UNSUBSCRIBED = 7;
        /**
         * Happens when you edit a comment in a shop view
         */
        public static final byte COMMENT = 10;
        /**
         * Happens when a promo info is shown
         */
        public static final byte PROMO_INFO_SHOWN = 11;
        /**
         * Happens when the promo popup dialog in a shop view is hidden
         */
        public static final byte PROMO_INFO_HIDDEN = 12;
        /**
         * Happens when a widget is clicked
         */
        public static final byte WIDGET_CLICK = 13;
        /**
         * Happens when you favor a news item
         */
        public static final byte EVENT_FAVORED = 14;
        /**
         * Happens when you unfavor a news item
         */
        public static final byte EVENT_UNFAVORED = 15;
        /**
         * Happens when you click a button in a shop
         */
        public static final byte BUTTON_CLICKED = 16;

        /**
         * Happens when an ILS location is provided
         */
        public static final byte ILS_LOCATION_PROVIDED = 100;

    }

    /**
     * Defines a collection of constants used to compose JSON representations of user events.
     */
    public static class JSON {

        /**
         * The alien app tag.
         */
        public static final String ALIEN_APP_TAG = "AlAp";

        /**
         * contains the ID of the clicked button
         */
        public static final String CLICKED_BUTTON_TAG = "clbt";
        /**
         * represents the user event type
         */
        public static final String EVENT_TYPE = "ty";
        /**
         * The event id.
         */
        public static final String EVENT_ID = "evId";
        /**
         * "id": The shops subscription id
         */
        public static final String EVENT_SHOP_ID = "id";
        /**
         * The comment.
         */
        public static final String COMMENT = "cmmnt";
        /**
         * The action index.
         */
        public static final String ACTION_INDEX = "acI";
        /**
         * The action label.
         */
        public static final String ACTION_LABEL = "acl";
        /**
         * The query string of a shop view.
         */
        public static final String QUERY_STRING = "qs";
        /**
         * The sorting of the shop list.
         */
        public static final String SHOP_LIST_SORTING = "so";
        /**
         * The shop rating.
         */
        public static final String SHOP_RATING = "srat";
        /**
         * The shop comment.
         */
        public static final String SHOP_COMMENT = "comment";
        /**
         * The string id of the shown promo info item.
         */
        public static final String PROMO_INFO_ID = "proid";
        /**
         * The subscription id.
         */
        public static final String SUBSCRIPTION_ID = "subId";

    }

}
