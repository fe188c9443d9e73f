package com.valtevo.me.shared.facebook;

/**
 * Communication parameters for valtevo facebook calls.
 */
public interface IValtevoFacebookAPI {
    /**
     * Parameter names and split char for calls to {@link IValtevoFacebookAPI}.
     */
    public static class Parameters {
        /**
         * These strings are the wire keys; the other side must use the same values, so renaming a
         * constant is fine but changing its string is not.
         */
        public static final String traxUserId = "truid";
        public static final String valtevoEventIds = "aid";
        public static final String fbUserId = "fbuid";
        public static final String fbAppId = "fbappid";
        public static final String nickname = "nin";
        public static final String languageKey = "lnk";
        public static final String accessToken = "at";
        public static final String postToUsersOwnWall = "ow";
        public static final String attendType = "atttyp";
        public static final String checkinCount = "cic";
        public static final String commentCount = "cc";
        public static final String commentStartPos = "csp";
        public static final String attendCount = "ac";
        public static final String lat = "lat";
        /**
         * The wire key is "lng", not "lon".
         */
        public static final String lon = "lng";
        public static final String comment = "c";
        public static final String like = "lik";
        public static final String userId = "uid";
        /**
         * Its value is one of UserIdTypes; idTypeSeparator joins an id and its type in one string.
         */
        public static final String userIdType = "uidt";
        /**
         * Its value is one of AppIdDistinguishValues.
         */
        public static final String appIdDistunguisher = "appIdDist";
        public static final String commentId = "commentId";
        public static final String userIds = "userids";
        public static final String userEventBytes = "ueb";

        /**
         * The seperator char between id and id-type.
         */
        public static final char idTypeSeparator = '_';

    }

    /**
     * Kinds of user ids.
     */
    public static class UserIdTypes {
        /**
         * No type uses 0, so 0 never names a valid id type.
         */
        public static final int Valtevo = 1;
        public static final int Facebook = 2;
    }
    /**
     * Values distinguishing the facebook applications.
     */
    public static class AppIdDistinguishValues {
        /**
         * ID for the valtevo facebook application
         */
        public static final String Valtevo = "valtevo";
        /**
         * ID for the blur facebook application
         */
        public static final String Blur = "blur";
        /**
         * ID for the droid facebook application
         */
        public static final String Droid = "droid";
    }

    /**
     * Parameter names for {@link GetOrCreate}.
     */
    public static class GetOrCreateParameters {
        /**
         * These strings equal FBParameters.WallPostLinkName, WallPostMessage, WallPostPicture and
         * WallPostLink; keep both sets in step.
         */
        public static final String Name = "name";
        public static final String Message = "message";
        public static final String Image = "picture";
        public static final String Link = "link";
    }

    /**
     * A set of parameters for a post.
     */
    public static class GetOrCreate {
        /**
         * Name of the user.
         */
        public String name;
        /**
         * Message created by the user.
         */
        public String message;
        /**
         * URI to an attached image.
         */
        public String image;
        /**
         * URI to an attached link.
         */
        public String link;
        /**
         * Creates a new GetOrCreate set of parameters.
         *
         * @param name of the user.
         * @param message to be posted (maybe empty), not encoded
         * @param image URI to an attached image (maybe empty)
         * @param link URI to an attached link (maybe empty)
         */
        public GetOrCreate(final String name, final String message, final String image, final String link) {
            // Values are stored unchecked, and the fields stay public and writable after
            // construction.
            this.name =  name;
            this.message =  message;
            this.image =  image;
            this.link =  link;
        }
    }

    /**
     * Contains json response keys.
     */
    public static class JsonResponses {
        /**
         * Error session i.e. OAuth exception occurred if at_ is an error message.
         */
        public static final String ERROR_ACTION = "ERROR_ACTION";
        public static final String FriendsAttendances = "fattendances";
        public static final String EventIds = "eventIds";
        public static final String Attendances = "attendances";
        public static final String FriendsCheckins = "fcheckins";
        public static final String FriendsCheckinData = "data";
        public static final String FriendsCheckinMetaData = "meta";
        public static final String Picture = "picture";
        public static final String From = "from";
        public static final String ID = "id";
        public static final String Name = "name";
        /**
         * CheckinOverallCount and Checkins share the key "checkins", so one JSON object cannot
         * hold both.
         */
        public static final String CheckinOverallCount = "checkins";
        public static final String HasMoreComments = "morcomm";
        public static final String Location = "location";
        public static final String Latitude = "latitude";
        public static final String Longitude = "longitude";
        public static final String City = "city";
        public static final String Street = "street";
        public static final String ZipCode = "zip";
        public static final String Checkins = "checkins";
        public static final String LikedByMe = "melikey";
        public static final String Message = "message";
        public static final String Comments = "comments";
        public static final String LikeCount = "likes";
        public static final String LikingUser = "likingUser";
        public static final String CanCheckin = "cnchk";
        public static final String CanAttend = "cnatt";
        public static final String Place = "place";
        /**
         * Unlike most keys here, this one uses Facebook-style snake case.
         */
        public static final String CreateTime = "created_timestamp";
        public static final String UserId = "userId";
        public static final String UserName = "userName";
        public static final String UserIDType = "idtype";
        public static final String TimeStamp = "utc";
        public static final String TimeZone = "tz";
    }

    /**
     * The user did not allow valtevo to access this data in the past or does
     * not have a valid access token. The user must be reauthenticated again to
     * privide this information.
     */
    int NO_AUTH = 2;

    /**
     * The user is not close enough to the event.
     */
    int TOO_FAR_AWAY = 101;

    /**
     * The request is not permitted and should not be retried.
     */
    int DONT_RETRY = 3;

    /**
     * A temporary error occoured. Can retry on a later time point.
     */
    int RETRY = 4;

    /** User wants to attend this event */
    public static final byte ATTEND_TYPE_ATTENDING = 0x01;

    /** User explicitly declined to attend this event */
    public static final byte ATTEND_TYPE_NOT_ATTENDING = 0x02;

    /** User might attend this event */
    public static final byte ATTEND_TYPE_MAYBE = 0x03;

}
