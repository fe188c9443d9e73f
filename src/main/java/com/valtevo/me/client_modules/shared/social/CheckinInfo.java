package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.shared.constants.TimeZones;

/**
 * Simple data class containing checkin data.
 */
public class CheckinInfo implements ICheckinInfo {

    /**
     * UTC millis of this checkin.
     */
    private long timeStamp;

    /**
     * author of this checkin.
     */
    private String userId;

    /**
     * Comment for this checkin.
     */
    private String comment;

    /**
     * Index of users time zone.
     */
    private short timeZoneIndex;

    /**
     * Fetch user id.
     *
     * @return users id
     */
    @Override
    public String getUserId() {
        // All fields keep their defaults (null, 0) until the setters are called, so the getters
        // may return null.
        return userId;
    }

    /**
     * Gets the checkin comment.
     *
     * @return comment
     */
    @Override
    public String getComment() {
        return comment;
    }

    /**
     * Gets checkin time stamp.
     *
     * @return tiemstamp
     */
    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Sets user id.
     *
     * @param userId
     *            new id
     */
    public void setUserId(final String userId) {
        this.userId = userId;
    }

    /**
     * Sets comment.
     *
     * @param comment
     *            new comment
     */
    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * Sets timestamp.
     *
     * @param timeStamp
     *            new UTC timestamp
     */
    public void setTimeStamp(final long timeStamp) {
        // Expected in UTC milliseconds, since getTimeStamp returns it unchanged.
        this.timeStamp = timeStamp;
    }

    /**
     * Sets index of users time zone.
     *
     * @param timeZoneIndex
     *            time zone index
     */
    public void setTimeZoneIndex(final short timeZoneIndex) {
        this.timeZoneIndex = timeZoneIndex;
    }

    @Override
    public String getTimeZoneId() {
        // The index is 0 until setTimeZoneIndex is called. The id is looked up in the TimeZones
        // table on each call.
        return TimeZones.getTimeZone(timeZoneIndex);
    }
}
