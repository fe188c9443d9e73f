package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

/**
 * Simple implementation of the social event comment interface.
 */
public class EventComment implements IEventComment {
    /**
     * counter for IDs of local comments.
     */
    private static int localID = 0;

    /**
     * Message assigned to the comment.
     */
    private String message;

    /**
     * Timestamp of creation.
     */
    private long timeStamp;

    /**
     * Author of this comment.
     */
    private String fromID;

    /**
     * Login type of ID.
     */
    private final byte loginIdType;

    /**
     * ID of this comment.
     */
    private final String ID;

    /**
     * Create comment data.
     *
     * @param ID
     *            comment id
     * @param loginIdType
     *            user login type
     */
    public EventComment(final String ID, final byte loginIdType) {
        super();
        // ID and loginIdType are fixed. Message, timestamp and author are set later and stay null
        // or 0 until then.
        this.ID = ID;
        this.loginIdType = loginIdType;
    }

    /**
     * fetches ID.
     *
     * @return comment id
     */
    public String getID() {
        return this.ID;
    }

    /**
     * Sets message.
     *
     * @param lMessage
     *            new message
     */
    public void setMessage(final String lMessage) {
        this.message = lMessage;
    }

    /**
     * Sets timestamp of creation time.
     *
     * @param nuTimeStamp
     *            new timestamp
     */
    public void setTimeStamp(final long nuTimeStamp) {
        this.timeStamp = nuTimeStamp;
    }

    /**
     * Fetches assigned message.
     *
     * @return message
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Fetches timestamp of creation time in UTC.
     *
     * @return utc timestamp
     */
    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Sets ID of comments author.
     *
     * @param fromID
     *            authors ID
     */
    public void setFromID(final String fromID) {
        this.fromID = fromID;
    }

    @Override
    public String getFromID() {
        return fromID;
    }

    @Override
    public String toString() {
        // Shows "null" for an author or message that is not set.
        return "(" + fromID + ") " + message;
    }

    /**
     * Create new local comment object.
     *
     * @param loginType
     *            user login type
     *
     * @return newly created comment
     */
    public static synchronized EventComment createNewLocalComment(
            final byte loginType) {
        // The counter is static and the method is synchronized, so concurrent callers never get
        // the same id. Post-increment makes the ids run "locComment0", "locComment1" and so on.
        // Numbering restarts at 0 in each new process.
        final EventComment ret = new EventComment("locComment" + localID++,
                loginType);
        return ret;
    }

    /**
     * Fetch login type.
     *
     * @return user login type
     */
    public byte getLoginIdType() {
        return loginIdType;
    }
}
